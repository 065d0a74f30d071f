/*
 * Turns raw touches on a RecyclerView into item taps. Every event goes to a gesture detector, and
 * its listener maps a single tap to the child view holder under the finger, then passes it to the
 * subclass's onItemClick. Events are watched but never intercepted, so scrolling and the
 * children's own touch handling keep working. Pass the constructor the same RecyclerView this
 * listener is registered on, because tap positions are resolved against that stored view and not
 * against the rv argument.
 */
package com.cn21.ehome.pro.gesture;

import android.support.v4.view.GestureDetectorCompat;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * 手势监听
 */
public abstract class RecyclerTouchListener implements RecyclerView.OnItemTouchListener{

    private RecyclerView recyclerView;

    private GestureDetectorCompat gestureDetector;

    protected RecyclerTouchListener( RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        this.gestureDetector = new GestureDetectorCompat(recyclerView.getContext(), new GestureListener());
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        gestureDetector.onTouchEvent(e);
        // Returning false leaves the gesture with the RecyclerView and its children; the detector
        // has already seen the event.
        return false;
    }

    @Override
    public  void onTouchEvent(RecyclerView rv, MotionEvent e) {
        gestureDetector.onTouchEvent(e);
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

    }
    public abstract void onItemClick(RecyclerView.ViewHolder child);

    public class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // The coordinates are relative to the RecyclerView, and the lookup gives null when the
            // tap lands between items or in padding.
            View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
            if (child != null) {
                RecyclerView.ViewHolder vh = recyclerView.getChildViewHolder(child);
                onItemClick(vh);
            }
            // The tap counts as consumed by the detector even when no child was found.
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
            if (child != null) {
                recyclerView.getChildViewHolder(child);
            }
        }
    }
}
