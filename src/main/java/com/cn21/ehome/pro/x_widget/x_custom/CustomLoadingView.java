/*
 * Runs a staggered alpha pulse over seven images from an inflated layout. The images are looked up
 * in onFinishInflate, which then starts the animation. That only happens when the view itself is
 * inflated from XML; a view built in code never gets the lookups. One AnimatorSet is built on the
 * first start and reused for later starts. Hiding the view through setVisibility stops the
 * animation. Making it visible again does not restart it; startAnimation has to be called.
 */
package com.cn21.ehome.pro.x_widget.x_custom;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.cn21.ehome.pro.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 自定义Loading动画View
 */
public class CustomLoadingView extends FrameLayout {

    private View rootView;
    private ImageView loadImage0;
    private ImageView loadImage1;
    private ImageView loadImage2;
    private ImageView loadImage3;
    private ImageView loadImage4;
    private ImageView loadImage5;
    private ImageView loadImage6;

   /**
    * Stays null until startAnimation first runs on a visible view.
    */
   private  AnimatorSet animatorSet ; // 动画集

    public CustomLoadingView(Context context) {
        this(context,null);
    }

    public CustomLoadingView(Context context, AttributeSet attrs) {
        this(context, attrs,0);
    }

    public CustomLoadingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Inflating with this as root attaches the layout's children directly to this frame.
        rootView = LayoutInflater.from(context).inflate(R.layout.custom_loading_view, this);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        loadImage0 = (ImageView) findViewById(R.id.iv_load0);
        loadImage1 = (ImageView) findViewById(R.id.iv_load1);
        loadImage2 = (ImageView) findViewById(R.id.iv_load2);
        loadImage3 = (ImageView) findViewById(R.id.iv_load3);
        loadImage4 = (ImageView) findViewById(R.id.iv_load4);
        loadImage5 = (ImageView) findViewById(R.id.iv_load5);
        loadImage6 = (ImageView) findViewById(R.id.iv_load6);
        startAnimation();
    }

    /**
     * 开始动画
     */
    public void startAnimation(){
        // A hidden or gone view neither builds nor starts the set.
        if(getVisibility() == VISIBLE){
            if(animatorSet == null){
                createAnimators();
            }
            // isStarted also covers the start-delay period before isRunning turns true, so a
            // second call does not restart the wave partway through.
            if(!animatorSet.isRunning() && !animatorSet.isStarted()){
                animatorSet.start();
            }
        }
    }

    /**
     * 停止动画
     */
    public void stopAnimation(){
        // Acts only on a set that exists and has started; otherwise nothing happens.
        if(!(animatorSet == null || (!animatorSet.isRunning() && !animatorSet.isStarted()))){
            // Listeners are removed first, so the cancel and end calls that follow notify none of
            // them.
            animatorSet.removeAllListeners();
            animatorSet.cancel();
            animatorSet.end();
            clearAnimation();
        }
    }

    private void createAnimators() {
        animatorSet = new AnimatorSet();
        List<ImageView> imageViewList = Arrays.asList(loadImage0,loadImage1,loadImage2,loadImage3,loadImage4,loadImage5,loadImage6);
        List<Animator> animatorList = new ArrayList<>();
        long duration = 500L; // 单次动画耗时

        ObjectAnimator objectAnimator;
        for(int i = 0 ; i < imageViewList.size(); i++){
            // Each image fades from 0.8 to 0.5 over 500 ms, then reverses back, forever.
            objectAnimator = ObjectAnimator.ofFloat(imageViewList.get(i), "alpha", new float[]{0.8f, 0.5f}).setDuration(duration);
            // Example: image 3 starts 300 ms and image 6 starts 600 ms after image 0, which makes
            // the fade travel across the row.
            objectAnimator.setStartDelay(i * 100);
            objectAnimator.setRepeatMode(ObjectAnimator.REVERSE);
            objectAnimator.setRepeatCount(ValueAnimator.INFINITE);
            animatorList.add(objectAnimator);
        }
        // All animators start at once; only their start delays produce the offsets.
        animatorSet.playTogether(animatorList);
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // Only hiding is handled here; showing the view again leaves the animation stopped.
        if (visibility != VISIBLE) {
            stopAnimation();
        }
    }
}
