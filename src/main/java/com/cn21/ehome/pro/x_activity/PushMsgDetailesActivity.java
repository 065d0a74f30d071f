/*
 * Shows the details of one alarm push message passed in as the serializable extra
 * "pushMsgDetails". readExtras reads the extra and initView writes its title, content, type and
 * formatted send time into labelled text views, under a title bar that has only a back button.
 */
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
import com.cn21.ehome.pro.x_utils.DateUtils;

public class PushMsgDetailesActivity extends BaseActivity {

    /**
     * Read once in readExtras and used only by initView, so readExtras must run first.
     */
    private PushMessage pushMsgDetails;

    //读取初始化参数
    @Override
    public void readExtras(Bundle parms) {
        Intent intent = getIntent();
        // Null if the extra is missing; initView then leaves the alarm fields empty.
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
        TextView tv_title_name = findView(R.id.tv_title_name);//标题字体
        // The alarm fields below are filled from pushMsgDetails as far as the message holds them.
        tv_title_name.setText("告警详情");

        //告警设备名称
        TextView tv_alarm_device_name = findView(R.id.tv_alarm_device_name);
        //告警来自通道名称
        TextView tv_alarm_channel_name = findView(R.id.tv_alarm_channel_name);
        //告警类型名称
        TextView tv_alarm_type_name = findView(R.id.tv_alarm_type_name);
        //告警时间
        TextView tv_alarm_time_name = findView(R.id.tv_alarm_time_name);
        //告警电话
        TextView tv_alarm_phone_name = findView(R.id.tv_alarm_phone_name);
        // The send time is formatted to year-month-day hours:minutes:seconds with a 24-hour clock.
        if (pushMsgDetails != null) {
            tv_alarm_device_name.setText("告警设备: " + pushMsgDetails.getTitle());
            tv_alarm_channel_name.setText("告警内容: " + pushMsgDetails.getContent());
            tv_alarm_type_name.setText("告警类型: " + pushMsgDetails.getMsgType());
            tv_alarm_time_name.setText("告警时间: " + DateUtils.formatTimestamp("yyyy-MM-dd HH:mm:ss", pushMsgDetails.getSendTime()));
        }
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
