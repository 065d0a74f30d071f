/*
 * Draws a vertical wheel of strings with the selected item centered, scaling the size and alpha of
 * each row by its distance from the center. Dragging accumulates moveOffset; whenever it passes
 * half a row spacing the list is rotated (loop mode) or selectedIndex is moved, and the offset is
 * corrected by one row. On release a Timer task posts to scrollHandler every 10 ms, easing the
 * offset back to zero on the handler's thread and then reporting the centered item to the
 * listener. Sizes depend on onMeasure, so nothing is drawn before the first measure.
 */
package com.cn21.ehome.pro.x_utils.x_datatimepick;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.cn21.ehome.pro.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class DatePickerView extends View {
	
	 /**
     * 是否循环滚动
     */
    private boolean isLoop = true;

    // text related
    private float maxTextSize = 80;
    private float minTextSize = 40;
    private float maxAlpha = 255;
    private float minAlpha = 120;

    private Paint selectedPaint;
    private Paint unselectedPaint;

    /**
     * 条目间距倍数
     */
    private static final float lineSpacingMultiplier = 2.8f;

    private int viewHeight;
    private int viewWidth;

    // data
    private int selectedIndex;
    private List<String> items;

    // touch event
    private float lastTouchY;

    /**
     * Vertical pixel shift of all rows from their resting positions; positive moves them down.
     */
    private float moveOffset = 0f;
    private SmoothScrollTask scrollTask;
    private OnSelectListener onSelectListener;
    private Timer timer;

    @SuppressLint("HandlerLeak")
	private Handler scrollHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Each tick moves the offset 10 px toward zero; with an offset of 25 the ticks give
            // 15, then 5, then snap to 0, cancel the task and notify.
            if (Math.abs(moveOffset) < 10f) {
                moveOffset = 0;
                if (scrollTask != null) {
                    scrollTask.cancel();
                    scrollTask = null;
                    notifySelected();
                }
            } else {
                moveOffset = moveOffset - moveOffset / Math.abs(moveOffset) * 10f;
            }
            invalidate();
        }
    };

    private boolean hasMeasured = false;
    private Context context;

    private boolean canScroll = true;

    
    public interface OnSelectListener {
        /**
         * 条目选择
         * @param item 被选中的条目
         */
        void onSelect(String item);
    }

    class SmoothScrollTask extends TimerTask {
        Handler handler;

        public SmoothScrollTask(Handler handler) {
            this.handler = handler;
        }

        @Override
        public void run() {
            // Only posts a message, so offset changes and invalidate run on the handler's thread
            // rather than the Timer thread.
            handler.sendMessage(handler.obtainMessage());
        }
    }

    public DatePickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    /**
     * 设置选择回调
     */
    public void setOnSelectListener(OnSelectListener onSelectListener) {
        this.onSelectListener = onSelectListener;
    }

    /**
     * 通知选择回调
     */
    private void notifySelected() {
        if (onSelectListener != null) {
            onSelectListener.onSelect(items.get(selectedIndex));
        }
    }

    /**
     * 设置数据
     */
    public void setData(List<String> datas) {
        items = datas;
        // New data starts with the item a quarter of the way down the list centered; the list
        // object itself is kept, so later rotation reorders the caller's list in place.
        selectedIndex = datas.size() / 4;
        invalidate();
    }

    /**
     * 选择选中的item的index
     */
    public void setSelected(int selectedIndex) {
        this.selectedIndex = selectedIndex;
        if (isLoop) {
            // In loop mode the list is rotated until the chosen item sits at index size/2, leaving
            // items on both sides; with 10 items and index 7, distance is -2, and two shiftUp
            // calls move that item to index 5.
            int distance = items.size() / 2 - this.selectedIndex;
            if (distance < 0) {
                for (int i = 0; i < -distance; i++) {
                    shiftUp();
                    this.selectedIndex--;
                }
            } else if (distance > 0) {
                for (int i = 0; i < distance; i++) {
                    shiftDown();
                    this.selectedIndex++;
                }
            }
        }
        invalidate();
    }

    /**
     * 选择选中的内容
     */
    public void setSelected(String mSelectItem) {
        // Selects the first equal item; if none matches, the selection is unchanged.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).equals(mSelectItem)) {
                setSelected(i);
                break;
            }
        }
    }

    /**
     * Moves the head to the tail, so every item moves up one index; outside loop mode it does
     * nothing.
     */
    private void shiftUp() {
        if (isLoop) {
            String head = this.items.get(0);
            this.items.remove(0);
            this.items.add(head);
        }
    }

    /**
     * Mirror of shiftUp: the tail becomes the head.
     */
    private void shiftDown() {
        if (isLoop) {
            String tail = this.items.get(this.items.size() - 1);
            this.items.remove(this.items.size() - 1);
            this.items.add(0, tail);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        viewHeight = getMeasuredHeight();
        viewWidth = getMeasuredWidth();
        // init value

        maxTextSize = (viewHeight / 7f);
        // For a height of 700 this gives a center size of 100 and a minimum of about 45.5, so rows
        // are spaced about 127 px apart.
        minTextSize = maxTextSize / 2.2f;
        hasMeasured = true;
        invalidate();
    }

    @SuppressLint("ResourceAsColor")
	private void init() {
        timer = new Timer();
        items = new ArrayList<String>();
        selectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        selectedPaint.setStyle(Paint.Style.FILL);
        selectedPaint.setTextAlign(Paint.Align.CENTER);
        selectedPaint.setColor(R.color.color_298cff);

        unselectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        unselectedPaint.setStyle(Paint.Style.FILL);
        unselectedPaint.setTextAlign(Paint.Align.CENTER);
        unselectedPaint.setColor(context.getResources().getColor(R.color.color_333333));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!hasMeasured) {
            return;
        }
        drawItems(canvas);
    }

    private void drawItems(Canvas canvas) {
        // Rows shrink to the minimum size and alpha at a quarter of the height from the center,
        // per calculateScale.
        float scale = calculateScale((viewHeight / 4f), moveOffset);
        float size = (maxTextSize - minTextSize) * scale + minTextSize;
        selectedPaint.setTextSize(size);
        selectedPaint.setColor(Color.parseColor("#298cFF"));
        selectedPaint.setAlpha((int) ((maxAlpha - minAlpha) * scale + minAlpha));

        // text center coordinate
        float x = (float) (viewWidth / 2.0);
        float y = (float) (viewHeight / 2.0 + moveOffset);

        Paint.FontMetricsInt fmi = selectedPaint.getFontMetricsInt();
        // Subtracting the mean of the font's top and bottom centers the glyphs vertically on y
        // instead of putting their baseline there.
        float baseline = (float) (y - (fmi.bottom / 2.0 + fmi.top / 2.0));

        canvas.drawText(items.get(selectedIndex), x, baseline, selectedPaint);

        // draw other text
        // above line
        int i = 1;
        while (selectedIndex - i >= 0) {
            drawItem(canvas, i, -1);
            i++;
        }

        // below line
        i = 1;
        while (selectedIndex + i < items.size()) {
            drawItem(canvas, i, +1);
            i++;
        }
    }

    private void drawItem(Canvas canvas, int position, int direction) {
        // d is the row's distance from the center: position times the row spacing, shifted by the
        // drag offset toward or away from the center depending on direction.
        float d = minTextSize * lineSpacingMultiplier * position + direction * moveOffset;
        float scale = calculateScale((viewHeight / 4f), d);
        float size = (maxTextSize - minTextSize) * scale + minTextSize;
        unselectedPaint.setTextSize(size);
        unselectedPaint.setAlpha((int) ((maxAlpha - minAlpha) * scale + minAlpha));
        float y = (float) (viewHeight / 2.0 + direction * d);
        Paint.FontMetricsInt fmi = unselectedPaint.getFontMetricsInt();
        float baseline = (float) (y - (fmi.bottom / 2.0 + fmi.top / 2.0));

        canvas.drawText(items.get(selectedIndex + direction * position), (float) (viewWidth / 2.0), baseline, unselectedPaint);
    }

    /**
     * 求scale，用于控制缩放比例
     *
     * @param length y的极值
     * @param x      当前y
     */
    private float calculateScale(float length, float x) {
        // With length 175, x of 0 gives 1, x of 87.5 gives 0.75, and any x of 175 or more in
        // magnitude is clamped to 0.
        float scale = (float) (1 - Math.pow((x / length), 2));
        if (scale < 0) {
            scale = 0;
        }
        return scale;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                handleActionDown(event);
                break;
            case MotionEvent.ACTION_MOVE:
                // Adds the finger's movement since the last event.
                moveOffset += event.getY() - lastTouchY;
                // Past half a row spacing downward, the item above takes the center: loop mode
                // rotates the list, otherwise selectedIndex drops and shiftDown is a no-op, and a
                // non-looping list at index 0 stops here. Subtracting one spacing keeps the drawn
                // rows where they were.
                if (moveOffset > (lineSpacingMultiplier * minTextSize) / 2) {
                    // move down
                    if (!isLoop && selectedIndex == 0) {
                        lastTouchY = event.getY();
                        invalidate();
                        break;
                    }else if(!isLoop){
                        selectedIndex--;
                    }
                    shiftDown();
                    moveOffset -= lineSpacingMultiplier * minTextSize;
                } else if (moveOffset < -(lineSpacingMultiplier * minTextSize) / 2) {
                    // move up
                    if (selectedIndex == items.size() - 1) {
                        // At the last index, upward steps stop in either mode; only the touch
                        // position is updated while the offset keeps its accumulated value.
                        lastTouchY = event.getY();
                        invalidate();
                        break;
                    }else if(!isLoop){
                        selectedIndex++;
                    }
                    shiftUp();
                    moveOffset += lineSpacingMultiplier * minTextSize;
                }
                lastTouchY = event.getY();
                invalidate();
                break;

            case MotionEvent.ACTION_UP:
                startFling();
                break;
        }
        return true;
    }

    private void handleActionDown(MotionEvent event) {
        // A new touch cancels a running ease-back, so the drag continues from the current offset
        // and the cancelled task never notifies the listener.
        if (scrollTask != null) {
            scrollTask.cancel();
            scrollTask = null;
        }
        lastTouchY = event.getY();
    }

    private void startFling() {
        // A release with no offset returns without starting the task, so the listener is not
        // called.
        if (Math.abs(moveOffset) < 0.0001) {
            moveOffset = 0;
            return;
        }
        if (scrollTask != null) {
            scrollTask.cancel();
            scrollTask = null;
        }
        scrollTask = new SmoothScrollTask(this.scrollHandler);
        // Runs on the Timer's background thread with no initial delay and a 10 ms period.
        timer.schedule(scrollTask, 0, 10);
    }

    
    public void setCanScroll(boolean canScroll){
    	this.canScroll = canScroll;
    }
    
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// When scrolling is disabled the event is not dispatched and false is returned, so
		// onTouchEvent never sees it.
		return ( canScroll && super.dispatchTouchEvent(ev));
	}
	
	/**
	 * Changing this after setSelected does not undo any rotation already applied to the list.
	 */
	public void setIsLoop(boolean isLoop){
        this.isLoop = isLoop;
    }
	
}
