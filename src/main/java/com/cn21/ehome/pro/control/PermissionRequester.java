/*
 * Runs Android runtime-permission requests through one shared instance and reports a single
 * granted or denied result to a callback. withActivity must come first: it stores the activity in
 * a static field that every later call uses, and it returns the shared instance.
 * requestPermissions records the request code and asks only for permissions that still need
 * asking. If none need asking, it marks the result as granted at once. The activity must forward
 * its permission result to onRequestPermissionsResult, which stores the outcome and hands it to
 * the callback through setCallback. Because setCallback also fires when a result is already
 * stored, the callback still arrives if it is set after the result.
 */
package com.cn21.ehome.pro.control;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;

import com.cn21.ehome.pro.R;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("StaticFieldLeak")
public class PermissionRequester {
    private static PermissionRequester instance = new PermissionRequester();
    private static Activity activity;
    private PermissionCallback callback;
    private int requestCode;
    /**
     * Result of the latest request: -1 while waiting, 0 for granted, 1 for denied; each
     * requestPermissions call resets it to -1.
     */
    private int grantState = -1;
    private DialogCancelListener cancelListener;

    private PermissionRequester() {
    }

    public static PermissionRequester withActivity(Activity currentActivity) {
        PermissionRequester.activity = currentActivity;
        return instance;
    }

    public PermissionRequester requestPermissions(int callBackCode, String... permissions) {
        this.requestCode = callBackCode;
        this.grantState = -1;

        List<String> needRequestPermissonList = findUngrantedPermissions(permissions);

        // An empty list means nothing has to be asked, so the result is known at once as granted.
        // On SDK levels below M the list is always empty, so the result is always granted.
        if (needRequestPermissonList != null && needRequestPermissonList.size() > 0) {
            ActivityCompat.requestPermissions(activity, needRequestPermissonList.toArray(new String[needRequestPermissonList.size()]), callBackCode);
        } else {
            grantState = 0;
        }

        return instance;
    }

    /**
     * 设置回调；若已有请求结果则立即回调
     *
     * @param newCallback 结果回调
     */
    public void setCallback(PermissionCallback newCallback) {
        if (callback != null) {
            callback = null;
        }
        callback = newCallback;

        // While the state is -1 the callback is only stored; the system result later re-enters
        // here through onRequestPermissionsResult.
        if (grantState != -1) {
            if (grantState == 0) {
                callback.onResult(instance, requestCode, 0);
            } else {
                callback.onResult(instance, requestCode, 1);
            }
        }
    }

    private List<String> findUngrantedPermissions(String... permissions) {
        List<String> needRequestPermissonList = new ArrayList<>();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (String perm : permissions) {
                // A permission is asked again if it is missing, or if the system would show a
                // rationale for it.
                if (ContextCompat.checkSelfPermission(activity, perm) != PackageManager.PERMISSION_GRANTED
                        || ActivityCompat.shouldShowRequestPermissionRationale(activity, perm)) {
                    needRequestPermissonList.add(perm);
                }
            }
        }

        return needRequestPermissonList;
    }

    public void onRequestPermissionsResult(int receivedCode, String[] permissions, int[] grantResults) {
        // Results carrying a different request code leave the stored state and the callback
        // untouched.
        if (receivedCode == requestCode) {
            if (!allGranted(grantResults)) {
                grantState = 1;
            } else {
                grantState = 0;
            }

            // Passes the stored callback back in, so delivery reuses the immediate-result branch
            // of setCallback.
            setCallback(callback);
        }
    }

    /**
     * An empty result array (an interrupted request) counts as denied.
     */
    private static boolean allGranted(int[] grantResults) {
        if (grantResults.length == 0) {
            return false;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }

        return true;
    }

    /**
     * The dialog cannot be dismissed by back or by touching outside it, so the user must pick a
     * button. Cancel notifies the cancel listener; the other button opens this app's settings
     * page.
     */
    public PermissionRequester showSettingsDialog(int activityResultcode) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.notifyTitle);
        builder.setMessage(R.string.notifyMsg);
        builder.setNegativeButton(R.string.CN_cancel, (dialog, which) -> {
            cancelListener.onCancel();
            dialog.cancel();
        });
        builder.setPositiveButton(R.string.setting, (dialog, which) ->
                openAppSettings(activityResultcode)
        );

        builder.setCancelable(false);
        builder.show();

        return instance;
    }

    private void openAppSettings(int activityResultcode) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.parse("package:" + activity.getPackageName()));

        // Using the caller's code lets the activity recognise the return from settings in
        // onActivityResult and check the permissions again.
        activity.startActivityForResult(intent, activityResultcode);

    }

    public void setCancelListener(DialogCancelListener dialogCannelListener) {
        cancelListener = dialogCannelListener;
    }

    /**
     * 接口区
     */
    public interface PermissionCallback {
        /**
         * 权限请求后的回调
         *
         * @param requester  权限请求者的实例
         * @param reqCode    requestCode
         * @param grantState 授权结果: 0代表允许; 1代表拒绝
         */
        void onResult(PermissionRequester requester, int reqCode, int grantState);
    }

    // 对话框取消按钮的监听接口
    public interface DialogCancelListener {
        void onCancel();
    }
}
