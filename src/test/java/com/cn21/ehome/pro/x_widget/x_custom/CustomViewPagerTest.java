package com.cn21.ehome.pro.x_widget.x_custom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;

import com.cn21.ehome.pro.R;
import com.cn21.ehome.pro.TestApp;
import com.cn21.ehome.pro.x_base.BaseFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CustomViewPagerTest {

    /** Records each visible hint, and whether the page existed (created, with an activity) when it came. */
    public static class Page extends BaseFragment {
        final List<String> hints = new ArrayList<>();

        @Override
        public void onUserVisibilityChanged(Activity activity, boolean visible) {
            hints.add(visible + (activity != null && rootView != null ? "" : " before it exists"));
        }

        @Override
        protected void initBeforeView() {
        }

        @Override
        public int getLayoutId() {
            return R.layout.activity_setting;
        }

        @Override
        public void initData(Activity activity) {
        }

        @Override
        public void initView(View v) {
        }

        @Override
        public boolean handleTouch(View v, MotionEvent event) {
            return false;
        }

        @Override
        public void onWidgetClick(View v) {
        }
    }

    @Test
    public void pagesSelectionAndVisibleHintOnlyOnceAPageExists() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        CustomViewPager pager = new CustomViewPager(activity, null);
        pager.setId(View.generateViewId());
        activity.setContentView(pager);
        SparseArray<BaseFragment> pages = new SparseArray<>();
        Page first = new Page();
        Page second = new Page();
        pages.put(0, first);
        pages.put(1, second);
        List<Integer> selected = new ArrayList<>();

        pager.setTabBarConfig(new TabBarConfig(activity, null, new String[]{"a", "b"}, null, activity.getSupportFragmentManager()));
        pager.setFragments(pages);
        pager.setScrollDuration(activity, false, 300);
        pager.setOnPageSelectedListener(selected::add);
        pager.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        pager.layout(0, 0, 480, 800);
        TestApp.idle();

        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(1, second.currentPosition);
        assertTrue(first.hints.contains("true"));
        assertFalse(first.hints.contains("true before it exists"));

        pager.setCurrentItem(1);
        TestApp.idle();
        assertEquals(1, selected.size());
        assertEquals(Integer.valueOf(1), selected.get(0));
        assertEquals("true", second.hints.get(second.hints.size() - 1));
        assertEquals("false", first.hints.get(first.hints.size() - 1));

        long now = SystemClock.uptimeMillis();
        assertFalse(pager.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0)));
    }
}
