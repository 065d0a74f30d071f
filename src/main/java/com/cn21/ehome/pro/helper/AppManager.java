/*
 * Keeps a process-wide record of activities and offers a single instance, created lazily with
 * double-checked locking. pushActivity adds each activity to a static stack and to a map keyed by
 * its simple class name. finishAll finishes every stacked activity, and restartApp calls finishAll
 * and then exits the process with the given status. finishAll needs pushActivity to have run at
 * least once, because the stack is only created there.
 */
package com.cn21.ehome.pro.helper;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;

import com.cn21.ehome.pro.api.ApiClient;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

public class AppManager {

    private static Stack<Activity> activityStack;
    private static volatile AppManager instance;
    /**
     * Holds one activity per simple class name, so a second instance of the same class replaces
     * the first, and finishAll clears the stack but leaves this map as it is.
     */
    private static Map<String ,Activity> activityMap = new HashMap<>();

    private AppManager(){}


    public static AppManager getInstance(){
        if (instance == null){
            // The lock is taken on ApiClient's class object and not on this class.
            synchronized (ApiClient.class){
                if (instance == null){
                    instance = new AppManager();
                }
            }
        }
        return instance;
    }


    public void pushActivity(Activity activity){
        if (activityStack == null){
            activityStack = new Stack<>();
        }
        activityStack.add(activity);

        putActivityByName(activity, activity.getClass().getSimpleName());
    }

    //关闭所有activity
    public void finishAll() {
        int size = activityStack.size();
        // Each non-null entry is finished in push order, from the bottom of the stack to the top.
        for (int i=0;i<size; i++){
            if (activityStack.get(i)!=null){
                activityStack.get(i).finish();
            }
        }
        // Clearing after finishing means later pushes start from an empty stack.
        activityStack.clear();
    }

    private static void putActivityByName(Activity activity, String simpleName) {
        activityMap.put(simpleName, activity);
    }


    /**
     * 重启应用
     * @param context 上下文
     * @param status 进程退出状态码
     */
    public void restartApp(Context context,int status){
        try {
            // The process exits only after the finish and restart steps; if any of them throws,
            // the exception is printed and exit is skipped.
            finishAll();
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            activityManager.restartPackage(context.getPackageName());
            System.exit(status);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }

    }

}
