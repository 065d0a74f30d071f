/*
 * Builds one GridView inside the LinearLayout given in the config and sizes it either to the
 * screen width or to the column count times the column width, so a grid wider than the screen can
 * be scrolled sideways. The grid is created on the first call and reused after that. Each later
 * call only resets the grid's width and adapter and puts it back as the layout's only child.
 */
package com.cn21.ehome.pro.x_widget.x_custom;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.cn21.ehome.pro.x_utils.DisplayUtils;

/**
 * 以GridView填充的横向滚动控件，支持多列显示
 */

public class CustomHorizontalScrollView extends HorizontalScrollView{

    private GridView gridView;

    public CustomHorizontalScrollView(Context context) {
        super(context);
    }
    public CustomHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * 填充gridView数据
     */
    public void populateGrid(ColumnGridConfig config) {

        // The screen width is the default, so any isWidthType other than 1 keeps it.
        // config.context must be an Activity for this cast.
        int scrollViewWidth = DisplayUtils.getInstance((Activity) config.context).getScreenWidth();
        switch (config.isWidthType) {
            case 0:
                scrollViewWidth = DisplayUtils.getInstance((Activity) config.context).getScreenWidth();
                break;
            case 1:
                // Example: 6 columns of 200 px give a 1200 px grid, which is wider than a 1080 px
                // screen and so scrolls.
                scrollViewWidth = config.columnCount * config.columnItamWidth;
                break;
        }

        // The column width is set only when the grid is created, so a later config with another
        // columnItamWidth changes the grid's width but not its columns.
        if (gridView == null) {
            gridView = new GridView(config.context);
            gridView.setColumnWidth(config.columnItamWidth);
            // AUTO_FIT fits as many columns as the width holds. With no spacing or padding, a
            // width of columnCount × column width yields columnCount columns.
            gridView.setNumColumns(GridView.AUTO_FIT);
            gridView.setGravity(Gravity.CENTER); // 设置相对于列的位置
            gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));// remove listView默认选中状态背景框
        }
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(scrollViewWidth,
                ViewGroup.LayoutParams.MATCH_PARENT);
        gridView.setLayoutParams(layoutParams);
        gridView.setAdapter(config.adapter);
        // Clearing the layout first detaches the reused grid from it, so adding it again does not
        // break the one-parent rule.
        config.linearLayout.removeAllViews();
        config.linearLayout.addView(gridView);
    }

}
