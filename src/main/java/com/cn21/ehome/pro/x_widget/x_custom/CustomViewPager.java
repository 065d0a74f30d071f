/*
 * Hosts tab fragments in a ViewPager whose swiping can be turned off and whose page animation
 * length can be fixed. setTabBarConfig must come before setFragments, which reads its fragment
 * manager. reset drops the adapter and every page listener, so setFragments and
 * setOnPageSelectedListener can be called afresh.
 */
package com.cn21.ehome.pro.x_widget.x_custom;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.widget.Scroller;

import com.cn21.ehome.pro.adapter.DeviceGroupPagerAdapter;
import com.cn21.ehome.pro.x_base.BaseFragment;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.lang.reflect.Field;

/**
 * 承载各标签页Fragment的ViewPager: 可关闭滑动, 可设置翻页时长
 */
public class CustomViewPager extends ViewPager {
    private TabBarConfig tabBarConfig;
    private boolean canSwipe = true;

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTabBarConfig(TabBarConfig tabBarConfig) {
        this.tabBarConfig = tabBarConfig;
    }

    /**
     * 每个Fragment以其key为页码, 需先setTabBarConfig
     */
    public void setFragments(SparseArray<BaseFragment> fragments) {
        for (int i = 0; i < fragments.size(); i++) {
            // Each fragment learns its page index from its SparseArray key, so the keys are
            // expected to be the page positions.
            fragments.valueAt(i).setCurrentPosition(fragments.keyAt(i));
        }
        setAdapter(new DeviceGroupPagerAdapter<>(tabBarConfig.fragmentManager, fragments));
    }

    /**
     * @param canSwipe 是否允许手指滑动翻页
     * @param duration 翻页动画时长(毫秒)
     */
    public void setScrollDuration(Context context, boolean canSwipe, int duration) {
        this.canSwipe = canSwipe;
        try {
            // Replaces ViewPager's private scroller by reflection with one that ignores the
            // requested duration and uses this one instead. If the field cannot be reached, the
            // stack trace is printed and only the swipe flag takes effect.
            Field scrollerField = ViewPager.class.getDeclaredField("mScroller");
            scrollerField.setAccessible(true);
            scrollerField.set(this, new Scroller(context) {
                @Override
                public void startScroll(int startX, int startY, int dx, int dy, int ignored) {
                    super.startScroll(startX, startY, dx, dy, duration);
                }
            });
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    public void setOnPageSelectedListener(ListenerHolder.IntCallback callback) {
        // Each call adds another listener, and earlier ones stay until reset.
        addOnPageChangeListener(new SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                callback.onIndexSelected(position);
            }
        });
    }

    /**
     * 清除页面和监听, 之后重新setFragments
     */
    public void reset() {
        clearOnPageChangeListeners();
        setAdapter(null);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // With swiping off, touches are neither intercepted nor handled, so children get them and
        // only setCurrentItem changes the page.
        return canSwipe && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return canSwipe && super.onTouchEvent(ev);
    }
}
