/*
 * Binds video items to cards in a RecyclerView and narrows them by title. allVideos is the full
 * list and videos is the one shown, and filtering always starts from allVideos. Each item holds
 * its own expanded or shrunk state, so a card's description keeps its size when it is scrolled
 * away and back. A row whose video id is empty is drawn as text only.
 */
package com.apps.iman.imuslim.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.apps.iman.imuslim.R;
import com.apps.iman.imuslim.items.itemVideo;
import com.apps.iman.imuslim.tools.extras;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Rows of videos: thumbnail, title, date and a description that a tap expands or shrinks. from
 * ("channel" or "fav") goes to the row's popup menu. The placeholder row, with an empty id, has
 * neither a menu nor an image.
 */
public class videoAdapter extends RecyclerView.Adapter<videoAdapter.ViewHolder> implements Filterable {
    private final Context ctx;
    private final List<itemVideo> allVideos;
    private List<itemVideo> videos;
    private final String from;

    public videoAdapter(Context ctx, List<itemVideo> videos, String from) {
        this.ctx = ctx;
        this.allVideos = videos;
        this.videos = videos;
        this.from = from;
    }

    /**
     * Caches the card's views so that binding does no lookups.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView image;
        final TextView title;
        final TextView date;
        final TextView description;
        final ImageButton more;

        ViewHolder(View v) {
            super(v);
            image = (ImageView) v.findViewById(R.id.ivVideo);
            title = (TextView) v.findViewById(R.id.tvTitle);
            date = (TextView) v.findViewById(R.id.tvDate);
            description = (TextView) v.findViewById(R.id.tvDescription);
            more = (ImageButton) v.findViewById(R.id.bMore);
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(ctx).inflate(R.layout.item_video, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        final itemVideo item = videos.get(position);
        holder.title.setText(item.getTitle());
        // The value of getDateTime is taken as milliseconds since the epoch and shown as
        // day.month.year in the device locale; with no date the text is empty.
        holder.date.setText(item.getDateTime() == null ? "" :
                new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(new Date(item.getDateTime().getValue())));
        holder.description.setText(item.getDescription());
        // A shrunk description shows two lines; otherwise there is no limit.
        holder.description.setMaxLines(item.isShrink() ? 2 : Integer.MAX_VALUE);
        holder.description.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The flag lives on the item and the list is redrawn, so the new length shows on
                // the next bind.
                item.setShrink(!item.isShrink());
                notifyDataSetChanged();
            }
        });
        // The description tap is wired above this check, so placeholder rows can expand too.
        if (item.getIdVideo().isEmpty()) {
            holder.image.setVisibility(View.GONE);
            holder.more.setVisibility(View.GONE);
            return;
        }
        // Holders are recycled, so a holder last used by a placeholder must be made visible again
        // here.
        holder.image.setVisibility(View.VISIBLE);
        holder.more.setVisibility(View.VISIBLE);
        Picasso.get().load(item.getUrlImage()).into(holder.image);
        holder.more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // from is passed through unchanged to the popup menu.
                new extras().showPopupMenu(ctx, view, item, from);
            }
        });
    }

    @Override
    public int getItemCount() {
        return videos.size();
    }

    @Override
    public Filter getFilter() {
        // The same title filter as the lectures list; each call makes a new filter over the full
        // list.
        return new titleFilter<itemVideo>(allVideos) {
            @Override
            String title(itemVideo item) {
                return item.getTitle();
            }

            @Override
            void show(List<itemVideo> found) {
                videos = found;
                notifyDataSetChanged();
            }
        };
    }
}
