package com.alvavia.videolib.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.alvavia.videolib.StreamPlayer;
import com.cn21.ehome.pro.helper.VideoPlayerController;
import com.company.PlaySDK.IPlaySDK;

import org.MediaPlayer.PlayM4.Player;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioTrack;

import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import standin.CameraStandin;

/** The video library as VideoPlayerController drives it, against the camera's stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VideoLibTest {
    /**
     * Shared by every test: started in startCamera and stopped in stopCamera, and a test reaching
     * it before startCamera would get null.
     */
    private static CameraStandin camera;
    /**
     * The library under test, which stopPlay stops after each test unless it is null.
     */
    private VideoLib lib;

    /** What the library reports, as VideoPlayActivity's PlaybackCallback receives it. */
    static class Reports implements VideoPlayerController.PlaybackListener {
        /**
         * Released once by onSoundChanged; a count still at 1 means no frame was reported.
         */
        final CountDownLatch firstFrame = new CountDownLatch(1);
        /**
         * A copy-on-write list, so the polling test thread can read it while callbacks add to it.
         */
        final List<Float> speeds = new CopyOnWriteArrayList<>();

        @Override
        public void onSpeedChanged(float speed) {
            speeds.add(speed);
        }

        @Override
        public void onSoundChanged(boolean isCanSpeek) {
            // The library's sound report is what the tests treat as the first-frame signal.
            firstFrame.countDown();
        }
    }

    @BeforeClass
    public static void startCamera() throws Exception {
        camera = CameraStandin.start();
    }

    @AfterClass
    public static void stopCamera() throws Exception {
        camera.stop();
    }

    @After
    public void stopPlay() {
        if (lib != null) {
            lib.stop();
        }
    }

    /** A laid-out surface whose holder draws into a bitmap (Robolectric's own holder has no canvas). */
    private static SurfaceView surface() {
        // The 320x240 bitmap matches the layout below, so drawing fills the whole canvas.
        return surface(new Canvas(Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888)));
    }

    /** A laid-out surface whose holder hands out this canvas; null stands for a destroyed surface. */
    private static SurfaceView surface(Canvas canvas) {
        // The proxy answers lockCanvas with the given canvas and every other method with null.
        SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(),
                new Class<?>[]{SurfaceHolder.class}, (p, m, a) -> m.getName().equals("lockCanvas") ? canvas : null);
        SurfaceView view = new SurfaceView(RuntimeEnvironment.getApplication()) {
            @Override
            public SurfaceHolder getHolder() {
                return holder;
            }
        };
        // Laying out gives the view a 320x240 size, which the Sony decoder scales its picture to.
        view.layout(0, 0, 320, 240);
        return view;
    }

    /**
     * Starts the given decoder type on a camera path and fails unless the first frame is reported
     * within 5 seconds.
     */
    private Reports play(String type, String path) throws Exception {
        Reports reports = new Reports();
        lib = new VideoLib(type);
        lib.start(camera.url(path), surface(), false, reports);
        assertTrue(reports.firstFrame.await(5, TimeUnit.SECONDS));
        return reports;
    }

    /**
     * Polls up to 50 times at 100 ms, about 5 seconds in all, then asserts once more so a
     * condition that turns true at the last moment still passes.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 50 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void streamReachesThePlayerUntagged_speedReported_stopEndsIt() throws Exception {
        Reports reports = play("2", "live");
        Player.Port port = lib.getPlayer().port(lib.getPlayPort());
        assertTrue(port.playing);
        // Type 2 opens the player with the standard file header.
        assertArrayEquals(StreamPlayer.fileHeaderStandard, port.header);
        await(() -> !reports.speeds.isEmpty());
        assertTrue(reports.speeds.get(0) > 0);

        lib.stop();
        lib = null;
        // Waits until the camera has no playing session left, showing that stop closed the stream.
        await(() -> camera.playing() == 0);
        assertFalse(port.playing);
        // every frame of the stream carries 64 bytes once the camera's 12-byte tag is stripped
        assertEquals(64L * port.frames, port.bytes);
    }

    @Test
    public void eachDecoderTypeTakesTheStream_unknownTypeRefused() throws Exception {
        // Indexed by type minus one; the middle entry is null because the loop below visits only
        // types 1 and 3.
        byte[][] headers = {StreamPlayer.fileHeaderLarge, null, StreamPlayer.fileHeaderCompact};
        for (int type = 1; type <= 3; type += 2) {
            play(String.valueOf(type), "live");
            assertArrayEquals(headers[type - 1], lib.getPlayer().port(lib.getPlayPort()).header);
            lib.stop();
        }

        play("5", "live");
        // Type 5 plays through IPlaySDK, whose port is looked up there rather than on
        // lib.getPlayer().
        IPlaySDK.Port dahua = IPlaySDK.port(lib.getPlayPort());
        // the decoder reports the first frame just before it feeds it to the player
        await(() -> dahua.playing && dahua.frames > 0);
        lib.stop();

        // Started without play's first-frame wait; the check for this type is the drawn picture.
        lib = new VideoLib("4");
        lib.start(camera.url("live"), surface(), false, new Reports());
        // the Sony decoder draws each decoded frame; its picture is the last one, scaled to the surface
        await(() -> lib.getPicture().getPixel(10, 10) != 0xff000000);
        assertEquals(320, lib.getPicture().getWidth());

        try {
            // Type 9 is expected to throw a RuntimeException from the constructor; if it doesn't,
            // fail() ends the test.
            new VideoLib("9");
            fail();
        } catch (RuntimeException expected) {
        }
    }

    @Test
    public void pauseResumeSpeedAndSound() throws Exception {
        play("2", "live");
        Player.Port port = lib.getPlayer().port(lib.getPlayPort());
        lib.pause();
        assertTrue(port.paused);
        lib.resume();
        assertFalse(port.paused);
        // Two steps faster and one slower leave a net speed of 1; normalSpeed returns it to 0.
        lib.fast();
        lib.fast();
        lib.slow();
        assertEquals(1, port.speed);
        lib.normalSpeed();
        assertEquals(0, port.speed);
        // Both sound calls return true here, and each one sets the port's sound flag.
        assertTrue(lib.playSound());
        assertTrue(port.sound);
        assertTrue(lib.stopSound());
        assertFalse(port.sound);
    }

    @Test
    public void talkAudioIsDecodedThroughG711() throws Exception {
        List<byte[]> pcm = new CopyOnWriteArrayList<>();
        // Each written buffer is copied before it is stored.
        ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> pcm.add(data.clone());
        ShadowAudioTrack.addAudioDataListener(listener);
        try {
            play("2", "live");
            // Talk audio comes over a second URL while the video keeps playing.
            lib.startAudio(camera.url("talk"), null);
            await(() -> !pcm.isEmpty());
        } finally {
            // The listener registration is static, so it is removed here even when the wait fails.
            ShadowAudioTrack.removeAudioDataListener(listener);
        }
        // the talk stream begins with the u-law codes ff 00 80 7f: 0, -32124, 32124, 0 in 16-bit little-endian
        byte[] first = pcm.get(0);
        // 80 one-byte u-law codes become 160 bytes of 16-bit PCM.
        assertEquals(160, first.length);
        assertArrayEquals(new byte[]{0, 0, (byte) 0x84, (byte) 0x82, 0x7c, 0x7d, 0, 0}, java.util.Arrays.copyOf(first, 8));
    }

    @Test
    public void unreachableCameraOrUnknownPathPlaysNothing() throws Exception {
        // Binding to port 0 and closing again yields a local port that nothing listens on.
        int closedPort;
        try (ServerSocket s = new ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        Reports unreachable = new Reports();
        // Kept apart from lib so that both failing streams run at the same time.
        VideoLib other = new VideoLib("2");
        other.start("rtsp://127.0.0.1:" + closedPort + "/live", surface(), false, unreachable);
        Reports unknown = new Reports();
        lib = new VideoLib("2");
        lib.start(camera.url("nothing"), surface(), false, unknown);

        await(() -> !unreachable.speeds.isEmpty() && !unknown.speeds.isEmpty());
        // A failed start is reported as speed 0, and no frame is reported.
        assertEquals(0f, unreachable.speeds.get(0), 0f);
        assertEquals(0f, unknown.speeds.get(0), 0f);
        assertEquals(1, unreachable.firstFrame.getCount());
        assertEquals(1, unknown.firstFrame.getCount());
        other.stop();
    }

    @Test
    public void talkStopsAndStartsAgain_longerTalkPacketsFit() throws Exception {
        List<Integer> written = new CopyOnWriteArrayList<>();
        ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> written.add(data.length);
        ShadowAudioTrack.addAudioDataListener(listener);
        AbstractHKDecoder hk = new HKGQDecoder();
        DHDecoder dh = new DHDecoder();
        try {
            // Packets of type 2 go to talk playback: 80 then 240 bytes, then 80 again after
            // stopTalkPlay, showing the track restarts.
            hk.inputData(new byte[80], 80, 2, null);
            hk.inputData(new byte[240], 240, 2, null);
            hk.stopTalkPlay();
            hk.inputData(new byte[80], 80, 2, null);
            dh.inputData(new byte[80], 80, 2, null);
            dh.stopTalkPlay();
            dh.inputData(new byte[80], 80, 2, null);
        } finally {
            ShadowAudioTrack.removeAudioDataListener(listener);
        }
        // every packet reaches a playing track as 16-bit PCM, twice its length
        assertEquals(java.util.Arrays.asList(160, 480, 160, 160, 160), written);
        // Releases the tracks that the last packets started.
        hk.stopTalkPlay();
        dh.stopTalkPlay();
    }

    @Test
    public void stoppedDecodersTakeALatePacketAndADestroyedSurface() {
        Reports reports = new Reports();
        AbstractHKDecoder hk = new HKGQDecoder();
        hk.start(surface(), false, reports);
        // The stream is closed before the late packet arrives.
        hk.closeStream();
        // a packet still on its way when playback stopped: the player can't play it, so it is dropped
        hk.inputData(new byte[64], 64, 1, reports);
        assertEquals(1, reports.firstFrame.getCount());

        SonyDecoder sony = new SonyDecoder();
        // A null canvas stands for a destroyed surface; the test passes as long as closeStream
        // doesn't throw.
        sony.start(surface(null), false, reports);
        sony.closeStream();
    }

    /**
     * Nothing is asserted: the test passes as long as saveMyBitmap returns without throwing.
     */
    @Test
    public void dahuaSavesNoBitmapWhereStorageIsUnwritable() {
        // the decoder saves under /sdcard, which this host doesn't have
        new DHDecoder().saveMyBitmap("snapshot", Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888));
    }
}
