/*
 * Places child views left to right and wraps to a new row whenever the next child would overflow
 * the width left after padding. onMeasure measures each child at its own wanted size, groups the
 * children into FlowRow objects kept in rows, and adds up row heights and vertical spacing for its
 * own height, optionally limited to showRows rows. onLayout reads that same rows list, so it
 * depends on onMeasure having run first, and stacks each row below the one before it.
 */
package com.cn21.ehome.pro.x_widget.x_custom;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * 自适应换行流式布局ViewGroup
 * <p/>
 */
public class FlowLayout extends ViewGroup {
    private int horizontalSpacing = 15;             //items横向间距默认15px
    private int verticalSpacing = 15;             //items纵向间距
    private int showRows = 0;                       //最大显示行数(默认显示所有行)
    /**
     * Rebuilt on every onMeasure and read by onLayout; each row keeps its views in the order they
     * were added.
     */
    private ArrayList<FlowRow> rows = new ArrayList<FlowRow>();  //存储所有的行

    public FlowLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public FlowLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FlowLayout(Context context) {
        this(context, null);
    }

    //流式布局显示行数(0显示全部,>0实际显示行数)
    public void setShowRows(int showRows) {
        // Read only in onMeasure, and this setter requests no layout, so a new value applies at
        // the next measure pass.
        this.showRows = showRows;
    }

    //流式布局子项的横向间距
    public void setHorizontalSpacing(int horizontalSpacing) {
        // Used in three places: the wrap test in onMeasure, the row width sum in FlowRow.addView
        // and the gap between views in onLayout.
        this.horizontalSpacing = horizontalSpacing;
    }

    //流式布局子项的纵向间距
    public void setVerticalSpacing(int verticalSpacing) {
        this.verticalSpacing = verticalSpacing;
    }

    /**
     * @param widthMeasureSpec  父容器传进来允许自控件的宽测量值
     * @param heightMeasureSpec 父容器传进来允许自控件的高测量值
     */
    @SuppressLint("DrawAllocation")
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        rows.clear();                       //测量一次，进行一次清空操作，防止多次清空操作出现重复item的叠加
        // 获取父容器为FlowLayout设置的大小
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int noPaddingWidth = width - getPaddingLeft() - getPaddingRight();
        // FlowLayout中一行容器的布局
        FlowRow line = new FlowRow();
        //对FlowLayout子View进行测量
        int childCount = getChildCount();

        for (int i = 0; i < childCount; i++) {
            View childView = getChildAt(i);        //获得子view
            int childWidthSpec = 0;

            int childHeightSpec = 0;

            childView.measure(childWidthSpec, childHeightSpec);         //以不限制的测量规格测量子View

            /**
             * 将所有的FlowLayout子View添加到FlowRow对象中
             */
            if (line.getViews().size() == 0) {              //该行为空时直接添加
                // An empty row always takes the child, so a child wider than the whole row still
                // sits alone in its own row and is never dropped.
                line.addView(childView);
            } else if (line.getWidth() + horizontalSpacing +
                    childView.getMeasuredWidth() > noPaddingWidth) {        //当前行宽度已满时则添加进父行容器，创建新行再开始添加
                // Example: with 380px available, a row 300px wide, 15px spacing and a 70px child
                // give 385 > 380, so the full row is stored and the child starts a new one.
                rows.add(line);
                line = new FlowRow();
                line.addView(childView);
            } else {
                //添加到当前行
                line.addView(childView);
            }
            // The open row is stored only after the last child, so with no children rows stays
            // empty and the height is just the padding.
            if (i == getChildCount() - 1) {
                rows.add(line);
            }
        }
        //处理ViewGroup本身的高度（设置FlowLayout高度）
        int height = this.getPaddingTop() + this.getPaddingBottom();
        /**
         * 需要显示的行数
         * 0:则显示所有行  < 实际行数：返回指定行数  >= 实际行数：指示所有行
         */
        int showRows = 0;
        // A showRows below zero is below the row count, so it is kept and no row is shown.
        if (this.showRows == 0) {
            showRows = this.rows.size();
        } else if (this.showRows < this.rows.size()) {
            showRows = this.showRows;
        } else if (this.showRows >= this.rows.size()) {
            showRows = this.rows.size();
        }
        // Example: rows of 40, 50 and 30px with showRows set to 2 sum to 90, then one 15px gap
        // makes 105, plus the top and bottom padding.
        for (int i = 0; i < showRows; i++) {           //将FlowRow行对象的高度相加得到上述需要的显示行数高度
            height += this.rows.get(i).getHeight();
        }
        //加上行与行之间的纵向间距
        height += Math.max(showRows - 1, 0) * verticalSpacing;

        // The width is taken from the spec size whatever its mode, so the layout fills the width
        // it is offered rather than wrapping its rows.
        setMeasuredDimension(width, height);
    }

    /**
     * @param changed 当前控件大小是否发生了改变
     * @param left    当前控件的左边到父容器的左边的距离
     * @param top     当前控件的顶边到父容器的顶边的距离
     * @param right   当前控件的右边到父容器的右边的距离
     * @param bottom  当前控件的底边到父容器的底边的距离
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Every stored row is placed, including rows past showRows, which end up below the
        // measured height.
        int l = this.getPaddingLeft();
        int t = this.getPaddingTop();
        for (int i = 0; i < this.rows.size(); i++) {
            FlowRow line = this.rows.get(i);
            if (i > 0) {
                // Each row's top is the previous row's top plus that row's tallest child plus the
                // vertical spacing, matching the height sum in onMeasure.
                t += this.verticalSpacing + this.rows.get(i - 1).getHeight();
            }
            ArrayList<View> views = line.getViews();
            int remainingSpacing = getRemainingWidth(line);
            float width_ = 0;
            for (int k = 0; k < views.size(); k++) {
                View childView = views.get(k);
                // width_ stays 0, so the child is remeasured at exactly its current measured
                // width, with a height spec of 0, which is UNSPECIFIED.
                int childWidthSpec = MeasureSpec.makeMeasureSpec((int) (childView.getMeasuredWidth() + width_), MeasureSpec.EXACTLY);
                childView.measure(childWidthSpec, 0);
                if (k == 0) {
                    childView.layout(l, t,
                            l + childView.getMeasuredWidth(), t + childView.getMeasuredHeight());
                } else {
                    View preView = views.get(k - 1);
                    // Each later view starts at the right edge of the view before it plus the
                    // horizontal spacing, so positions follow add order.
                    int childLeft = preView.getRight() + this.horizontalSpacing;
                    // Views after the first share the first view's top and keep their own height.
                    childView.layout(childLeft, preView.getTop(),
                            childLeft + childView.getMeasuredWidth(),
                            preView.getTop() + childView.getMeasuredHeight());
                }
            }
        }
    }

    /**
     * Space left in a row after its views; for example a 400px measured width, 10px padding on
     * each side and a 305px row leave 75px.
     */
    private int getRemainingWidth(FlowRow line) {
        return this.getMeasuredWidth()
                - this.getPaddingLeft()
                - this.getPaddingRight()
                - line.getWidth();
    }

    /**
     * 每一行的容器
     */
    class FlowRow {
        //行的累计宽度以及行中最大高度
        private int width;
        private int height;
        //定义容器来保存该行中所包含的所有View对象
        private ArrayList<View> views = new ArrayList<View>();

        /**
         * 1、决定行的累计宽度width
         * 2、决定行的最小高度height
         * 3、将view添加到行对象的容器views中
         *
         * @param child 添加到该行中的子view
         */
        void addView(View child) {
            // Adding the same view twice is ignored, so a duplicate changes neither the list nor
            // the width and height.
            if (!this.views.contains(child)) {
                this.views.add(child);
                //决定累计的宽度
                if (this.views.size() == 1) {
                    this.width = child.getMeasuredWidth();
                } else {
                    // Example: children of 100 and 80px with 15px spacing give 100, then 100 + 80
                    // + 15 = 195, the same total the wrap test in onMeasure adds to.
                    this.width += child.getMeasuredWidth() + horizontalSpacing;
                }
                //决定行的最小高度
                this.height = Math.max(height, child.getMeasuredHeight());
            }

        }

        //返回该行的累计宽度
        int getWidth() {
            return width;
        }

        //返回该行的最小高度
        int getHeight() {
            return height;
        }

        //返回该行所保存的所有的view对象
        ArrayList<View> getViews() {
            return this.views;
        }
    }
}
