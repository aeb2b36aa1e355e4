/*
 * Sizes a list to the sum of its measured rows plus the dividers between them, so the whole list
 * is laid out at once inside the page's scroll view.
 */
package com.talromex.kuqi.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A ListView that sits inside a ScrollView: its owner calls setListViewHeightBasedOnChildren after
 * changing the data, so the list is as tall as all of its rows and scrolls with the page.
 */
public class ScrollListView extends ListView {

    public ScrollListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListViewHeightBasedOnChildren() {
        ListAdapter adapter = getAdapter();
        if (adapter == null) {
            return;
        }
        // Once the list has a width, rows wrap to it exactly; before the first layout the width is
        // 0 and rows measure at their natural width.
        int widthSpec = MeasureSpec.makeMeasureSpec(getWidth(),
                getWidth() > 0 ? MeasureSpec.EXACTLY : MeasureSpec.UNSPECIFIED);
        int totalHeight = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            // A new view for each row, measured with unspecified height to get its full height.
            View item = adapter.getView(i, null, this);
            item.measure(widthSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            totalHeight += item.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = getLayoutParams();
        // n rows have n-1 dividers, so 3 rows of 100 px with 2 px dividers give 304; an empty
        // adapter gives 0, not a negative divider count.
        params.height = totalHeight + getDividerHeight() * Math.max(adapter.getCount() - 1, 0);
        setLayoutParams(params);
    }
}
