/*
 * Groups callback interfaces; IntCallback hands a selected index to its listener.
 */
package com.cn21.ehome.pro.x_widget.x_custom;

/**
 * 本类主要描述用于定义各类传递事件的监听接口
 * <p/>
 */
public interface ListenerHolder {

    /**
     * 用于处理点击事件
     */
    interface IntCallback {
        void onIndexSelected(int index);
    }

}
