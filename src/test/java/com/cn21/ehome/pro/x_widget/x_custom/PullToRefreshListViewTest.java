/*
 * Exercises PullToRefreshListView by sending synthetic touch sequences to a list inside a
 * Robolectric activity. It then reads the header's top padding and the actions the listener
 * recorded. show builds the list and reads the private headerHeight after layout. press and touch
 * generate the events on a shared clock. headerTop reads the header view's padding, which the
 * assertions expect to be -headerHeight when the header is hidden and 0 while refreshing.
 */
package com.cn21.ehome.pro.x_widget.x_custom;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;

import com.cn21.ehome.pro.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PullToRefreshListViewTest {
    private final List<String> actions = new ArrayList<>();
    private PullToRefreshListView list;
    private int headerHeight;
    /**
     * Clock shared by every touch; each event advances it 20 ms so event times keep increasing.
     */
    private long time;

    /** A list of the given number of rows on a screen, its pulls reported to actions. */
    private void show(int rows) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        list = new PullToRefreshListView(activity);
        List<String> items = new ArrayList<>();
        for (int i = 0; i < rows; i++) {
            items.add("row " + i);
        }
        list.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, items));
        list.setPullOrRefreshListener(actions::add);
        activity.setContentView(list);
        TestApp.idle();
        // Read only after idle, so the layout pass has run first.
        headerHeight = ReflectionHelpers.getField(list, "headerHeight");
    }

    private void touch(int action, float y) {
        // The first argument reads time before the compound assignment in the second, so downTime
        // is the old value and eventTime is 20 ms later.
        list.dispatchTouchEvent(MotionEvent.obtain(time, time += 20, action, 100, y, 0));
        TestApp.idle();
    }

    /** Presses at from and moves to to in steps of 20px, without lifting. */
    private void press(float from, float to) {
        touch(MotionEvent.ACTION_DOWN, from);
        // Moves 20 px at a time toward to and stops once less than 20 px remain. For example,
        // press(100, 160) sends a down at 100 and then moves to 120, 140 and 160.
        for (float y = from; Math.abs(to - y) >= 20; y += Math.signum(to - from) * 20) {
            touch(MotionEvent.ACTION_MOVE, y + Math.signum(to - from) * 20);
        }
    }

    private int headerTop() {
        return ReflectionHelpers.<View>getField(list, "headerView").getPaddingTop();
    }

    @Test
    public void pullAtTheTopRefreshesAgainAfterTheRefreshCompletes_aDragMidListMovesNoHeader() {
        show(50);
        // A pull at the first row of headerHeight plus 100 px, then released, must report one
        // Refresh_Data and leave the header fully shown at padding 0.
        press(100, 100 + headerHeight + 100);
        touch(MotionEvent.ACTION_UP, 100 + headerHeight + 100);
        assertEquals("[Refresh_Data]", actions.toString());
        assertEquals(0, headerTop());
        list.refreshComplete();
        assertEquals(-headerHeight, headerTop());
        press(100, 100 + headerHeight + 100);
        touch(MotionEvent.ACTION_UP, 100 + headerHeight + 100);
        assertEquals("[Refresh_Data, Refresh_Data]", actions.toString());
        list.refreshComplete();

        // a drag at the top that ends without a pull, then a downward drag in the middle of the list
        press(100, 40);
        touch(MotionEvent.ACTION_UP, 40);
        list.setSelection(25);
        TestApp.idle();
        press(100, 200);
        assertEquals(-headerHeight, headerTop());
        touch(MotionEvent.ACTION_UP, 200);
        assertEquals("[Refresh_Data, Refresh_Data]", actions.toString());
    }

    @Test
    public void pullingDownAShortListShowsTheHeaderAsFarAsTheDrag() {
        show(2);
        press(100, 160);
        // A 60 px drag (100 to 160) over a short list must show the header by exactly the drag
        // distance, so the padding goes from -headerHeight to 60 - headerHeight.
        assertEquals(60 - headerHeight, headerTop());
    }
}
