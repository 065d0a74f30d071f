/*
 * Base for fragments. The view is built in onCreate rather than onCreateView: the layout is
 * inflated once, then initBeforeView, initView and initData run in that order, and onCreateView
 * returns that same view. onAttach keeps the host activity and context for later use by toasts and
 * logout. Visibility changes are forwarded to onUserVisibilityChanged, and clicks and touch
 * releases share a one-second throttle on lastClick, kept per fragment.
 */
package com.cn21.ehome.pro.x_base;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.cn21.ehome.pro.api.ApiClient;
import com.cn21.ehome.pro.x_config.AppConfig;
import com.cn21.ehome.pro.x_utils.AppInfoUtils;
import com.cn21.ehome.pro.x_utils.SpUtils;
import com.cn21.ehome.pro.x_utils.ToastUtils;

import org.greenrobot.eventbus.Subscribe;

/**
 * Fragment的基类
 */
public abstract class BaseFragment extends Fragment implements View.OnClickListener, View.OnTouchListener {
    public int currentPosition = 0;

    private String logTag;
    /**
     * Per instance and false until onCreate copies AppConfig.isDebug, so the log calls in
     * setUserVisibleHint before creation, in onAttach and the first one in onCreate print nothing.
     */
    private boolean debugEnabled;
    protected final String className = getClass().getSimpleName();
    public View rootView = null;
    private Bundle savedState = null;
    public Activity activity;
    protected Context context;
    public ApiClient commonManager;
    private long lastClick = 0;//上次响应点击的时间,一秒内的再次点击不响应

    @Override
    public void setUserVisibleHint(boolean isUserVisibleHint) {
        // super is not called, so Fragment's own visibility hint is not updated; getActivity may
        // be null if this is called before attach.
        logDebug(className + "--->isUserVisibleHint() ==> " + isUserVisibleHint);
        onUserVisibilityChanged(getActivity(), isUserVisibleHint);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        logDebug(className + " ==> onAttach()");
        // Throws ClassCastException if the fragment is attached to a context that is not an
        // Activity.
        activity = (Activity) context;
        this.context = context;

    }

    @Subscribe
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logDebug(className + " ==> onCreate()");
        debugEnabled = AppConfig.isDebug;
        logTag = AppInfoUtils.getLogTag(getContext());
        commonManager = ApiClient.getInstance();
        rootView = LayoutInflater.from(getContext()).inflate(getLayoutId(), null);
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        // All three hooks run inside onCreate, before onCreateView has returned the view to any
        // container.
        initBeforeView();
        initView(rootView);
        initData(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        logDebug(className + " ==> onCreateView()");
        savedState = savedInstanceState;
        // Returns the view built in onCreate; the inflater and container passed here are not used.
        return rootView;
    }

    public abstract void onUserVisibilityChanged(Activity activity, boolean isUserVisibleHint);


    protected abstract void initBeforeView();

    public abstract int getLayoutId();

    public abstract void initData(Activity activity);

    public abstract void initView(View v);

    /******************************** touch Key ****************************/

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // A release is handled only if the throttle and handleTouch both agree; other events go to
        // handleTouch unchecked.
        return (event.getAction() != MotionEvent.ACTION_UP || isClickAllowed()) && handleTouch(v, event);
    }

    /**
     * onClick & onTouch 判断是否可以响应用户操作
     *
     * @param v
     */
    @Override
    public void onClick(View v) {
        // lastClick belongs to this fragment, so its throttle is separate from the host
        // activity's.
        if (isClickAllowed()) {
            onWidgetClick(v);
        }
    }

    public abstract boolean handleTouch(View v, MotionEvent event);

    public abstract void onWidgetClick(View v);

    /**
     * Searches only within the given view, not the whole activity; the cast is unchecked.
     */
    public <T extends View> T findView(View v, int id) {
        return (T) v.findViewById(id);
    }


    /**************************************Log********************************************/
    protected void logDebug(String message) {
        if (debugEnabled) {
            Log.d(logTag, message);
        }
    }

    protected void logWithTag(String tag, String message) {
        String logTag = "dohow - " + tag;
        if (debugEnabled) {
            Log.d(logTag, message);
        }
    }

    /**************************************Toast********************************************/

    public void showToast(String msg) {
        if (debugEnabled) {
            ToastUtils.show(context, msg, 300);
        }
    }

    /**************************************避危机********************************************/

    private boolean isClickAllowed() {
        if ((System.currentTimeMillis() - lastClick <= 1000L)) {
            return false;
        }
        lastClick = System.currentTimeMillis();
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        logDebug(className + "--->onDestroy()");
    }


    //子类用这个方法来传递当前的位置
    public void setCurrentPosition(int position) {
        this.currentPosition = position;
    }

    /**************************************登出********************************************/
    public void logout() {
        AppConfig.isLogout = true;
        AppConfig.authResult = null;
        AppConfig.userInfo = null;
        //清除登录信息
        SpUtils.getInstance(activity, "authResultModel").put("authResultModel", "");
        // Unlike the activity version, this finishes the host activity instead of opening the
        // splash screen; activity is null before onAttach.
        activity.finish();
    }
}
