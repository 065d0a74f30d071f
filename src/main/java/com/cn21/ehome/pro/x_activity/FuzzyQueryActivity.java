/*
 * Runs a device search by code or name and keeps a search history. Past terms are stored as one
 * comma-separated string in the "queryHistory" preferences and shown as tappable chips. A search
 * saves the term, then calls commonManager.searchDevices on a new thread with requestHandler,
 * which sends results as Messages to weakHandler. TaskHandlerCallback then updates the loading
 * layout and the device list. The searchCancelled flag is shared by the clear-icon touch path and
 * the callbacks, so results that arrive after the user clears the field are dropped; readExtras
 * must run before any search because it builds that handler chain.
 */
package com.cn21.ehome.pro.x_activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cn21.ehome.pro.R;
import com.cn21.ehome.pro.adapter.DeviceListAdapter;
import com.cn21.ehome.pro.api.ApiCallbacks;
import com.cn21.ehome.pro.gesture.RecyclerTouchListener;
import com.cn21.ehome.pro.x_base.BaseActivity;
import com.cn21.ehome.pro.x_bean.GroupListResult;
import com.cn21.ehome.pro.x_bean.OrgTreeDeviceDataBean;
import com.cn21.ehome.pro.x_config.AppConfig;
import com.cn21.ehome.pro.x_config.HistoryConfig;
import com.cn21.ehome.pro.x_config.AlvaviaApp;
import com.cn21.ehome.pro.x_utils.SpUtils;
import com.cn21.ehome.pro.x_utils.StringUtils;
import com.cn21.ehome.pro.x_utils.TaskHandler;
import com.cn21.ehome.pro.x_utils.ToastUtils;
import com.cn21.ehome.pro.x_widget.a.CurrencyPopup;
import com.cn21.ehome.pro.x_widget.x_custom.CustomLoadingLayout;
import com.cn21.ehome.pro.x_widget.x_custom.FlowLayout;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class FuzzyQueryActivity extends BaseActivity implements TextView.OnEditorActionListener {

    /**
     * Callback handed to searchDevices; it wraps weakHandler, so network results reach
     * TaskHandlerCallback as Messages instead of being handled on the worker thread.
     */
    private ApiCallbacks.DeviceListCallback<Activity> requestHandler;

    public TaskHandler<Activity> weakHandler;
    /**
     * Built lazily on the first token-failure message and reused for later ones.
     */
    private CurrencyPopup reloginDialog;

    private RecyclerView deviceRecyclerView;
    private EditText searchEdit;
    private LinearLayout historyLayout;
    private CustomLoadingLayout loadingLayout;
    private FlowLayout historyFlowLayout;

    private SpUtils spHelper;
    private DeviceListAdapter deviceAdapter;

    private List<GroupListResult.GroupItem> deviceItems = new ArrayList<>();
    /**
     * Latest search result; item clicks index into it by layout position, so it must stay the same
     * list the adapter was last given.
     */
    private List<OrgTreeDeviceDataBean.DeviceInfo> deviceDataList = new ArrayList<>();

    /**
     * True after the clear icon is tapped; set back to false when a history chip starts a search
     * or the field regains focus. Both callbacks check it so a search the user abandoned cannot
     * replace the restored history view.
     */
    private boolean searchCancelled = false;

    /**
     * Receives Messages from TaskHandler: arg1 picks the case and obj carries the payload, a
     * result bean on success or a message string on failure.
     */
    class TaskHandlerCallback implements TaskHandler.TaskCallback {

        @Override
        public void onSuccess(Object object, Message msg) {
            // Hidden before the switch so the spinner ends for every success, even an arg1 with no
            // case.
            loadingLayout.hideLoading();
            try {
                switch (msg.arg1) {
                case 1:

                    // Cancelled search: results are discarded and the history panel stays as
                    // setSearchFocus left it.
                    if (!searchCancelled) {
                        OrgTreeDeviceDataBean orgTreeDeviceDataBean = (OrgTreeDeviceDataBean) msg.obj;
                        // An empty result shows the no-data image; the history panel is left
                        // unchanged, since only showDeviceList hides it.
                        if (orgTreeDeviceDataBean.getDeviceList().size() == 0) {
                            loadingLayout.showStatusDrawable(R.drawable.bg_stutas_nodata);
                        } else {
                            logWithTag(className, "已查询到" + orgTreeDeviceDataBean.getDeviceList().size() + "条数据");
                            showDeviceList(orgTreeDeviceDataBean.getDeviceList());
                        }
                    } else {
                        loadingLayout.hideLoading();
                    }

                    break;
                }

            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            }
        }

        @Override
        public void onFailure(Object object, Message msg) {
            try {
                // After cancellation every failure is ignored, including the token case, so no
                // toast or dialog appears.
                if (searchCancelled) {
                    return;
                }

                switch (msg.arg1) {
                // Cases -1 and -2 both toast the server message from obj; -1 shows the load-failed
                // image and -2 the no-data image.
                case -1:
                    String errorMsg = (String) msg.obj;
                    ToastUtils.show(FuzzyQueryActivity.this, errorMsg, 200);
                    loadingLayout.showStatusDrawable(R.drawable.bg_stutas_loadfail);
                    break;
                case -2:
                    String alertMsg = (String) msg.obj;
                    ToastUtils.show(FuzzyQueryActivity.this, alertMsg, 200);
                    loadingLayout.showStatusDrawable(R.drawable.bg_stutas_nodata);
                    break;

                // Token rejected: a popup asks the user to log in again, and only choice type 1
                // calls logout.
                case -6:
                    loadingLayout.hideLoading();
                    String dialogContent = "当前账号token已失效,需重新登录";
                    if (reloginDialog == null) {
                        reloginDialog = new CurrencyPopup(findView(R.id.rl_fuzzy_query_layout), FuzzyQueryActivity.this, dialogContent,
                                true);
                    }
                    reloginDialog.show(false);
                    reloginDialog.setChoiceListener((clickType) -> {
                        if (clickType == 1) {
                            logout();
                        }
                    });
                    break;
                }
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            }
        }

        @Override
        public void onComplete(Object callbackDelegate, Message msg) {
        }
    }

    @Override
    public void readExtras(Bundle savedInstanceState) {
        // Opens the history store and builds the chain callback -> TaskHandler ->
        // DeviceListCallback that queryDevices depends on.
        spHelper = SpUtils.getInstance(this, "queryHistory");
        TaskHandlerCallback taskHandlerCallback = new TaskHandlerCallback();
        weakHandler = new TaskHandler<Activity>(this, taskHandlerCallback);
        requestHandler = new ApiCallbacks.DeviceListCallback<Activity>(weakHandler);
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_fuzzy_query;
    }

    @Override
    public void initData() {
        setStatusBarStyle(R.color.color_298cff, 0);
    }

    @Override
    public void initView(View contentView) {
        // Result code 2 matches the hardware back-key path in onKeyDown.
        findView(R.id.rl_title_left).setOnClickListener((v) -> {
            setResult(2);
            finish();
        });
        findView(R.id.rl_clear_history_record).setOnClickListener((v) -> {
            // Storing an empty string makes showSearchHistory find no entries and hide the history
            // panel.
            spHelper.put(HistoryConfig.HISTORY_KEY, "");
            showSearchHistory();
        });
        searchEdit = findView(R.id.rl_search);
        searchEdit.setOnTouchListener(this);
        searchEdit.setOnEditorActionListener(this);

        historyLayout = findView(R.id.ll_search_history);
        loadingLayout = findView(R.id.clv_loading_layout);
        historyFlowLayout = findView(R.id.fl_search_history);
        // Chips wrap onto at most two rows, with 30-pixel gaps both ways.
        historyFlowLayout.setShowRows(2);
        historyFlowLayout.setHorizontalSpacing(30);
        historyFlowLayout.setVerticalSpacing(30);
        // Must follow the findView calls above, because showSearchHistory reads loadingLayout,
        // historyLayout and historyFlowLayout.
        showSearchHistory();
        deviceRecyclerView = findView(R.id.rcv_device_list);
        initDeviceList();
    }

    private void initDeviceList() {

        // Starts with an empty device list; every refreshData call passes the same
        // "showDeviceDataList" tag.
        deviceAdapter = new DeviceListAdapter(this, deviceItems, new ArrayList<>(), "showDeviceDataList");

        deviceRecyclerView.setAdapter(deviceAdapter);
        deviceRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        deviceRecyclerView.setItemAnimator(new DefaultItemAnimator());
        deviceRecyclerView.addOnItemTouchListener(new RecyclerTouchListener(deviceRecyclerView) {

            @Override
            public void onItemClick(RecyclerView.ViewHolder viewHolder) {
                // The layout position picks the entry from deviceDataList, which is sent to
                // VideoPlayActivity as the Serializable extra "device_info".
                int layoutPosition = viewHolder.getLayoutPosition();
                deviceDataList.get(layoutPosition);
                Intent intent = new Intent(FuzzyQueryActivity.this, VideoPlayActivity.class);
                intent.putExtra("device_info", (Serializable) deviceDataList.get(layoutPosition));
                startActivity(intent);
            }
        });
    }

    private void showSearchHistory() {
        // Reads the stored string fresh on each call, so it reflects the latest saveSearchHistory
        // write.
        spHelper = SpUtils.getInstance(this, "queryHistory");
        String historyValue = (String) spHelper.get(HistoryConfig.HISTORY_KEY, "");
        // Example: "cam2,cam1" gives [cam2, cam1]; an empty store gives [""], which the filter
        // below removes, so the panel hides.
        List<String> historyItems = Arrays.asList(historyValue.split(","));

        List<String> arrList = new ArrayList<String>(historyItems);

        Iterator<String> iterator = arrList.iterator();
        while (iterator.hasNext()) {
            String next = iterator.next();
            // "null" entries can be written by saveSearchHistory when the term it removed was the
            // only entry.
            if (next.equals("") || next.equals("null")) {
                iterator.remove();
            }
        }

        if (arrList.size() > 0) {
            // A visible spinner would cover the history, so it is hidden first.
            if (loadingLayout.isLoading()) {
                loadingLayout.hideLoading();
            }

            if (historyLayout.getVisibility() == View.GONE) {
                historyLayout.setVisibility(View.VISIBLE);
            }

            // Chips are rebuilt from scratch each time, so removed or reordered terms never
            // linger.
            historyFlowLayout.removeAllViews();

            for (String data : arrList) {
                TextView textView = new TextView(this);
                textView.setText(data);
                GradientDrawable shape = new GradientDrawable();
                shape.setShape(GradientDrawable.RECTANGLE);
                shape.setCornerRadius(16);
                shape.setColor(getResources().getColor(R.color.color_298cff));

                GradientDrawable unselectedShape = new GradientDrawable();
                unselectedShape.setShape(GradientDrawable.RECTANGLE);
                unselectedShape.setCornerRadius(16);
                unselectedShape.setColor(getResources().getColor(R.color.color_efefef));

                textView.setTextColor(getResources().getColor(R.color.color_444444));
                textView.setTextSize(12);
                textView.setGravity(Gravity.CENTER);
                textView.setSingleLine();
                textView.setEllipsize(TextUtils.TruncateAt.END);
                textView.setMaxEms(8);
                textView.setHeight(84);
                textView.setPadding(40, 5, 40, 5);

                // The pressed state must be added first: StateListDrawable uses the first matching
                // entry, and the empty state set matches every state.
                StateListDrawable stateListDrawable = new StateListDrawable();
                stateListDrawable.addState(new int[] { android.R.attr.state_pressed }, shape);
                stateListDrawable.addState(new int[] {}, unselectedShape);
                textView.setBackgroundDrawable(stateListDrawable);

                textView.setOnClickListener((v) -> {
                    // Resets cancellation before searching, otherwise the callbacks would drop
                    // this search's results.
                    searchCancelled = false;
                    String searchText = textView.getText().toString().trim();
                    search(searchText);
                });
                historyFlowLayout.addView(textView);
            }
        } else {
            if (historyLayout.getVisibility() == View.VISIBLE) {
                historyLayout.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void setContext(Context context) {
    }

    @Override
    public void widgetClick(View v) {
    }

    @Override
    public boolean handleTouch(View view, MotionEvent event) {
        switch (view.getId()) {
        case R.id.rl_search:
            // Index 2 of getCompoundDrawables is the right-hand drawable, the clear icon; without
            // one, touches are ignored here.
            Drawable drawable = searchEdit.getCompoundDrawables()[2];
            if (drawable != null && event.getAction() == MotionEvent.ACTION_UP) {
                // Example: width 600, right padding 20 and icon width 40 give 540, so an ACTION_UP
                // at x > 540 counts as a tap on the icon and clears the search.
                int value = searchEdit.getWidth() - searchEdit.getPaddingRight() - drawable.getIntrinsicWidth();
                if (event.getX() > value) {
                    setSearchFocus(view, false);
                } else {
                    setSearchFocus(view, true);
                }
            }
            break;

        default:
            break;
        }
        // Returns false so the EditText still handles the touch itself, for example placing the
        // cursor.
        return false;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only IME_NULL, the action id sent for the Enter key, starts a search; other actions fall
        // through.
        if (actionId == EditorInfo.IME_NULL) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(this.getWindow().getDecorView().getWindowToken(), 0);
            String searchText = searchEdit.getText().toString().trim();
            search(searchText);
        }
        return false;
    }

    private void search(String searchText) {
        // Writing the term back into the field makes a chip tap show its text there as well.
        searchEdit.setText(searchText);
        saveSearchHistory(searchText);
        queryDevices(searchText);
    }

    private void queryDevices(String deviceCodeOrName) {
        // When offline only a toast appears; no spinner is shown and no request is made.
        if (AlvaviaApp.networkAvailable) {
            Map<String, String> params = new HashMap<>();
            params.put("accessToken", AppConfig.authResult.accessToken);
            params.put("deviceCodeOrName", deviceCodeOrName);
            loadingLayout.showLoading("数据加载中");
            // The request runs off the main thread; its result comes back through requestHandler
            // to the handler created in readExtras.
            new Thread(() -> {
                commonManager.searchDevices(params, requestHandler);
            }).start();
        } else {
            showToast("当前网络不可用,请检查网络!");
        }
    }

    private void saveSearchHistory(String searchText) {
        String value = (String) spHelper.get(HistoryConfig.HISTORY_KEY, "");
        // split drops trailing empty strings, so a stored value made only of commas gives length 0
        // and reaches the final else branch.
        String[] strs = value.split(",");
        boolean alreadySaved = false;

        if (strs.length > 0) {
            for (String str : strs) {
                if (str.equals(searchText)) {
                    alreadySaved = true;
                }
            }

            // New term: StringUtils.joinHistory builds the stored string from the term and all
            // existing entries.
            if (!alreadySaved) {
                try {
                    String joinedHistory = StringUtils.joinHistory(searchText, strs);
                    spHelper.put(HistoryConfig.HISTORY_KEY, joinedHistory);
                } catch (Exception e) {
                    ThrowableExtension.printStackTrace(e);
                }
            } else {
                // Known term: every equal entry is removed before joining so that the term is not
                // stored twice.
                List<String> list = Arrays.asList(strs);
                List<String> arrList = new ArrayList<String>(list);

                Iterator<String> iterator = arrList.iterator();
                while (iterator.hasNext()) {
                    if (iterator.next().equals(searchText)) {
                        iterator.remove();
                    }
                }

                // If the term was the only entry, arrList is empty and toArray fills the one-slot
                // array with null. The "null" filter in showSearchHistory keeps that from showing as
                // a chip.
                String[] newStr = arrList.toArray(new String[1]);
                String joinedHistory = StringUtils.joinHistory(searchText, newStr);
                spHelper.put(HistoryConfig.HISTORY_KEY, joinedHistory);
            }
        } else {
            String joinedHistory = StringUtils.joinHistory(searchText, strs);
            spHelper.put(HistoryConfig.HISTORY_KEY, joinedHistory);

        }
    }

    /**
     * Passing false cancels the search, removes focus, hides the keyboard, clears the text,
     * empties the adapter and shows the history again; passing true only restores focusability and
     * clears cancellation.
     */
    public void setSearchFocus(View view, boolean isFocusable) {
        if (view.getId() == R.id.rl_search) {
            if (!isFocusable) {
                searchCancelled = true;
                try {
                    view.setFocusableInTouchMode(false);
                    view.setFocusable(false);
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    searchEdit.setText("");
                    // 清空适配器
                    if (deviceAdapter != null) {
                        // Only refreshes when the adapter exists, so history is not redrawn if
                        // this runs before initDeviceList.
                        deviceAdapter.refreshData(deviceItems, new ArrayList(), "showDeviceDataList");
                        showSearchHistory();
                    }
                } catch (Exception e) {
                    ThrowableExtension.printStackTrace(e);
                }
            } else {
                searchCancelled = false;
                view.setFocusableInTouchMode(true);
                view.setFocusable(true);
            }
        }
    }

    private void showDeviceList(List<OrgTreeDeviceDataBean.DeviceInfo> deviceList) {
        if (historyLayout.getVisibility() == View.VISIBLE) {
            historyLayout.setVisibility(View.GONE);
        }
        // Empties the previous list object, then points the field at the new result list, which
        // click handling will index.
        deviceDataList.clear();
        deviceDataList = deviceList;
        if (deviceAdapter != null) {

            deviceAdapter.refreshData(deviceItems, deviceDataList, "showDeviceDataList");
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        boolean result;

        // Back key finishes with result code 2, the same as the title-bar back button, and skips
        // the superclass handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            setResult(2);
            finish();
            result = false;
        } else
            result = super.onKeyDown(keyCode, event);

        return result;
    }
}
