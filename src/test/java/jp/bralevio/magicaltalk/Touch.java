package jp.bralevio.magicaltalk;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

/**
 * A finger drawn slowly across a view and lifted, so that it scrolls or pulls without a fling.
 */
public final class Touch {

    /** From and to are fractions of the view's height. */
    public static void drag(View view, float from, float to) {
        float x = view.getWidth() / 2f;
        float fromY = from * view.getHeight();
        float toY = to * view.getHeight();
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, fromY, 0));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, fromY + (toY - fromY) * i / 10, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, x, toY, 0));
        Wait.settle();
    }
}
