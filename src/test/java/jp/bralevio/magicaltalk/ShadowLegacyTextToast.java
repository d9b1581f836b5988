package jp.bralevio.magicaltalk;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/**
 * Host fidelity for every Robolectric run (robolectric.properties): for apps that target below API
 * 30, as this one does, the platform's Toast.makeText gives a LinearLayout whose first child is the
 * TextView; Robolectric's own shadow gives no view.
 */
@Implements(Toast.class)
public class ShadowLegacyTextToast extends ShadowToast {

    /**
     * The message TextView is the layout's first and only child, as with the platform's layout.
     * The text is set on both the view and the toast, so a reader of either one gets it.
     */
    @Implementation
    protected static Toast makeText(Context context, CharSequence text, int duration) {
        Toast toast = new Toast(context);
        LinearLayout layout = new LinearLayout(context);
        TextView message = new TextView(context);
        message.setText(text);
        layout.addView(message);
        toast.setView(layout);
        toast.setText(text);
        toast.setDuration(duration);
        return toast;
    }
}
