/*
 * Tests the recording flow against the servers that StandIns.startAll brings up. The query screen
 * picks a time range with wheel pickers and validates it, and the list screen shows one camera's
 * recordings for the queried day. The player screen covers the time ruler, choose mode, seeking,
 * pause and resume, screenshots, orientation locking and playing the next recording. turn and pick
 * drive the pickers by touch, player opens the player the way a row tap does, rendering stands in
 * for the first frame, and slide drags the ruler. signedIn resets the static login and network
 * flag before every test.
 */
package com.cn21.ehome.pro.x_activity;

import static com.cn21.ehome.pro.x_activity.VideoPlayActivityTest.await;
import static com.cn21.ehome.pro.x_activity.VideoPlayActivityTest.device;
import static com.cn21.ehome.pro.x_activity.VideoPlayActivityTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;
import android.graphics.Bitmap;
import android.media.MediaPlayer;

import com.cn21.ehome.pro.R;
import com.cn21.ehome.pro.x_config.AlvaviaApp;
import com.cn21.ehome.pro.x_config.AppConfig;
import com.cn21.ehome.pro.x_utils.x_datatimepick.DatePickerView;
import com.cn21.ehome.pro.x_widget.x_custom.CustomTimeRuleView;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import cn.com.chinatelecom.account.lib.base.entities.AuthResultModel;
import standin.TokenRegistry;
import standin.StandIns;

/** Recordings: query, list and playback, against the video platform's and the recording host's stand-ins. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RecordingsTest {

    /**
     * Starts the servers once for the whole class, before any test runs.
     */
    @BeforeClass
    public static void standIns() throws Exception {
        StandIns.startAll();
    }

    @Before
    public void signedIn() {
        AppConfig.isDebug = true;
        AppConfig.authResult = new AuthResultModel();
        AppConfig.authResult.accessToken = TokenRegistry.issue("13800000001");
        AlvaviaApp.networkAvailable = true;
    }

    /**
     * Opens the query screen for camera 44010600001, passed as the "RealVideoUrlBean" extra, with
     * setup running its full lifecycle.
     */
    private static HistoryRecordQueryActivity query() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HistoryRecordQueryActivity.class)
                .putExtra("RealVideoUrlBean", device("44010600001", "大门摄像头"));
        return Robolectric.buildActivity(HistoryRecordQueryActivity.class, intent).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Turns a wheel by whole rows (positive: back to earlier values) with the finger, then lets it settle. */
    private static void turn(DatePickerView wheel, int rows) throws InterruptedException {
        if (rows == 0) {
            return;
        }
        // The height of one row in px. For example, a 700 px wheel gives 2.8 × 700 / 7 / 2.2 ≈
        // 127.3 px.
        float row = 2.8f * wheel.getHeight() / 7f / 2.2f;
        float x = wheel.getWidth() / 2f;
        float y = wheel.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        wheel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // Makes |rows| full-row steps plus one last 3 px step in the same direction, that is
        // |rows|+1 MOVE events. A positive count moves the finger down.
        for (int i = 0; i <= Math.abs(rows); i++) {
            y += Math.signum(rows) * (i < Math.abs(rows) ? row : 3);
            wheel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        wheel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        // Ten 30 ms real sleeps, each followed by a looper idle, give the wheel 300 ms to settle.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(30);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Picks a time with the picker that the row opens, turning each wheel from the time shown. */
    private static void pick(HistoryRecordQueryActivity activity, int rowId, int textId, String time) throws Exception {
        // Must match the format shown in the start and end time rows, or parsing fails.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);
        Calendar from = Calendar.getInstance();
        from.setTime(format.parse(text(activity, textId)));
        Calendar to = Calendar.getInstance();
        to.setTime(format.parse(time));
        Thread.sleep(1100); // the screen ignores a second tap within a second
        activity.findViewById(rowId).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // The picker's custom view is inflated after the dialog shows, so the code waits for it.
        await(() -> dialog.findViewById(android.R.id.custom) != null);
        List<DatePickerView> wheels = new ArrayList<>();
        // The wheels are the children of the custom view's first child, in the same order as
        // fields: year, month, day, hour, minute.
        ViewGroup row = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0);
        for (int i = 0; i < row.getChildCount(); i++) {
            wheels.add((DatePickerView) row.getChildAt(i));
        }
        int[] fields = {Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH, Calendar.HOUR_OF_DAY, Calendar.MINUTE};
        for (int i = 0; i < fields.length; i++) {
            // Turns each wheel by shown minus wanted rows. For example, minute 30 shown and 0
            // wanted turns 30 rows back. MONTH is zero-based on both sides, so the difference is
            // unaffected.
            turn(wheels.get(i), from.get(fields[i]) - to.get(fields[i]));
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After confirming, the row must show exactly the requested time.
        assertEquals(time, text(activity, textId));
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void queryRange_pickedAndChecked_listsTheRecordingsInside() throws Exception {
        HistoryRecordQueryActivity activity = query();
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date());
        // Start defaults to today at 00:00, and end to now within 2 minutes (120 000 ms).
        assertEquals(today + " 00:00", text(activity, R.id.tv_start_time));
        long end = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).parse(text(activity, R.id.tv_end_time)).getTime();
        assertTrue(Math.abs(System.currentTimeMillis() - end) < 120_000);

        // today's range holds no recording: the list shows the no-data picture
        activity.findViewById(R.id.btn_record_query).performClick();
        HistoryRecordListActivity empty = Robolectric.buildActivity(HistoryRecordListActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        View status = empty.findViewById(R.id.tv_show_stutas_drawable);
        await(() -> status.getVisibility() == View.VISIBLE && status.getBackground() != null);
        // Constant states are compared because each getDrawable call returns a separate instance.
        assertEquals(empty.getDrawable(R.drawable.bg_stutas_nodata).getConstantState(), status.getBackground().getConstantState());

        pick(activity, R.id.ll_start_time, R.id.tv_start_time, "2024-01-05 00:00");
        pick(activity, R.id.ll_end_time, R.id.tv_end_time, "2024-01-05 23:59");

        ((TextView) activity.findViewById(R.id.tv_end_time)).setText("2024-01-04 23:00");
        Thread.sleep(1100); // the screen ignores a second tap within a second
        activity.findViewById(R.id.btn_record_query).performClick();
        assertEquals("请设置有效的时间段", ShadowToast.getTextOfLatestToast());
        ((TextView) activity.findViewById(R.id.tv_end_time)).setText("2024-01-06 08:00");
        Thread.sleep(1100); // the screen ignores a second tap within a second
        activity.findViewById(R.id.btn_record_query).performClick();
        assertEquals("请设置有效的时间段", ShadowToast.getTextOfLatestToast());
        Thread.sleep(1100); // the screen ignores a second tap within a second
        // In DVR mode a query only shows a toast and starts nothing.
        activity.findViewById(R.id.tv_dvr_record_query).performClick();
        Thread.sleep(1100); // the screen ignores a second tap within a second
        activity.findViewById(R.id.btn_record_query).performClick();
        assertEquals("暂不支持SD卡录像查询功能", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        Thread.sleep(1100); // the screen ignores a second tap within a second
        activity.findViewById(R.id.tv_stream_media_record_query).performClick();
        ((TextView) activity.findViewById(R.id.tv_end_time)).setText("2024-01-05 23:59");
        Thread.sleep(1100); // the screen ignores a second tap within a second
        activity.findViewById(R.id.btn_record_query).performClick();
        Intent listIntent = shadowOf(activity).getNextStartedActivity();
        // The list request carries the start day as yyyyMMdd in "path" and the camera's code.
        Map<String, String> params = (Map<String, String>) listIntent.getSerializableExtra("requestParams");
        assertEquals("20240105", params.get("path"));
        assertEquals("44010600001", params.get("deviceCode"));

        HistoryRecordListActivity list = Robolectric.buildActivity(HistoryRecordListActivity.class, listIntent).setup().get();
        RecyclerView grid = (RecyclerView) list.findViewById(R.id.rv_record_list);
        // Waits for both the adapter count and the bound children, since the children are what get
        // read.
        await(() -> grid.getAdapter().getItemCount() == 2 && grid.getChildCount() == 2);
        // Newest first: the 10:00 recording sits above the 08:30 one, whose hour has no leading
        // zero.
        assertEquals("开始时间 10:00", ((TextView) grid.getChildAt(0).findViewById(R.id.tv_device_name)).getText().toString());
        assertEquals("开始时间 8:30", ((TextView) grid.getChildAt(1).findViewById(R.id.tv_device_name)).getText().toString());
        android.widget.ImageView icon = (android.widget.ImageView) grid.getChildAt(0).findViewById(R.id.iv_record_icon);
        // Waits until the icon holds a picture other than the default one, meaning a thumbnail has
        // loaded.
        await(() -> icon.getDrawable() != null && !list.getDrawable(R.drawable.icon_video_history_play_defult).getConstantState().equals(icon.getDrawable().getConstantState()));
        assertTrue(((TextView) grid.getChildAt(0).findViewById(R.id.tv_time_difference)).getText().length() > 0);
        // Both texts must have a non-zero size and fit within the row's width at this screen size.
        for (int id : new int[]{R.id.tv_device_name, R.id.tv_time_difference}) {
            View shown = grid.getChildAt(0).findViewById(id);
            assertTrue(shown.getWidth() > 0 && shown.getHeight() > 0 && shown.getRight() <= grid.getChildAt(0).getWidth());
        }

        // Tapping row 1 passes position 1 and the full list of two recordings to the player.
        tap(grid, 1);
        Intent play = shadowOf(list).getNextStartedActivity();
        assertEquals(RecordPlayActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(1, play.getIntExtra("current_play_position", -1));
        assertEquals(2, ((List<?>) play.getSerializableExtra("all_record_time_parts")).size());
    }

    /** The player screen for a row of 2024-01-05's list (newest first: 0 is 10:00, 1 is 08:30), opened as a tap opens it. */
    private static RecordPlayActivity player(int row) {
        // The same parameters the query screen builds, so the list can be reached without driving
        // the pickers.
        java.util.HashMap<String, String> params = new java.util.HashMap<>();
        params.put("accessToken", AppConfig.authResult.accessToken);
        params.put("deviceCode", "44010600001");
        params.put("startTime", "2024-01-05 00:00");
        params.put("endTime", "2024-01-05 23:59");
        params.put("path", "20240105");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HistoryRecordListActivity.class).putExtra("requestParams", params);
        HistoryRecordListActivity list = Robolectric.buildActivity(HistoryRecordListActivity.class, intent).setup().get();
        RecyclerView grid = (RecyclerView) list.findViewById(R.id.rv_record_list);
        await(() -> grid.getChildCount() == 2);
        tap(grid, row);
        return Robolectric.buildActivity(RecordPlayActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
    }

    /** The platform's player (Robolectric's VideoView) opens the file and shows its first frame. */
    private static VideoView rendering(RecordPlayActivity activity, String file) {
        VideoView video = (VideoView) activity.findViewById(R.id.vv_video_view);
        // Waits until the player has been given the expected file.
        await(() -> shadowOf(video).getVideoPath() != null && shadowOf(video).getVideoPath().endsWith(file));
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
        // Sets a duration of 600 000 ms, which is 10 minutes.
        shadowOf(video).setDuration(600_000);
        // Robolectric's VideoView draws nothing, so the rendering-start info event is sent by hand
        // through its listener field.
        ReflectionHelpers.<MediaPlayer.OnInfoListener>getField(video, "mOnInfoListener").onInfo(null, MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
        return video;
    }

    /** Drags the time ruler by a number of seconds (positive: later). */
    private static void slide(CustomTimeRuleView ruler, int seconds) {
        float x = ruler.getWidth() / 2f;
        long now = SystemClock.uptimeMillis();
        ruler.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 10, 0));
        // The ruler scale is 24 px per 600 s, or 0.04 px per second. Later times move the finger
        // left, so 300 s means 12 px to the left.
        ruler.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, x - seconds * 24f / 600, 10, 0));
        ruler.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x - seconds * 24f / 600, 10, 0));
    }

    @Test
    public void recordingPlays_rulerFollows_chooseAndSeek_pauseResume_screenshot() throws Exception {
        // The screenshot saves to external storage, which needs these permissions.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                android.Manifest.permission.READ_EXTERNAL_STORAGE);
        RecordPlayActivity activity = player(0);
        // Row 0 is the 10:00 recording, file r2.
        VideoView video = rendering(activity, "/records/r2.mp4");
        assertEquals(View.GONE, activity.findViewById(R.id.rl_loading_layout).getVisibility());
        assertTrue(AppConfig.isPlaying);

        // A position of 120 000 ms is 2 minutes into a recording that starts at 10:00:00, so after
        // one second of idling the label reads 10:02:00.
        video.seekTo(120_000);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertEquals("10:02:00", text(activity, R.id.tv_time_select));

        // choose mode: the ruler snaps to a tick; 08:40:00 lies in the first recording, which opens at that time,
        // scaled by its own length and not by that of the shorter file playing now
        shadowOf(video).setDuration(300_000);
        CustomTimeRuleView ruler = (CustomTimeRuleView) activity.findViewById(R.id.ctrv_time_rule);
        activity.findViewById(R.id.tv_choose_record).performClick();
        assertEquals("取消选取", text(activity, R.id.tv_choose_record));
        // 36120 s is 10:02:00. Dragging back 4930 s reaches 31190 s, which is 08:39:50, and the
        // ruler snaps it to the tick at 08:40:00.
        slide(ruler, -(36120 - 31190));
        assertEquals("08:40:00", text(activity, R.id.tv_time_select));
        Thread.sleep(1100); // the screen ignores a second tap within a second
        activity.findViewById(R.id.tv_player_record).performClick();
        rendering(activity, "/records/r1.mp4");
        // The first recording starts at 08:30:05, according to its name, so 08:40:00 lies 595 s
        // into it, which is 595 000 ms.
        assertEquals(595_000, video.getCurrentPosition());
        assertTrue(text(activity, R.id.tv_record_name).startsWith("20240105083005"));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));

        // a time inside the recording that plays seeks in it
        slide(ruler, 30905 - 31200);
        Thread.sleep(1100); // the screen ignores a second tap within a second
        activity.findViewById(R.id.tv_player_record).performClick();
        assertEquals(300_000, video.getCurrentPosition());

        // The play/stop button lives in the portrait popup of the private controlPanel field,
        // which is read by reflection.
        View playStop = ReflectionHelpers.<com.cn21.ehome.pro.control.PlayControlPanel>getField(activity, "controlPanel")
                .portraitPopup.getContentView().findViewById(R.id.btn_realplay_portrait_play_stop);
        Thread.sleep(1100); // the screen ignores a second tap within a second
        playStop.performClick();
        // Pausing sets the PAUSE state and clears isPlaying. Resuming reopens r1 at the same
        // position.
        assertEquals(ShadowVideoView.PAUSE, shadowOf(video).getCurrentVideoState());
        assertFalse(AppConfig.isPlaying);
        Thread.sleep(1100); // the screen ignores a second tap within a second
        playStop.performClick();
        rendering(activity, "/records/r1.mp4");
        assertEquals(300_000, video.getCurrentPosition());
        assertTrue(AppConfig.isPlaying);

        // a file of 3 h 13 min 47 s, shot at 2:37:30: past 35:47 a position in microseconds no longer fits an int
        shadowOf(video).setDuration(11_627_000);
        // A position of 9 450 000 ms is 2 h 37 min 30 s.
        video.seekTo(9_450_000);
        String url = shadowOf(video).getVideoPath();
        // The frame is registered at that position in microseconds, 9 450 000 000, which is beyond
        // Integer.MAX_VALUE. The screenshot finds it only if it computes the time as a long.
        ShadowMediaMetadataRetriever.addFrame(url, 9_450_000_000L, Bitmap.createBitmap(16, 9, Bitmap.Config.ARGB_8888));
        Thread.sleep(1100); // the screen ignores a second tap within a second
        ReflectionHelpers.<com.cn21.ehome.pro.control.PlayControlPanel>getField(activity, "controlPanel")
                .portraitPopup.getContentView().findViewById(R.id.btn_realplay_portrait_screenshot).performClick();
        // The screenshot must be saved as exactly one file ending in "_record.jpeg" in the tykjPic
        // folder.
        String[] shots = new java.io.File(android.os.Environment.getExternalStorageDirectory(), "tykjPic").list((dir, name) -> name.endsWith("_record.jpeg"));
        assertEquals(1, shots.length);
    }

    @Test
    public void unlockingFollowsATurnMadeWhileLocked_oneSensorListenerAtATime() {
        android.hardware.SensorManager sensors = (android.hardware.SensorManager) RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.SENSOR_SERVICE);
        // Without an accelerometer, the OrientationEventListeners have no sensor to register on.
        shadowOf(sensors).addSensor(org.robolectric.shadows.ShadowSensor.newInstance(android.hardware.Sensor.TYPE_ACCELEROMETER));
        RecordPlayActivity activity = player(1);
        com.cn21.ehome.pro.control.PlayControlPanel panel = ReflectionHelpers.getField(activity, "controlPanel");
        // The count taken after the screen registered its own listeners. Starting the listener
        // again must not add another one.
        int listening = shadowOf(sensors).getListeners().size();
        panel.startOrientationListener();
        assertEquals(listening, shadowOf(sensors).getListeners().size());

        // Turning to 270° while in portrait requests landscape.
        ReflectionHelpers.<android.view.OrientationEventListener>getField(panel, "portraitOrientationListener").onOrientationChanged(270);
        assertEquals(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        View lock = panel.lockPopup.getContentView();
        // The lock popup's view toggles the lock. A turn to 0° made while locked is followed by an
        // unlock, and the portrait listener's 0° must then request portrait.
        lock.performClick();
        ReflectionHelpers.<android.view.OrientationEventListener>getField(panel, "landscapeOrientationListener").onOrientationChanged(0);
        lock.performClick();
        ReflectionHelpers.<android.view.OrientationEventListener>getField(panel, "portraitOrientationListener").onOrientationChanged(0);
        assertEquals(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        // onDestroy is called by reflection and must unregister exactly one listener.
        ReflectionHelpers.callInstanceMethod(activity, "onDestroy");
        assertEquals(listening - 1, shadowOf(sensors).getListeners().size());
    }

    @Test
    public void theEndOfARecordingPlaysTheNext() {
        RecordPlayActivity activity = player(1);
        VideoView video = rendering(activity, "/records/r1.mp4");
        // When r1 (row 1, 08:30) completes, the next recording r2 starts; its name begins with
        // 10:00:00 of the queried day.
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        rendering(activity, "/records/r2.mp4");
        assertTrue(text(activity, R.id.tv_record_name).startsWith("20240105100000"));
    }
}
