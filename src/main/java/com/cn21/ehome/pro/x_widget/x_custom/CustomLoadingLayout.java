/*
 * Overlay that switches one inflated layout between three states: a loading indicator with tip
 * text, a status image, or hidden. It keeps a flag the caller can query. Only the two-argument
 * constructor inflates the layout and looks up the child views; the other constructors leave those
 * fields null. The show and hide methods therefore need the view to be built through that
 * constructor, as when it comes from XML.
 */
package com.cn21.ehome.pro.x_widget.x_custom;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.cn21.ehome.pro.R;
import com.wang.avi.AVLoadingIndicatorView;

/**
 * 自定义加载UI控件
 */
public class CustomLoadingLayout extends FrameLayout {

    /**
     * Set true by both showLoading and showStatusDrawable and false only by hideLoading, so it
     * means the overlay is showing rather than that work is running.
     */
    private boolean loading = false;
    private AVLoadingIndicatorView indicatorView;
    private TextView tipText;
    private TextView statusText;
    private FrameLayout progressLayout;

    public CustomLoadingLayout(Context context) {
        super(context);
    }

    public CustomLoadingLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.style_loading_fragment_layout, this);
        indicatorView = findView(R.id.avi_loading_view);
        indicatorView.show();
        tipText = findView(R.id.tv_tip_text);
        statusText = findView(R.id.tv_show_stutas_drawable);
        progressLayout = findView(R.id.fl_progress);
    }

    public CustomLoadingLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The cast is unchecked and its type comes from the assignment target, so a wrong id and type
     * pair fails with a ClassCastException at the caller.
     */
    public <T extends View> T findView(int resId) {
        return (T) findViewById(resId);
    }

    /**
     * 隐藏加载UI
     */
    public void hideLoading() {
        loading = false;
        indicatorView.hide();
        // The visibility checks only skip redundant setVisibility calls; the result is the same
        // without them.
        if (progressLayout.getVisibility() == VISIBLE) {
            progressLayout.setVisibility(GONE);
        }
    }

    /**
     * 显示加载动画及提示文字
     *
     * @param text 提示文字
     */
    public void showLoading(String text) {
        loading = true;
        indicatorView.show();
        if (progressLayout.getVisibility() == GONE) {
            progressLayout.setVisibility(VISIBLE);
        }
        if (statusText.getVisibility() == VISIBLE) {
            statusText.setVisibility(GONE);
        }
        if (indicatorView.getVisibility() == GONE) {
            indicatorView.setVisibility(VISIBLE);
        }
        if (tipText.getVisibility() == GONE) {
            tipText.setVisibility(VISIBLE);
        }

        // The text is replaced on every call, even when the views were already visible.
        tipText.setText(text);
    }

    /**
     * 显示状态图片
     *
     * @param drawableId 图片资源id
     */
    public void showStatusDrawable(int drawableId) {
        loading = true;
        indicatorView.hide();
        if (progressLayout.getVisibility() == GONE) {
            progressLayout.setVisibility(VISIBLE);
        }
        if (statusText.getVisibility() == GONE) {
            statusText.setVisibility(VISIBLE);
        }
        // The image is set as the text view's background, not as its text.
        statusText.setBackgroundResource(drawableId);
        if (indicatorView.getVisibility() == VISIBLE) {
            indicatorView.setVisibility(GONE);
        }
        if (tipText.getVisibility() == VISIBLE) {
            tipText.setVisibility(GONE);
        }
    }

    public boolean isLoading() {
        return loading;
    }

    /**
     * The null check lets this run on an instance from a constructor that skips inflation, where
     * it does nothing.
     */
    public void clearProgressBackground() {
        if (progressLayout != null) {
            progressLayout.setBackgroundColor(Color.TRANSPARENT);
        }
    }
}
