/*
 * Adds no behaviour of its own: each constructor passes straight to MessageLayout, giving layouts
 * a separate type that reuses all of its binding.
 */
package jp.bralevio.magicaltalk.ui;

import android.content.Context;
import android.util.AttributeSet;

public class SelfMessageLayout extends MessageLayout {

    public SelfMessageLayout(Context context) {
        this(context, null);
    }

    public SelfMessageLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SelfMessageLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

}
