/*
 * Strip of small square thumbnails; only the cell size differs from imageAdapter.
 */
package com.apps.iman.imuslim.adapters;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.Gallery;

import java.util.List;

/**
 * The viewer's strip of small images under the pager.
 */
public class galleryAdapter extends imageAdapter {

    public galleryAdapter(Context ctx, List<String> urls) {
        super(ctx, urls);
    }

    @Override
    ViewGroup.LayoutParams cellParams(Context ctx) {
        // 64 density-independent pixels, for example 128 px on a screen density of 2.0.
        int size = (int) (64 * ctx.getResources().getDisplayMetrics().density);
        return new Gallery.LayoutParams(size, size);
    }
}
