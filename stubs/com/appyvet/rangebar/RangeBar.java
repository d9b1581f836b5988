// Stand-in for the RangeBar library, which no registry serves: two seek bars for the left and right
// pins, 18 to 80, reporting both pins on every change.
package com.appyvet.rangebar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.SeekBar;

public class RangeBar extends LinearLayout implements SeekBar.OnSeekBarChangeListener {
    /**
     * The range is fixed at 18 to 80 and any tick attributes in the layout are ignored, unlike the
     * library's single two-pin bar, which reads its range from XML.
     */
    private static final int MIN = 18;
    private static final int MAX = 80;
    private final SeekBar mLeft;
    private final SeekBar mRight;
    private OnRangeBarChangeListener mListener;

    public interface OnRangeBarChangeListener {
        void onRangeChangeListener(RangeBar rangeBar, int leftPinIndex, int rightPinIndex,
                                   String leftPinValue, String rightPinValue);
    }

    public RangeBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mLeft = new SeekBar(context);
        mRight = new SeekBar(context);
        mLeft.setMax(MAX - MIN);
        mRight.setMax(MAX - MIN);
        mRight.setProgress(MAX - MIN);
        mLeft.setOnSeekBarChangeListener(this);
        mRight.setOnSeekBarChangeListener(this);
        addView(mLeft);
        addView(mRight);
    }

    public void setOnRangeBarChangeListener(OnRangeBarChangeListener listener) {
        mListener = listener;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // The pins never cross: the moved one pushes the other along.
        if (mLeft.getProgress() > mRight.getProgress()) {
            (seekBar == mLeft ? mRight : mLeft).setProgress(progress);
            return;
        }
        if (mListener != null) {
            int left = mLeft.getProgress();
            int right = mRight.getProgress();
            mListener.onRangeChangeListener(this, left, right, String.valueOf(left + MIN), String.valueOf(right + MIN));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
