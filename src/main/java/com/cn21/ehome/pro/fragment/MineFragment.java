/*
 * Shows the signed-in user's display name, a bundled avatar and a menu, and checks the app version
 * against the server each time the fragment becomes visible. checkVersion sends the request on a
 * background thread with versionCallback, which initBeforeView builds around a TaskHandler holding
 * VersionCheckHandler. That handler compares the versions, sets the shared update flags in
 * AppConfig, and redraws the menu so a dot appears or disappears. A menu tap clears that row's
 * dot, then picks its target by the row's title in AppConfig.menuTitles: settings, about, or a
 * logout confirmation popup.
 */
package com.cn21.ehome.pro.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Message;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.cn21.ehome.pro.R;
import com.cn21.ehome.pro.adapter.MenuAdapter;
import com.cn21.ehome.pro.api.ApiCallbacks;
import com.cn21.ehome.pro.gesture.RecyclerTouchListener;
import com.cn21.ehome.pro.x_activity.AboutActivity;
import com.cn21.ehome.pro.x_activity.SettingActivity;
import com.cn21.ehome.pro.x_base.BaseFragment;
import com.cn21.ehome.pro.x_bean.VersionInfo;
import com.cn21.ehome.pro.x_config.AppConfig;
import com.cn21.ehome.pro.x_config.AlvaviaApp;
import com.cn21.ehome.pro.x_utils.AppInfoUtils;
import com.cn21.ehome.pro.x_utils.StringUtils;
import com.cn21.ehome.pro.x_utils.TaskHandler;
import com.cn21.ehome.pro.x_utils.VersionUtils;
import com.cn21.ehome.pro.x_widget.a.CurrencyPopup;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.util.LinkedHashMap;

public class MineFragment extends BaseFragment {
    private RelativeLayout rootLayout;
    private ImageView headImage;
    private TextView nameText;
    private RecyclerView menuList;
    private CurrencyPopup logoutDialog;
    private MenuAdapter menuAdapter;
    /**
     * Created once in initBeforeView and reused for every version request.
     */
    private ApiCallbacks.VersionInfoCallback versionCallback;
    private VersionInfo versionInfo;
    /**
     * Kept so that the next visible call can remove the listener it installed before it adds a new
     * one.
     */
    private RecyclerTouchListener menuTouchListener;

    @Override
    protected void initBeforeView() {
        menuAdapter = new MenuAdapter(context);
        // The TaskHandler pairs the host activity with VersionCheckHandler, and versionCallback is
        // built around it; VersionCheckHandler reads the result code from message.arg1.
        TaskHandler<Activity> taskHandlerUtils = new TaskHandler<>(getActivity(), new VersionCheckHandler());
        versionCallback = new ApiCallbacks.VersionInfoCallback<>(taskHandlerUtils);
    }

    @Override
    public int getLayoutId() {
        return R.layout.child_fragment_my;
    }

    @Override
    public void initView(View fragmentView) {
        rootLayout = findView(fragmentView, R.id.rl_my_fragment_layout);
        headImage = findView(fragmentView, R.id.iv_my_head);
        nameText = findView(fragmentView, R.id.tv_my_name);
        menuList = findView(fragmentView, R.id.rv_menu_list);
        // With no user info, the name view keeps whatever text the layout gives it.
        if (AppConfig.userInfo != null) {
            //用户有昵称用昵称,没有则使用登录时的账号作为展示
            String showName;
            // A blank nickname falls back to the mobile number, so a user with an empty nickname
            // is shown by their mobile.
            if (StringUtils.isEmpty(AppConfig.userInfo.getNickName())) {
                showName = AppConfig.userInfo.getMobile();
            } else {
                showName = AppConfig.userInfo.getNickName();
            }
            nameText.setText(showName);
        }

        // The avatar is always the bundled icon, cut to 4-pixel rounded corners.
        // DiskCacheStrategy.ALL keeps both the source and the transformed image on disk, and
        // dontAnimate skips the fade-in.
        Glide.with(context)
                .load(R.drawable.icon_my_avatar)
                .transform(new RoundedCorners(4)).diskCacheStrategy(DiskCacheStrategy.ALL)
                .dontAnimate()
                .into(headImage);
    }

    @Override
    public void initData(Activity activity) {

    }

    /**
     * 版本检测
     */
    private void checkVersion() {
        // Without a network the request is not sent and only a toast is shown, so the menu flags
        // keep their previous values.
        if (AlvaviaApp.networkAvailable){
            logWithTag(className, "版本检测");
            // LinkedHashMap keeps the parameters in insertion order.
            LinkedHashMap<String, String> params = new LinkedHashMap<>();
            params.put("api_token", "YOUR_API_TOKEN");
            // The request runs off the main thread; the result comes back through versionCallback, not
            // as a return value.
            new Thread(() -> commonManager.checkAppVersion(params, versionCallback)).start();
        }else {
            showToast("当前网络不可用,请检查网络!");
        }

    }

    @Override
    public void onUserVisibilityChanged(Activity activity, boolean visible) {
        // Runs only when the fragment turns visible. Each visit resends the version check and
        // resets the adapter, layout manager and item animator on the same RecyclerView.
        if (visible) {
            checkVersion();
            try {
                if (menuAdapter == null) {
                    menuAdapter = new MenuAdapter(context);
                }
                menuList.setAdapter(menuAdapter);
                menuList.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));
                menuList.setItemAnimator(new DefaultItemAnimator());
                // The listener of the previous visit is removed, so one tap opens one screen.
                menuList.removeOnItemTouchListener(menuTouchListener);
                menuList.addOnItemTouchListener(menuTouchListener = new RecyclerTouchListener(menuList) {
                    @Override
                    public void onItemClick(RecyclerView.ViewHolder vh) {
                        int position = vh.getLayoutPosition();
                        // The clicked row's dot is cleared before navigating, and the list is
                        // redrawn so the dot disappears at once. Position indexes menuChecked and
                        // menuTitles, so both must hold at least as many entries as the adapter
                        // shows.
                        if (AppConfig.menuChecked[position]) {
                            AppConfig.menuChecked[position] = false;
                            if (null != menuAdapter) {
                                menuAdapter.refreshMenu();
                            }
                        }
                        // The switch matches the title text exactly. A title in
                        // AppConfig.menuTitles that differs from these three strings falls to
                        // default, and the tap does nothing beyond clearing its dot.
                        switch (AppConfig.menuTitles[position]) {
                            //设置
                            case "设置":
                                MineFragment.this.startActivity(new Intent(MineFragment.this.getActivity(), SettingActivity.class));
                                break;
                            //关于
                            case "关于":
                                MineFragment.this.startActivity(new Intent(MineFragment.this.getActivity(), AboutActivity.class));
                                break;
                            //退出登录
                            case "退出登录":
                                String info = "您确定要退出登录?";
                                // The popup is built once and reused; later taps only show it
                                // again.
                                if (null == logoutDialog) {
                                    logoutDialog = new CurrencyPopup(rootLayout, MineFragment.this.activity, info, true);
                                }
                                logoutDialog.show(true);
                                // A new choice listener is set on every tap and replaces the old
                                // one. Choice 1 confirms and calls logout(); any other choice
                                // leaves the session as it is.
                                logoutDialog.setChoiceListener(clickPosition -> {
                                    if (1 == clickPosition) {
                                        //退出登录
                                        logout();
                                    }
                                });
                                break;
                            default:
                                break;

                        }
                    }
                });
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            }
        }
    }

    @Override
    public void onWidgetClick(View v) {
    }

    @Override
    public boolean handleTouch(View v, MotionEvent event) {
        return false;
    }



    /**
     * 版本检测业务handler
     */
    class VersionCheckHandler implements TaskHandler.TaskCallback {
        @Override
        public void onSuccess(Object attachment, Message message) {
            // Only arg1 0 is handled, with a VersionInfo in message.obj; other codes are ignored.
            switch (message.arg1) {
                case 0: {
                    versionInfo = (VersionInfo) message.obj;
                    AppConfig.versionInfo = null;
                    // Stored in AppConfig so the latest server version info can be read outside
                    // this fragment.
                    AppConfig.versionInfo = versionInfo;
                    String localVersion = AppInfoUtils.getVersionName(getContext());
                    logWithTag(className, "app本地版本号:" + localVersion + "  服务端版本号:" + versionInfo.getVersion());
                    //检测版本信息
                    try {
                        // A negative diff is treated as a newer server version. Zero or positive
                        // clears both flags, so an equal version hides the dot just as an older
                        // server version does.
                        int diff = VersionUtils.compareVersion(localVersion, versionInfo.getVersion());
                        if (diff < 0) {
                            logWithTag(className, "有新版本,显示红点");
                            // Index 1 of menuChecked is assumed to be the menu entry that shows
                            // update status, and menuFlags[0] carries the same flag elsewhere.
                            AppConfig.menuChecked[1] = true;
                            AppConfig.menuFlags[0] = true;
                            if (null != menuAdapter) {
                                menuAdapter.refreshMenu();
                            }
                        } else {
                            logWithTag(className, "已是最新版本,隐藏红点");
                            AppConfig.menuChecked[1] = false;
                            AppConfig.menuFlags[0] = false;
                            if (null != menuAdapter) {
                                menuAdapter.refreshMenu();
                            }
                        }
                    } catch (Exception e) {
                        // If the comparison throws, the flags and the menu stay as they were.
                        ThrowableExtension.printStackTrace(e);
                    }
                }
                break;
                default:
                    break;
            }
        }

        @Override
        public void onFailure(Object attachment, Message message) {
            // Only arg1 -1 is handled, and message.obj must then be the failure text, which is
            // shown as a toast and logged; other codes are ignored.
            switch (message.arg1) {
                //获取版本信息失败
                case -1:
                    String failMsg = (String) message.obj;
                    showToast(failMsg);
                    logWithTag(className, "获取版本信息失败:" + failMsg);
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onComplete(Object attachment, Message message) {

        }
    }

}
