/*
 * Tests the device-group page, the first page of MainActivity's pager: its drill-down list of
 * groups and devices, the breadcrumb tabs that lead back up, device icons and taps, and its status
 * pictures. open logs in, starts the main screen and waits for the two top-level city groups, and
 * it must run first because it sets all four fields. Every tap goes through tap, which sends the
 * down and up touch events the lists read. The second test covers the one-second repeat guard, a
 * failed load and the logout after the token is revoked.
 */
package com.cn21.ehome.pro.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cn21.ehome.pro.R;
import com.cn21.ehome.pro.TestApp;
import com.cn21.ehome.pro.x_activity.MainActivity;
import com.cn21.ehome.pro.x_activity.VideoPlayActivity;
import com.cn21.ehome.pro.x_bean.OrgTreeDeviceDataBean;
import com.cn21.ehome.pro.x_config.AlvaviaApp;
import com.cn21.ehome.pro.x_config.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import standin.TokenRegistry;

/**
 * Native graphics mode gives decoded and shown bitmaps real pixels, which the icon check compares.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DeviceGroupFragmentTest {
    private MainActivity main;
    private View page;
    private RecyclerView list;
    private RecyclerView tabs;

    private void open() throws Exception {
        main = TestApp.startMain(TestApp.login("13800000001")).get();
        ViewPager pager = (ViewPager) main.findViewById(R.id.cvp_fragment_group);
        page = ((FragmentPagerAdapter) pager.getAdapter()).getItem(0).getView();
        list = page.findViewById(R.id.rcv_group_list);
        tabs = page.findViewById(R.id.rcv_tab_group);
        // A level counts as loaded when the row names read exactly this, in this order.
        assertTrue(TestApp.await(() -> names(list).equals("广州市,深圳市")));
    }

    @Test
    public void walksTheTreeToDevicesAndBackByBreadcrumbs() throws Exception {
        open();
        assertEquals("2/3 在线", ((TextView) list.getChildAt(0).findViewById(R.id.tv_device_online_count)).getText().toString());
        tap(list, 0);
        assertTrue(TestApp.await(() -> names(list).equals("天河区,越秀区")));
        // Each step down adds the group just opened to the breadcrumb list.
        assertEquals("广州市", names(tabs));
        tap(list, 0);
        assertTrue(TestApp.await(() -> names(list).equals("大门摄像头,停车场摄像头,仓库摄像头")));
        assertEquals("广州市,天河区", names(tabs));
        // bound+online+cloud, bound+offline+cloud, unbound
        int[] icons = {R.drawable.icon_device_online_oncloud, R.drawable.icon_device_offline_oncloud, R.drawable.icon_device_disconnect};
        for (int i = 0; i < 3; i++) {
            ImageView icon = list.getChildAt(i).findViewById(R.id.iv_left_icon);
            assertTrue(TestApp.await(() -> icon.getDrawable() instanceof BitmapDrawable));
            Bitmap shown = ((BitmapDrawable) icon.getDrawable()).getBitmap();
            // Compares one pixel: (24,24) of the decoded resource against the centre of the bitmap
            // the row shows.
            assertEquals(BitmapFactory.decodeResource(main.getResources(), icons[i]).getPixel(24, 24),
                    shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2));
        }

        // Row 2 is the unbound device, so the tap shows a toast and starts no activity.
        tap(list, 2);
        assertEquals("该设备未绑定,暂无查看权限", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        tap(list, 0);
        Intent play = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(VideoPlayActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("44010600001", ((OrgTreeDeviceDataBean.DeviceInfo) play.getSerializableExtra("device_info")).getDeviceCode());

        // Tapping the first breadcrumb goes back to that group's children and drops the crumbs
        // after it.
        tap(tabs, 0);
        assertTrue(TestApp.await(() -> names(list).equals("天河区,越秀区")));
        assertEquals("广州市", names(tabs));

        // a group without children: the no-device picture and no breadcrumb, so its sibling opens one level down
        tap(list, 1);
        assertEquals(R.drawable.bg_stutas_nodevice, statusPicture());
        assertEquals("广州市", names(tabs));
        tap(list, 0);
        assertTrue(TestApp.await(() -> names(list).equals("大门摄像头,停车场摄像头,仓库摄像头")));
        assertEquals("广州市,天河区", names(tabs));

        // The path name returns to the top level and leaves the breadcrumb list empty.
        page.findViewById(R.id.tv_path_name).performClick();
        assertTrue(TestApp.await(() -> names(list).equals("广州市,深圳市")));
        assertEquals(0, tabs.getAdapter().getItemCount());
    }

    @Test
    public void aSecondTapWithinASecondIsIgnored_loadFailureAndRejectedTokenLogsOut() throws Exception {
        open();
        View path = page.findViewById(R.id.tv_path_name);
        // With the network marked down, each accepted click shows one toast. Two clicks in a row
        // adding only one toast shows the second was dropped.
        AlvaviaApp.networkAvailable = false;
        int toasts = ShadowToast.shownToastCount();
        path.performClick();
        path.performClick();
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        AlvaviaApp.networkAvailable = true;

        // Sleeping past one second lets the next click through the repeat guard.
        Thread.sleep(1100);
        // The private static field is changed through reflection. Appending "Missing" sends the
        // level request to a path the server does not answer, and the finally block restores the
        // address.
        Field url = Class.forName("com.cn21.ehome.pro.api.ApiUrls").getDeclaredField("levelRegionWithGroupUrl");
        url.setAccessible(true);
        String good = (String) url.get(null);
        url.set(null, good + "Missing");
        try {
            page.findViewById(R.id.tv_path_name).performClick();
            assertTrue(TestApp.await(() -> statusPicture() == R.drawable.bg_stutas_loadfail));
        } finally {
            url.set(null, good);
        }

        // After revocation the next load gets a rejected token and shows the relogin popup. Its OK
        // button clears AppConfig.authResult and finishes the main screen.
        TokenRegistry.revoke(AppConfig.authResult.accessToken);
        Thread.sleep(1100);
        page.findViewById(R.id.tv_path_name).performClick();
        assertTrue(TestApp.await(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null));
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertEquals("当前账号token已失效,需重新登录", ((TextView) popup.getContentView().findViewById(R.id.tv_tip_content)).getText().toString());
        popup.getContentView().findViewById(R.id.tv_ok).performClick();
        assertNull(AppConfig.authResult);
        assertTrue(main.isFinishing());
    }

    private int statusPicture() {
        Drawable picture = page.findViewById(R.id.tv_show_stutas_drawable).getBackground();
        // Returns 0 when the status view has no background, so waits on a specific picture keep
        // polling.
        return picture == null ? 0 : shadowOf(picture).getCreatedFromResId();
    }

    /**
     * Joins the tv_group_name texts of the rows currently laid out, in child order; rows scrolled
     * off screen are not included.
     */
    public static String names(RecyclerView rv) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < rv.getChildCount(); i++) {
            b.append(i > 0 ? "," : "").append(((TextView) rv.getChildAt(i).findViewById(R.id.tv_group_name)).getText());
        }
        return b.toString();
    }

    /** A tap on the visible part of the row at the position, as the list's touch listener reads it. */
    public static void tap(RecyclerView rv, int position) {
        View child = rv.getLayoutManager().findViewByPosition(position);
        // x is the centre of the part of the row inside the list's width, so a row partly outside
        // the list is still hit on its visible part; y is the row's vertical centre.
        float x = (Math.max(child.getLeft(), 0) + Math.min(child.getRight(), rv.getWidth())) / 2f;
        float y = child.getTop() + child.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        rv.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        rv.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        TestApp.idle();
    }
}
