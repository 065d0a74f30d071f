/*
 * Builds the app's tabbed home screen and registers the device for push messages. readExtras
 * copies the starting tab and tab names from AppConfig, creates the message handler and registers
 * with the push service, whose callback reports the openId through commonManager. initView finds
 * the views, and setContext builds the tab bar, the fragments and the page listener, so setContext
 * needs initView to have run first. Each page change updates currentTab, the tab highlight and the
 * title bar, and the title-right button acts on the tab in currentTab. Exiting with the back key
 * takes two presses within two seconds, timed through messageHandler.
 */
package com.cn21.ehome.pro.x_activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cn21.ehome.pro.R;
import com.cn21.ehome.pro.adapter.TabItemAdapter;
import com.cn21.ehome.pro.api.ApiCallbacks.OpenIdCallback;
import com.cn21.ehome.pro.fragment.DeviceGroupFragment;
import com.cn21.ehome.pro.fragment.HistoryPlayFragment;
import com.cn21.ehome.pro.fragment.MessageTabFragment;
import com.cn21.ehome.pro.fragment.MineFragment;
import com.cn21.ehome.pro.x_base.BaseActivity;
import com.cn21.ehome.pro.x_base.BaseFragment;
import com.cn21.ehome.pro.x_bean.Cn21PushModle;
import com.cn21.ehome.pro.x_config.AlvaviaApp;
import com.cn21.ehome.pro.x_config.AppConfig;
import com.cn21.ehome.pro.x_utils.DisplayUtils;
import com.cn21.ehome.pro.x_utils.JsonUtils;
import com.cn21.ehome.pro.x_utils.LogUtils;
import com.cn21.ehome.pro.x_utils.StringUtils;
import com.cn21.ehome.pro.x_utils.TaskHandler;
import com.cn21.ehome.pro.x_utils.ToastUtils;
import com.cn21.ehome.pro.x_widget.x_custom.ColumnGridConfig;
import com.cn21.ehome.pro.x_widget.x_custom.CustomHorizontalScrollView;
import com.cn21.ehome.pro.x_widget.x_custom.CustomLoadingLayout;
import com.cn21.ehome.pro.x_widget.x_custom.CustomViewPager;
import com.cn21.ehome.pro.x_widget.x_custom.TabBarConfig;
import com.cn21.push.NewPushServiceManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Main screen: a view pager of one fragment per entry in AppConfig.tabTitles, a tab bar linked to
 * it, and a title bar rebuilt on each page change. Tab names drive both fragment creation and
 * title layout, so the Chinese strings in the switches must match AppConfig exactly.
 */
public class MainActivity extends BaseActivity {
    private CustomViewPager fragmentViewPager;//主界面内容 pager滑动
    /**
     * Public; updateTitleBar shows it only while the 消息 tab is selected and hides it on the other
     * tabs.
     */
    public CustomHorizontalScrollView deviceTabScrollView;//消息页顶部标签栏
    public LinearLayout deviceTabLayout;
    private CustomHorizontalScrollView fragmentTabScrollView;//页面标签栏 根布局
    private LinearLayout tabLayout;
    private String[] tabNames;//标签名称
    /**
     * Index into tabNames, starting at AppConfig.selectedTab and then set by each page selection;
     * onTitleRightClick and updateTitleBar both read it.
     */
    private int currentTab;//当前在第几个标签
    /**
     * Assigned once in createTabFragments to the fragment at the starting tab; page changes do not
     * reassign it.
     */
    private BaseFragment currentFragment;
    private RelativeLayout titleLayout;
    private CustomLoadingLayout loadingLayout;
    /**
     * Set by the first back press and cleared by the handler's success case 0 two seconds later;
     * while it is true, the next back press goes to notifyStatus instead of showing the toast
     * again.
     */
    private boolean exitPrompted = false;//是不是已经准备退出

    /**
     * Public; it carries both the openId report result, through pushHandler, and the back-press
     * timer.
     */
    public TaskHandler<Activity> messageHandler;
    private OpenIdCallback<Activity> pushHandler;


    //读取初始化参数
    @Override
    public void readExtras(Bundle parms) {
        currentTab = AppConfig.selectedTab;//当前在第几个标签
        tabNames = AppConfig.tabTitles;//标签名称
        //消息处理handler
        messageHandler = new TaskHandler<>(this, new TaskHandler.TaskCallback() {
            @Override
            public void onSuccess(Object originator, Message msg) {
                // Every result, the back-press timer included, hides the loading layout, so
                // initView must have found loadingLayout before any message arrives.
                loadingLayout.hideLoading();
                switch (msg.arg1) {
                    // Code 0 is the delayed message sent by handleBackPress; it ends the
                    // two-second exit window.
                    case 0:
                        exitPrompted = false;
                        break;
                    // Code 1 marks a successful openId report.
                    case 1:
                        LogUtils.debug("21CN-push", "上报openId成功");
                        break;
                }
            }

            @Override
            public void onFailure(Object originator, Message msg) {
                loadingLayout.hideLoading();
                switch (msg.arg1) {
                    case -1:
                        // Code -1 carries a text in msg.obj, which is only logged.
                        String hint = (String) msg.obj;
                        LogUtils.debug("21CN-push", hint);
                        break;
                }
            }

            @Override
            public void onComplete(Object originator, Message msg) {
            }
        });
        //请求回调
        pushHandler = new OpenIdCallback<>(messageHandler);
        //注册推送, 上报openId; 首次注册后启动推送连接
        NewPushServiceManager.getInstance().register(this, result -> {
            // The push service result is JSON; its openId is sent with the current access token,
            // so AppConfig.authResult must be set before this callback runs.
            Map<String, String> params = new HashMap<>();
            params.put("accessToken", AppConfig.authResult.accessToken);
            params.put("openId", JsonUtils.fromJson(result, Cn21PushModle.class).getOpenId());
            commonManager.pushOpenId(params, pushHandler);
            ((AlvaviaApp) getApplication()).initPush();
        });
    }

    //获取Activity布局ID
    @Override
    public int getLayoutId() {
        return R.layout.activity_main;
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
        titleLayout = findView(R.id.title_layout);
        RelativeLayout rl_title_left = findView(R.id.rl_title_left);//左上角
        rl_title_left.setVisibility(View.GONE);
        rl_title_left.setOnClickListener(v -> finish());//退出本界面
        findView(R.id.rl_title_rigth).setOnClickListener(v -> onTitleRightClick());//右上角点击

        deviceTabScrollView = findView(R.id.hsv_device_tab_group);
        deviceTabLayout = findView(R.id.ll_device_tab);

        fragmentTabScrollView = findView(R.id.hsv_fragment_tab_group);//页面标签栏 根布局
        tabLayout = findView(R.id.ll_tab_layout);
        fragmentViewPager = findView(R.id.cvp_fragment_group);//主界面内容 pager滑动

        loadingLayout = findView(R.id.clv_loading_layout);
    }

    //右上角按钮点击，按当前标签处理
    private void onTitleRightClick() {
        // updateTitleBar shows this button only on the 设备 tab; that case casts currentFragment, so
        // it relies on the field holding a DeviceGroupFragment.
        switch (tabNames[currentTab]) {
            case "设备":
                ((DeviceGroupFragment) currentFragment).openSearch();
                break;
            case "视频":
                ToastUtils.show(this, "视频", 300, Gravity.CENTER, 0, 0);
                break;
            case "消息":
                ToastUtils.show(this, "消息", 300, Gravity.CENTER, 0, 0);
                break;
            case "我的":
                ToastUtils.show(this, "二维码", 300, Gravity.CENTER, 0, 0);
                break;
        }
    }

    //跟随 切页 改变状态
    private void updateTitleBar() {
        TextView tv_title_name = findView(R.id.tv_title_name);//标题字体
        // The flag of the newly shown tab is cleared on each visit to it.
        if (AppConfig.tabChecked[currentTab]) {
            AppConfig.tabChecked[currentTab] = false;
        }

        //根据选中标签 设置标题栏
        switch (tabNames[currentTab]) {

            // 设备, 视频 and 消息 keep the title bar visible and only 我的 hides it; a tab name that
            // matches no case leaves the bar as it was.
            case "设备":
                if (titleLayout.getVisibility() == View.GONE) {
                    titleLayout.setVisibility(View.VISIBLE);
                }

                //标题
                findView(R.id.tv_title_name).setVisibility(View.VISIBLE);
                tv_title_name.setText("智能监控平台");

                findView(R.id.hsv_device_tab_group).setVisibility(View.GONE);
                //修改右上角
                findView(R.id.rl_title_rigth).setVisibility(View.VISIBLE);
                // Only the device tab shows the right-hand button, with a search icon.
                ImageView iv_title_rigth = findView(R.id.iv_title_rigth);
                iv_title_rigth.setImageResource(R.drawable.style_title_rigth_search);

                break;

            case "视频":
                if (titleLayout.getVisibility() == View.GONE) {
                    titleLayout.setVisibility(View.VISIBLE);
                }

                //标题
                findView(R.id.tv_title_name).setVisibility(View.VISIBLE);
                tv_title_name.setText("历史播放");

                findView(R.id.hsv_device_tab_group).setVisibility(View.GONE);
                //修改右上角
                findView(R.id.rl_title_rigth).setVisibility(View.GONE);
                ((ImageView) findView(R.id.iv_title_rigth)).setImageResource(R.drawable.style_title_rigth_add);

                break;

            case "消息":
                if (titleLayout.getVisibility() == View.GONE) {
                    titleLayout.setVisibility(View.VISIBLE);
                }

                //标题
                findView(R.id.tv_title_name).setVisibility(View.GONE);

                // The message tab shows its own tab row in place of the title text.
                findView(R.id.hsv_device_tab_group).setVisibility(View.VISIBLE);
                //修改右上角
                findView(R.id.rl_title_rigth).setVisibility(View.GONE);
                ((ImageView) findView(R.id.iv_title_rigth)).setImageResource(R.drawable.style_title_rigth_add);

                break;

            case "我的":
                // The 我的 tab hides the whole title bar, so the view changes below do not show
                // until another tab makes it visible again.
                if (titleLayout.getVisibility() == View.VISIBLE) {
                    titleLayout.setVisibility(View.GONE);
                }

                //标题
                findView(R.id.tv_title_name).setVisibility(View.GONE);

                findView(R.id.hsv_device_tab_group).setVisibility(View.GONE);
                //修改右上角
                findView(R.id.rl_title_rigth).setVisibility(View.GONE);
                ((ImageView) findView(R.id.iv_title_rigth)).setImageResource(R.drawable.icon_myfragment_qrcode);

                break;


        }
    }

    //初始化标签和页面
    @Override
    public void setContext(Context context) {
        // One adapter is shared by the tab grid, the tab bar config and the page listener, which
        // keeps the tab highlight and the pager in step.
        TabItemAdapter adapter = new TabItemAdapter(this, fragmentViewPager);//标签页面数据填充适配器

        //设置标签栏
        ColumnGridConfig gridConfig = new ColumnGridConfig(context, DisplayUtils.getInstance(this).getScreenWidth() / tabNames.length,
                tabNames.length, adapter, tabLayout, 0);
        // Each tab column gets the screen width divided by the tab count, e.g. 1080 px over 4 tabs
        // gives 270 px each; tabTitles must not be empty, because its length is the divisor.
        fragmentTabScrollView.populateGrid(gridConfig);

        //设置页面切换与标签联动
        TabBarConfig tabBarConfig = new TabBarConfig(this, fragmentTabScrollView, tabNames, adapter, getSupportFragmentManager());
        // Links the pager to the tab bar so that tapping a tab and swiping a page select the same
        // index.
        fragmentViewPager.setTabBarConfig(tabBarConfig);

        //设置各标签的Fragment 并添加界面切换监听
        fragmentViewPager.setFragments(createTabFragments());
        fragmentViewPager.setScrollDuration(this, false, 500);
        fragmentViewPager.setOnPageSelectedListener(pageIndex -> {
            // currentTab is updated first because updateTitleBar reads it.
            currentTab = pageIndex;//当前在第几个标签
            adapter.setSelectedPosition(pageIndex);//变底部选中栏颜色
            updateTitleBar();//更新标题栏
        });

        // Opens on the page AppConfig.selectedTab named.
        fragmentViewPager.setCurrentItem(currentTab);
    }

    //根据标签 返回不同Fragment
    private SparseArray<BaseFragment> createTabFragments() {
        SparseArray<BaseFragment> fragmentList = new SparseArray<>();
        if (fragmentList.size() > 0) {
            fragmentList.clear();
        }
        // Default for the first entry if its name matches no case.
        BaseFragment fragment = new DeviceGroupFragment();

        // For tabTitles {设备, 视频, 消息, 我的}, indices 0 to 3 get the device, history, message and mine
        // fragments; a name that matches no case puts the previous entry's fragment object at that
        // index as well.
        for (int i = 0; i < tabNames.length; i++) {
            switch (tabNames[i]) {
                case "设备":
                    fragment = new DeviceGroupFragment();
                    break;
                case "视频":
                    fragment = new HistoryPlayFragment();
                    break;
                case "消息":
                    fragment = new MessageTabFragment();
                    break;
                case "我的":
                    fragment = new MineFragment();
                    break;
            }
            fragmentList.put(i, fragment);
        }

        // Null if currentTab is outside the range of tabNames.
        currentFragment = fragmentList.get(currentTab);
        return fragmentList;
    }


    @Override
    public void widgetClick(View v) {

    }

    //手指触摸事件
    @Override
    public boolean handleTouch(View v, MotionEvent ev) {
        return false;
    }

    //返回键重写
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                handleBackPress();
                // Returns without calling super, so the default back handling that would finish
                // the activity does not run.
                return false;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    //处理返回键
    private void handleBackPress() {
        // The first press arms the exit window and shows the toast; a second press within two
        // seconds, before messageHandler clears exitPrompted, goes to notifyStatus(0).
        if (!exitPrompted) {
            exitPrompted = true;
            Toast.makeText(MainActivity.this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
            messageHandler.sendSuccessDelayed(0, 2000L);
        } else {
            notifyStatus(0);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    //根据来源处理跳转
    @Override
    protected void onResume() {
        super.onResume();
        // Reads the launching intent on every resume; a push entry switches to page 2 once, then its
        // mark is removed so later returns keep the tab the user chose.
        Intent intent = getIntent();
        // A missing extra gives null, and isNotEmpty below sends both null and empty to the else
        // branch.
        String enterFrom = intent.getStringExtra("enterFrom");
        if (StringUtils.isNotEmpty(enterFrom)) {
            if (enterFrom.equals("SplashActivity")) {
                LogUtils.debug("21CN-push", "SplashActivity ==> MainActivity");
            } else if (enterFrom.equals("21CnMessagePush")) {
                LogUtils.debug("21CN-push", "21CnMessagePush");
                // The extra is removed only when the pager exists, so if the views are not yet
                // built the tab switch is tried again on the next resume.
                if (fragmentViewPager != null) {
                    // Index 2 is the message tab, the third entry in tabTitles.
                    fragmentViewPager.setCurrentItem(2);
                    intent.removeExtra("enterFrom");
                }
            }
        } else {
            LogUtils.debug("21CN-push", "enterFrom == null|\"\"");
        }
    }
}
