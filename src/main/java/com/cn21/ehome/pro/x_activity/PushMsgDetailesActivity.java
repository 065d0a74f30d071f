package com.cn21.ehome.pro.x_activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.cn21.ehome.pro.R;
import com.cn21.ehome.pro.entity.PushMessage;
import com.cn21.ehome.pro.x_base.BaseActivity;

/**
 * Shows details for one alarm push message passed in through the intent.
 */
public class PushMsgDetailesActivity extends BaseActivity {

    private PushMessage pushMsgDetails;

    //读取初始化参数
    @Override
    public void readExtras(Bundle parms) {
        Intent intent = getIntent();
        // Null if the extra is missing; the value is only stored here and is not yet shown in the
        // views below.
        pushMsgDetails = (PushMessage) intent.getSerializableExtra("pushMsgDetails");
    }

    //获取Activity布局ID
    @Override
    public int getLayoutId() {
        return R.layout.activity_push_msg_details;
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
        TextView tv_title_name = (TextView) findView(R.id.tv_title_name);//标题字体
        // The five alarm fields below are looked up but not filled from pushMsgDetails in this
        // class.
        tv_title_name.setText("告警详情");

        //告警设备名称
        TextView tv_alarm_device_name = (TextView) findView(R.id.tv_alarm_device_name);
        //告警来自通道名称
        TextView tv_alarm_channel_name = (TextView) findView(R.id.tv_alarm_channel_name);
        //告警类型名称
        TextView tv_alarm_type_name = (TextView) findView(R.id.tv_alarm_type_name);
        //告警时间
        TextView tv_alarm_time_name = (TextView) findView(R.id.tv_alarm_time_name);
        //告警电话
        TextView tv_alarm_phone_name = (TextView) findView(R.id.tv_alarm_phone_name);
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
