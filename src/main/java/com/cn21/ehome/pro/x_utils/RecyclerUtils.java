/*
 * Scrolls a RecyclerView horizontally relative to a target adapter position, by pixels when that
 * item is laid out and by position otherwise.
 */
package com.cn21.ehome.pro.x_utils;

import android.support.v7.widget.RecyclerView;

public class RecyclerUtils {

    /**
     * 将 RecyclerView 的 Item 滑动到指定项
     *
     * @param recyclerView
     * @param position
     */
    public static void scrollToItem(RecyclerView recyclerView, int position) {
        int firstItem = recyclerView.getChildLayoutPosition(recyclerView.getChildAt(0));
        int lastItem = recyclerView.getChildLayoutPosition(recyclerView.getChildAt(recyclerView.getChildCount() - 1));

        // A laid-out target is found by its offset from the first child: with first 5 and target 7
        // it is child 2, and the view scrolls by that child's right edge; otherwise
        // smoothScrollToPosition does the work.
        if (position >= firstItem && position <= lastItem) {
            int movePosition = position - firstItem;
            int rigth = recyclerView.getChildAt(movePosition).getRight();
            recyclerView.smoothScrollBy(rigth, 0);
        } else {
            recyclerView.smoothScrollToPosition(position);
        }
    }
}
