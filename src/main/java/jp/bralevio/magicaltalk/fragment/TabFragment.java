package jp.bralevio.magicaltalk.fragment;

import android.app.Fragment;

/**
 * A page of the main screen's tabs: its title and its tab bar icons.
 */
public abstract class TabFragment extends Fragment {

    public abstract String getTitle();

    /**
     * Drawable ids. MainActivity shows the selected one only for the current tab.
     */
    public abstract int getIconId();

    public abstract int getIconSelectedId();
}
