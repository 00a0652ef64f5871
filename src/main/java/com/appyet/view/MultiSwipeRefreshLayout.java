/*
 * Replaces SwipeRefreshLayout's check of whether its content can scroll up with a check over the
 * child ids set by setSwipeableChildren. The list is empty until that call, and canChildScrollUp
 * then returns true, so no pull to refresh can start.
 */
package com.appyet.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * A SwipeRefreshLayout whose pull may start on any of several children (the list, the empty
 * view), as long as the visible one among them is scrolled to its top.
 */
public class MultiSwipeRefreshLayout extends SwipeRefreshLayout {
    private int[] swipeableChildIds = new int[0];

    public MultiSwipeRefreshLayout(Context context) {
        super(context);
    }

    public MultiSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSwipeableChildren(int... ids) {
        swipeableChildIds = ids;
    }

    /**
     * The pull is taken over only when no visible swipeable child can scroll further up.
     */
    @Override
    public boolean canChildScrollUp() {
        for (int id : swipeableChildIds) {
            View child = findViewById(id);
            // Missing or hidden children are skipped. The first shown child that cannot scroll
            // further up, i.e. canScrollVertically(-1) is false, is enough to let the refresh
            // begin.
            if (child != null && child.isShown() && !child.canScrollVertically(-1)) {
                return false;
            }
        }
        return true;
    }
}
