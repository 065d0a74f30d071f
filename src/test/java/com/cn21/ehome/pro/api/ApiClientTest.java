/*
 * Runs ApiClient requests end to end against the servers that StandIns.startAll points the
 * addresses at. Each test goes through call, which builds the parameter map, hands ApiClient an
 * ApiCallbacks callback wrapped around a TaskHandler, and waits until that handler reports on the
 * main looper. The Reply then records which path fired, the message's arg1 as the result code and
 * its obj as the parsed bean or the error text, and the assertions read those fields.
 */
package com.cn21.ehome.pro.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.Message;

import com.cn21.ehome.pro.x_bean.HistoryRecordBean;
import com.cn21.ehome.pro.x_bean.RealVideoUrlBean;
import com.cn21.ehome.pro.x_bean.VersionInfo;
import com.cn21.ehome.pro.x_utils.TaskHandler;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

import okhttp3.Callback;
import standin.RecordingHostServer;
import standin.StandIns;
import standin.TokenRegistry;

@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {

    /**
     * Has the same shape as ApiClient's request methods, so method references such as
     * ApiClient::checkAppVersion can be passed to call.
     */
    interface Request {
        void send(ApiClient client, Map<String, String> params, Callback callback);
    }

    /** What the TaskHandler delivered: which callback, arg1 and obj. */
    static class Reply {
        /**
         * Set by either callback and ends the wait loop in call; success is set only by onSuccess,
         * so a request that timed out leaves both false and code at 0.
         */
        boolean done;
        boolean success;
        int code;
        Object obj;
    }

    /**
     * Runs once before any test, so ApiClient reads addresses that already point at the local
     * servers.
     */
    @BeforeClass
    public static void pointTheAddressesAtTheStandIns() throws Exception {
        StandIns.startAll();
    }

    /**
     * Issued per test instance for a fixed account; every request that needs an accessToken sends
     * this one.
     */
    private final String token = TokenRegistry.issue("13800000001");

    /**
     * keyValues are read in pairs (key, value), so an odd count throws
     * ArrayIndexOutOfBoundsException on the last key. The LinkedHashMap keeps the parameters in
     * the order they were given. The callback factory receives the handler so that each
     * ApiCallbacks class can post its parsed result through it.
     */
    private Reply call(Request request, Function<TaskHandler<Object>, Callback> callback, String... keyValues) throws Exception {
        Map<String, String> params = new LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            params.put(keyValues[i], keyValues[i + 1]);
        }
        Reply reply = new Reply();
        TaskHandler<Object> handler = new TaskHandler<>(this, new TaskHandler.TaskCallback<Object>() {
            @Override
            public void onSuccess(Object listener, Message message) {
                reply.done = reply.success = true;
                reply.code = message.arg1;
                reply.obj = message.obj;
            }

            @Override
            public void onFailure(Object listener, Message message) {
                reply.done = true;
                reply.code = message.arg1;
                reply.obj = message.obj;
            }

            @Override
            public void onComplete(Object listener, Message message) {
            }
        });
        request.send(ApiClient.getInstance(), params, callback.apply(handler));
        // Waits at most 1000 rounds of 10 ms, about 10 s. The main looper is idled each round
        // because the TaskHandler delivers there while OkHttp answers on its own threads. On
        // timeout the Reply is returned with done still false.
        for (int i = 0; i < 1000 && !reply.done; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return reply;
    }

    @Test
    public void versionCheckGivesTheLatestRecordAndAnHttpErrorFails() throws Exception {
        Reply reply = call(ApiClient::checkAppVersion, ApiCallbacks.VersionInfoCallback::new, "api_token", "YOUR_API_TOKEN");
        assertTrue(reply.success);
        assertEquals(0, reply.code);
        VersionInfo info = (VersionInfo) reply.obj;
        assertEquals("1.0.1", info.getVersion());
        assertTrue(info.getDownloadUrl().endsWith("/apk/app-update.apk"));

        // A rejected token makes the HTTP call fail, and the callback reports code -1 with the
        // server's status text appended to its message.
        reply = call(ApiClient::checkAppVersion, ApiCallbacks.VersionInfoCallback::new, "api_token", "wrong");
        assertEquals(-1, reply.code);
        assertEquals("获取版本信息失败:Unauthorized", reply.obj);
    }

    @Test
    public void liveStreamUrlDecryptsAndAnUnreachableServerFails() throws Exception {
        Reply reply = call(ApiClient::getRealVideoUrl, ApiCallbacks.RealVideoUrlCallback::new,
                "accessToken", token, "deviceCode", "44010600001", "mediaType", "1");
        assertEquals(1, reply.code);
        RealVideoUrlBean bean = (RealVideoUrlBean) reply.obj;
        assertEquals("1", bean.getMediaType());
        assertEquals("rtsp://" + System.getProperty("standin.camera.address") + "/live", bean.getDecryptedUrl());

        // Port 1 on loopback normally refuses connections, which drives the connection-failure
        // path. The finally block restores the static address so that later requests are not
        // affected.
        String address = ApiUrls.realVideoUrl;
        ApiUrls.realVideoUrl = "http://127.0.0.1:1/getRealVideo";
        try {
            reply = call(ApiClient::getRealVideoUrl, ApiCallbacks.RealVideoUrlCallback::new, "accessToken", token);
        } finally {
            ApiUrls.realVideoUrl = address;
        }
        assertEquals(-1, reply.code);
        assertEquals("服务器连接失败", reply.obj);
    }

    @Test
    public void recordingsInTheRangeThenTheirPlayUrlAndAnEmptyDay() throws Exception {
        // The 08:00 to 23:59 window on 2024-01-05 is expected to hold two recordings; the first
        // one's id feeds the play-URL request below.
        Reply reply = call(ApiClient::queryHistoryRecords, ApiCallbacks.HistoryRecordListCallback::new, "accessToken", token,
                "deviceCode", "44010600001", "startTime", "2024-01-05 08:00", "endTime", "2024-01-05 23:59");
        assertEquals(0, reply.code);
        HistoryRecordBean.RecordItem first = ((HistoryRecordBean) reply.obj).getData().get(0);
        assertEquals(2, ((HistoryRecordBean) reply.obj).getData().size());
        assertEquals("20240105083005-20240105084005_r1.mp4", first.getName());

        reply = call(ApiClient::requestRecordPlayUrl, ApiCallbacks.VideoUrlCallback::new,
                "accessToken", token, "deviceCode", "44010600001", "id", first.getId(), "fileType", "0");
        assertEquals(0, reply.code);
        assertEquals(RecordingHostServer.start() + "/records/r1.mp4", ((RealVideoUrlBean) reply.obj).getDecryptedUrl());

        // A day with no recordings still counts as success, and the data list comes back null
        // rather than empty.
        reply = call(ApiClient::queryHistoryRecords, ApiCallbacks.HistoryRecordListCallback::new, "accessToken", token,
                "deviceCode", "44010600001", "startTime", "2024-01-07 00:00", "endTime", "2024-01-07 23:59");
        assertTrue(reply.success);
        assertNull(((HistoryRecordBean) reply.obj).getData());
    }

    @Test
    public void openIdReport() throws Exception {
        Reply reply = call(ApiClient::pushOpenId, ApiCallbacks.OpenIdCallback::new, "accessToken", token, "openId", "push-openid-1");
        assertEquals(1, reply.code);
    }
}
