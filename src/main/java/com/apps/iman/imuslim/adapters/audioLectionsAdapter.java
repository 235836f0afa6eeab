/*
 * Lists lectures as title rows with a download button and narrows them by title through a filter.
 * allAudios keeps the full list, while audios is what the list shows. Every filter run starts from
 * the full list and swaps in its result. A tap on a row's button hands the lecture and the button
 * to the registered callback.
 */
package com.apps.iman.imuslim.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;

import com.apps.iman.imuslim.R;
import com.apps.iman.imuslim.items.itemAudio;
import com.liulishuo.filedownloader.util.FileDownloadUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Lecture rows, shaped like the surah rows; the search box filters them by title.
 */
public class audioLectionsAdapter extends BaseAdapter implements Filterable {

    public interface onClickDownload {
        void download(itemAudio item, ImageView button);
    }

    private final Context ctx;
    private final List<itemAudio> allAudios;
    /**
     * Starts as the same list as allAudios; after filtering it holds a new list of matches.
     */
    private List<itemAudio> audios;
    private onClickDownload clickDownload;

    public audioLectionsAdapter(Context ctx, ArrayList<itemAudio> audios) {
        this.ctx = ctx;
        this.allAudios = audios;
        this.audios = audios;
    }

    public void setClickDownload(onClickDownload clickDownload) {
        this.clickDownload = clickDownload;
    }

    @Override
    public int getCount() {
        return audios.size();
    }

    @Override
    public Object getItem(int position) {
        return audios.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Positions index the filtered list, so they follow the current search.
        final itemAudio item = audios.get(position);
        // The same path audioLectionsFragment plays from and downloads to.
        View row = mp3Adapter.row(ctx, convertView, parent, item.getTitle(),
                FileDownloadUtils.getDefaultSaveRootPath() + File.separator + item.getTitle() + ".mp3");
        final ImageView button = (ImageView) row.findViewById(R.id.bDownload);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no callback set, the tap does nothing.
                if (clickDownload != null) clickDownload.download(item, button);
            }
        });
        return row;
    }

    @Override
    public Filter getFilter() {
        // A new filter is made on each call; for example, titles "Tawhid" and "Sirah" with "TAW"
        // typed leave only "Tawhid".
        return new titleFilter<itemAudio>(allAudios) {
            @Override
            String title(itemAudio item) {
                return item.getTitle();
            }

            @Override
            void show(List<itemAudio> found) {
                audios = found;
                notifyDataSetChanged();
            }
        };
    }
}
