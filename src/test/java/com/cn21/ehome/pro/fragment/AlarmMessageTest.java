/*
 * Drives alarm pushes from the PushServer through the app's MQTT client into the message tab, the
 * database, a notification and the detail screen. Each test logs in, opens MainActivity and waits
 * for the openId report in the 21CN-push log. connect then starts NewPushMsgService and returns
 * the session id the server recorded. Robolectric only records service starts, so each push is
 * completed by building and starting MsgService from the intent the app asked for. tearDown stops
 * the MqttClientManager client so that no connection carries into the next test.
 */
package com.cn21.ehome.pro.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cn21.ehome.pro.R;
import com.cn21.ehome.pro.TestApp;
import com.cn21.ehome.pro.entity.PushMessage;
import com.cn21.ehome.pro.x_activity.MainActivity;
import com.cn21.ehome.pro.x_activity.PushMsgDetailesActivity;
import com.cn21.ehome.pro.x_config.AlvaviaApp;
import com.cn21.push.mqtt.MqttClientManager;
import com.cn21.push.service.MsgService;
import com.cn21.push.service.NewPushMsgService;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

import standin.PushServer;
import standin.StandIns;

/** Alarm messages: push server stand-in → push listener → the "消息" tab's list, the alarm notification and the detail screen. */
@RunWith(RobolectricTestRunner.class)
public class AlarmMessageTest {
    /**
     * msgId 21 is how the stored row and the server's PubAck events identify this alarm. "21"
     * appears nowhere else in this text, so ALARM.replace("21", ...) makes an alarm that differs
     * only in msgId.
     */
    private static final String ALARM = "{\"msgId\":21,\"dispatch\":0,\"ttl\":100,\"title\":\"门口摄像头\","
            + "\"content\":\"移动侦测告警\",\"msgType\":\"移动侦测\",\"sendTime\":1700000000000}";
    private static PushServer server;
    private Application app;

    /** The settings are in place before the application starts, as the start command leaves them. */
    @BeforeClass
    public static void standIns() throws Exception {
        StandIns.startAll();
        server = StandIns.push;
    }

    @After
    public void tearDown() {
        MqttClientManager.getInstance().stop();
    }

    @Test
    public void pushedAlarmIsListedUnreadAndNotifiedOnceAndItsRowOpensTheDetails() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ActivityController<MainActivity> controller = TestApp.startMain(TestApp.login("13800000001"));
        MainActivity main = controller.get();
        // connect expects the NewPushMsgService start that push registration requested, so the
        // test first waits for the registration to log a successful openId report.
        assertTrue(TestApp.await(() -> logged("上报openId成功")));
        String openId = connect();

        // The message tab is opened before the push, so the list already exists when the message
        // arrives; the second test covers the opposite order.
        clickTab(main, 2);
        server.push(openId, ALARM);
        // The push only makes the app request a MsgService start. Building and starting that
        // service from the recorded intent is what lets the message be stored, listed and
        // notified.
        Robolectric.buildService(MsgService.class, nextStarted(MsgService.class)).create().startCommand(0, 1);
        RecyclerView list = (RecyclerView) main.findViewById(R.id.rcv_message_list);
        assertTrue(TestApp.await(() -> list.getAdapter() != null && list.getChildCount() == 1));
        View row = list.getChildAt(0);
        assertEquals("门口摄像头", ((TextView) row.findViewById(R.id.tv_msg_title)).getText().toString());
        // The read-state icon is identified by the resource its drawable was created from; here it
        // must be the unread one.
        assertEquals(R.drawable.icon_push_meaasge_unread,
                shadowOf(((ImageView) row.findViewById(R.id.iv_read_state)).getDrawable()).getCreatedFromResId());
        PushMessage stored = AlvaviaApp.daoSession.getMsgPushBeanDao().loadAll().get(0);
        assertFalse(stored.isRead());
        assertEquals(21L, stored.getMsgId());

        Notification alarm = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
        assertEquals("Alarm Message", alarm.getChannelId());
        assertEquals("门口摄像头", alarm.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("移动侦测告警", alarm.extras.getString(Notification.EXTRA_TEXT));

        // The same msgId is pushed again. The server must log a second PubAck for 21, no service
        // start may be recorded and the table must still hold one row, so a repeat is acknowledged
        // but neither stored nor handled again.
        server.push(openId, ALARM);
        // Polls up to 100 times 50 ms for the second acknowledgement, because the MQTT exchange
        // runs on other threads.
        for (int i = 0; i < 100 && server.events().stream().filter(e -> e.endsWith("/PubAck 21,100")).count() < 2; i++) {
            Thread.sleep(50);
        }
        assertEquals(2, server.events().stream().filter(e -> e.endsWith("/PubAck 21,100")).count());
        assertEquals(null, shadowOf(app).getNextStartedService());
        assertEquals(1, AlvaviaApp.daoSession.getMsgPushBeanDao().count());

        // A touch sequence is dispatched instead of a click, because the list's item touch
        // handling is what opens the details.
        tap(list, row);
        Intent details = shadowOf(app).getNextStartedActivity();
        assertEquals(PushMsgDetailesActivity.class.getName(), details.getComponent().getClassName());
        PushMsgDetailesActivity screen = Robolectric.buildActivity(PushMsgDetailesActivity.class, details).setup().get();
        assertEquals("告警设备: 门口摄像头", text(screen.findViewById(R.id.tv_alarm_device_name)));
        assertEquals("告警内容: 移动侦测告警", text(screen.findViewById(R.id.tv_alarm_channel_name)));
        assertEquals("告警类型: 移动侦测", text(screen.findViewById(R.id.tv_alarm_type_name)));
        assertTrue(text(screen.findViewById(R.id.tv_alarm_time_name)).startsWith("告警时间: 2023-11-1"));

        // The saved intent is the one the notification's PendingIntent would start when tapped.
        Intent tapped = shadowOf(alarm.contentIntent).getSavedIntent();
        // When the intent carries FLAG_ACTIVITY_CLEAR_TOP, the first controller is torn down so
        // that only one main screen is alive, as after a real tap.
        if ((tapped.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            controller.pause().stop().destroy(); // as the system finishes the main screen that was open
        }
        ActivityController<MainActivity> second = Robolectric.buildActivity(MainActivity.class, tapped).setup();
        MainActivity fromNotification = second.get();
        TestApp.idle();
        // Opening from the notification lands on pager index 2, the message tab.
        assertEquals(2, ((ViewPager) fromNotification.findViewById(R.id.cvp_fragment_group)).getCurrentItem());
        RecyclerView storedList = (RecyclerView) fromNotification.findViewById(R.id.rcv_message_list);
        assertTrue(TestApp.await(() -> storedList.getChildCount() == 1));
        server.push(openId, ALARM.replace("21", "22"));
        Robolectric.buildService(MsgService.class, nextStarted(MsgService.class)).create().startCommand(0, 1);
        assertTrue(TestApp.await(() -> storedList.getChildCount() == 2));
        // The half-second pause gives any late duplicate write time to land before the row count
        // is checked.
        Thread.sleep(500);
        assertEquals(2, AlvaviaApp.daoSession.getMsgPushBeanDao().count());
        second.pause().stop().destroy();
    }

    @Test
    public void alarmsPushedBeforeTheMessageListExistsAreListedOnceEach() throws Exception {
        app = RuntimeEnvironment.getApplication();
        MainActivity main = TestApp.startMain(TestApp.login("13800000001")).get();
        assertTrue(TestApp.await(() -> logged("上报openId成功")));
        String openId = connect();
        for (String alarm : new String[] {ALARM, ALARM.replace("21", "23")}) {
            server.push(openId, alarm);
            Robolectric.buildService(MsgService.class, nextStarted(MsgService.class)).create().startCommand(0, 1);
        }
        clickTab(main, 2);
        RecyclerView list = (RecyclerView) main.findViewById(R.id.rcv_message_list);
        assertTrue(TestApp.await(() -> list.getAdapter() != null && list.getChildCount() == 2));
        assertEquals(2, AlvaviaApp.daoSession.getMsgPushBeanDao().count());
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private static boolean logged(String text) {
        // Requires an exact message match under the 21CN-push tag; a message that only contains
        // the text does not count.
        return ShadowLog.getLogsForTag("21CN-push").stream().anyMatch(l -> l.msg.equals(text));
    }

    private static void clickTab(MainActivity main, int index) {
        // The tab strip is the GridView at child 0 of ll_tab_layout. getView builds an item view
        // for the index, and clicking its rl_tab_item relies on that view's listener reaching the
        // activity.
        GridView tabs = (GridView) ((LinearLayout) main.findViewById(R.id.ll_tab_layout)).getChildAt(0);
        tabs.getAdapter().getView(index, null, tabs).findViewById(R.id.rl_tab_item).performClick();
        TestApp.idle();
    }

    /** Starts the push service that the registration started, with the network up, and waits for its MQTT session. */
    private String connect() throws Exception {
        // Events before this index belong to earlier sessions, so only newer ones are searched for
        // a connect.
        int first = server.events().size();
        // Being sticky, the connectivity broadcast also reaches receivers that register after it
        // is sent.
        app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Robolectric.buildService(NewPushMsgService.class, nextStarted(NewPushMsgService.class)).create().startCommand(0, 1);
        TestApp.idle();
        for (int i = 0; i < 200; i++) {
            List<String> events = server.events();
            for (String event : events.subList(first, events.size())) {
                if (event.startsWith("connect ")) {
                    // The id is the second space-separated token of the connect event; tests pass
                    // it to server.push to address this session.
                    return event.split(" ")[1];
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no MQTT session in " + server.events());
    }

    /**
     * Polls up to 200 times 50 ms and skips recorded starts of other services.
     * getNextStartedService consumes each intent it returns, so a skipped start is no longer
     * available to a later call.
     */
    private Intent nextStarted(Class<?> service) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                Thread.sleep(50);
            } else if (service.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        throw new AssertionError("no start of " + service.getName());
    }

    private static void tap(RecyclerView list, View row) {
        long now = SystemClock.uptimeMillis();
        // Row left and top are relative to the list, so these coordinates give the row's centre in
        // the list's own coordinates.
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        TestApp.idle();
    }
}
