/*
 * Checks the main screen's four tabs. Clicking each tab must move the pager to the same index and
 * set the title, with a hidden title compared as "". The device-group strip must show only on tab
 * 2, and the page at that index must be the expected fragment class, added and with a view.
 * Finally, the first back press must show the press-again toast.
 */
package com.cn21.ehome.pro.x_activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cn21.ehome.pro.R;
import com.cn21.ehome.pro.TestApp;
import com.cn21.ehome.pro.fragment.DeviceGroupFragment;
import com.cn21.ehome.pro.fragment.HistoryPlayFragment;
import com.cn21.ehome.pro.fragment.MessageTabFragment;
import com.cn21.ehome.pro.fragment.MineFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void tabsSwitchPagesAndTitleBarsAndFirstBackPrompts() throws Exception {
        MainActivity main = TestApp.startMain(TestApp.login("13800000001")).get();
        GridView tabs = (GridView) ((LinearLayout) main.findViewById(R.id.ll_tab_layout)).getChildAt(0);
        ViewPager pager = (ViewPager) main.findViewById(R.id.cvp_fragment_group);
        assertEquals(4, tabs.getAdapter().getCount());
        assertEquals("智能监控平台", ((TextView) main.findViewById(R.id.tv_title_name)).getText().toString());
        // The pager must have its adapter and start on page 0.
        assertTrue(pager.getAdapter() != null && pager.getCurrentItem() == 0);

        // An empty entry stands for a title that is hidden on that tab.
        String[] titles = {"智能监控平台", "历史播放", "", ""};
        Class<?>[] pages = {DeviceGroupFragment.class, HistoryPlayFragment.class, MessageTabFragment.class, MineFragment.class};
        for (int i = 0; i < 4; i++) {
            tabs.getAdapter().getView(i, null, tabs).findViewById(R.id.rl_tab_item).performClick();
            TestApp.idle();
            assertEquals(i, pager.getCurrentItem());
            TextView title = (TextView) main.findViewById(R.id.tv_title_name);
            assertEquals(titles[i], title.getVisibility() == View.VISIBLE ? title.getText().toString() : "");
            // The horizontal device-group strip is visible on tab 2 and hidden on the other three.
            assertEquals(i == 2, main.findViewById(R.id.hsv_device_tab_group).getVisibility() == View.VISIBLE);
            // The isAdded check below only passes if getItem returns the instance already
            // attached, not a newly made one.
            Fragment page = ((FragmentPagerAdapter) pager.getAdapter()).getItem(i);
            assertEquals(pages[i], page.getClass());
            assertTrue(page.isAdded() && page.getView() != null);
        }

        // The key event passed is null, so the back handling has to work from the key code alone.
        main.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
    }
}
