package jp.bralevio.magicaltalk;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * A finger drawn slowly across a view and lifted, so that it scrolls or pulls without a fling.
 */
public final class Touch {

    /** A tap at the middle of a view, delivered through its window's root. */
    public static void tap(View view) {
        // The event goes in through the root, so the middle of the view is given in window
        // coordinates.
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        View root = view.getRootView();
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // UP follows DOWN by 50 ms, well short of a long press.
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // The list performs a tap's click after the pressed state has shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** From and to are fractions of the view's height. */
    public static void drag(View view, float from, float to) {
        // These events go straight to the view, so the coordinates are relative to the view. From
        // 0.2 to 0.8 on a view 1000 px high moves from 200 to 800 in ten 60 px steps.
        float x = view.getWidth() / 2f;
        float fromY = from * view.getHeight();
        float toY = to * view.getHeight();
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, fromY, 0));
        // The ten moves span 100 ms, and UP comes at 1000 ms at the same point. The finger is
        // still when lifted, so no fling follows.
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, fromY + (toY - fromY) * i / 10, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, x, toY, 0));
        Wait.settle();
    }
}
