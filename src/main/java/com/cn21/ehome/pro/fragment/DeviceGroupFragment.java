/*
 * Lets the user walk down a tree of groups to a list of devices and open a bound device's video.
 * Clicking a group row fetches its children, groups for type 1 or devices for type 2, and appends
 * a path tab. Clicking an earlier path tab reloads that level and drops the later tabs, and the
 * path-name view returns to the root. Requests run on new threads and come back through
 * TaskHandler to DataCallback, which fills groupList or deviceList only while currentMode still
 * matches the reply. Click handlers set currentMode, currentGroupId and selectedKey before calling
 * loadGroupList, loadDeviceList or updateTabItems, which read them.
 */
package com.cn21.ehome.pro.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Message;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.cn21.ehome.pro.R;
import com.cn21.ehome.pro.adapter.DeviceListAdapter;
import com.cn21.ehome.pro.adapter.GroupTabAdapter;
import com.cn21.ehome.pro.api.ApiCallbacks;
import com.cn21.ehome.pro.gesture.RecyclerTouchListener;
import com.cn21.ehome.pro.x_activity.FuzzyQueryActivity;
import com.cn21.ehome.pro.x_activity.VideoPlayActivity;
import com.cn21.ehome.pro.x_base.BaseFragment;
import com.cn21.ehome.pro.x_bean.GroupListResult;
import com.cn21.ehome.pro.x_bean.OrgTreeDeviceDataBean;
import com.cn21.ehome.pro.x_config.AppConfig;
import com.cn21.ehome.pro.x_config.AlvaviaApp;
import com.cn21.ehome.pro.x_utils.MapUtils;
import com.cn21.ehome.pro.x_utils.RecyclerUtils;
import com.cn21.ehome.pro.x_utils.TaskHandler;
import com.cn21.ehome.pro.x_widget.a.CurrencyPopup;
import com.cn21.ehome.pro.x_widget.x_custom.CustomLoadingLayout;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DeviceGroupFragment extends BaseFragment {

    private RecyclerView tabRecyclerView;
    private RecyclerView groupRecyclerView;
    /**
     * Rows of the level now shown. Each successful reply clears both lists and fills one of them,
     * and both are passed to groupListAdapter through refreshData.
     */
    private List<OrgTreeDeviceDataBean.DeviceInfo> deviceList = new ArrayList<>();
    private List<GroupListResult.GroupItem> groupList = new ArrayList<>();
    /**
     * Either "showGroupDataList" or "showDeviceDataList". It decides what a row click does and
     * which replies DataCallback applies.
     */
    private String currentMode = "showGroupDataList";
    /**
     * One single-entry map per path tab, from group name to group id. The last entry is the level
     * now shown.
     */
    private List<Map<String, Object>> tabItems = new ArrayList<>();
    /**
     * Scratch list used only while cutting the tab path back to a clicked tab.
     */
    private List<Map<String, Object>> tabItemsBuffer = new ArrayList<>();
    private DeviceListAdapter groupListAdapter;
    private GroupTabAdapter groupTabAdapter;
    /**
     * -1 stands for the root level. loadGroupList sends it as an empty id.
     */
    private int currentGroupId = -1;
    /**
     * Name of the last clicked group. It becomes the key of the next tab entry.
     */
    private String selectedKey;
    /**
     * Set when an activity started with requestCode 1 returns result 1. The next visibility change
     * then keeps the current level instead of resetting to the root.
     */
    private boolean skipNextRefresh = false;
    /**
     * Created on the first -6 failure, reused afterwards, and dismissed in onDestroy.
     */
    private CurrencyPopup reloginDialog;
    private ApiCallbacks.GroupListCallback<Activity> groupDataLoader;
    private ApiCallbacks.DeviceListCallback<Activity> deviceDataLoader;
    private RelativeLayout rootLayout;
    private TaskHandler<Activity> taskHandler;
    private CustomLoadingLayout loadingLayout;

    /**
     * Both loaders share one TaskHandler, so every reply reaches the same DataCallback, which
     * tells them apart by msg.arg1.
     */
    @Override
    protected void initBeforeView() {
        DataCallback taskHandlerCallBack = new DataCallback();
        taskHandler = new TaskHandler<>(getActivity(), taskHandlerCallBack);
        groupDataLoader = new ApiCallbacks.GroupListCallback<>(taskHandler);
        deviceDataLoader = new ApiCallbacks.DeviceListCallback<>(taskHandler);
    }

    @Override
    public int getLayoutId() {
        return R.layout.child_fragment_device_child;
    }

    @Override
    public void initView(View view) {
        rootLayout = findView(view, R.id.rl_layout);
        tabRecyclerView = findView(view, R.id.rcv_tab_group);
        groupRecyclerView = findView(view, R.id.rcv_group_list);
        loadingLayout = findView(view, R.id.clv_loading_layout_21cn);
        findView(view, R.id.tv_path_name).setOnClickListener(this);
    }

    @Override
    public void initData(Activity activity) {
        setupTabRecycler(activity);
        setupGroupRecycler(activity);
    }

    /**
     * Each time the fragment becomes visible it resets to the root: tabs and rows are cleared, the
     * mode is set to groups, and the top level is requested. Any call that does not refresh clears
     * skipNextRefresh, so one skip covers only one visibility change.
     */
    @Override
    public void onUserVisibilityChanged(Activity activity, boolean isUserVisibleHint) {
        logWithTag("onActivityResult", " ===> isUserVisibleHint()");
        if (isUserVisibleHint && !skipNextRefresh) {
            clearTabData();
            clearGroupData();
            currentMode = "showGroupDataList";
            currentGroupId = -1;
            if (AlvaviaApp.networkAvailable) {
                loadGroupList(currentGroupId);
            } else {
                showToast("当前网络不可用,请检查网络!");
            }
        } else {
            skipNextRefresh = false;
        }
    }

    private void setupTabRecycler(Activity activity) {
        // Created once and reused if initData runs again. It is built on the same tabItems list
        // that the click handler edits.
        if (null == groupTabAdapter) {
            groupTabAdapter = new GroupTabAdapter(activity, tabItems);
        }
        tabRecyclerView.setAdapter(groupTabAdapter);
        tabRecyclerView.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
        tabRecyclerView.setItemAnimator(new DefaultItemAnimator());
        tabRecyclerView.addOnItemTouchListener(new RecyclerTouchListener(tabRecyclerView) {
            @SuppressLint("WrongConstant")
            @Override
            public void onItemClick(RecyclerView.ViewHolder vh) {
                int layoutPosition = vh.getLayoutPosition();
                String selectName = MapUtils.getFirstKey(tabItems.get(layoutPosition));
                logDebug("分组:" + selectName + "  分组id "
                        + tabItems.get(layoutPosition).get(selectName));

                // Clicking the last tab, the level already shown, does nothing. Example: with tabs
                // [A, B, C, D], clicking B at position 1 loads B's groups and keeps [A, B], while
                // clicking D at position 3 is ignored.
                if (layoutPosition != tabItems.size() - 1) {
                    if (AlvaviaApp.networkAvailable) {
                        // The value is the group id stored by updateTabItems, cast back to int.
                        currentGroupId = (int) tabItems.get(layoutPosition).get(selectName);
                        currentMode = "showGroupDataList";
                        loadGroupList(currentGroupId);
                        // The id has already been passed to loadGroupList, so the request carries
                        // it even though currentGroupId goes back to -1 here.
                        currentGroupId = -1;
                        // Copies entries 0 through layoutPosition into the buffer and then
                        // replaces tabItems with them, so the clicked tab becomes the last one.
                        tabItemsBuffer.clear();
                        for (int i = 0; i < tabItems.size(); i++) {
                            if (i <= layoutPosition) {
                                tabItemsBuffer.add(tabItems.get(i));
                            }
                        }
                        tabItems.clear();
                        tabItems.addAll(tabItemsBuffer);
                        // "removeOldItem" adds no entry, so updateTabItems only refreshes the
                        // strip and scrolls to the new last tab.
                        updateTabItems("removeOldItem");
                    } else {
                        showToast("当前网络不可用,请检查网络!");
                    }
                }
            }
        });
    }

    private void setupGroupRecycler(Activity activity) {
        if (null == groupListAdapter) {
            // currentMode reaches the adapter here only at creation. Later refreshData calls pass
            // the mode to show.
            groupListAdapter = new DeviceListAdapter(activity, groupList, deviceList, currentMode);
        }

        groupRecyclerView.setAdapter(groupListAdapter);
        groupRecyclerView.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false));
        groupRecyclerView.setItemAnimator(new DefaultItemAnimator());
        groupRecyclerView.addOnItemTouchListener(new RecyclerTouchListener(groupRecyclerView) {
            @SuppressLint("WrongConstant")
            @Override
            public void onItemClick(RecyclerView.ViewHolder vh) {
                // The position indexes groupList or deviceList depending on currentMode, whichever
                // the adapter is showing.
                int layoutPosition = vh.getLayoutPosition();
                if (AlvaviaApp.networkAvailable) {
                    switch (currentMode) {
                        case "showGroupDataList":
                            // Both values must be set before updateTabItems runs, because the new
                            // tab entry is built from them.
                            selectedKey = groupList.get(layoutPosition).getName();
                            currentGroupId = groupList.get(layoutPosition).getId();

                            logWithTag("isHasChildren", "是否有子级分组 == > "
                                    + groupList.get(layoutPosition).isHasChildren() + "  type == > " + groupList.get(layoutPosition).getType());
                            // 判断是否有子分组
                            if (groupList.get(layoutPosition).isHasChildren()) {
                                // Type 1 opens another level of groups and type 2 opens that
                                // group's devices; each adds the clicked group as a new last tab
                                // using the selectedKey and currentGroupId set above. Any other
                                // type sends no request and adds no tab.
                                switch (groupList.get(layoutPosition).getType()) {
                                    case 1:
                                        currentMode = "showGroupDataList";
                                        loadGroupList(currentGroupId);
                                        logWithTag("getGroupList", "获取区域或分组列表");
                                        updateTabItems("addNewItem");
                                        break;
                                    case 2:
                                        currentMode = "showDeviceDataList";
                                        loadDeviceList(currentGroupId);
                                        logWithTag("getDeviceList", "获取设备列表");
                                        updateTabItems("addNewItem");
                                        break;
                                }
                            } else {
                                // A group with no children gets no path tab, and the list stays as
                                // it was.
                                loadingLayout.showStatusDrawable(R.drawable.bg_stutas_nodevice);
                            }
                            break;
                        case "showDeviceDataList":
                            // 判断设备是否绑定
                            if (deviceList.get(layoutPosition).isBandStatus()) {
                                // Only bound devices open. requestCode 1 lets onActivityResult set
                                // skipNextRefresh when the player returns.
                                Intent intent = new Intent(activity, VideoPlayActivity.class);
                                intent.putExtra("device_info", (Serializable) deviceList.get(layoutPosition));
                                startActivityForResult(intent, 1);
                            } else {
                                showToast("该设备未绑定,暂无查看权限");
                            }
                            break;
                    }
                } else {
                    showToast("当前网络不可用,请检查网络!");
                }
            }
        });
    }

    @Override
    public void onWidgetClick(View v) {
        switch (v.getId()) {
            // Tapping the path name goes back to the root: group mode, id -1, the top level
            // requested, and rows and tabs cleared.
            case R.id.tv_path_name:
                if (AlvaviaApp.networkAvailable) {
                    currentMode = "showGroupDataList";
                    currentGroupId = -1;
                    loadGroupList(currentGroupId);
                    clearGroupData();
                    clearTabData();
                } else {
                    showToast("当前网络不可用,请检查网络!");
                }
                break;
        }
    }

    /**
     * Empties both row lists and refreshes the adapter in group mode.
     */
    private void clearGroupData() {
        if (groupListAdapter != null && groupList.size() > 0 || deviceList.size() > 0) {
            groupList.clear();
            deviceList.clear();
            groupListAdapter.refreshData(groupList, deviceList, "showGroupDataList");
        }
    }

    /**
     * Refreshes only when there were tabs to remove. The adapter may still be null before
     * initData.
     */
    private void clearTabData() {
        if (tabItems.size() > 0) {
            tabItems.clear();
            if (groupTabAdapter != null) {
                groupTabAdapter.refreshGroups(tabItems);
            }
        }
    }

    @Override
    public boolean handleTouch(View view, MotionEvent motionEvent) {
        return false;
    }

    /**
     * Uses requestCode 1, the same code as VideoPlayActivity, so this activity's result codes 1
     * and 2 also set or clear skipNextRefresh.
     */
    public void openSearch() {
        startActivityForResult(new Intent(getActivity(), FuzzyQueryActivity.class), 1);
    }

    /**
     * Clears the shown rows, then requests the children of groupId on a new thread, sending -1 as
     * an empty id. Without network it only shows a toast. Without authResult the rows are already
     * cleared and only a toast follows.
     */
    public void loadGroupList(int groupId) {

        if (AlvaviaApp.networkAvailable) {
            clearGroupData();
            Map<String, String> params = new HashMap<>();
            if (AppConfig.authResult != null) {
                params.put("accessToken", AppConfig.authResult.accessToken);
                params.put("id", groupId != -1 ? String.valueOf(groupId) : "");
                loadingLayout.showLoading("数据加载中");
                // The reply reaches DataCallback, which handles group lists under arg1 0.
                new Thread(() -> commonManager.getGroupList(params, groupDataLoader)).start();
            } else {
                showToast("缺少相关参数");
            }
        } else {
            showToast("当前网络不可用,请检查网络!");
        }
    }

    /**
     * Same flow as loadGroupList, but for the devices of groupId. DataCallback handles the reply
     * under arg1 1.
     */
    public void loadDeviceList(int groupId) {
        if (AlvaviaApp.networkAvailable) {
            groupList.clear();
            deviceList.clear();
            if (groupListAdapter != null) {
                groupListAdapter.refreshData(groupList, deviceList, "showGroupDataList");
            }

            Map<String, String> params = new HashMap<>();
            // Unlike loadGroupList, this does not check authResult for null first.
            params.put("accessToken", AppConfig.authResult.accessToken);
            params.put("groupId", String.valueOf(groupId));
            loadingLayout.showLoading("数据加载中");
            loadingLayout.clearProgressBackground();
            new Thread(() -> commonManager.getDeviceList(params, deviceDataLoader)).start();
        } else {
            showToast("当前网络不可用,请检查网络!");
        }
    }

    /**
     * "addNewItem" appends {selectedKey: currentGroupId}, and any other type adds nothing. Either
     * way the strip is refreshed and scrolled to its last tab, but only once the adapter exists.
     */
    private void updateTabItems(String type) {
        switch (type) {
            case "addNewItem":
                Map<String, Object> seletItem = new HashMap<>();
                seletItem.put(selectedKey, currentGroupId);
                tabItems.add(seletItem);
                break;
        }

        if (groupTabAdapter != null) {
            groupTabAdapter.refreshGroups(tabItems);
            RecyclerUtils.scrollToItem(tabRecyclerView, tabItems.size() - 1);
        }
    }

    /**
     * Both launched activities use requestCode 1. Result 1 keeps the current level on the next
     * visibility change, result 2 allows the reset, and any other code leaves the flag as it is.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {
            if (resultCode == 1) {
                skipNextRefresh = true;
            } else if (resultCode == 2) {
                skipNextRefresh = false;
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (reloginDialog != null) {
            reloginDialog.dismiss();
        }
    }

    @SuppressLint("WrongConstant")
    class DataCallback implements TaskHandler.TaskCallback {

        @Override
        public void onSuccess(Object object, Message msg) {
            // Loading is hidden before the mode check, so a reply dropped below still ends the
            // spinner.
            loadingLayout.hideLoading();
            switch (msg.arg1) {
                case 0: // 获取区域和分组列表
                    // A group reply is applied only while in group mode. If the user has moved to
                    // a device list since the request, the reply is discarded.
                    if (currentMode.equals("showGroupDataList")) {
                        deviceList.clear();
                        groupList.clear();
                        groupList.addAll(((GroupListResult) msg.obj).getReginWithGroupList());
                        groupListAdapter.refreshData(groupList, deviceList, currentMode);
                    }
                    break;
                case 1: // 获取设备列表
                    // Likewise, a device reply is dropped once the user is back in group mode.
                    if (currentMode.equals("showDeviceDataList")) {
                        groupList.clear();
                        deviceList.clear();
                        deviceList.addAll(((OrgTreeDeviceDataBean) msg.obj).getDeviceList());
                        groupListAdapter.refreshData(groupList, deviceList, currentMode);
                    }
                    break;
            }
        }

        @Override
        public void onFailure(Object object, Message msg) {
            loadingLayout.hideLoading();
            // msg.obj carries the failure text here. arg1 picks the screen state, and any code
            // other than -6, -2 and -1 only hides the loading view.
            String message = (String) msg.obj;
            logWithTag("result", message);
            switch (msg.arg1) {
                case -6: // 账号已失效，需重新登录
                    String invalidToken = "当前账号token已失效,需重新登录";
                    // The dialog is built once and shown again on later -6 failures.
                    if (reloginDialog == null)
                        reloginDialog = new CurrencyPopup(rootLayout, activity, invalidToken, true);

                    reloginDialog.show(false);
                    reloginDialog.setChoiceListener(clickType -> {
                        // Choice 1 logs out, and any other choice does nothing here.
                        if (clickType == 1) {
                            logout();
                        }
                    });
                    break;
                case -2: // 没有设备|没有分组
                    // -2 means an empty result. The image shown depends on which kind of list was
                    // requested.
                    switch (currentMode) {
                        case "showGroupDataList":
                            loadingLayout.showStatusDrawable(R.drawable.bg_stutas_nodata);
                            break;
                        case "showDeviceDataList":
                            loadingLayout.showStatusDrawable(R.drawable.bg_stutas_nodevice);
                            break;
                    }
                    break;
                case -1: // 加载失败
                    loadingLayout.showStatusDrawable(R.drawable.bg_stutas_loadfail);
                    break;
            }
        }

        @Override
        public void onComplete(Object object, Message msg) {

        }
    }
}
