/*
 * Lists surahs by title with a download button and builds the shared audio row that
 * audioLectionsAdapter also uses. Each row's file path depends on the reciter number stored in
 * audioActivity.sp, so that static must be set before the list is shown. A tap on the button
 * passes the 1-based surah number, the button and the path to the registered callback.
 */
package com.apps.iman.imuslim.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.apps.iman.imuslim.R;
import com.apps.iman.imuslim.activity.audioActivity;
import com.apps.iman.imuslim.fragments.QuranFragment;
import com.liulishuo.filedownloader.util.FileDownloadUtils;

import java.io.File;
import java.util.List;

/**
 * Surah rows: the title and a download button whose icon shows whether the surah of the chosen
 * reciter is already on the device.
 */
public class mp3Adapter extends BaseAdapter {

    public interface clickDownload {
        /**
         * idSura counts from 1, one more than the row's position.
         */
        void download(int idSura, ImageView button, String downloadPath);
    }

    private final Context ctx;
    private final List<String> urls;
    private final List<String> titles;
    private clickDownload clickDownload;

    public mp3Adapter(Context ctx, List<String> urls, List<String> titles) {
        this.ctx = ctx;
        this.urls = urls;
        this.titles = titles;
    }

    public void setClickDownload(clickDownload clickDownload) {
        this.clickDownload = clickDownload;
    }

    @Override
    public int getCount() {
        return urls.size();
    }

    @Override
    public Object getItem(int position) {
        return urls.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // The same path QuranFragment plays from and downloads to.
        final String path = FileDownloadUtils.getDefaultSaveRootPath()
                + audioActivity.sp.getInt(QuranFragment.SP_QURAN_CHTEC, 1) + "surah" + (position + 1) + ".mp3";
        View row = row(ctx, convertView, parent, titles.get(position), path);
        final ImageView button = (ImageView) row.findViewById(R.id.bDownload);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (clickDownload != null) clickDownload.download(position + 1, button, path);
            }
        });
        return row;
    }

    /**
     * An audio row with its title, and the downloaded icon when path exists.
     */
    static View row(Context ctx, View convertView, ViewGroup parent, String title, String path) {
        // A recycled row gets its title and icon set again, so an icon never carries over from
        // another surah.
        View row = convertView != null ? convertView
                : LayoutInflater.from(ctx).inflate(R.layout.item_audio, parent, false);
        ((TextView) row.findViewById(R.id.tvTitle)).setText(title);
        ((ImageView) row.findViewById(R.id.bDownload)).setImageResource(
                new File(path).exists() ? R.drawable.ic_downloaded : R.drawable.ic_download);
        return row;
    }
}
