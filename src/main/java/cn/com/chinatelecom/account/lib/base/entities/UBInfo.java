package cn.com.chinatelecom.account.lib.base.entities;

import android.content.Context;

public class UBInfo {

    /**
     * The class of the screen the login runs in.
     */
    public static String getTopClass(Context context) {
        // The runtime class of the context, e.g. an Activity subclass; "" for null.
        return context == null ? "" : context.getClass().getName();
    }
}
