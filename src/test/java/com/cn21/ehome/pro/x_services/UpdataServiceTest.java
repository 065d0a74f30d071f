package com.cn21.ehome.pro.x_services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Environment;

import com.cn21.ehome.pro.TestApp;
import com.cn21.ehome.pro.x_bean.MessageEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.StandIns;
import standin.VersionHostServer;

@RunWith(RobolectricTestRunner.class)
public class UpdataServiceTest {
    /**
     * Collects every MessageEvent; the list is copy-on-write because EventBus delivers on the
     * posting thread, which may be the service's worker, while the test thread reads it.
     */
    public static class Events {
        final List<MessageEvent> received = new CopyOnWriteArrayList<>();

        @Subscribe
        public void on(MessageEvent event) {
            received.add(event);
        }

        boolean has(String flag) {
            return received.stream().anyMatch(e -> e.getFlag().equals(flag));
        }
    }

    private final Events events = new Events();

    @Before
    public void setUp() throws Exception {
        StandIns.startAll();
        EventBus.getDefault().register(events);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(events);
    }

    /**
     * Sets the two extras, download_url and save_path, and runs create and startCommand so the
     * download begins; the service is returned for shadow checks.
     */
    private UpdataService download(String url, File file) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UpdataService.class);
        intent.putExtra("download_url", url);
        intent.putExtra("save_path", file.getPath());
        return Robolectric.buildService(UpdataService.class, intent).create().startCommand(0, 1).get();
    }

    @Test
    public void hostErrorReportsFailureAndStops() throws Exception {
        UpdataService service = download(VersionHostServer.start() + "/apk/missing.apk", new File(Environment.getExternalStorageDirectory(), "missing.apk"));
        assertTrue(TestApp.await(() -> events.has("Download_Fail")));
        // Checked after the failure has arrived, so any progress or success event posted before it
        // would already be in the list.
        assertTrue(!events.has("show progress") && !events.has("Download_Success"));
        assertTrue(TestApp.await(() -> shadowOf(service).isStoppedBySelf()));
    }

    @Test
    public void restartWithoutAnIntentStops() {
        UpdataService service = Robolectric.buildService(UpdataService.class).create().get();
        // A null intent, as the system passes when it restarts a sticky service, must give
        // START_NOT_STICKY and stop the service within the same call.
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(null, 0, 1));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
