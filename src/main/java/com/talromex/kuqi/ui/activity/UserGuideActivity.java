/*
 * Fills a ViewPager with one inflated page per entry of GUIDE_IMAGES, creating and removing page
 * views as the pager asks. Only the last page takes taps, and a tap there finishes the activity.
 */
package com.talromex.kuqi.ui.activity;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.talromex.kuqi.utils.TypefaceUtils;
import com.talromex.xj.koznak.R;

/**
 * The user guide: one guideimg page per picture; a tap on the last page closes it.
 */
public class UserGuideActivity extends BaseActivity {

    /**
     * The page count and order come from this array; adding an image adds a page and moves the
     * closing tap onto it.
     */
    private static final int[] GUIDE_IMAGES = new int[]{R.drawable.guide1, R.drawable.guide2, R.drawable.guide3};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_guide_activity);
        ViewPager pager = (ViewPager) findViewById(R.id.guideview);
        pager.setAdapter(new GuideAdapter());
    }

    private class GuideAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return GUIDE_IMAGES.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as the key, so comparing by identity is
            // enough.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Not attached here, so the page is added exactly once, below, after its setup.
            View page = LayoutInflater.from(UserGuideActivity.this).inflate(R.layout.guideimg, container, false);
            ((ImageView) page.findViewById(R.id.guideimgs)).setImageResource(GUIDE_IMAGES[position]);
            // The closing tap is set only on the last page; earlier pages take no taps.
            if (position == GUIDE_IMAGES.length - 1) {
                page.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
            }
            // Pages are inflated anew each time, so each one gets the locale's font here.
            TypefaceUtils.applyFontByLocale(UserGuideActivity.this, page);
            container.addView(page);
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Pages are rebuilt rather than reused, so a removed page is simply dropped.
            container.removeView((View) object);
        }
    }
}
