/*
 * Checks the history tab's list against the stored play history. The test fills the greenDAO
 * history table with two records built by record, then opens tab 1 and waits for both rows. It
 * then deletes one record and posts a refresh event over EventBus. While that reload's result is
 * still queued on the main looper, it taps a row, checks that the tap opens the device the row was
 * showing, and checks that the list then drops to one row. The static AppConfig login and the
 * shared DAO session carry state between these steps.
 */
package com.cn21.ehome.pro.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cn21.ehome.pro.R;
import com.cn21.ehome.pro.TestApp;
import com.cn21.ehome.pro.entity.HomePageRecord;
import com.cn21.ehome.pro.x_activity.MainActivity;
import com.cn21.ehome.pro.x_bean.MessageEvent;
import com.cn21.ehome.pro.x_bean.OrgTreeDeviceDataBean;
import com.cn21.ehome.pro.x_config.AlvaviaApp;
import com.cn21.ehome.pro.x_config.AppConfig;
import com.cn21.ehome.pro.x_greendao.HistoryPlayBeanDao;
import com.cn21.ehome.pro.x_utils.JsonUtils;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The "视频" tab: the devices this account played, newest first, from the stored history. */
@RunWith(RobolectricTestRunner.class)
public class HistoryPlayFragmentTest {

    /**
     * Wraps a DeviceInfo serialised to JSON by JsonUtils into a record keyed by the current access
     * token. AppConfig.authResult must already be set, as TestApp.login does, or the dereference
     * throws NullPointerException.
     */
    private static HomePageRecord record(long id, String code, String name, String shortcut) {
        OrgTreeDeviceDataBean.DeviceInfo device = new OrgTreeDeviceDataBean.DeviceInfo();
        device.setDeviceCode(code);
        device.setDeviceName(name);
        device.setShortcut(shortcut);
        return new HomePageRecord(id, AppConfig.authResult.accessToken, JsonUtils.toJson(device));
    }

    @Test
    public void aMalformedThumbnailIsListedAndARowTappedWhileTheListReloadsOpensTheDeviceShown() throws Exception {
        MainActivity main = TestApp.startMain(TestApp.login("13800000001")).get();
        AppConfig.userInfo = null; // the history is then kept under the access token
        HistoryPlayBeanDao dao = AlvaviaApp.daoSession.getHistoryPlayBeanDao();
        // Empties the table first so that only the two records inserted below are listed, which
        // keeps the row counts of 2 and 1 exact.
        dao.deleteAll();
        dao.insert(record(1, "44010600003", "仓库摄像头", "A")); // one character is no base-64
        // A record with no thumbnail at all, listed next to the one whose thumbnail is malformed.
        dao.insert(record(2, "44010600001", "大门摄像头", null));
        // The tab bar is the first child of the tab layout, and index 1 is the history page. The
        // click goes to a view freshly built by the adapter, so the tab's click handling must be
        // attached where getView builds it.
        GridView tabs = (GridView) ((LinearLayout) main.findViewById(R.id.ll_tab_layout)).getChildAt(0);
        tabs.getAdapter().getView(1, null, tabs).findViewById(R.id.rl_tab_item).performClick();
        RecyclerView list = (RecyclerView) main.findViewById(R.id.rv_device_list);
        // Loading is asynchronous, so await polls until both rows are bound.
        assertTrue(TestApp.await(() -> list.getChildCount() == 2));
        // Record 1 was inserted first and sits in child 1 below record 2, so the later record is
        // listed on top.
        assertEquals("仓库摄像头", ((TextView) list.getChildAt(1).findViewById(R.id.tv_device_name)).getText().toString());

        // the stored history shrinks and reloads; the row is tapped once the reload has read it, before the screen shows it
        dao.deleteByKey(1L);
        // Runs the work already queued, so the loop below can only be stopped by the reload that
        // the event starts.
        TestApp.idle();
        EventBus.getDefault().post(new MessageEvent("Refresh History play"));
        // Waits up to 250 × 20 ms = 5 s for a task to reach the main looper without running it.
        // That task is the reload handing back its result, so the tap below hits the list still
        // showing two rows; on timeout the tap happens anyway.
        for (int i = 0; i < 250 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            Thread.sleep(20);
        }
        // Row 1 still shows the deleted warehouse record, and the started intent must carry that
        // same device, code 44010600003.
        DeviceGroupFragmentTest.tap(list, 1);
        Intent play = shadowOf(main).getNextStartedActivity();
        assertEquals("44010600003", ((OrgTreeDeviceDataBean.DeviceInfo) play.getSerializableExtra("device_info")).getDeviceCode());
        // Once the queued reload runs, only the remaining record is listed.
        assertTrue(TestApp.await(() -> list.getChildCount() == 1));
    }
}
