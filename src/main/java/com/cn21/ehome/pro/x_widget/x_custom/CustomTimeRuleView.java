/*
 * Keeps the time under the centre line in currentTime, clamped to one day, and draws everything
 * else relative to it through xOf, so recorded spans and ticks slide past as the time changes.
 * Drags convert pixel motion to seconds and notify the listener on each move. On release or
 * cancel, the time optionally snaps to the nearest ten-minute tick before a final notice with
 * stopSlide true. setCurrentTime changes the ruler without notifying the listener.
 */
package com.cn21.ehome.pro.x_widget.x_custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.cn21.ehome.pro.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 录像时间轴: a 24-hour ruler (seconds of the day) with the recorded spans drawn on it and the current time
 * under the centre line. Dragging moves the time; the listener hears every move and the end of the drag.
 */
public class CustomTimeRuleView extends View {
    /** Seconds between two ticks, and pixels between them. */
    private static final int TICK_SECONDS = 600;
    /**
     * 600 s per 24 px is 25 seconds per pixel, so a whole day is 3456 px wide.
     */
    private static final float TICK_PIXELS = 24f;
    private static final int DAY_SECONDS = 24 * 3600;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private List<TimePart> timePartList = new ArrayList<>();
    private int currentTime;
    private boolean scaleSlide;
    private float lastX;
    private OnTimeChangedListener onTimeChangedListener;

    public CustomTimeRuleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public static class TimePart implements Serializable {
        public int startTime;
        public int endTime;
    }

    public interface OnTimeChangedListener {
        void onTimeChanged(int currentTime, int finalCurrentTime, boolean stopSlide);
    }

    public void setTimePartList(List<TimePart> timePartList) {
        this.timePartList = timePartList == null ? new ArrayList<>() : timePartList;
        invalidate();
    }

    /** Moves the ruler without telling the listener. */
    public void setCurrentTime(int currentTime) {
        // The valid range is 0 to 86399; every move and snap goes through here, so the listener
        // never sees a value outside it.
        this.currentTime = Math.max(0, Math.min(DAY_SECONDS - 1, currentTime));
        invalidate();
    }

    public void setOnTimeChangedListener(OnTimeChangedListener onTimeChangedListener) {
        this.onTimeChangedListener = onTimeChangedListener;
    }

    /** With snap on, the end of a drag settles on the nearest tick. */
    public void setScaleSlide(boolean scaleSlide) {
        this.scaleSlide = scaleSlide;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                // Stops a scrolling parent from taking over the horizontal drag; returning true
                // claims the rest of the gesture.
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                // Dragging right moves to earlier times: a 4 px move to the right gives round(4 ×
                // 600 / 24) = 100 s back.
                setCurrentTime(currentTime - Math.round((event.getX() - lastX) * TICK_SECONDS / TICK_PIXELS));
                lastX = event.getX();
                notifyTime(false);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (scaleSlide) {
                    // Rounds to the nearest 600 s, so 1000 s becomes 1200; 86399 rounds to 86400
                    // and is clamped back to 86399.
                    setCurrentTime(Math.round((float) currentTime / TICK_SECONDS) * TICK_SECONDS);
                }
                notifyTime(true);
                return true;
        }
        return super.onTouchEvent(event);
    }

    private void notifyTime(boolean stopSlide) {
        if (onTimeChangedListener != null) {
            onTimeChangedListener.onTimeChanged(currentTime, currentTime, stopSlide);
        }
    }

    private float xOf(int seconds) {
        // Seconds map to pixels around the centre: a width of 1000 and currentTime 3600 put tick
        // 4200 at 500 + 24 = 524.
        return getWidth() / 2f + (seconds - currentTime) * TICK_PIXELS / TICK_SECONDS;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int height = getHeight();
        paint.setColor(getResources().getColor(R.color.color_298cff));
        // setColor also resets the alpha, so the alpha must be set after it; the next setColor
        // restores the tick colour's own alpha.
        paint.setAlpha(90);
        for (TimePart part : timePartList) {
            canvas.drawRect(xOf(part.startTime), height / 3f, xOf(part.endTime), height, paint);
        }
        paint.setColor(getResources().getColor(R.color.color_999999));
        paint.setTextSize(height / 4f);
        // Covers 145 ticks, from 0 to 86400 inclusive, and skips those off screen; every sixth is
        // an hour, drawn longer and labelled, with "24:00" at the far end.
        for (int tick = 0; tick <= DAY_SECONDS; tick += TICK_SECONDS) {
            float x = xOf(tick);
            if (x < 0 || x > getWidth()) {
                continue;
            }
            boolean hour = tick % 3600 == 0;
            canvas.drawLine(x, height, x, hour ? height / 2f : height * 3 / 4f, paint);
            if (hour) {
                canvas.drawText(String.format("%02d:00", tick / 3600), x, height / 4f, paint);
            }
        }
        paint.setColor(getResources().getColor(R.color.color_298cff));
        paint.setStrokeWidth(3);
        canvas.drawLine(getWidth() / 2f, 0, getWidth() / 2f, height, paint);
        paint.setStrokeWidth(0);
    }
}
