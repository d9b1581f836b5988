/*
 * Tests the first tab's timeline against a stub server holding one user, Hanako, created before
 * each test. Posts are made through the API with post. timeline waits until the adapter count
 * equals the expected rows plus any footer, and a footer is present while more pages remain. The
 * tests cover paging with interleaved banners, pull-to-refresh, the profile requirement before
 * posting, and posting when the writing screen is stopped before the reply. They also cover
 * reporting or cancelling a report, and starting a chat from a post, which reuses the room once it
 * is stored in the session.
 */
package jp.bralevio.magicaltalk.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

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
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import jp.bralevio.magicaltalk.Api;
import jp.bralevio.magicaltalk.R;
import jp.bralevio.magicaltalk.Touch;
import jp.bralevio.magicaltalk.Views;
import jp.bralevio.magicaltalk.Wait;
import jp.bralevio.magicaltalk.activity.ConversationActivity;
import jp.bralevio.magicaltalk.activity.MainActivity;
import jp.bralevio.magicaltalk.activity.PostTextActivity;
import jp.bralevio.magicaltalk.activity.ProfileSettingActivity;
import jp.bralevio.magicaltalk.activity.ReportActivity;
import jp.bralevio.magicaltalk.api.SessionStore;
import jp.bralevio.magicaltalk.common.ChatRoom;
import jp.bralevio.magicaltalk.common.Post;
import stubserver.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class TimelineTabFragmentTest {
    private ApiServer mServer;
    private SessionStore mStore;
    /**
     * Hanako's access token as returned by Api.newUser, used to post as her.
     */
    private String mHanako;

    @Before
    public void setUp() throws Exception {
        mServer = ApiServer.start();
        mStore = new SessionStore(RuntimeEnvironment.getApplication());
        mHanako = Api.newUser(mServer, "nickname=Hanako&age=25&gender=1");
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    private void post(String token, String text) throws Exception {
        Api.call(mServer, "POST", "posts/new", token, "text=" + text);
    }

    /**
     * The adapter count includes footers, so they are added to rows. Unlike the other tabs'
     * helpers, the drawn child count is not checked.
     */
    private static ListView timeline(final Activity activity, final int rows) {
        Wait.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                ListView list = (ListView) activity.findViewById(R.id.list_view);
                return list.getAdapter().getCount() == rows + list.getFooterViewsCount();
            }
        });
        return (ListView) activity.findViewById(R.id.list_view);
    }

    @Test
    public void pagesFiftyAtATimeWithABannerEveryFifteenRowsAndRefreshes() throws Exception {
        // post60 is the newest and is listed first.
        for (int i = 1; i <= 60; i++) post(mHanako, "post" + i);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // 50 posts and banners at rows 0, 15, 30 and 45.
        ListView list = timeline(activity, 54);
        // Banner rows have no item, so getItem returns null; row 15 is the second banner.
        assertNull(list.getAdapter().getItem(15));
        // Row 0 is a banner, so rows 1 to 14 hold post60 down to post47. After the banner at row
        // 15, row 16 continues with post46.
        assertEquals("post60", ((Post) list.getAdapter().getItem(1)).text);
        assertEquals("post47", ((Post) list.getAdapter().getItem(14)).text);
        assertEquals("post46", ((Post) list.getAdapter().getItem(16)).text);
        // One footer, because 10 of the 60 posts are not loaded yet.
        assertEquals(1, list.getFooterViewsCount());
        // A tap on a banner is the banner's, not the list's.
        Touch.tap(list.getChildAt(0));
        // Nothing is started, so the tap did not reach the list's item handling.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Drags upward until the list cannot scroll further, capped at 30 drags. The extra drag at
        // the bottom is what brings in the remaining ten posts.
        for (int i = 0; i < 30 && list.canScrollVertically(1); i++) {
            Touch.drag(list, 0.9f, 0.1f);
        }
        Touch.drag(list, 0.9f, 0.1f);
        // All 60, with a fifth banner at row 60.
        list = timeline(activity, 65);
        // Banners sit every 15 rows (0, 15, 30, 45, 60), giving 60 posts plus 5 banners, or 65
        // rows. The oldest post, post1, ends at row 64.
        assertNull(list.getAdapter().getItem(60));
        assertEquals("post1", ((Post) list.getAdapter().getItem(64)).text);
        // With every post loaded, the footer is gone.
        assertEquals(0, list.getFooterViewsCount());

        // After a refresh the first page is loaded again: 50 posts plus 4 banners, or 54 rows,
        // with post61 now at row 1.
        post(mHanako, "post61");
        list.setSelection(0);
        Wait.settle();
        Touch.drag(activity.findViewById(R.id.swipelayout), 0.1f, 0.9f);
        list = timeline(activity, 54);
        assertEquals("post61", ((Post) list.getAdapter().getItem(1)).text);
    }

    @Test
    public void postingNeedsAProfileFirst() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Wait.settle();
        activity.findViewById(R.id.fab).performClick();
        // Nobody is logged in for this test, so posting is refused.
        assertEquals("Set up your profile first", ShadowToast.getTextOfLatestToast());
        assertEquals(ProfileSettingActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void postsATextThatTheTimelineThenShows() throws Exception {
        Api.login(mServer, mStore, "nickname=Taro&age=30&gender=0");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        Wait.settle();
        main.get().findViewById(R.id.fab).performClick();
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(PostTextActivity.class.getName(), intent.getComponent().getClassName());

        // The main activity is paused while the writing screen is in front.
        main.pause();
        ActivityController<PostTextActivity> writing = Robolectric.buildActivity(PostTextActivity.class, intent).setup();
        final Activity write = writing.get();
        ((EditText) write.findViewById(R.id.post_text)).setText("Hello all");
        write.findViewById(R.id.post_btn).performClick();
        // Leaving before the reply comes: the reply still closes the screen and its progress.
        writing.pause().stop().saveInstanceState(new Bundle());
        // The screen has been stopped and its state saved, yet it is still expected to finish once
        // the reply arrives.
        Wait.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return write.isFinishing();
            }
        });
        main.resume();
        // Two rows: the banner at row 0 and Taro's post.
        ListView list = timeline(main.get(), 2);
        assertEquals("Hello all", ((Post) list.getAdapter().getItem(1)).text);
        assertEquals("Taro", ((Post) list.getAdapter().getItem(1)).user.nickname);
        // No chat or report on one's own post.
        assertEquals(View.GONE, Views.row(list, "Hello all").findViewById(R.id.timeline_chat_btn).getVisibility());
        assertEquals(View.GONE, Views.row(list, "Hello all").findViewById(R.id.timeline_report_btn).getVisibility());
        // The post's image falls back to the timeline placeholder.
        assertEquals(R.drawable.ic_placeholder_timeline,
                shadowOf(((ImageView) Views.row(list, "Hello all").findViewById(R.id.image)).getDrawable()).getCreatedFromResId());

        // A post by a user without a gender, drawn into this reused row, shows its own text and
        // buttons.
        post(Api.newUser(mServer, "nickname=Ken&age=20"), "No gender");
        list.setSelection(0);
        Wait.settle();
        Touch.drag(main.get().findViewById(R.id.swipelayout), 0.1f, 0.9f);
        list = timeline(main.get(), 3);
        // Taro's row is passed as the convert view. Ken's post is at row 1 as the newest, and must
        // replace the text and buttons.
        View reused = list.getAdapter().getView(1, Views.row(list, "Hello all"), list);
        assertNotNull(Views.withText(reused, "No gender"));
        // Ken's post is not Taro's own, so the chat button shows again in the reused row.
        assertEquals(View.VISIBLE, reused.findViewById(R.id.timeline_chat_btn).getVisibility());
    }

    @Test
    public void reportsAPostOrCancels() throws Exception {
        post(mHanako, "spam");
        Api.login(mServer, mStore, "nickname=Taro&age=30&gender=0");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The banner at row 0 plus Hanako's post.
        ListView list = timeline(activity, 2);
        Views.row(list, "spam").findViewById(R.id.timeline_report_btn).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(ReportActivity.class.getName(), intent.getComponent().getClassName());

        // Two screens are built from the same intent. The cancelled one finishes at once; the
        // other finishes only after the report is sent.
        Activity cancelled = Robolectric.buildActivity(ReportActivity.class, intent).setup().get();
        cancelled.findViewById(R.id.report_cancel).performClick();
        assertTrue(cancelled.isFinishing());

        final Activity report = Robolectric.buildActivity(ReportActivity.class, intent).setup().get();
        report.findViewById(R.id.report_report).performClick();
        Wait.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return report.isFinishing();
            }
        });
        assertEquals("Successfully reported", ShadowToast.getTextOfLatestToast());
        assertEquals(1, mServer.reports.size());
        // Each stored report holds the reported post's id at index 1.
        assertEquals(String.valueOf(mServer.posts.get(0).get("id")), mServer.reports.get(0)[1]);
    }

    @Test
    public void chatFromAPostReusesAStoredRoomOrCreatesOne() throws Exception {
        post(mHanako, "hi");
        Api.login(mServer, mStore, "nickname=Taro&age=30&gender=0");
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = timeline(activity, 2);
        // No room is stored in the session yet, so the server creates one before the conversation
        // starts.
        Views.row(list, "hi").findViewById(R.id.timeline_chat_btn).performClick();
        Wait.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(activity).peekNextStartedActivity() != null;
            }
        });
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ConversationActivity.class.getName(), intent.getComponent().getClassName());
        ChatRoom created = new Gson().fromJson(intent.getStringExtra("room"), ChatRoom.class);
        assertEquals(1, mServer.rooms.size());
        assertEquals(mServer.rooms.keySet().iterator().next(), created.id);

        // Its first message stores the room, which then opens without a new one.
        ActivityController<ConversationActivity> talk = Robolectric.buildActivity(ConversationActivity.class, intent).setup();
        ((EditText) talk.get().findViewById(R.id.input_chat_message)).setText("hello");
        talk.get().findViewById(R.id.button_chat_send).performClick();
        // The first message sent from the conversation is what stores the room in the session.
        Wait.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return mStore.getChatRooms() != null;
            }
        });
        talk.pause().destroy();
        // This time the conversation starts without waiting, and the server still holds only one
        // room, so the stored room was reused.
        Views.row(list, "hi").findViewById(R.id.timeline_chat_btn).performClick();
        intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(created.id, new Gson().fromJson(intent.getStringExtra("room"), ChatRoom.class).id);
        assertEquals(1, mServer.rooms.size());
    }
}
