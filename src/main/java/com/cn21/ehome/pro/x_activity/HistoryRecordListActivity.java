/*
 * Shows a three-column grid of recordings for one device and time range. The query map from the
 * previous screen gets ordering, paging and token keys and is sent on a background thread. The
 * response comes back to HistoryHandlerCallback through taskHandler, which historyLoader is built
 * on. On success, only items whose file-name times fall inside the query range are kept in
 * records, and a matching TimePart is built for each in timeParts. Tapping a cell opens
 * RecordPlayActivity with the tapped item, the whole kept list, the time parts and the device
 * code.
 */
package com.cn21.ehome.pro.x_activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.cn21.ehome.pro.R;
import com.cn21.ehome.pro.adapter.RecordAdapter;
import com.cn21.ehome.pro.api.ApiCallbacks.HistoryRecordListCallback;
import com.cn21.ehome.pro.gesture.RecyclerTouchListener;
import com.cn21.ehome.pro.x_base.BaseActivity;
import com.cn21.ehome.pro.x_bean.HistoryRecordBean;
import com.cn21.ehome.pro.x_config.AppConfig;
import com.cn21.ehome.pro.x_config.AlvaviaApp;
import com.cn21.ehome.pro.x_utils.DateUtils;
import com.cn21.ehome.pro.x_utils.StringUtils;
import com.cn21.ehome.pro.x_utils.TaskHandler;
import com.cn21.ehome.pro.x_widget.a.CurrencyPopup;
import com.cn21.ehome.pro.x_widget.x_custom.CustomLoadingLayout;
import com.cn21.ehome.pro.x_widget.x_custom.CustomTimeRuleView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 类说明：历史记录列表显示
 */
public class HistoryRecordListActivity extends BaseActivity {
    /**
     * Query map received from HistoryRecordQueryActivity; it carries startTime, endTime,
     * deviceCode, accessToken and path, and queryRecords adds paging keys to this same map
     * before sending it.
     */
    private Map<String, String> requestParams;
    private RecyclerView recordList;
    private RecordAdapter adapter;
    /**
     * historyLoader is built on this handler, and the handler's callback is the
     * HistoryHandlerCallback below.
     */
    public TaskHandler<Activity> taskHandler;
    private HistoryRecordListCallback<Activity> historyLoader;
    private CurrencyPopup tokenDialog;
    /**
     * Recordings kept after filtering. The adapter gets this same list object, onSuccess fills it
     * and taps index into it, so it is cleared and refilled rather than replaced.
     */
    private List<HistoryRecordBean.RecordItem> records = new ArrayList<>();
    private CustomLoadingLayout loadingLayout;
    /**
     * Start and end of each kept recording, converted by DateUtils.timeToSeconds from HH:mm:ss.
     * They are added in the same order as records, so index i in both lists refers to the same
     * recording while parsing succeeds.
     */
    private List<CustomTimeRuleView.TimePart> timeParts = new ArrayList<>();
    /**
     * Created on the first tap and reused; each tap overwrites the same extra keys before starting
     * the player.
     */
    private Intent playIntent;
    /**
     * Pattern of the two 14-digit timestamps cut out of each recording's file name.
     */
    private String timeFormat="yyyyMMddHHmmss";

    @Override
    public void readExtras(Bundle parms) {
        // queryRecords passes historyLoader to the query, so the handler, callback and loader have
        // to exist before the query is sent.
        HistoryHandlerCallback taskHandlerCallBack = new HistoryHandlerCallback();
        taskHandler = new TaskHandler<>(this, taskHandlerCallBack);
        historyLoader = new HistoryRecordListCallback<>(taskHandler);
        // Unchecked cast: the sender puts a HashMap, which is Serializable. If the extra is absent
        // this stays null and the later put calls throw inside queryRecords's try block, so no
        // query is made.
        requestParams = (Map<String, String>) getIntent().getSerializableExtra("requestParams");
        String recordType = getIntent().getStringExtra("recordType");
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_history_record_list;
    }

    @Override
    public void initData() {
        setStatusBarStyle(R.color.color_298cff, 0);
    }

    @Override
    public void initView(View view) {
        findView(R.id.rl_title_left).setOnClickListener(v -> finish());
        findView(R.id.rl_title_rigth).setVisibility(View.GONE);
        ((TextView) findView(R.id.tv_title_name)).setText("录像列表");
        recordList = findView(R.id.rv_record_list);
        loadingLayout = findView(R.id.clv_loading_layout);
        loadingLayout.clearProgressBackground();
    }

    @Override
    public void setContext(Context mContext) {
        // recordList is assigned in initView, so this setup needs initView to have run first; the
        // adapter shares the records list.
        adapter = new RecordAdapter(this, records);
        recordList.setLayoutManager(new GridLayoutManager(this, 3));
        recordList.setAdapter(adapter);
        recordList.addItemDecoration(new SpaceItemDecoration());
        recordList.addOnItemTouchListener(new RecyclerTouchListener(recordList) {
            @Override
            public void onItemClick(RecyclerView.ViewHolder v) {
                // The tapped row's layout position indexes records; an out-of-range index or a
                // null requestParams throws and is caught below, so nothing opens.
                int layoutPosition = v.getLayoutPosition();
                try {
                    if (playIntent == null) {
                        playIntent = new Intent(HistoryRecordListActivity.this, RecordPlayActivity.class);
                    }
                    playIntent.putExtra("record_info", (Serializable) records.get(layoutPosition));
                    // The whole list and the time parts go as Serializable extras; both fields
                    // start as ArrayLists.
                    playIntent.putExtra("all_record_info", (Serializable) records);
                    playIntent.putExtra("all_record_time_parts", (Serializable) timeParts);
                    playIntent.putExtra("current_play_position", layoutPosition);
                    playIntent.putExtra("deviceCode", requestParams.get("deviceCode"));
                    startActivity(playIntent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // The first query is sent only once the list, its adapter and its tap listener are in
        // place.
        queryRecords();
    }

    /**
     * Adds the extra keys to requestParams and runs the query on a new thread so the network call
     * stays off the main thread. With no network only a toast is shown and no loading view
     * appears.
     */
    private void queryRecords() {
        if (AlvaviaApp.networkAvailable) {
            try {
                requestParams.put("orderBy", "1");
                // Both paging keys are sent with empty values.
                requestParams.put("pageNo", "");
                requestParams.put("pageSize", "");
                // Overwrites the token copied by the query screen with the current one from
                // AppConfig.
                requestParams.put("accessToken", AppConfig.authResult.accessToken);
                loadingLayout.showLoading("数据加载中...");
                new Thread(() -> commonManager.queryHistoryRecords(requestParams, historyLoader)).start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            showToast("当前网络不可用,请检查网络!");
        }
    }

    @Override
    public void widgetClick(View v) {

    }

    @Override
    public boolean handleTouch(View view, MotionEvent motionEvent) {
        return false;
    }

    /**
     * Adds 4 pixels on every side of each cell, so neighbouring cells in the 3-column grid end up
     * 8 pixels apart.
     */
    class SpaceItemDecoration extends RecyclerView.ItemDecoration {
        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);
            outRect.set(4, 4, 4, 4);
        }
    }

    class HistoryHandlerCallback implements TaskHandler.TaskCallback {

        @SuppressLint("NewApi")
        @Override
        public void onSuccess(Object object, Message msg) {
            // Hidden first so that any outcome, including a result code other than 0, leaves no
            // spinner; the filter step shows it again while it works.
            loadingLayout.hideLoading();
            try {
                // Only arg1 0 is handled; any other code ends with the loading view hidden and the
                // list untouched.
                switch (msg.arg1) {
                    case 0:
                        HistoryRecordBean historyRecordListBean = (HistoryRecordBean) msg.obj;
                        List<HistoryRecordBean.RecordItem> dataBeans = historyRecordListBean.getData();
                        // A null data list means no result list came back, and the message is then
                        // checked for the no-data text.
                        if (dataBeans != null) {
                            showToast("历史记录条数" + dataBeans.size());
                            if (dataBeans.size() > 0) {
                                records.clear();
                                logWithTag("historyRecord","当天所有录像条数 ==> " + dataBeans.size() + "条");
                                loadingLayout.showLoading("正在进行数据筛选,请稍等.");
                                try {
                                    // The query screen formats startTime and endTime with this
                                    // same pattern, so they parse back to the chosen range.
                                    String queryFormat = "yyyy-MM-dd HH:mm";
                                    long queryStartTime = DateUtils.parseTimeMillis(requestParams.get("startTime"), queryFormat);
                                    long queryEndTime = DateUtils.parseTimeMillis(requestParams.get("endTime"), queryFormat);
                                    timeParts.clear();
                                    dataBeans.forEach(bean -> {
                                        // file name holds "start_end" timestamps, 14 digits each
                                        if (bean.getName().length()>=29) {
                                            // Characters 0 to 13 are the start stamp, character 14
                                            // is the separator, and characters 15 to 28 are the
                                            // end stamp.
                                            String startTime = bean.getName().substring(0, 14);
                                            String endTime = bean.getName().substring(15, 29);
                                            long recordStartTime = DateUtils.parseTimeMillis(startTime, timeFormat);
                                            long recordEndTime = DateUtils.parseTimeMillis(endTime, timeFormat);
                                            // Both bounds are inclusive, so a recording that starts
                                            // exactly at the query start, or ends exactly at the
                                            // query end, is kept.
                                            if (recordStartTime >= queryStartTime && recordEndTime <= queryEndTime) {
                                                // Example: with a query of 08:00 to 09:00, a
                                                // recording of 08:10:00 to 08:40:00 is kept, while
                                                // one of 07:55:00 to 08:20:00 is dropped because it
                                                // starts before the range.
                                                records.add(bean);
                                                String stableDataFormat = "yyyyMMddHHmmss";
                                                // Rebuilds the start as an HH:mm:ss string from its
                                                // hour, minute and seconds fields, read with the
                                                // 14-digit pattern, for timeToSeconds below.
                                                String startBuilder = DateUtils.getTimePoint(startTime,stableDataFormat,"hour")+":"+DateUtils.getTimePoint(startTime,stableDataFormat,"minute")+":"+DateUtils.getTimePoint(startTime,stableDataFormat,"seconds");
                                                String endBuilder = DateUtils.getTimePoint(endTime,stableDataFormat,"hour")+":"+DateUtils.getTimePoint(endTime,stableDataFormat,"minute")+":"+DateUtils.getTimePoint(endTime,stableDataFormat,"seconds");
                                                CustomTimeRuleView.TimePart part = new CustomTimeRuleView.TimePart();
                                                part.startTime = DateUtils.timeToSeconds(startBuilder,"HH:mm:ss");
                                                part.endTime = DateUtils.timeToSeconds(endBuilder,"HH:mm:ss");
                                                // Added right after records.add, which keeps the two
                                                // lists in step.
                                                timeParts.add(part);
                                            }
                                        } else {
                                            // Names shorter than 29 characters are logged and
                                            // skipped, not listed.
                                            logWithTag("NameSubstring", "录像文件名称格式有误,名称为:" + bean.getName());
                                        }
                                    });
                                } catch (Exception e1) {
                                    e1.printStackTrace();
                                    // If parsing fails partway, the items kept so far are dropped and
                                    // every response item is listed unfiltered; timeParts then
                                    // holds only the parts built before the failure.
                                    records.clear();
                                    records.addAll(dataBeans);
                                }
                                logWithTag("historyRecord","符合条件录像条数 ==> " + records.size() + "条");
                                showToast("符合条件录像条数 ==> " + records.size() + "条");
                                // With kept items the adapter is refreshed; with none, the no-data
                                // image replaces the list.
                                if (records.size() > 0){
                                    if (adapter != null) {
                                        adapter.refreshRecords(records);
                                        loadingLayout.hideLoading();
                                    }
                                } else {
                                    showToast("暂无符合条件的数据.");
                                    loadingLayout.showStatusDrawable(R.drawable.bg_stutas_nodata);
                                }
                            } else {
                                showToast("暂无数据.");
                                loadingLayout.showStatusDrawable(R.drawable.bg_stutas_nodata);
                            }
                        } else {
                            String resultMsg = historyRecordListBean.getMsg();
                            // Only this exact server message shows the no-data image; any other
                            // message leaves the screen as it is.
                            if (StringUtils.isNotEmpty(resultMsg) && resultMsg.equals("未查询到数据")) {
                                showToast("暂无数据.");
                                loadingLayout.showStatusDrawable(R.drawable.bg_stutas_nodata);
                            }
                        }
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onFailure(Object object, Message msg) {
            // -6 is handled as an expired token and -1 as a general failure whose text is in
            // msg.obj; any other code is ignored.
            switch (msg.arg1) {
                case -6:
                    String invalidToken = "当前账号token已失效,需重新登录";
                    // The popup is created once and reused on later -6 results, and its listener
                    // is set again each time.
                    if (tokenDialog == null) {
                        tokenDialog = new CurrencyPopup(findView(R.id.rl_history_layout), HistoryRecordListActivity.this, invalidToken, true);
                    }
                    tokenDialog.show(false);
                    tokenDialog.setChoiceListener(clickType -> {
                        switch (clickType) {
                            // Choice 1 logs out; other choices do nothing here.
                            case 1:
                                logout();
                                break;
                        }
                    });
                    break;
                case -1:
                    showToast((String) msg.obj);
                    loadingLayout.showStatusDrawable(R.drawable.bg_stutas_nodata);
                    break;
            }
        }

        @Override
        public void onComplete(Object object, Message msg) {

        }
    }
}
