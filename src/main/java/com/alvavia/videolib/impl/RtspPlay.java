/*
 * Wraps native connect and disconnect calls from the live555 library, which is loaded when the
 * class initializes. Connect reports received data through a DataCallBack, passing along the
 * caller's userData. Both natives are static, so instances hold no connection state.
 */
package com.alvavia.videolib.impl;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

public class RtspPlay {

    static {
        try {
            System.loadLibrary("live555");
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    public int ndkConnect(PlayCallBack.DataCallBack callBack, String url, int userData) {
        // p starts at -1, so an Exception thrown by the native call makes ndkConnect return -1.
        int p = -1;
        try {
            p = NDKconnect(callBack, url, userData);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        return p;
    }

    public boolean ndkdisconnect() {
        return NDKdisconnect() != 0;
    }


    //jni接口 call_back:回调函数，url：rtsp地址，userData：用户数据
    public static native int NDKconnect(PlayCallBack.DataCallBack call_back, String url, int userData);

    //断开连接
    public static native int NDKdisconnect();
}
