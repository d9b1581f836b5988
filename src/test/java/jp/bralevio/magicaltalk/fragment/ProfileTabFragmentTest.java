/*
 * Exercises the fourth tab, which shows the logged-in user's profile, and the profile screen for
 * another user, against a fresh stub server. A SessionStore on the application context is what
 * Api.login signs users into. The first test checks the own-profile fields, then checks that the
 * icon dialog, the settings menu and the footprints button each start their screen, and follows
 * the footprint list into a profile. The second opens another user's page directly, checks that
 * the visit is recorded, starts a talk and blocks through a confirmation screen. The third starts
 * logged out and expects a login during a pause to send the app back to the first tab.
 */
package jp.bralevio.magicaltalk.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import jp.bralevio.magicaltalk.Api;
import jp.bralevio.magicaltalk.R;
import jp.bralevio.magicaltalk.Views;
import jp.bralevio.magicaltalk.Wait;
import jp.bralevio.magicaltalk.activity.BlockActivity;
import jp.bralevio.magicaltalk.activity.ConversationActivity;
import jp.bralevio.magicaltalk.activity.FootPrintsActivity;
import jp.bralevio.magicaltalk.activity.MainActivity;
import jp.bralevio.magicaltalk.activity.ProfileActivity;
import jp.bralevio.magicaltalk.activity.ProfileSettingActivity;
import jp.bralevio.magicaltalk.activity.SettingsActivity;
import jp.bralevio.magicaltalk.api.SessionStore;
import jp.bralevio.magicaltalk.common.User;
import stubserver.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class ProfileTabFragmentTest {
    private ApiServer mServer;
    /**
     * Tests that log in through this store see their own profile on the tab; the test that never
     * logs in sees the register button instead.
     */
    private SessionStore mStore;

    @Before
    public void setUp() throws Exception {
        mServer = ApiServer.start();
        mStore = new SessionStore(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Takes the next started intent off the queue, so consecutive calls check successive launches
     * in order; fails when nothing was started.
     */
    private static Intent started(Activity activity, Class<?> expected) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /**
     * Index 3 of the tab bar is the profile tab. Wait.settle lets pending work finish before the
     * caller reads the views.
     */
    private static MainActivity profileTab() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewGroup) activity.findViewById(R.id.tab_bar)).getChildAt(3).performClick();
        Wait.settle();
        return activity;
    }

    @Test
    public void ownPageShowsTheProfileAndLeadsToSettingsEditingAndFootprints() throws Exception {
        User me = Api.login(mServer, mStore, "nickname=Taro&age=30&gender=0&place=Osaka&biography=Hi there");
        String hanako = Api.newUser(mServer, "nickname=Hanako&age=25&gender=1");
        // Hanako fetching Taro's profile leaves the single footprint that the footprints grid
        // lists further down.
        Api.call(mServer, "GET", "users/" + me.id, hanako, null);
        MainActivity activity = profileTab();
        assertEquals("Taro", text(activity, R.id.name));
        assertEquals("Age:30", text(activity, R.id.textAge));
        // Taro has gender=0 and gets the light-blue age background, unlike Hanako's light-pink one
        // in the next test.
        assertEquals(R.drawable.lightblue_radius, shadowOf(activity.findViewById(R.id.textAge).getBackground()).getCreatedFromResId());
        assertEquals("Osaka", text(activity, R.id.place));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pin_location).getVisibility());
        assertEquals("Hi there", text(activity, R.id.biography));
        assertEquals("Online", text(activity, R.id.time_text));

        activity.findViewById(R.id.profile_icon).performClick();
        // Item 1 of the dialog opened from the profile icon leads to profile editing.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        started(activity, ProfileSettingActivity.class);

        shadowOf(activity).clickMenuItem(R.id.action_settings);
        started(activity, SettingsActivity.class);

        activity.findViewById(R.id.btn_foot_print).performClick();
        // The started intent is used to build a real FootPrintsActivity, so its grid loads from
        // the server and can be tapped.
        final Activity footprints = Robolectric.buildActivity(FootPrintsActivity.class, started(activity, FootPrintsActivity.class)).setup().get();
        // Exactly one row is expected, for Hanako's visit.
        Wait.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((GridView) footprints.findViewById(R.id.grid_view)).getChildCount() == 1;
            }
        });
        GridView grid = (GridView) footprints.findViewById(R.id.grid_view);
        grid.performItemClick(Views.row(grid, "Hanako"), 0, 0);
        Intent profile = started(footprints, ProfileActivity.class);
        assertEquals("Hanako", new Gson().fromJson(profile.getStringExtra("user"), User.class).nickname);
    }

    @Test
    public void anotherUsersPageStartsATalkAndBlocks() throws Exception {
        User me = Api.login(mServer, mStore, "nickname=Taro&age=30&gender=0");
        String token = Api.newUser(mServer, "nickname=Hanako&age=25&gender=1&place=Kyoto");
        // The server's tokens map turns an access token into a user id, and that id keys its
        // users, footprints and blocks maps.
        final String hanakoId = mServer.tokens.get(token);
        // The profile screen takes the user as JSON in the "user" extra, the same form the
        // discover and footprint grids pass on.
        Intent open = new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class)
                .putExtra("user", new Gson().toJson(mServer.users.get(hanakoId)));
        final Activity activity = Robolectric.buildActivity(ProfileActivity.class, open).setup().get();
        assertEquals("Hanako", text(activity, R.id.name));
        assertEquals(R.drawable.lightpink_redius, shadowOf(activity.findViewById(R.id.textAge).getBackground()).getCreatedFromResId());
        // On another user's page this button reads "Start talking" instead of leading to
        // footprints.
        assertEquals("Start talking", text(activity, R.id.btn_foot_print));
        // Looking at a profile leaves a footprint.
        Wait.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return mServer.footprints.containsKey(hanakoId);
            }
        });
        // The first visitor recorded for Hanako is Taro, who is logged in.
        assertEquals(me.id, mServer.footprints.get(hanakoId).get(0));

        activity.findViewById(R.id.btn_foot_print).performClick();
        // The conversation screen is only started after the server replies, so the test polls
        // before taking the intent.
        Wait.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(activity).peekNextStartedActivity() != null;
            }
        });
        started(activity, ConversationActivity.class);

        shadowOf(activity).clickMenuItem(R.id.action_settings);
        // Item 0 of the menu's dialog starts the block confirmation for a result.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        Intent block = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(BlockActivity.class.getName(), block.getComponent().getClassName());
        // The confirmation screen is built from that intent. The test waits for it to finish
        // before checking the toast and the server's block list.
        final Activity confirm = Robolectric.buildActivity(BlockActivity.class, block).setup().get();
        confirm.findViewById(R.id.report_report).performClick();
        Wait.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return confirm.isFinishing();
            }
        });
        assertEquals("Blocked @Hanako", ShadowToast.getTextOfLatestToast());
        assertTrue(mServer.blocks.get(me.id).contains(hanakoId));
    }

    @Test
    public void withoutALoginRegistersAndReturnsToTheFirstTab() throws Exception {
        // Kept as a controller so the activity can be paused and resumed around the login.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        ((ViewGroup) main.get().findViewById(R.id.tab_bar)).getChildAt(3).performClick();
        Wait.settle();
        main.get().findViewById(R.id.register_btn).performClick();
        started(main.get(), ProfileSettingActivity.class);

        // Logging in while the activity is paused, as if registration finished on the other
        // screen. On resume the app is expected to show the Timeline title and its list.
        main.pause();
        Api.login(mServer, mStore, "nickname=Taro&age=30&gender=0");
        main.resume();
        Wait.settle();
        assertEquals("Timeline", main.get().getActionBar().getTitle());
        assertNotNull(main.get().findViewById(R.id.list_view));
    }
}
