/*
 * Declares the callback that native connections use to deliver received buffers.
 */
package com.alvavia.videolib.impl;

class PlayCallBack {
    //获取数据的回调
    public interface DataCallBack {
        void onInputData(byte[] data, int len, int userData);
    }


}
