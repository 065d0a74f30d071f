/*
 * Shows a centered update dialog filled from a VersionInfo, with the version name in the title and
 * the changelog as the body, and runs a small state machine through the button labels. The OK and
 * cancel handlers choose what to report to UpdateActionListener by reading each button's current
 * text. updateStatus() rewrites that text as a download moves on, fails or finishes. The window is
 * built on the first show() and reused. When lightOff is set, show() dims the host window to alpha
 * 0.5, and the dismiss listener restores it.
 */
package com.cn21.ehome.pro.x_widget.a;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cn21.ehome.pro.R;
import com.cn21.ehome.pro.x_bean.VersionInfo;

public class VersionUpdatePopup {
    private PopupWindow popupWindow;
    private View contentView;
    /**
     * Never changed, so the cancel button and divider are always made visible by show().
     */
    private boolean hideCancel = false;
    /**
     * Both click handlers call it without a null check, so it must be set before the user can tap
     * a button.
     */
    private UpdateActionListener listener;
    private VersionInfo versionInfo;
    private View parentView;
    private boolean lightOff = false;
    private Context context;

    /**
     * Held as fields and assigned in show() so that updateStatus() can relabel them later, which
     * means updateStatus() needs a prior show().
     */
    private TextView cancelButton;
    private TextView okButton;
    private TextView lineVertical;

    public interface UpdateActionListener {
        void onAction(String action);
    }

    public VersionUpdatePopup(View parentView,Context context,VersionInfo versionInfo,boolean isLightoff) {
        this.parentView = parentView;
        this.context = context;
        this.versionInfo = versionInfo;
        this.lightOff = isLightoff;
    }

    @SuppressLint("SetTextI18n")
    public void show(){
        if (lightOff) dimBackground();

        if (popupWindow == null) {
            contentView = View.inflate(context, R.layout.popup_version_update_layout, null);
            popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setOnDismissListener(() -> restoreBackground());
            popupWindow.setBackgroundDrawable(new BitmapDrawable(context.getResources()));
            popupWindow.setFocusable(false);
            popupWindow.setOutsideTouchable(false);

            // the animation is built but never attached to the popup
            TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 1, Animation.RELATIVE_TO_PARENT, 0);
            animation.setInterpolator(new AccelerateInterpolator());
            animation.setDuration(200);
        }

        TextView tv_title_tip = (TextView) contentView.findViewById(R.id.tv_title_tip);
        // The title and changelog are read from versionInfo again on every show().
        tv_title_tip.setText("发现新版本v" + versionInfo.getVersionName());

        TextView tv_update_content = (TextView) contentView.findViewById(R.id.tv_update_content);
        tv_update_content.setText(versionInfo.getChangelog());

        okButton = (TextView) contentView.findViewById(R.id.tv_ok);
        cancelButton = (TextView) contentView.findViewById(R.id.tv_cannel);
        lineVertical = (TextView) contentView.findViewById(R.id.tv_line_vertical);
        if (hideCancel) {
            if (cancelButton.getVisibility() == View.VISIBLE) cancelButton.setVisibility(View.GONE);
            if (lineVertical.getVisibility() == View.VISIBLE) lineVertical.setVisibility(View.GONE);
        }else {
            if (cancelButton.getVisibility() == View.GONE) cancelButton.setVisibility(View.VISIBLE);
            if (lineVertical.getVisibility() == View.GONE) lineVertical.setVisibility(View.VISIBLE);
        }

        // Reports the trimmed label only when it is one of the three listed; any other label
        // reports nothing, and the popup is dismissed either way. Example: after OK starts a
        // download, this button reads "后台下载", so tapping it reports "后台下载" and closes the dialog.
        cancelButton.setOnClickListener(v -> {
            if (cancelButton.getText().toString().trim().equals("暂不更新")) listener.onAction("暂不更新");
            else if (cancelButton.getText().toString().trim().equals("后台下载")) listener.onAction("后台下载");
            else if (cancelButton.getText().toString().trim().equals("暂不安装")) listener.onAction("暂不安装");
            dismiss();
        });
        // Trace: a tap on "立即更新" reports "立即更新" and relabels OK to "正在下载,请稍等", so later taps match
        // no branch until updateStatus() changes the label. The "重新下载" label set after a failure
        // also reports "立即更新". This handler never dismisses the popup.
        okButton.setOnClickListener(v -> {
            if (okButton.getText().toString().trim().equals("立即更新") ||
                okButton.getText().toString().trim().equals("重新下载")) {
                listener.onAction("立即更新");
                okButton.setText("正在下载,请稍等");
                if (!hideCancel) cancelButton.setText("后台下载");
            }
            if (okButton.getText().toString().trim().equals("立即安装")) {
                listener.onAction("立即安装");
            }
        });

        popupWindow.showAtLocation(parentView, Gravity.CENTER, 0, 0);
    }

    private void dimBackground() {
        WindowManager.LayoutParams lp = ((Activity) context).getWindow().getAttributes();
        lp.alpha = 0.5f;
        ((Activity)context).getWindow().setAttributes(lp);
    }

    private void restoreBackground() {
        WindowManager.LayoutParams lp = ((Activity) context).getWindow().getAttributes();
        lp.alpha = 1f;
        ((Activity)context).getWindow().setAttributes(lp);
    }

    private void dismiss() {
        if (popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }

    public void setListener(UpdateActionListener onClickListener) {
        this.listener = onClickListener;
    }

    /**
     * Acts only while the popup is showing. "立即安装" goes onto OK with "暂不安装" on cancel. "下载失败" goes
     * onto cancel with "重新下载" on OK, which the OK handler treats as a retry. Both of these force
     * cancel and its divider visible. Any other string, such as a progress figure, replaces only
     * the OK label.
     */
    @SuppressLint("SetTextI18n")
    public void updateStatus(String progress) {
        if (popupWindow.isShowing()) {
            if (progress.equals("立即安装")){
                okButton.setText(progress);
                cancelButton.setText("暂不安装");
                if (cancelButton.getVisibility() == View.GONE) cancelButton.setVisibility(View.VISIBLE);
                if (lineVertical.getVisibility() == View.GONE) lineVertical.setVisibility(View.VISIBLE);
            }else if (progress.equals("下载失败")) {
                cancelButton.setText(progress);
                okButton.setText("重新下载");
                if (cancelButton.getVisibility() == View.GONE) cancelButton.setVisibility(View.VISIBLE);
                if (lineVertical.getVisibility() == View.GONE) lineVertical.setVisibility(View.VISIBLE);
            }else {
                okButton.setText(progress);
            }
        }
    }
}
