package com.cn21.ehome.pro.x_activity;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import com.cn21.ehome.pro.R;
import com.cn21.ehome.pro.x_base.BaseActivity;

/**
 * Settings screen: a title bar with a back button and no right-hand action, and the gestures switch.
 */
public class SettingActivity extends BaseActivity {

    //读取初始化参数
    @Override
    public void readExtras(Bundle parms) {

    }

    //获取Activity布局ID
    @Override
    public int getLayoutId() {
        return R.layout.activity_setting;
    }

    //数据初始化
    @Override
    public void initData() {
        //设置状态栏颜色
        setStatusBarStyle(R.color.color_298cff, 0);
    }

    //初始化组件
    @Override
    public void initView(View rootView) {
        //返回
        findView(R.id.rl_title_left).setOnClickListener(v -> finish());
        //title right
        findView(R.id.rl_title_rigth).setVisibility(View.GONE);
        //title center
        TextView tv_title_name = findView(R.id.tv_title_name);//标题字体
        // Title text is fixed; the rest of the layout comes straight from activity_setting.
        tv_title_name.setText("设置");
        //手势控制: CustomSurfaceView reads it from the default preferences and hears its change by broadcast
        Switch sw_gestures = findView(R.id.sw_gestures);
        sw_gestures.setChecked(PreferenceManager.getDefaultSharedPreferences(this).getBoolean("gestures", true));
        sw_gestures.setOnCheckedChangeListener((button, checked) -> {
            PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("gestures", checked).apply();
            sendBroadcast(new Intent("com.alvavia.settingchange").putExtra("type", "gestures").putExtra("value", checked));
        });
    }

    @Override
    public void setContext(Context context) {

    }

    @Override
    public void widgetClick(View v) {

    }

    //手指触摸事件
    @Override
    public boolean handleTouch(View v, MotionEvent ev) {
        return false;
    }
}
