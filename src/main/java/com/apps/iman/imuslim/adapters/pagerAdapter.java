/*
 * Pages of full images, each scaled to fit and loaded through Picasso.
 */
package com.apps.iman.imuslim.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * One full image a page.
 */
public class pagerAdapter extends PagerAdapter {
    private final Context ctx;
    private final List<String> urls;

    public pagerAdapter(Context ctx, List<String> urls) {
        this.ctx = ctx;
        this.urls = urls;
    }

    @Override
    public int getCount() {
        // The page count follows the list passed in, which is kept as it is rather than copied.
        return urls.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // The page view itself is the key returned by instantiateItem, so the two match by
        // identity.
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        // A fresh view is made for each page and is not reused; destroyItem removes it from the
        // container when the pager drops the page.
        ImageView imageView = new ImageView(ctx);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        Picasso.get().load(urls.get(position)).into(imageView);
        container.addView(imageView);
        return imageView;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }
}
