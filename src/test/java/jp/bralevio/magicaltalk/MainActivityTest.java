/*
 * Checks the main screen under Robolectric against an ApiServer started before and stopped after
 * each test. It checks that MainActivity opens with four tabs titled in order and shows list_view.
 * Tapping the third tab must replace that list with a visible talk list and retitle the action
 * bar. Wait.settle runs the main looper between steps so that queued work and request answers are
 * handled before anything is checked.
 */
package jp.bralevio.magicaltalk;

import android.view.View;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import jp.bralevio.magicaltalk.activity.MainActivity;
import stubserver.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private ApiServer mServer;

    @Before
    public void setUp() throws Exception {
        // The server is up before the activity is built, so any request made at launch has
        // something to answer it.
        mServer = ApiServer.start();
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    @Test
    public void startsWithFourTabsAndSwitchesToTalk() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup tabBar = (ViewGroup) activity.findViewById(R.id.tab_bar);
        String[] titles = {"Timeline", "Discover", "Talk", "Profile"};
        assertEquals(titles.length, tabBar.getChildCount());
        for (int i = 0; i < titles.length; i++) {
            assertNotNull(Views.withText(tabBar.getChildAt(i), titles[i]));
        }
        // Runs the looper so that work queued at launch is done before list_view is looked up.
        Wait.settle();
        assertNotNull(activity.findViewById(R.id.list_view));

        // Index 2 is the tab checked above to read "Talk".
        tabBar.getChildAt(2).performClick();
        Wait.settle();
        View talkList = activity.findViewById(R.id.talk_list_view);
        assertNotNull(talkList);
        assertEquals(View.VISIBLE, talkList.getVisibility());
        // The list must be gone from the hierarchy, not just hidden, so switching tabs replaces
        // the content rather than stacking it.
        assertNull(activity.findViewById(R.id.list_view));
        assertEquals("Talk", activity.getActionBar().getTitle());
    }
}
