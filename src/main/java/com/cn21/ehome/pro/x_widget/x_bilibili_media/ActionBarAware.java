package com.cn21.ehome.pro.x_widget.x_bilibili_media;

import android.support.v7.app.ActionBar;

/**
 * 播放控制器: shown and hidden together with a support action bar.
 */
public interface ActionBarAware {
    void show();

    void hide();

    /**
     * The bar that show and hide act on together with the controller.
     */
    void setSupportActionBar(ActionBar actionBar);
}
