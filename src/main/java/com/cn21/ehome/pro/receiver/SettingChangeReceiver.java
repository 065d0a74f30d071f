/*
 * Base for receivers that react to setting broadcasts; it pulls the "type" and "value" extras and
 * hands them to the subclass.
 */
package com.cn21.ehome.pro.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * 设置变化广播: extra "type" 为设置项, "value" 为新值
 */
public abstract class SettingChangeReceiver extends BroadcastReceiver {

    public abstract void onSettingChanged(String type, Object value);

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        // Both arguments are null when the intent carries no extras.
        onSettingChanged(intent.getStringExtra("type"), extras == null ? null : extras.get("value"));
    }
}
