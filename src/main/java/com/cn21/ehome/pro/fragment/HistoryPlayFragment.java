/*
 * Lists the video devices the current account has played before, read from the local greenDAO
 * history table, and opens a player when a row is tapped. initData binds the adapter to
 * historyItems and installs the tap handler. loadHistory then fills that list; it runs each time
 * the fragment becomes visible and whenever an EventBus MessageEvent with the flag "Refresh
 * History play" arrives. loadHistory queries and parses on a new worker thread, keeps only the
 * rows for the current account key, and posts either the new entries or a status picture to the UI
 * thread. The EventBus registration made in initBeforeView lasts until onDestroy.
 */
package com.cn21.ehome.pro.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import com.cn21.ehome.pro.R;
import com.cn21.ehome.pro.adapter.VideoListAdapter;
import com.cn21.ehome.pro.gesture.RecyclerTouchListener;
import com.cn21.ehome.pro.entity.HomePageRecord;
import com.cn21.ehome.pro.x_activity.VideoPlayActivity;
import com.cn21.ehome.pro.x_base.BaseFragment;
import com.cn21.ehome.pro.x_bean.MessageEvent;
import com.cn21.ehome.pro.x_bean.OrgTreeDeviceDataBean;
import com.cn21.ehome.pro.x_config.AppConfig;
import com.cn21.ehome.pro.x_config.AlvaviaApp;
import com.cn21.ehome.pro.x_greendao.HistoryPlayBeanDao;
import com.cn21.ehome.pro.x_utils.JsonUtils;
import com.cn21.ehome.pro.x_utils.StringUtils;
import com.cn21.ehome.pro.x_widget.x_custom.CustomLoadingLayout;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;

/**
 * 根据需要在子线程初始化数据
 */
public class HistoryPlayFragment extends BaseFragment {
    private RecyclerView historyList;
    /**
     * This is the same list instance handed to VideoListAdapter in initData. It is refilled in
     * place with clear and addAll rather than reassigned, so the adapter and the click handler
     * read the same entries.
     */
    private List<OrgTreeDeviceDataBean.DeviceInfo> historyItems = new ArrayList<>();
    private VideoListAdapter historyAdapter;
    private CustomLoadingLayout loadingLayout;

    //自己注册EventBus
    @Subscribe
    public void onEventBusModle(MessageEvent event) {
        // The flag is compared by calling equals on the event's own value, so every event posted
        // here must carry a non-null flag; any other flag is ignored.
        if (event.getFlag().equals("Refresh History play")) {
            loadHistory(getActivity());
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    protected void initBeforeView() {
        // Registered here and unregistered in onDestroy(), so events only arrive while the fragment is
        // alive.
        org.greenrobot.eventbus.EventBus.getDefault().register(this);
    }

    @Override
    public int getLayoutId() {
        return R.layout.child_fragment_video_child;
    }

    @Override
    public void initView(View fragmentView) {
        historyList = findView(fragmentView, R.id.rv_device_list);
        loadingLayout = findView(fragmentView, R.id.clv_loading_layout);
    }

    @Override
    public void initData(Activity activity) {
        // Clearing first means a repeated initData starts empty until the next load finishes; the
        // adapter is created only once and reused after that.
        historyItems.clear();
        if (historyAdapter == null) {
            historyAdapter = new VideoListAdapter(activity, historyItems);
        }
        historyList.setAdapter(historyAdapter);
        historyList.setLayoutManager(new LinearLayoutManager(activity, RecyclerView.VERTICAL, false));
        historyList.setItemAnimator(new DefaultItemAnimator());
        try {
            historyList.addOnItemTouchListener(new RecyclerTouchListener(historyList) {
                @Override
                public void onItemClick(RecyclerView.ViewHolder vh) {
                    // The layout position indexes historyItems directly, so the list and the rows
                    // on screen must stay in the same order.
                    int position = vh.getLayoutPosition();
                    //跳转播放窗口
                    Intent intent = new Intent(activity, VideoPlayActivity.class);
                    OrgTreeDeviceDataBean.DeviceInfo oldData = historyItems.get(position);
                    // Only these seven fields are copied into a fresh DeviceInfo, so the player
                    // gets the device identity, group and status but nothing else the stored JSON
                    // held. putExtra needs DeviceInfo to be Serializable or Parcelable.
                    OrgTreeDeviceDataBean.DeviceInfo newData = new OrgTreeDeviceDataBean.DeviceInfo();
                    newData.setDeviceName(oldData.getDeviceName());
                    newData.setDeviceCode(oldData.getDeviceCode());
                    newData.setGroupId(oldData.getGroupId());
                    newData.setGroupName(oldData.getGroupName());
                    newData.setBandStatus(oldData.isBandStatus());
                    newData.setDeviceTypeId(oldData.getDeviceTypeId());
                    newData.setOnlineStatus(oldData.isOnlineStatus());

                    intent.putExtra("device_info", newData);
                    HistoryPlayFragment.this.startActivity(intent);
                }
            });
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    @Override
    public void onUserVisibilityChanged(Activity activity, boolean visible) {
        if (visible) {
            loadingLayout.showStatusDrawable(R.drawable.bg_stutas_nodevice);
            loadHistory(activity);
        }
    }

    /**
     * @desc: 查询数据库的历史播放记录
     */
    @SuppressLint("NewApi")
    private void loadHistory(Activity activity) {
        loadingLayout.showLoading("数据加载中");
        new Thread(() -> {
            try {
                /*获取HistoryPlayBeanDao*/
                HistoryPlayBeanDao historyPlayBeanDao = AlvaviaApp.daoSession.getHistoryPlayBeanDao();
                // Every row with a non-null Id is loaded, for all accounts; the filtering by
                // account happens in memory below.
                List<HomePageRecord> allList = historyPlayBeanDao.queryBuilder()
                        .where(HistoryPlayBeanDao.Properties.Id.isNotNull())
                        .list();
                String tempCurAccount;
                // The account key is the user's mobile number when one is set, otherwise the
                // access token from the auth result; history rows are matched against whichever of
                // the two applies.
                if (null != AppConfig.userInfo && StringUtils.isNotEmpty(AppConfig.userInfo.getMobile())) {
                    tempCurAccount = AppConfig.userInfo.getMobile();
                } else {
                    tempCurAccount = AppConfig.authResult.accessToken;
                }
                final String curAccount = tempCurAccount;
                // Built anew by each load, so two loads running at once (visibility plus an event)
                // don't mix their entries.
                List<HomePageRecord> cachedHistory = new ArrayList<>();
                //过滤出与当前账号相关的信息
                allList.forEach(historyPlayBean -> {
                    // Each stored row must carry a user key: a null one throws here, and the catch
                    // below ends the load with a toast.
                    if (historyPlayBean.getUserKey().equals(curAccount)) {
                        cachedHistory.add(historyPlayBean);
                    }
                });

                List<OrgTreeDeviceDataBean.DeviceInfo> deviceInfoList = new ArrayList<>();
                if (cachedHistory.size() > 0) {
                    cachedHistory.forEach(historyPlayBean -> {
                        // Each row stores its device as a JSON string, which is parsed back into a
                        // DeviceInfo here.
                        OrgTreeDeviceDataBean.DeviceInfo deviceBean = JsonUtils.fromJson(historyPlayBean.getHpJsonStr(),
                                OrgTreeDeviceDataBean.DeviceInfo.class);
                        deviceInfoList.add(deviceBean);
                    });
                    //加载设备列表显示
                    if (deviceInfoList.size() > 0) {
                        if (historyAdapter != null) {
                            //反转刷新数据
                            Collections.reverse(deviceInfoList);

                            // The adapter's list, the adapter and the loading view are touched only
                            // on the UI thread; the new list was prepared on the worker.
                            activity.runOnUiThread(() -> {
                                historyItems.clear();
                                historyItems.addAll(deviceInfoList);
                                historyAdapter.setDevices(historyItems);
                                loadingLayout.hideLoading();
                            });
                        }
                    } else {
                        activity.runOnUiThread(() -> loadingLayout.showStatusDrawable(R.drawable.bg_stutas_nodevice));
                    }
                } else {
                    // With no history for this account, the loading view is swapped for the
                    // no-device picture.
                    activity.runOnUiThread(() -> loadingLayout.showStatusDrawable(R.drawable.bg_stutas_nodevice));
                }
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
                // Any failure in the worker, from the database query to JSON parsing, shows this
                // toast on the UI thread and leaves the list unchanged.
                activity.runOnUiThread(() -> showToast("请先卸载当前应用,然后重新安装后可使用该模块功能"));
            }
        }).start();
    }

    @Override
    public void onWidgetClick(View v) {
    }

    @Override
    public boolean handleTouch(View v, MotionEvent event) {
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The isRegistered check keeps unregister from running for an instance that was never
        // registered.
        if (org.greenrobot.eventbus.EventBus.getDefault().isRegistered(this)) {
            org.greenrobot.eventbus.EventBus.getDefault().unregister(this);
        }
    }
}
