/*
 * After calling the superclass, each show()/hide() override mirrors the new state onto the
 * attached support ActionBar when one is set. setSupportActionBar brings a newly attached bar in
 * line with isShowing() right away, and later toggles go through the overrides.
 */
package com.cn21.ehome.pro.x_widget.x_bilibili_media;

import android.content.Context;
import android.support.v7.app.ActionBar;
import android.util.AttributeSet;
import android.view.View;
import android.widget.MediaController;

import java.util.ArrayList;

/**
 * MediaController that shows and hides a support action bar together with itself.
 */
public class AndroidMediaController extends MediaController implements ActionBarAware {
    /**
     * Null until setSupportActionBar is called; show() and hide() skip it while it is null.
     */
    private ActionBar actionBar;

    private ArrayList<View> hiddenViews = new ArrayList<>();

    public AndroidMediaController(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context);
    }

    public AndroidMediaController(Context context) {
        super(context);

        init(context);
    }

    private void init(Context context) {

    }

    public void setSupportActionBar(ActionBar actionBar) {
        this.actionBar = actionBar;
        // The argument is used directly here, so passing null throws.
        if (isShowing())
            actionBar.show();
        else
            actionBar.hide();
    }

    @Override
    public void show() {
        super.show();
        if (actionBar != null)
            actionBar.show();
    }

    @Override
    public void hide() {
        super.hide();
        if (actionBar != null)
            actionBar.hide();

        // Nothing adds to hiddenViews, so this loop runs over an empty list.
        for (View view : hiddenViews)
            view.setVisibility(GONE);
        hiddenViews.clear();
    }
}
