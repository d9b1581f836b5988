/*
 * Checks SettingsActivity's expandable list. It checks that each row's tap starts the screen or
 * intent it names, and that the web pages load the right file under their title. It checks that a
 * row view the adapter reuses shows a subtitle again, and that the notification box reads and
 * writes the SessionStore flag. tap() clicks a row by its text and returns the next intent
 * started.
 */
package jp.bralevio.magicaltalk.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ExpandableListView;

import com.gc.materialdesign.views.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import jp.bralevio.magicaltalk.R;
import jp.bralevio.magicaltalk.Views;
import jp.bralevio.magicaltalk.Wait;
import jp.bralevio.magicaltalk.api.SessionStore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * An 800dp-tall screen lays out every row as a list child, which Views.row needs to find them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class SettingsActivityTest {

    /**
     * Builds the screen and runs the looper so the list has its rows before they are searched.
     */
    private static Activity settings() {
        Activity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Wait.settle();
        return activity;
    }

    /** Taps the row that shows the text; returns what it started. */
    private static Intent tap(Activity activity, String text) {
        ExpandableListView list = (ExpandableListView) activity.findViewById(R.id.list);
        View row = Views.row(list, text);
        // getPositionForView gives the row's flat position, which the list's click handling uses
        // to find what was tapped.
        list.performItemClick(row, list.getPositionForView(row), 0);
        // Reads the next started intent, so each tap is paired with what it started.
        return shadowOf(activity).getNextStartedActivity();
    }

    private static CheckBox notificationBox(Activity activity) {
        View row = Views.row((ExpandableListView) activity.findViewById(R.id.list), "Notifications");
        // The box sits inside the Notifications row, not in the activity's own layout.
        return (CheckBox) row.findViewById(R.id.checkBox_notif);
    }

    @Test
    public void rowsOpenWhatTheySay() {
        Activity activity = settings();
        for (String group : new String[]{"Profile", "Notification", "Others"}) {
            assertNotNull(Views.withText(activity.findViewById(R.id.list), group));
        }
        assertEquals(ProfileSettingActivity.class.getName(), tap(activity, "Profile settings").getComponent().getClassName());

        Intent review = tap(activity, "Review on the store");
        assertEquals(Intent.ACTION_VIEW, review.getAction());
        // The store link names the app's package id.
        assertEquals("market://details?id=jp.bralevio.magicaltalk", review.getDataString());

        Intent recommend = tap(activity, "Recommend MagicalTalk");
        assertEquals(Intent.ACTION_CHOOSER, recommend.getAction());
        // The chooser wraps the share intent under EXTRA_INTENT, where the shared text is read.
        Intent share = recommend.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("?id=jp.bralevio.magicaltalk"));

        for (String page : new String[]{"Terms of use", "Privacy policy"}) {
            Intent intent = tap(activity, page);
            // The intent from each page row is fed to WebViewActivity to check its title and the
            // URL it loads.
            Activity web = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
            assertEquals(page, web.getActionBar().getTitle());
            String url = shadowOf((WebView) web.findViewById(R.id.setting_webview)).getLastLoadedUrl();
            assertTrue(url, url.endsWith(page.equals("Terms of use") ? "term-of-use.html" : "privacy-policy.html"));
        }

        // A row without a subtitle, reused for one with a subtitle, shows it again.
        ExpandableListView list = (ExpandableListView) activity.findViewById(R.id.list);
        View noSubtitle = Views.row(list, "Review on the store");
        // The row is passed back as convertView, so the adapter reuses it for group 0, child 0.
        View reused = list.getExpandableListAdapter().getChildView(0, 0, false, noSubtitle, list);
        assertEquals(View.VISIBLE, reused.findViewById(R.id.sub_text).getVisibility());
    }

    @Test
    public void notificationBoxStoresItsStateAndShowsItAgain() {
        SessionStore store = new SessionStore(RuntimeEnvironment.getApplication());
        // The flag is stored before the screen opens, so the box must start checked from the
        // store.
        store.setNotification(true);
        Activity activity = settings();
        CheckBox box = notificationBox(activity);
        assertTrue(box.isCheck());
        box.performClick();
        assertFalse(store.useNotification());

        // A freshly built screen reads the cleared flag back unchecked.
        assertFalse(notificationBox(settings()).isCheck());
    }
}
