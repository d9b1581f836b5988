/*
 * Tests the third tab, the list of chat rooms, and the badge on its tab icon, against a stub
 * server where Taro is logged in before each test. talkFrom has other users open rooms with Taro,
 * badge reads the badge text from a private BadgeImageView field by reflection, and talks polls
 * until the list shows an expected number of rows. The main test covers listing, opening, row
 * reuse, deletion through a confirmation dialog, pull-to-refresh and the badge clearing once every
 * room is read. The second test covers the empty state.
 */
package jp.bralevio.magicaltalk.fragment;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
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

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import jp.bralevio.magicaltalk.Api;
import jp.bralevio.magicaltalk.R;
import jp.bralevio.magicaltalk.Touch;
import jp.bralevio.magicaltalk.Views;
import jp.bralevio.magicaltalk.Wait;
import jp.bralevio.magicaltalk.activity.ConversationActivity;
import jp.bralevio.magicaltalk.activity.MainActivity;
import jp.bralevio.magicaltalk.api.SessionStore;
import jp.bralevio.magicaltalk.common.ChatRoom;
import jp.bralevio.magicaltalk.common.User;
import jp.bralevio.magicaltalk.ui.BadgeImageView;
import stubserver.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class TalkTabFragmentTest {
    private ApiServer mServer;
    /**
     * The logged-in user; every room in these tests is opened with with_user_id set to this id.
     */
    private User mMe;

    @Before
    public void setUp() throws Exception {
        mServer = ApiServer.start();
        mMe = Api.login(mServer, new SessionStore(RuntimeEnvironment.getApplication()), "nickname=Taro&age=30&gender=0");
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    /** Another user opens a room with me and, if given, writes in it. */
    private void talkFrom(String nickname, String text) throws Exception {
        String token = Api.newUser(mServer, "nickname=" + nickname + "&age=20&gender=1");
        // The room id from the reply is needed to address the message that may follow.
        int room = Api.call(mServer, "POST", "chat_rooms/new", token, "with_user_id=" + mMe.id).getInt("room_id");
        if (text != null) {
            Api.call(mServer, "POST", "chat_rooms/" + room + "/messages/new", token, "text=" + text);
        }
    }

    private static String badge(MainActivity activity) throws Exception {
        // The third child of the tab bar wraps the BadgeImageView as its first child. A null value
        // is read as no badge, as the empty-state test asserts.
        Field text = BadgeImageView.class.getDeclaredField("mBadgeText");
        text.setAccessible(true);
        return (String) text.get(((ViewGroup) ((ViewGroup) activity.findViewById(R.id.tab_bar)).getChildAt(2)).getChildAt(0));
    }

    /**
     * Checks both the adapter count and the drawn child count, because rows can be in the adapter
     * before the list lays them out.
     */
    private static ListView talks(final MainActivity activity, final int count) {
        Wait.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                ListView list = (ListView) activity.findViewById(R.id.talk_list_view);
                return list != null && list.getAdapter().getCount() == count && list.getChildCount() == count;
            }
        });
        return (ListView) activity.findViewById(R.id.talk_list_view);
    }

    @Test
    public void listsOpensAndDeletesRoomsAndBadgesTheUpdatedOnes() throws Exception {
        // A room with no other member in it.
        String token = new SessionStore(RuntimeEnvironment.getApplication()).getAccessToken();
        // The token is read back from the store that Api.login filled in setUp.
        Api.call(mServer, "POST", "chat_rooms/new", token, "with_user_id=" + mMe.id);
        talkFrom("Hanako", "hi");
        talkFrom("Jiro", null);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        final MainActivity activity = main.get();
        // Of the three rooms only Hanako's holds a message, so the badge is expected to read "1".
        Wait.until(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return "1".equals(badge(activity));
            }
        });

        ((ViewGroup) activity.findViewById(R.id.tab_bar)).getChildAt(2).performClick();
        // Three rows: the room with nobody else, Hanako's and Jiro's.
        ListView list = talks(activity, 3);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.no_talk_layout).getVisibility());
        View hanako = Views.row(list, "Hanako");
        assertNotNull(Views.withText(hanako, "hi"));
        assertEquals(R.drawable.profile_setting_placeholder_normal,
                shadowOf(((ImageView) hanako.findViewById(R.id.chatRoom_image)).getDrawable()).getCreatedFromResId());

        // The conversation gets the room as JSON, including its last message.
        list.performItemClick(hanako, list.indexOfChild(hanako), 0);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ConversationActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("hi", new Gson().fromJson(intent.getStringExtra("room"), ChatRoom.class).last_message.text);

        // The room with nobody else shows the placeholder and no name, and opens untitled.
        View alone = null;
        // The room with no other member is the only row whose name text is empty.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((TextView) list.getChildAt(i).findViewById(R.id.chatRoom_textName)).getText().length() == 0) {
                alone = list.getChildAt(i);
            }
        }
        assertEquals(R.drawable.profile_setting_placeholder_normal,
                shadowOf(((ImageView) alone.findViewById(R.id.chatRoom_image)).getDrawable()).getCreatedFromResId());
        list.performItemClick(alone, list.indexOfChild(alone), 0);
        // The conversation is built only to read its title, and is then paused and destroyed so it
        // does not stay alive.
        ActivityController<ConversationActivity> talk = Robolectric.buildActivity(ConversationActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
        assertEquals("", ((TextView) talk.get().findViewById(R.id.title)).getText().toString());
        talk.pause().destroy();

        View jiro = Views.row(list, "Jiro");
        // Hanako's row, reused for Jiro's room without a message, keeps none of her text.
        View reused = list.getAdapter().getView(list.getPositionForView(jiro), hanako, list);
        assertEquals("", ((TextView) reused.findViewById(R.id.chatRoom_textWord)).getText().toString());
        // A long press asks for confirmation, and OK deletes the room. Both the list and the
        // server drop from three rooms to two.
        list.getOnItemLongClickListener().onItemLongClick(list, jiro, list.indexOfChild(jiro), 0);
        Dialog ask = ShadowDialog.getLatestDialog();
        Views.withText(ask.getWindow().getDecorView(), "OK").performClick();
        list = talks(activity, 2);
        assertEquals(2, mServer.rooms.size());

        talkFrom("Saburo", "yo");
        // Scrolls to the top so that the downward drag is read as pull-to-refresh.
        list.setSelection(0);
        // Drags from 10% to 90% of the layout's height; afterwards Saburo's new room is expected
        // as a third row.
        Touch.drag(activity.findViewById(R.id.talk_swipelayout), 0.1f, 0.9f);
        Views.row(talks(activity, 3), "Saburo");

        // Once the rooms are read the badge clears on coming back.
        for (Integer room : mServer.rooms.keySet()) {
            Api.call(mServer, "GET", "chat_rooms/" + room + "/messages", new SessionStore(activity).getAccessToken(), null);
        }
        // Pausing and resuming makes the tab fetch the badge again, which should now be gone.
        main.pause().resume();
        Wait.until(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return badge(activity) == null;
            }
        });
    }

    @Test
    public void withoutRoomsShowsTheEmptyStateAndNoBadge() throws Exception {
        // setUp only logs in and opens no rooms, so the list is empty.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewGroup) activity.findViewById(R.id.tab_bar)).getChildAt(2).performClick();
        Wait.settle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.no_talk_layout).getVisibility());
        assertEquals(0, ((ListView) activity.findViewById(R.id.talk_list_view)).getAdapter().getCount());
        assertNull(badge(activity));
    }
}
