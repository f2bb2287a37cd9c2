/*
 * Turns a view's touch stream into four callbacks. onTouch passes every event to one
 * GestureDetector, and its inner listener maps the detector's gestures onto the abstract methods
 * that a subclass implements.
 */
package app.security;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener that tells a view's taps, double taps, long presses and swipes (a fling of at
 * least SWIPE_MIN_DISTANCE px in any direction) apart.
 */
public abstract class GestureTouchListener implements View.OnTouchListener {

    /**
     * The distance is measured in pixels and the velocity in pixels per second, both taken as
     * straight-line totals over the two axes.
     */
    private static final int SWIPE_MIN_DISTANCE = 100;
    private static final int SWIPE_MIN_VELOCITY = 100;

    private final GestureDetector gestureDetector;

    public GestureTouchListener(Context context) {
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true on the down event keeps the view receiving the rest of the
                // gesture; returning false would mean no tap, fling or long press is ever
                // detected.
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // The detector confirms a single tap only after the double-tap timeout passes, so
                // a double tap never also fires onTap.
                onTap();
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // The qualified call reaches the outer abstract method; an unqualified call would
                // call this same override again.
                GestureTouchListener.this.onDoubleTap();
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                GestureTouchListener.this.onLongPress();
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // The detector can pass a null start event, and a distance cannot be measured
                // without it.
                if (e1 == null || e2 == null)
                    return false;
                float dx = e2.getX() - e1.getX();
                float dy = e2.getY() - e1.getY();
                // For example, dx 60 and dy 80 give a distance of exactly 100, which counts as a
                // swipe in a diagonal direction.
                float distance = (float) Math.hypot(dx, dy);
                float velocity = (float) Math.hypot(velocityX, velocityY);
                if (distance >= SWIPE_MIN_DISTANCE && velocity >= SWIPE_MIN_VELOCITY) {
                    onSwipe();
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

    public abstract void onTap();

    public abstract void onDoubleTap();

    public abstract void onSwipe();

    public abstract void onLongPress();
}
