/*
 * Stand-in for the TabLayoutHelper library, which no registry serves: only what photoActivity
 * calls. With auto-adjust on, the tabs scroll when they don't fit the layout's width, else they
 * fill it.
 */
package com.h6ah4i.android.tablayouthelper;

import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

public class TabLayoutHelper {
    private final TabLayout tabLayout;
    private boolean autoAdjust;

    /**
     * The viewPager argument is ignored here, unlike the library's helper, which builds the tabs
     * from the pager's adapter and keeps them in step with it as pages change.
     */
    public TabLayoutHelper(TabLayout tabLayout, ViewPager viewPager) {
        this.tabLayout = tabLayout;
        tabLayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                adjust();
            }
        });
    }

    public void setAutoAdjustTabModeEnabled(boolean enabled) {
        autoAdjust = enabled;
        adjust();
    }

    private void adjust() {
        if (!autoAdjust || tabLayout.getWidth() == 0 || tabLayout.getChildCount() == 0) return;
        ViewGroup strip = (ViewGroup) tabLayout.getChildAt(0);
        int needed = 0;
        for (int i = 0; i < strip.getChildCount(); i++) {
            View tab = strip.getChildAt(i);
            tab.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            needed += tab.getMeasuredWidth();
        }
        int mode = needed > tabLayout.getWidth() ? TabLayout.MODE_SCROLLABLE : TabLayout.MODE_FIXED;
        if (tabLayout.getTabMode() != mode) {
            tabLayout.setTabMode(mode);
            tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        }
    }
}
