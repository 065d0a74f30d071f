/*
 * Shows a centered, non-focusable confirmation popup with a message, an OK button and an optional
 * cancel button, and reports the user's pick to CurrencyChoiceListener as 1 for OK and 0 for
 * cancel. The first show() inflates the layout and builds the PopupWindow, and later calls reuse
 * them, so each later call only refreshes the text, the cancel-button visibility and the click
 * handlers. With isLightoff true, show() lowers the host window's alpha, and the popup's dismiss
 * listener sets it back to 1.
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

public class CurrencyPopup {
    /**
     * Null until the first show(); dismiss() reads it directly, so dismiss() must only be called
     * after show().
     */
    private PopupWindow popupWindow;
    private View contentView;

    private CurrencyChoiceListener listener;
    private String content;//提示内容
    private View parentView;
    /**
     * When true, each show() sets the host window alpha to 0.8, which needs context to be an
     * Activity.
     */
    private boolean lightOff = false;
    private Context context;

    public interface CurrencyChoiceListener {
        /*
        * 1 开启
        * 0 取消
         */
        void onChoice(int status);
    }

    public CurrencyPopup(View parentView,Context context,String content,boolean isLightoff) {
        this.parentView = parentView;
        this.context = context;
        this.content = content;
        this.lightOff = isLightoff;
    }

    @SuppressLint("SetTextI18n")
    public void show(boolean isShowCannel){
        if (lightOff) dimBackground();

        // Runs once per instance: anything configured inside this block stays in place for all
        // later show() calls.
        if (popupWindow == null) {
            contentView = View.inflate(context, R.layout.popup_currency_layout, null);
            popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Fires on every dismissal, including the button-driven ones, and casts context to
            // Activity whether or not lightOff is set.
            popupWindow.setOnDismissListener(() -> restoreBackground());
            popupWindow.setBackgroundDrawable(new BitmapDrawable(context.getResources()));
            popupWindow.setFocusable(false);
            popupWindow.setOutsideTouchable(false);

            // the animation is built but never attached to the popup
            TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 1, Animation.RELATIVE_TO_PARENT, 0);
            animation.setInterpolator(new AccelerateInterpolator());
            animation.setDuration(200);
        }
        TextView tv_cannel = (TextView) contentView.findViewById(R.id.tv_cannel);
        TextView tv_center_line = (TextView) contentView.findViewById(R.id.tv_center_line);
        // Visibility is set in both directions because the view is reused: show(false) hides
        // cancel and its divider, and a later show(true) has to bring them back.
        if (isShowCannel) {
            if (isShowCannel && tv_cannel.getVisibility() == View.GONE) tv_cannel.setVisibility(View.VISIBLE);
            if (isShowCannel && tv_center_line.getVisibility() == View.GONE) tv_center_line.setVisibility(View.VISIBLE);

        }else {
            if (!isShowCannel && tv_cannel.getVisibility() == View.VISIBLE) tv_cannel.setVisibility(View.GONE);
            if (!isShowCannel && tv_center_line.getVisibility() == View.VISIBLE) tv_center_line.setVisibility(View.GONE);
        }

        TextView tv_update_content = (TextView) contentView.findViewById(R.id.tv_tip_content);
        tv_update_content.setText(content);

        View okButton = contentView.findViewById(R.id.tv_ok);
        // Handlers are reattached on every show(), replacing the earlier ones; a click reports its
        // code and closes the popup only while a listener is set.
        okButton.setOnClickListener(v->{
            if (listener != null){
                listener.onChoice(1);
                dismiss();
            }
        });

        View cannelButton = contentView.findViewById(R.id.tv_cannel);
        cannelButton.setOnClickListener(v -> {
            if (listener != null){
                listener.onChoice(0);
                dismiss();
            }
        });

        // Skips showAtLocation for a window that is already up, so calling show() again just
        // refreshes its contents in place.
        if (!popupWindow.isShowing()) {
            popupWindow.showAtLocation(parentView, Gravity.CENTER, 0, 0);
        }
    }

    private void dimBackground() {
        WindowManager.LayoutParams lp = ((Activity) context).getWindow().getAttributes();
        lp.alpha = 0.8f;
        ((Activity)context).getWindow().setAttributes(lp);
    }

    private void restoreBackground() {
        WindowManager.LayoutParams lp = ((Activity) context).getWindow().getAttributes();
        lp.alpha = 1f;
        ((Activity)context).getWindow().setAttributes(lp);
    }

    public void dismiss() {
        if (popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }

    /**
     * May be called before or after show(), because the click handlers read the field when the
     * click happens.
     */
    public void setChoiceListener(CurrencyChoiceListener listener) {
        this.listener = listener;
    }
}
