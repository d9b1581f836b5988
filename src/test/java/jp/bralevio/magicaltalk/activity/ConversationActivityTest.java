/*
 * Drives ConversationActivity on a 360x640dp screen against an ApiServer that setUp seeds: Taro
 * logs in through the SessionStore, Hanako is created, Hanako opens a room with Taro and says
 * "hi". The room list fetched as Taro then gives the ChatRoom that open() passes in as JSON. The
 * tests check how rows look for each sender, sending, receiving by polling across pause and
 * resume, that polling holds while the list's last message has no sequence number, and that
 * blocking the friend deletes the room and finishes the screen. shown() waits for a text and
 * returns its row.
 */
package jp.bralevio.magicaltalk.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;

import org.json.JSONObject;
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

import java.util.concurrent.Callable;

import jp.bralevio.magicaltalk.Api;
import jp.bralevio.magicaltalk.R;
import jp.bralevio.magicaltalk.Views;
import jp.bralevio.magicaltalk.Wait;
import jp.bralevio.magicaltalk.adapter.MessagesAdapter;
import jp.bralevio.magicaltalk.api.ConversationManager;
import jp.bralevio.magicaltalk.api.SessionStore;
import jp.bralevio.magicaltalk.common.ChatRoom;
import jp.bralevio.magicaltalk.common.Message;
import jp.bralevio.magicaltalk.common.User;
import jp.bralevio.magicaltalk.ui.MessageLayout;
import jp.bralevio.magicaltalk.ui.SelfMessageLayout;
import stubserver.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class ConversationActivityTest {
    private ApiServer mServer;
    private SessionStore mStore;
    private User mMe;
    /**
     * Hanako's access token: it goes where Api.call takes a token, and mServer.tokens maps it to
     * her user id.
     */
    private String mHanako;
    private ChatRoom mRoom;

    @Before
    public void setUp() throws Exception {
        mServer = ApiServer.start();
        mStore = new SessionStore(RuntimeEnvironment.getApplication());
        mMe = Api.login(mServer, mStore, "nickname=Taro&age=30&gender=0");
        mHanako = Api.newUser(mServer, "nickname=Hanako&age=25&gender=1");
        // Hanako creates the room with Taro, so from Taro's side the friend is Hanako, which the
        // title check relies on.
        int roomId = Api.call(mServer, "POST", "chat_rooms/new", mHanako, "with_user_id=" + mMe.id).getInt("room_id");
        say("hi");
        JSONObject rooms = Api.call(mServer, "GET", "chat_rooms", mStore.getAccessToken(), null);
        // Index 0 is the only room at this point; the id check confirms it is the one just made.
        mRoom = new Gson().fromJson(rooms.getJSONArray("chat_rooms").getJSONObject(0).toString(), ChatRoom.class);
        assertEquals(Integer.valueOf(roomId), mRoom.id);
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    private void say(String text) throws Exception {
        // Posts as Hanako into the first room id the server holds, which is the single room from
        // setUp; callers use it only while that room exists.
        Api.call(mServer, "POST", "chat_rooms/" + mServer.rooms.keySet().iterator().next() + "/messages/new", mHanako, "text=" + text);
    }

    private ActivityController<ConversationActivity> open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ConversationActivity.class);
        // The room goes in as Gson JSON, the same form it was parsed from in setUp.
        intent.putExtra("room", new Gson().toJson(mRoom));
        return Robolectric.buildActivity(ConversationActivity.class, intent).setup();
    }

    /**
     * Waits for any view under list_chat to show the text, then returns the list's direct child
     * row holding it, so callers can check that row's layout class.
     */
    private static View shown(final ConversationActivity activity, final String text) {
        Wait.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Views.withText(activity.findViewById(R.id.list_chat), text) != null;
            }
        });
        return Views.row((ListView) activity.findViewById(R.id.list_chat), text);
    }

    @Test
    public void talksWithTheFriendAndReceivesTheirMessagesByPolling() throws Exception {
        ActivityController<ConversationActivity> controller = open();
        final ConversationActivity activity = controller.get();
        assertEquals("Hanako", ((TextView) activity.findViewById(R.id.title)).getText().toString());
        // The room counts as the live session once the activity is set up; pausing clears this
        // below.
        assertTrue(ConversationManager.newInstance(activity).isSession(mRoom.id));

        View theirs = shown(activity, "hi");
        // The friend's message uses a plain MessageLayout with an image view, not the layout for
        // one's own messages.
        assertFalse(theirs instanceof SelfMessageLayout);
        assertNotNull(((MessageLayout) theirs).getImageView());

        View send = activity.findViewById(R.id.button_chat_send);
        // Send stays disabled until the input holds text.
        assertFalse(send.isEnabled());
        ((EditText) activity.findViewById(R.id.input_chat_message)).setText("hello");
        assertTrue(send.isEnabled());
        send.performClick();
        assertTrue(shown(activity, "hello") instanceof SelfMessageLayout);
        // Two messages on the server, Hanako's "hi" and this one, so sending reached the server
        // and not only the list.
        assertEquals(2, mServer.rooms.get(mRoom.id).messages.size());

        say("how are you?");
        shown(activity, "how are you?");
        // Three rows ("hi", "hello", "how are you?") means the poll added only the new message and
        // repeated none.
        assertEquals(3, ((ListView) activity.findViewById(R.id.list_chat)).getAdapter().getCount());

        controller.pause();
        assertFalse(ConversationManager.newInstance(activity).isSession(mRoom.id));
        // Polling starts again on coming back, as from the friend's profile.
        controller.resume();
        say("back?");
        shown(activity, "back?");
        controller.pause().destroy();
    }

    @Test
    public void pollingWaitsWhileTheLastMessageHasNoSequenceNumber() throws Exception {
        ActivityController<ConversationActivity> controller = open();
        ConversationActivity activity = controller.get();
        shown(activity, "hi");
        Message unsent = new Message();
        unsent.user_id = mMe.id;
        unsent.text = "draft";
        // The largest int as created_at makes the draft sort last, and its sequence_number is left
        // unset, so the list ends with a message that has none.
        unsent.created_at = Integer.MAX_VALUE;
        ((MessagesAdapter) ((ListView) activity.findViewById(R.id.list_chat)).getAdapter()).add(unsent);
        say("still there?");
        // Four real seconds give any poll time to run before the absence of Hanako's new message
        // is checked.
        Thread.sleep(4000);
        Wait.settle();
        assertNull(Views.withText(activity.findViewById(R.id.list_chat), "still there?"));
        controller.pause().destroy();
    }

    @Test
    public void blockingTheFriendDeletesTheRoomAndCloses() throws Exception {
        ActivityController<ConversationActivity> controller = open();
        final ConversationActivity activity = controller.get();
        activity.findViewById(R.id.chat_block_btn).performClick();
        // Item 0 of the dialog opened by the block button is the block action.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        Wait.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.isFinishing();
            }
        });
        // Taro's entry in blocks must hold Hanako's id, which tokens gives from her token; the
        // room must also be deleted on the server.
        assertTrue(mServer.blocks.get(mMe.id).contains(mServer.tokens.get(mHanako)));
        assertTrue(mServer.rooms.isEmpty());
        controller.pause().destroy();
    }
}
