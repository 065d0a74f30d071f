/*
 * Base for the app's screens: onCreate marks the window secure, registers the activity with
 * AppManager, then calls the subclass hooks in a fixed order (readExtras, getLayoutId, initData,
 * initView, setContext) and applies the window options chosen through the setters before
 * setContentView. Clicks and touch releases share one lastClick time, so any two accepted within a
 * second block each other. A press outside the focused EditText hides the keyboard before the
 * touch is dispatched. Logging and toasts run only when debugEnabled is true, and logout clears
 * AppConfig and the stored login before opening SplashActivity.
 */
package com.cn21.ehome.pro.x_base;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.cn21.ehome.pro.api.ApiClient;
import com.cn21.ehome.pro.helper.AppManager;
import com.cn21.ehome.pro.x_activity.SplashActivity;
import com.cn21.ehome.pro.x_config.AppConfig;
import com.cn21.ehome.pro.x_utils.AppInfoUtils;
import com.cn21.ehome.pro.x_utils.SpUtils;
import com.cn21.ehome.pro.x_utils.StatusBarUtils;
import com.cn21.ehome.pro.x_utils.ToastUtils;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import org.greenrobot.eventbus.Subscribe;

/**
 * 所有Activity的基类
 */

public abstract class BaseActivity extends AppCompatActivity implements View.OnClickListener, View.OnTouchListener {

    /**
     * Assigned from AppInfoUtils in onCreate, so it is null for any log call made before that.
     */
    private String logTag;
    /**
     * Static, so AppConfig.isDebug is copied once when the class is initialized; later changes to
     * AppConfig.isDebug are not seen by any activity.
     */
    private static boolean debugEnabled = AppConfig.isDebug;

    /**
     * true 参数来设置activity状态栏透明
     */
    private boolean transparentStatusBar = false;
    /**
     * Set true only by setStatusBarStyle; onCreate reads it after initData, so the style must be
     * chosen in readExtras or initData to be applied.
     */
    private boolean statusBarColorSet = false;
    private boolean fullScreen = false;
    private boolean contentReady = true;
    /**
     * Private and never reassigned here, so onCreate always calls hideSoftInput.
     */
    private boolean hideKeyboardOnCreate = true;


    /**
     * Inflated with no parent in onCreate and passed both to setContentView and to initView.
     */
    private View rootView = null;
    protected final String className = getClass().getSimpleName();
    public ApiClient commonManager;
    private int statusBarColor = Color.parseColor("#5576ac");//根据需求设置顶部状态栏颜色
    private int statusBarAlpha = 0;//设置状态栏透明度默认为全透明(0-255)
    /**
     * Shared by onClick and the ACTION_UP path of onTouch; a rejected event leaves it unchanged,
     * so the one-second window counts from the last accepted event.
     */
    private long lastClick = 0;//上次响应点击的时间,一秒内的再次点击不响应
    //---------------------生命周期----------------------------

    @Override
    protected void onStart() {
        super.onStart();
        logDebug(className + "-->onStart()");
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        logDebug(className + "-->onStart()");
    }

    /**
     * @param savedInstanceState
     */
    @Subscribe
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //系统截屏、录屏
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        AppManager.getInstance().pushActivity(this);//根据需求将Activity添加到对应的队列里 在AppManager中进行管理
        // 设置调整屏幕策略
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);//无论界面有无焦点都要关闭软键盘
        // commonManager refers to the ApiClient singleton rather than a per-screen client.
        commonManager = ApiClient.getInstance();
        logTag = AppInfoUtils.getLogTag(getBaseContext());
        logDebug(className + "-->onCreate()");
        /********************************  异常处理   避免因传入参数不匹配造成覆盖异常 ********************************/
        try {
            // getExtras gives null when the intent carries no extras, so readExtras must accept
            // null.
            Bundle extras = this.getIntent().getExtras();
            readExtras(extras);
            rootView = LayoutInflater.from(this).inflate(getLayoutId(), null);
            // initData runs before the full-screen and status-bar flags are read, so setFullScreen
            // and setStatusBarStyle called here or in readExtras take effect; later calls only
            // change the fields.
            initData();
            if (fullScreen) {
//            设置全屏代码
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
                // requestWindowFeature has to run before setContentView or Android throws, which
                // is why this step comes before setContentView.
                requestWindowFeature(Window.FEATURE_NO_TITLE);
            }

            if (transparentStatusBar) {
                setTransparentStatusBar();
            }

            if (statusBarColorSet) {
                setStatusBarColor();
            }
            if (hideKeyboardOnCreate) {
                hideSoftInput();
            }
            setContentView(rootView);
            if (!contentReady) {

            }
            // initView gets the same view just set as content, so findView lookups already work
            // inside it.
            initView(rootView);
            setContext(this);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
            // A screen that could not be built is not left open blank: the failure goes on to the
            // app's crash handler.
            throw e;
        }

    }

    /**
     * 设置状态栏透明
     */
    private void setTransparentStatusBar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    /**
     * 设置状态栏颜色
     */
    @SuppressLint("ResourceType")
    public void setStatusBarColor() {
        StatusBarUtils.setColor(this, getResources().getColor(statusBarColor), statusBarAlpha);
    }

    /**
     * onClick & onTouch 判断是否可以响应用户操作
     *
     */
    @Override
    public void onClick(View v) {
        // Example: an accepted click at t=0 sets lastClick; a tap at 800 ms is dropped, and a tap
        // at 1001 ms reaches widgetClick.
        if (isClickAllowed()) {
            widgetClick(v);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // A release (ACTION_UP) is handled only when isClickAllowed and the subclass handleTouch
        // both agree; handleTouch is not called when the first check fails. The other events of a
        // touch go to handleTouch unchecked, so a press does not block its own release.
        return (event.getAction() != MotionEvent.ACTION_UP || isClickAllowed()) && handleTouch(v, event);
    }

    /**
     * 打开一个Activity
     *
     * @param clazz
     */
    public void openActivity(Class<?> clazz) {
        // Passing null makes the overload skip putExtras, so the new activity receives no extras.
        openActivity(clazz, null);
    }

    /**
     * 打开一个Activity
     *
     * @param clazz
     * @param bundle
     */
    public void openActivity(Class<?> clazz, Bundle bundle) {
        Intent intent = new Intent();
        intent.setClass(this, clazz);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        // Started from this activity with no flags, so the target opens on top of this one in the
        // same task and this one is not finished.
        startActivity(intent);
    }

    /**
     * findViewById  省去强制转换
     *
     * @param id
     * @param <T>
     * @return
     */
    public <T extends View> T findView(int id) {
        // The cast is unchecked: asking for the wrong view type fails with ClassCastException
        // where the result is assigned, and a missing id gives null.
        return (T) super.findViewById(id);
    }

    @Override
    protected void onStop() {
        super.onStop();
        logDebug(className + "--->onResume()");
    }

    @Override
    protected void onResume() {
        super.onResume();
        logDebug(className + "--->onResume()");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        logDebug(className + "--->onDestroy()");
    }

    /**********************************************子类使用的方法********************************************/


    /**
     * 初始化数据
     */
    public abstract void initData();

    /**
     * 页面跳转传参接收
     *
     * @param bundle
     */
    public abstract void readExtras(Bundle bundle);

    /**
     * 设置布局ID
     *
     * @return
     */
    public abstract int getLayoutId();


    /**
     * 控件的点击事件
     *
     * @param v
     */
    public abstract void widgetClick(View v);

    /**
     * 初始化View
     *
     * @param rootView
     */
    public abstract void initView(View rootView);

    /*------------------------------------子类选择实现---------------------------------*/
    //子类调用setFullScreen来控制是否设置全屏
    public void setFullScreen(boolean allowFullScreen) {
        this.fullScreen = allowFullScreen;
    }

    //setStatusBarStyle() 快速指定状态栏颜色和透明度,需要在setContentView()前调用才能生效
    public void setStatusBarStyle(int stutasColor, int statusBarAlpha) {
        if (transparentStatusBar)
            transparentStatusBar = false;
        statusBarColorSet = true;
        statusBarColor = stutasColor;
        this.statusBarAlpha = statusBarAlpha;
    }

    /**
     * 需要获取Context的控件onCreate()里直接调用即可
     *
     */
    public abstract void setContext(Context context);

    /********************************* touch 显示/隐藏键盘 ****************************/

    private boolean isClickAllowed() {
        if ((System.currentTimeMillis() - lastClick <= 1000L)) {
            return false;
        }
        lastClick = System.currentTimeMillis();
        return true;
    }

    /**
     * The value returned here is what onTouch reports as consumed, but only after the release
     * check in onTouch passes.
     */
    public abstract boolean handleTouch(View v, MotionEvent event);
/*********** --------------key---------- ******************/

    /**
     * 隐藏软键盘,有返回值,代表是否隐藏过.
     *
     * @return 如果是true,说明软键盘已隐藏.
     */
    protected boolean hideSoftInput() {
        // The one-element array lets the anonymous receiver write the flag; the method returns
        // whatever the array holds at the moment it returns.
        final boolean[] isHide = {false};
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // With no focused view, no request is sent and false is returned.
        if (getCurrentFocus() != null)
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS, new ResultReceiver(null) {
                @Override
                protected void onReceiveResult(int resultCode, Bundle resultData) {
                    super.onReceiveResult(resultCode, resultData);
                    if (resultCode == InputMethodManager.RESULT_HIDDEN) {
                        isHide[0] = true;//系统响应了隐藏键盘的请求
                    }
                }
            });
        return isHide[0];
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean handled = false;
        // Only a press checks the keyboard; the else branch sends every other event straight to
        // the window and then to onTouchEvent, the same steps Activity.dispatchTouchEvent takes
        // for non-down events.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();//这里取输入焦点,而不是你用手指触控的那个点,好处是可以更全面概括用户正在编辑的区域.
            if (isTouchOutsideEditText(v, ev)) {//点击的区域,如果位于当前输入焦点之外,那么就隐藏键盘
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                // v is non-null here because isTouchOutsideEditText returns true only for a
                // non-null EditText.
                if (imm != null)
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
            handled = super.dispatchTouchEvent(ev);
        } else {
            handled = getWindow().superDispatchTouchEvent(ev) || onTouchEvent(ev);
        }
        return handled;
    }


    /**
     * Returns false when the view is null or not an EditText, so a touch hides nothing when no
     * text field has focus. The bounds are strict: for a field at left 10 with width 100, x = 10
     * counts as outside and x = 50 as inside.
     */
    public static boolean isTouchOutsideEditText(View itemView, MotionEvent ev) {
        boolean outside = false;
        if (itemView != null && itemView instanceof EditText) {
            int[] leftTop = {0, 0};
            itemView.getLocationInWindow(leftTop);
            int left = leftTop[0];
            int top = leftTop[1];
            int bottom = top + itemView.getHeight();
            int right = left + itemView.getWidth();
            if (ev.getX() > leftTop[0] && ev.getX() < right && ev.getY() > top && ev.getY() < bottom) {
                // 点击在  itemView 的位置里
            } else {
                outside = true;
                // 点击位于 itemView 的上下左右 以外的区域
            }
        }
        return outside;
    }

    /**************************************Log********************************************/


    protected void logDebug(String message) {
        if (debugEnabled) {
            Log.d(logTag, message);
        }
    }

    protected void logWithTag(String tag, String message) {
        // The given tag is put after a fixed prefix and used only for this one message; the class
        // log tag is left unchanged.
        String logTag = "dohow - " + tag;
        if (debugEnabled) {
            Log.d(logTag, message);
        }
    }

    /**************************************Toast********************************************/

    public void showToast(String msg) {
        if (debugEnabled) {
            // Toasts appear only when debugEnabled is true; in other builds the call does nothing.
            ToastUtils.show(this, msg, 300);
        }
    }

    /**************************************TV状态出错页面********************************************/
    /**
     * 重启页面
     * @param flag
     */
    protected void notifyStatus(int flag) {
        // The flag is passed unchanged to AppManager.restartApp, which decides what the restart
        // does.
        AppManager.getInstance().restartApp(this, flag);
    }


    /**************************************登出********************************************/
    public void logout() {
        // The in-memory login state is cleared first, then the stored auth entry is overwritten
        // with an empty string; this activity is not finished before SplashActivity opens.
        AppConfig.isLogout = true;
        AppConfig.authResult = null;
        AppConfig.userInfo = null;
        //清除登录信息
        SpUtils.getInstance(this, "authResultModel").put("authResultModel", "");
        openActivity(SplashActivity.class);
    }
}
