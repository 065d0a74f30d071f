package com.cn21.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;

import com.cn21.push.account.JsonParser;
import com.cn21.push.account.RegisterManager;
import com.cn21.push.model.RegisterInfo;
import com.cn21.push.mqtt.MqttClientManager;
import com.cn21.push.receiver.HuaweiPushRevicer;
import com.cn21.push.receiver.PushNotificationReceiver;
import com.cn21.push.service.MsgService;
import com.cn21.push.service.NewPushMsgService;
import com.cn21.push.store.PushInfoStore;
import com.cn21.push.util.DeviceInfo;

import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetwork;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.PushServer;
import standin.StandIns;

/** The push module's jobs through NewPushServiceManager, its services and receivers, against the push server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PushServiceTest {
    /**
     * This id shows up in the logged request parameters (appId=10001) and in the notification
     * channel id.
     */
    private static final long APP_ID = 10001L;
    private static PushServer server;
    private final List<String> delivered = new CopyOnWriteArrayList<>();
    /**
     * Callback answers from the manager; tests poll after barrier, so a missing answer shows as
     * null instead of blocking.
     */
    private final BlockingQueue<String> answers = new LinkedBlockingQueue<>();
    private Application app;
    /**
     * Size of the server's event log at setUp; count skips everything before it, so earlier tests
     * cannot raise the counts.
     */
    private int firstEvent;

    @Before
    public void setUp() throws Exception {
        StandIns.startAll();
        server = StandIns.push;
        firstEvent = server.events().size();
        app = RuntimeEnvironment.getApplication();
        // Clears services started by earlier tests, so getNextStartedService sees only this test's
        // starts.
        shadowOf(app).clearStartedServices();
        init("YOUR_APP_SECRET");
    }

    @After
    public void tearDown() {
        MqttClientManager.getInstance().stop();
    }

    @Test
    public void registerGivesOpenIdCachedSevenDaysThenInitStartsService() throws Exception {
        // The init in setUp ran before any registration and started no service; the later init,
        // after registering, is the one expected to start NewPushMsgService.
        assertNull(shadowOf(app).getNextStartedService());
        JSONObject answer = register();
        String openId = answer.getString("openId");
        assertEquals("0", answer.getString("errorCode"));
        // A second register inside the cache window answers the same openId from the cache, so
        // only one /register request reaches the server.
        assertEquals(openId, register().getString("openId"));
        assertEquals(1, count("/register {"));

        RegisterInfo cached = JsonParser.parseRegisterJson(new PushInfoStore(app).getRegisterInfo());
        // Backdating registerTime by 8 days, past the 7-day cache, sends the next register to the
        // server again; the openId stays the same and the request count becomes 2.
        cached.registerTime = System.currentTimeMillis() - 8L * 24 * 3600 * 1000;
        RegisterManager.getInstance().saveRegisterCache(app, cached);
        assertEquals(openId, register().getString("openId"));
        assertEquals(2, count("/register {"));

        init("YOUR_APP_SECRET");
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals("cn21Push.START", started.getAction());
        assertEquals(NewPushMsgService.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void badSignatureRegistersNothing() throws Exception {
        init("WRONG_SECRET");
        // With a signature made from the wrong secret, the server logs a bad sign, the callback
        // gets no answer and the device is not marked registered.
        NewPushServiceManager.getInstance().register(app, answers::add);
        barrier();
        assertNull(answers.poll());
        assertEquals(1, count("bad sign"));
        assertFalse(DeviceInfo.isRegistered(app));
    }

    @Test
    public void connectsAndKeepAliveReconnectsWithRefreshedServerInfo() throws Exception {
        String openId = connect();
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Connecting schedules an alarm whose PendingIntent carries the KEEP_ALIVE action.
        assertEquals("cn21Push.KEEP_ALIVE",
                shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent().getAction());

        MqttAsyncClient lost = MqttClientManager.getInstance().getClient();
        server.drop(openId);
        // Waits up to 5 s (100 × 50 ms) for the manager to drop its client after the server cuts
        // the session.
        for (int i = 0; i < 100 && MqttClientManager.getInstance().getClient() != null; i++) {
            Thread.sleep(50);
        }
        // Disconnecting the old client must fail with REASON_CODE_CLIENT_CLOSED, which shows the
        // manager closed it as well as dropping it.
        try {
            lost.disconnect();
            fail("the lost client is still open");
        } catch (MqttException e) {
            assertEquals(MqttException.REASON_CODE_CLIENT_CLOSED, e.getReasonCode());
        }
        RegisterInfo cached = JsonParser.parseRegisterJson(new PushInfoStore(app).getRegisterInfo());
        // Marking the server info expired 4 days ago and spoiling the cached port means the
        // keep-alive start can only connect after fetching fresh info. The second connect event
        // together with exactly one /getMqttInfo call confirms that.
        cached.expireTime = System.currentTimeMillis() - 4L * 24 * 3600 * 1000;
        cached.server.port = "1";
        RegisterManager.getInstance().saveRegisterCache(app, cached);
        Robolectric.buildService(NewPushMsgService.class, new Intent("cn21Push.KEEP_ALIVE")).create().startCommand(0, 2);
        await("connect " + openId + " 0", 2);
        assertEquals(1, count("/getMqttInfo {"));
    }

    @Test
    public void failedClientSetupLetsTheNextStartConnect() throws Exception {
        String openId = register().getString("openId");
        RegisterInfo cached = JsonParser.parseRegisterJson(new PushInfoStore(app).getRegisterInfo());
        String ip = cached.server.ip;
        // An unresolvable host makes the first client setup fail, and barrier waits for queued
        // manager tasks. After the good ip is restored, the second start must still connect, so
        // the failed attempt cannot block a new one.
        cached.server.ip = "no such host";
        RegisterManager.getInstance().saveRegisterCache(app, cached);
        MqttClientManager.getInstance().start(app);
        barrier();

        cached.server.ip = ip;
        RegisterManager.getInstance().saveRegisterCache(app, cached);
        MqttClientManager.getInstance().start(app);
        await("connect " + openId + " 0", 1);
    }

    @Test
    public void messageIsAckedDeduplicatedAndDeliveredToListener() throws Exception {
        String openId = connect();
        // With dispatch 0 the client answers /PubAck with msgId and ttl (5,100) and starts
        // MsgService, which passes the payload to the listener with vendor code 1.
        String message = "{\"msgId\":5,\"dispatch\":0,\"ttl\":100,\"title\":\"T\",\"content\":\"C\"}";
        assertTrue(server.push(openId, message));
        await("publish " + openId + " /PubAck 5,100", 1);
        Intent toApp = nextStartedService();
        assertEquals(MsgService.class.getName(), toApp.getComponent().getClassName());
        Robolectric.buildService(MsgService.class, toApp).create().startCommand(0, 1);
        assertEquals("1 " + message, delivered.get(0));

        // The same msgId pushed again is acked a second time but starts no MsgService, so the
        // duplicate is dropped after acking.
        server.push(openId, message);
        await("publish " + openId + " /PubAck 5,100", 2);
        assertNull(shadowOf(app).getNextStartedService());

        // A message with dispatch 7 and no ttl is answered 6,301.
        server.push(openId, "{\"msgId\":6,\"dispatch\":7}");
        await("publish " + openId + " /PubAck 6,301", 1);

        // Replaying the delivered intent with pubId 99 must not reach the listener again, so
        // delivered keeps one entry.
        Intent otherApp = new Intent(toApp).putExtra("pubId", 99L);
        Robolectric.buildService(MsgService.class, otherApp).create().startCommand(0, 1);
        assertEquals(1, delivered.size());
    }

    @Test
    public void sdkNotificationShowsAndItsTapOpensTheApp() throws Exception {
        String openId = connect();
        // dispatch 1 makes the SDK post notification id 3 on channel appId_21cnpush itself,
        // without calling the listener.
        server.push(openId, "{\"msgId\":8,\"dispatch\":1,\"title\":\"T1\",\"content\":\"C1\"}");
        Robolectric.buildService(MsgService.class, nextStartedService()).create().startCommand(0, 1).destroy();
        Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(3);
        assertEquals("T1", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(APP_ID + "_21cnpush", shown.getChannelId());
        assertTrue(delivered.isEmpty());

        // Declares a MAIN/LAUNCHER activity so the tap receiver has an entry activity to resolve
        // and start.
        ComponentName launcher = new ComponentName(app, "com.cn21.ehome.pro.Launcher");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, filter);
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(PushNotificationReceiver.class.getName(), tap.getComponent().getClassName());
        new PushNotificationReceiver().onReceive(app, tap);
        assertEquals(launcher, shadowOf(app).getNextStartedActivity().getComponent());
    }

    @Test
    public void bindAndUnbindAccount() throws Exception {
        String openId = register().getString("openId");
        NewPushServiceManager manager = NewPushServiceManager.getInstance();
        manager.bindAccount(app, "13800000000", answers::add);
        barrier();
        // Binding answers the error JSON with code 0 and the openId. Repeating the bind for the
        // same account answers the same but sends no second request, as the count of 1 shows.
        assertEquals(JsonParser.buildErrorJson(0, "", openId), answers.poll());
        manager.bindAccount(app, "13800000000", answers::add);
        barrier();
        assertEquals(JsonParser.buildErrorJson(0, "", openId), answers.poll());
        assertEquals(1, count("/bindAccount {account=13800000000"));

        manager.unBindAccount(app, "13800000000", answers::add);
        manager.unBindAccount(app, "13800000000", answers::add);
        barrier();
        // Answers arrive in queue order: the first unbind gives code 0 and the second gives 1004.
        // The next bind is then sent to the server again, making the count 2.
        assertEquals(0, new JSONObject(answers.poll()).getInt("code"));
        assertEquals(1004, new JSONObject(answers.poll()).getInt("code"));
        manager.bindAccount(app, "13800000000", answers::add);
        barrier();
        assertEquals(2, count("/bindAccount {account=13800000000"));
        assertEquals(JsonParser.buildErrorJson(0, "", openId), answers.poll());
        // An account containing & must bind too and answer the same success JSON.
        manager.bindAccount(app, "R&D", answers::add);
        barrier();
        assertEquals(JsonParser.buildErrorJson(0, "", openId), answers.poll());
    }

    @Test
    public void cellularBindReleasesItsNetworkRequest() throws Exception {
        register();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Registering leaves exactly one network callback; once onAvailable fires, the bind must
        // unregister it.
        assertEquals(1, shadowOf(connectivity).getNetworkCallbacks().size());
        shadowOf(connectivity).getNetworkCallbacks().iterator().next().onAvailable(ShadowNetwork.newInstance(1));
        assertTrue(shadowOf(connectivity).getNetworkCallbacks().isEmpty());
    }

    @Test
    public void reportsClick() throws Exception {
        register();
        // The report's logged parameters include appId, msgId and version, and the server answers
        // code 0.
        NewPushServiceManager.getInstance().reportAgent(app, "9", "SDK_4.1.0");
        await("/reportAgent {appId=10001, msgId=9, nonce", 1);
        assertEquals(1, count("version=SDK_4.1.0} {\"code\":0"));
    }

    @Test
    public void vendorReceiversReachTheSamePaths() throws Exception {
        register();
        init("YOUR_APP_SECRET");
        // A Huawei pass-through payload reaches the same listener with vendor code 2 and only its
        // content field. The token callback sends /bindMobile with the token as accessCode.
        new HuaweiPushRevicer().onPushMsg(app, "{\"title\":\"t\",\"content\":\"hello\"}".getBytes("UTF-8"), new Bundle());
        assertEquals("2 hello", delivered.get(0));

        new HuaweiPushRevicer().onToken(app, "hw-token", new Bundle());
        barrier();
        assertEquals(1, count("/bindMobile {accessCode=hw-token, appId=10001, imsi=1, nonce"));
    }

    private void init(String secret) {
        // The listener records the vendor code, a space and the data, which is the format the
        // delivered assertions compare against.
        NewPushServiceManager.getInstance().initPushService(app, APP_ID, secret, false,
                (data, vendor) -> delivered.add(vendor + " " + data));
    }

    private JSONObject register() throws Exception {
        NewPushServiceManager.getInstance().register(app, answers::add);
        barrier();
        // poll, not take: barrier has already waited for the task, so an empty queue means no
        // answer came.
        String answer = answers.poll();
        assertNotNull(answer);
        return new JSONObject(answer);
    }

    /** Registers, starts the push service as the system would, with the network up, and waits for the MQTT session. */
    private String connect() throws Exception {
        String openId = register().getString("openId");
        init("YOUR_APP_SECRET");
        // A sticky broadcast is also handed to receivers registered later, so the service sees the
        // connectivity change when it starts.
        app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ServiceController<NewPushMsgService> service =
                Robolectric.buildService(NewPushMsgService.class, shadowOf(app).getNextStartedService());
        service.create().startCommand(0, 1);
        // Runs main-looper work posted during the start before waiting on the server.
        shadowOf(Looper.getMainLooper()).idle();
        await("connect " + openId + " 0", 1);
        return openId;
    }

    private Intent nextStartedService() throws InterruptedException {
        Intent intent = null;
        // Polls up to 5 s because the MsgService start follows the MQTT message's arrival rather
        // than the test thread's call.
        for (int i = 0; i < 100 && (intent = shadowOf(app).getNextStartedService()) == null; i++) {
            Thread.sleep(50);
        }
        assertNotNull(intent);
        return intent;
    }

    /** Waits for the tasks queued on the single task thread. */
    private static void barrier() throws Exception {
        // An empty task submitted behind earlier ones finishes only after they do; the 20 s limit
        // turns a stuck task into a TimeoutException instead of a hung test.
        NewPushServiceManager.LIMITED_TASK_EXECUTOR.submit(() -> { }).get(20, TimeUnit.SECONDS);
    }

    private void await(String event, int times) throws InterruptedException {
        // Polls up to 10 s (200 × 50 ms). The assertion then demands exactly times matches, so an
        // extra occurrence also fails, and the failure message prints the whole log.
        for (int i = 0; i < 200 && count(event) < times; i++) {
            Thread.sleep(50);
        }
        assertEquals(event + " in " + server.events(), times, count(event));
    }

    /** How many of this test's events hold the text. */
    private long count(String event) {
        List<String> events = server.events();
        return events.subList(firstEvent, events.size()).stream().filter(e -> e.contains(event)).count();
    }
}
