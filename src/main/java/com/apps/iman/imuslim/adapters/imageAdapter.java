/*
 * Fills a grid with one square, center-cropped image per URL, loaded through Picasso; subclasses
 * change only the cell size, through cellParams.
 */
package com.apps.iman.imuslim.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * Grid cells: one square image per URL.
 */
public class imageAdapter extends BaseAdapter {
    private final Context ctx;
    private final List<String> urls;

    public imageAdapter(Context ctx, List<String> urls) {
        this.ctx = ctx;
        this.urls = urls;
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
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled cells keep the size and scale set when they were created, so cellParams is read
        // only for new cells.
        ImageView imageView = (ImageView) convertView;
        if (imageView == null) {
            imageView = new ImageView(ctx);
            imageView.setLayoutParams(cellParams(ctx));
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
        // Loading into a recycled view replaces its earlier request, so a scrolled cell does not
        // show an older image.
        Picasso.get().load(urls.get(position)).into(imageView);
        return imageView;
    }

    /**
     * A third of the screen's width, square.
     */
    ViewGroup.LayoutParams cellParams(Context ctx) {
        // Integer division: a width of 1080 px gives 360 px cells, and 1081 px also gives 360.
        int size = ctx.getResources().getDisplayMetrics().widthPixels / 3;
        return new AbsListView.LayoutParams(size, size);
    }
}
