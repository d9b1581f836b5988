// Stand-in for support-v4's SwipeRefreshLayout, which no registry serves: a pull down on its list,
// while the list is at its top, calls onRefresh.
package android.support.v4.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public class SwipeRefreshLayout extends FrameLayout {
    private static final float PULL_DISTANCE_DP = 64;
    private OnRefreshListener mListener;
    private boolean mRefreshing;
    private float mDownY = -1;

    public interface OnRefreshListener {
        void onRefresh();
    }

    public SwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        mListener = listener;
    }

    /**
     * Empty here, whereas the support layout colours its progress spinner with these resources.
     */
    public void setColorSchemeResources(int... colorResIds) {
    }

    public void setRefreshing(boolean refreshing) {
        mRefreshing = refreshing;
    }

    /** The list may not keep the pull from this layout. */
    @Override
    public void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        View list = getChildAt(0);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = list != null && list.canScrollVertically(-1) ? -1 : ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                float distance = PULL_DISTANCE_DP * getResources().getDisplayMetrics().density;
                // Refreshes mid-move once the pull passes 64 dp, whereas the support layout waits
                // for the finger to lift.
                if (mDownY >= 0 && !mRefreshing && ev.getY() - mDownY > distance) {
                    mDownY = -1;
                    mRefreshing = true;
                    if (mListener != null) {
                        mListener.onRefresh();
                    }
                }
                break;
            default:
                mDownY = -1;
        }
        return false;
    }
}
