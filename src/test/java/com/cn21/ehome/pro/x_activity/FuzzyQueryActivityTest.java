/*
 * Tests the device search screen that the device tab's title button opens for a result. Pressing
 * Enter searches, and each term is saved in the "queryHistory" preferences as one comma-joined
 * string, newest first, with a repeated term moved to the front. The test also covers the history
 * chips, the clear icon inside the box, clearing the history, the no-data state, logout after the
 * token is rejected, and result code 2 on leaving. open fills the three fields that the helpers
 * read.
 */
package com.cn21.ehome.pro.x_activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cn21.ehome.pro.R;
import com.cn21.ehome.pro.TestApp;
import com.cn21.ehome.pro.fragment.DeviceGroupFragmentTest;
import com.cn21.ehome.pro.x_bean.OrgTreeDeviceDataBean;
import com.cn21.ehome.pro.x_config.AppConfig;
import com.cn21.ehome.pro.x_config.HistoryConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.TokenRegistry;

@RunWith(RobolectricTestRunner.class)
public class FuzzyQueryActivityTest {
    /**
     * Set by open; each test calls open first.
     */
    private FuzzyQueryActivity search;
    private EditText box;
    private RecyclerView list;

    /** The search button of the "设备" tab, then the screen it asks for. */
    private void open() throws Exception {
        MainActivity main = TestApp.startMain(TestApp.login("13800000001")).get();
        main.findViewById(R.id.rl_title_rigth).performClick();
        // The screen is started for a result, so the result code it sets is checked when it
        // finishes.
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(FuzzyQueryActivity.class.getName(), intent.getComponent().getClassName());
        search = Robolectric.buildActivity(FuzzyQueryActivity.class, intent).setup().get();
        box = (EditText) search.findViewById(R.id.rl_search);
        list = (RecyclerView) search.findViewById(R.id.rcv_device_list);
    }

    private void enter(String text) {
        box.setText(text);
        // Only an Enter key-down is sent, and that alone must start the search.
        box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    private String history() {
        // Returns null until something has been saved, and an empty string after clearing.
        return search.getSharedPreferences("queryHistory", Context.MODE_PRIVATE).getString(HistoryConfig.HISTORY_KEY, null);
    }

    /**
     * Joins the chip texts in display order with commas so they can be compared directly with
     * history().
     */
    private String chips() {
        ViewGroup flow = (ViewGroup) search.findViewById(R.id.fl_search_history);
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < flow.getChildCount(); i++) {
            b.append(i > 0 ? "," : "").append(((TextView) flow.getChildAt(i)).getText());
        }
        return b.toString();
    }

    /**
     * Returns the resource id the status background was created from, or 0 when there is no
     * background.
     */
    private int statusPicture() {
        Drawable picture = search.findViewById(R.id.tv_show_stutas_drawable).getBackground();
        return picture == null ? 0 : shadowOf(picture).getCreatedFromResId();
    }

    @Test
    public void searchesByEnterAndHistoryChipsKeepsHistoryNewestFirstAndClears() throws Exception {
        open();
        assertEquals(View.GONE, search.findViewById(R.id.ll_search_history).getVisibility());
        // with no history the chips' row holds nothing and takes no height
        View flow = search.findViewById(R.id.fl_search_history);
        // Measures at an exact width of 1080 px with unspecified height. An empty row must then
        // measure 0 tall.
        flow.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertEquals(0, flow.getMeasuredHeight());
        enter("摄像头");
        assertTrue(TestApp.await(() -> DeviceGroupFragmentTest.names(list).equals("大门摄像头,停车场摄像头,仓库摄像头")));
        enter("大门");
        assertTrue(TestApp.await(() -> DeviceGroupFragmentTest.names(list).equals("大门摄像头")));
        // Two searches leave the newest first: the second term, then the first.
        assertEquals("大门,摄像头", history());
        enter("摄像头");
        assertTrue(TestApp.await(() -> list.getAdapter().getItemCount() == 3));
        // Searching an existing term moves it to the front instead of adding it twice.
        assertEquals("摄像头,大门", history());

        // Row 2 of the three results is the warehouse camera, code 44010600003.
        DeviceGroupFragmentTest.tap(list, 2);
        Intent play = shadowOf(search).getNextStartedActivity();
        assertEquals(VideoPlayActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("44010600003", ((OrgTreeDeviceDataBean.DeviceInfo) play.getSerializableExtra("device_info")).getDeviceCode());

        // the clear icon at the right end of the box empties it and the list, and shows the history again
        long now = SystemClock.uptimeMillis();
        // An ACTION_UP 2 px from the right edge lands on the clear icon. No down event is sent, so
        // the box must act on the up alone.
        box.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, box.getWidth() - 2, box.getHeight() / 2f, 0));
        assertEquals("", box.getText().toString());
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, search.findViewById(R.id.ll_search_history).getVisibility());
        assertEquals("摄像头,大门", chips());

        ((ViewGroup) search.findViewById(R.id.fl_search_history)).getChildAt(1).performClick();
        assertEquals("大门", box.getText().toString());
        assertTrue(TestApp.await(() -> DeviceGroupFragmentTest.names(list).equals("大门摄像头")));
        assertEquals("大门,摄像头", history());

        // Clearing writes an empty string and hides the history block.
        search.findViewById(R.id.rl_clear_history_record).performClick();
        assertEquals("", history());
        assertEquals(View.GONE, search.findViewById(R.id.ll_search_history).getVisibility());

        // The back key finishes the screen with result code 2.
        search.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(2, shadowOf(search).getResultCode());
        assertTrue(search.isFinishing());
    }

    @Test
    public void noMatchShowsNoDataAndRejectedTokenLogsOut() throws Exception {
        open();
        enter("不存在的设备");
        assertTrue(TestApp.await(() -> statusPicture() == R.drawable.bg_stutas_nodata));
        assertEquals("未查询到数据", ShadowToast.getTextOfLatestToast());
        assertEquals(0, list.getAdapter().getItemCount());

        // Revoking the token in TokenRegistry makes the next search's request fail on the token.
        TokenRegistry.revoke(AppConfig.authResult.accessToken);
        enter("大门");
        assertTrue(TestApp.await(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null));
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertEquals("当前账号token已失效,需重新登录", ((TextView) popup.getContentView().findViewById(R.id.tv_tip_content)).getText().toString());
        // Confirming the popup clears authResult and sends the app back to SplashActivity.
        popup.getContentView().findViewById(R.id.tv_ok).performClick();
        assertNull(AppConfig.authResult);
        assertEquals(SplashActivity.class.getName(), shadowOf(search).getNextStartedActivity().getComponent().getClassName());

        // the title's back gives the same result as the back key
        search.findViewById(R.id.rl_title_left).performClick();
        assertEquals(2, shadowOf(search).getResultCode());
        assertTrue(search.isFinishing());
    }
}
