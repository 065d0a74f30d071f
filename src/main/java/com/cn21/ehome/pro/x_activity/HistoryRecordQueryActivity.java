/*
 * Lets the user pick a recording source and a same-day time range for one device, then opens
 * HistoryRecordListActivity with the query as a HashMap extra. The device arrives as an extra in
 * readExtras, and the range defaults to midnight of the current day through the current minute.
 * Two text views hold the range, and the query button reads it back from them. Only the flash
 * source sends a query; the disk source shows a not-supported toast.
 */
package com.cn21.ehome.pro.x_activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cn21.ehome.pro.R;
import com.cn21.ehome.pro.x_base.BaseActivity;
import com.cn21.ehome.pro.x_bean.OrgTreeDeviceDataBean;
import com.cn21.ehome.pro.x_config.AppConfig;
import com.cn21.ehome.pro.x_utils.DateUtils;
import com.cn21.ehome.pro.x_utils.StringUtils;
import com.cn21.ehome.pro.x_utils.x_datatimepick.DateTimePicker;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * 类说明：历史记录查询
 */
public class HistoryRecordQueryActivity extends BaseActivity {
    private TextView flashRecordTab;
    private TextView dvrRecordTab;
    private TextView fileNameText;
    private TextView startTimeText;
    private TextView endTimeText;
    /**
     * Current time in timePattern, captured when the screen starts and shown as the default end.
     */
    private String nowTime;
    private String todayDate;
    private TextView recordTypeText;
    private LinearLayout dvrLayout;
    /**
     * Device passed in by the caller; without it the query button only shows an error toast.
     */
    private OrgTreeDeviceDataBean.DeviceInfo videoInfo;
    /**
     * Selected source, either flash_video_record or disk_video_record; the two tabs switch it and
     * the query button reads it.
     */
    private String recordType = "flash_video_record";
    /**
     * Pattern for the start and end texts; the list screen parses them back with the same pattern.
     */
    private String timePattern = "yyyy-MM-dd HH:mm";

    @Override
    public void readExtras(Bundle parms) {
        videoInfo = (OrgTreeDeviceDataBean.DeviceInfo) getIntent().getSerializableExtra("RealVideoUrlBean");
        SimpleDateFormat sdf = new SimpleDateFormat(timePattern, Locale.CHINA);
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        // Example: opened at 14:25, the range defaults to 00:00 through 14:25 of that day.
        nowTime = sdf.format(new Date());
        todayDate = dateFormat.format(new Date());
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_history_record_query;
    }

    @Override
    public void initData() {
        setStatusBarStyle(R.color.color_298cff, 0);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void initView(View view) {
        findView(R.id.rl_title_left).setOnClickListener(v -> finish());
        findView(R.id.rl_title_rigth).setVisibility(View.GONE);
        ((TextView) findView(R.id.tv_title_name)).setText("录像查询");
        flashRecordTab = findView(R.id.tv_stream_media_record_query);
        flashRecordTab.setOnClickListener(this);
        dvrRecordTab = findView(R.id.tv_dvr_record_query);
        dvrRecordTab.setOnClickListener(this);
        fileNameText = findView(R.id.tv_record_file_name);
        if (videoInfo != null) {
            fileNameText.setText(videoInfo.getDeviceName());
        }
        findView(R.id.ll_start_time).setOnClickListener(this);
        startTimeText = findView(R.id.tv_start_time);
        startTimeText.setText(todayDate + " 00:00");
        findView(R.id.ll_end_time).setOnClickListener(this);
        endTimeText = findView(R.id.tv_end_time);
        endTimeText.setText(nowTime);
        findView(R.id.rl_record_type).setOnClickListener(this);
        recordTypeText = findView(R.id.tv_record_type_name);
        findView(R.id.btn_record_query).setOnClickListener(this);
        dvrLayout = findView(R.id.ll_dvr_record_query);
    }

    @Override
    public void setContext(Context mContext) {

    }

    @Override
    public void widgetClick(View v) {
        switch (v.getId()) {
            case R.id.tv_stream_media_record_query:
                recordType = "flash_video_record";
                flashRecordTab.setTextColor(getResources().getColor(R.color.color_333333));
                dvrRecordTab.setTextColor(getResources().getColor(R.color.color_999999));
                // Both tabs hide the DVR options layout if it is showing.
                if (dvrLayout.getVisibility() == View.VISIBLE) {
                    dvrLayout.setVisibility(View.GONE);
                }
                break;
            case R.id.tv_dvr_record_query:
                recordType = "disk_video_record";
                flashRecordTab.setTextColor(getResources().getColor(R.color.color_999999));
                dvrRecordTab.setTextColor(getResources().getColor(R.color.color_333333));
                if (dvrLayout.getVisibility() == View.VISIBLE) {
                    dvrLayout.setVisibility(View.GONE);
                }
                break;
            case R.id.ll_start_time:
                // The picker is bound to the start text view, and the query reads the chosen value
                // back from that view's text.
                DateTimePicker.show(this, startTimeText, true, false);
                break;
            case R.id.ll_end_time:
                DateTimePicker.show(this, endTimeText, true, false);
                break;
            case R.id.btn_record_query:
                // The disk source stops here with a toast, so only the flash source builds and
                // sends a query.
                switch (recordType) {
                    case "disk_video_record":
                        showToast("暂不支持SD卡录像查询功能");
                        break;
                    case "flash_video_record":
                        try {
                            HashMap<String, String> params = new HashMap<>();
                            String startTime = startTimeText.getText().toString().trim();
                            String endTime = endTimeText.getText().toString().trim();
                            // Empty texts, a pair failing either DateUtils check, or a missing
                            // device each end with their own toast and no navigation.
                            if (!StringUtils.isEmpty(startTime) && !StringUtils.isEmpty(endTime)) {
                                if (DateUtils.isEndTimeLater(startTime, endTime, timePattern) && DateUtils.isSameDayString(startTime, endTime, timePattern)) {
                                    // The list screen puts accessToken again before sending, which
                                    // replaces this value.
                                    params.put("accessToken", AppConfig.authResult.accessToken);
                                    if (videoInfo != null) {
                                        params.put("deviceCode", videoInfo.getDeviceCode());
                                        // Maps the source to a numeric type: disk gives 1, flash
                                        // gives 0, and anything else gives -1, which puts no time
                                        // keys.
                                        int type;
                                        switch (recordType) {
                                            case "disk_video_record":
                                                type = 1;
                                                break;
                                            case "flash_video_record":
                                                type = 0;
                                                break;
                                            default:
                                                type = -1;
                                                break;
                                        }
                                        switch (type) {
                                            case 1:
                                                params.put("startTime", startTime);
                                                params.put("endTime", endTime);
                                                // path is derived from the start text by
                                                // DateUtils.formatTimeDigits.
                                                params.put("path", DateUtils.formatTimeDigits(startTime, timePattern, false));
                                                break;
                                            case 0:
                                                params.put("startTime", startTime);
                                                params.put("endTime", endTime);
                                                params.put("path", DateUtils.formatTimeDigits(startTime, timePattern, false));
                                                break;
                                        }
                                        Intent mIntent = new Intent(this, HistoryRecordListActivity.class);
                                        mIntent.putExtra("recordType", recordType);
                                        // HashMap is Serializable, so the list screen can read it
                                        // back with getSerializableExtra and cast it to a Map.
                                        mIntent.putExtra("requestParams", params);
                                        startActivity(mIntent);
                                    } else {
                                        showToast("设备信息获取失败");
                                    }
                                } else {
                                    showToast("请设置有效的时间段");
                                }
                            } else {
                                showToast("请设置搜索的时间段");
                            }
                        } catch (Exception e1) {
                            // Any exception while building the query is printed, and nothing is
                            // opened.
                            e1.printStackTrace();
                        }
                        break;
                }
                break;
        }
    }

    @Override
    public boolean handleTouch(View view, MotionEvent motionEvent) {
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result;
        // Back finishes the activity directly and returns false; every other key goes to the
        // default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            result = false;
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }
}
