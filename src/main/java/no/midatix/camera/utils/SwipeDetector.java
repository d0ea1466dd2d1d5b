/*
 * Turns a view's touch events into calls to onSwipeTop or onSwipeBottom, which subclasses
 * implement, by feeding them to a gesture detector and judging each fling it reports.
 */
package no.midatix.camera.utils;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Recognises a vertical swipe on the view it listens to.
 */
public abstract class SwipeDetector implements View.OnTouchListener {
    private static final int SWIPE_DISTANCE = 100;
    private static final int SWIPE_VELOCITY = 100;

    private final GestureDetector gestureDetector;

    public SwipeDetector(Context context) {
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent event) {
                // take the rest of the touch stream
                return true;
            }

            @Override
            public boolean onFling(MotionEvent start, MotionEvent end, float velocityX, float velocityY) {
                // Screen Y grows downward, so a negative distance means the finger moved up.
                float distanceY = end.getY() - start.getY();
                // Rejects flings that are more horizontal than vertical, shorter than 100 pixels,
                // or slower than 100 pixels per second; dy -150, dx 80, vy -900 passes and calls
                // onSwipeTop.
                if (Math.abs(distanceY) < Math.abs(end.getX() - start.getX())
                        || Math.abs(distanceY) < SWIPE_DISTANCE || Math.abs(velocityY) < SWIPE_VELOCITY) {
                    return false;
                }
                if (distanceY < 0) {
                    onSwipeTop();
                } else {
                    onSwipeBottom();
                }
                return true;
            }
        });
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

    public abstract void onSwipeTop();

    public abstract void onSwipeBottom();
}
