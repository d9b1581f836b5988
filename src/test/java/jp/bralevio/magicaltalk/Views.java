package jp.bralevio.magicaltalk;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Finds what a user would find on screen: the view that shows a text.
 */
public final class Views {

    /**
     * Searches depth-first and returns the first view in child order. The whole text must match
     * exactly and case-sensitively. Returns null when nothing matches.
     */
    public static View withText(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The child row of a list that shows the text. */
    public static View row(ViewGroup list, String text) {
        // Looks only at the list's current children, that is the rows laid out now. A row scrolled
        // off screen is not found, and the miss throws AssertionError.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (withText(list.getChildAt(i), text) != null) return list.getChildAt(i);
        }
        throw new AssertionError("no row " + text);
    }
}
