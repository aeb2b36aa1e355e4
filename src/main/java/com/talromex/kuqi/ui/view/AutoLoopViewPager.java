/*
 * Drives paging with one self-reposting Runnable on a Handler. startAutoScroll schedules it, each
 * run advances one page and schedules the next, and stopAutoScroll removes it.
 * setScrollDurationFactor swaps ViewPager's private scroller, by reflection, for one that
 * stretches each scroll's duration.
 */
package com.talromex.kuqi.ui.view;

import android.content.Context;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import java.lang.reflect.Field;

/**
 * A ViewPager that moves to the next page every interval while started. Its adapter is endless
 * (AdvertsPagerAdapter counts Integer.MAX_VALUE pages), so the next page is always currentItem + 1.
 */
public class AutoLoopViewPager extends ViewPager {

    /**
     * Milliseconds between page moves; a call to setInterval takes effect at the next scheduling.
     */
    private long interval = 3000;
    private Handler handler = new Handler();

    private Runnable scrollTask = new Runnable() {
        @Override
        public void run() {
            PagerAdapter adapter = getAdapter();
            // With no adapter or only one page nothing moves, but the task keeps rescheduling
            // itself.
            if (adapter != null && adapter.getCount() > 1) {
                setCurrentItem(getCurrentItem() + 1, true);
            }
            // Reposting from inside run keeps the loop going until stopAutoScroll removes it.
            handler.postDelayed(this, interval);
        }
    };

    public AutoLoopViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setInterval(long interval) {
        this.interval = interval;
    }

    /**
     * Makes a page change take factor times the ViewPager's usual time.
     */
    public void setScrollDurationFactor(double factor) {
        try {
            // These are private ViewPager fields; if either is missing or inaccessible, the catch
            // leaves the default scroller in place.
            Field interpolator = ViewPager.class.getDeclaredField("sInterpolator");
            interpolator.setAccessible(true);
            Field scroller = ViewPager.class.getDeclaredField("mScroller");
            scroller.setAccessible(true);
            scroller.set(this, new DurationScroller(getContext(),
                    (Interpolator) interpolator.get(null), factor));
        } catch (Exception e) {
            // the ViewPager keeps its own duration
        }
    }

    public void startAutoScroll() {
        // Removing first keeps repeated starts from running two loops at once.
        handler.removeCallbacks(scrollTask);
        handler.postDelayed(scrollTask, interval);
    }

    public void stopAutoScroll() {
        handler.removeCallbacks(scrollTask);
    }

    private static class DurationScroller extends Scroller {

        private double factor;

        DurationScroller(Context context, Interpolator interpolator, double factor) {
            super(context, interpolator);
            this.factor = factor;
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            // Example: factor 2 turns a 250 ms scroll into 500 ms; the product is truncated to
            // int.
            super.startScroll(startX, startY, dx, dy, (int) (duration * factor));
        }
    }
}
