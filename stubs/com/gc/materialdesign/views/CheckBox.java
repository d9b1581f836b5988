// Stand-in for the MaterialDesign library's CheckBox, which no registry serves: a platform check box
// whose listener hears the user's taps only, not setChecked.
package com.gc.materialdesign.views;

import android.content.Context;
import android.util.AttributeSet;

public class CheckBox extends android.widget.CheckBox {
    private OnCheckListener mListener;

    public interface OnCheckListener {
        void onCheck(boolean check);
    }

    public CheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOncheckListener(OnCheckListener listener) {
        mListener = listener;
    }

    public boolean isCheck() {
        return isChecked();
    }

    @Override
    public boolean performClick() {
        boolean handled = super.performClick();
        if (mListener != null) {
            mListener.onCheck(isChecked());
        }
        return handled;
    }
}
