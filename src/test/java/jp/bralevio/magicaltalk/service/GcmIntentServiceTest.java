/*
 * Runs the push-message path end to end under Robolectric against ApiServer. Each test sends a GCM
 * receive broadcast, checks that the receiver started GcmIntentService with a wake lock held, and
 * then runs that service by hand with the same intent. setUp logs Taro in, turns notifications on
 * and has Hanako open a room with him, so chat pushes carry that room's id and their notification
 * is looked up under it. The tests inspect the shadow NotificationManager and the latest shadow
 * wake lock. They poll through Wait, because the service finishes its work after startCommand
 * returns.
 */
package jp.bralevio.magicaltalk.service;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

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
import org.robolectric.shadows.ShadowPowerManager;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import jp.bralevio.magicaltalk.Api;
import jp.bralevio.magicaltalk.Wait;
import jp.bralevio.magicaltalk.activity.ConversationActivity;
import jp.bralevio.magicaltalk.activity.MainActivity;
import jp.bralevio.magicaltalk.api.SessionStore;
import jp.bralevio.magicaltalk.common.ChatRoom;
import jp.bralevio.magicaltalk.common.User;
import stubserver.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GcmIntentServiceTest {
    private ApiServer mServer;
    private Application mApp;
    private NotificationManager mNotifications;
    /**
     * Id of the Taro–Hanako room; chat pushes carry it, and the service posts their notification
     * under it as the notification id.
     */
    private int mRoomId;
    /**
     * URL of the one icon setUp adds to the server, built from the API endpoint by swapping its
     * /v1 part for /icons/0.jpg.
     */
    private String mIcon;

    @Before
    public void setUp() throws Exception {
        mServer = ApiServer.start();
        mApp = RuntimeEnvironment.getApplication();
        mNotifications = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        SessionStore store = new SessionStore(mApp);
        User me = Api.login(mServer, store, "nickname=Taro&age=30&gender=0");
        // Notifications must be on for a chat push to post anything; the third test turns this off
        // to check the opposite.
        store.setNotification(true);
        String hanako = Api.newUser(mServer, "nickname=Hanako&age=25&gender=1");
        // Hanako's token creates the room with Taro's id, so Taro, who is logged in through the
        // store, is the recipient of the pushes.
        mRoomId = Api.call(mServer, "POST", "chat_rooms/new", hanako, "with_user_id=" + me.id).getInt("room_id");
        mIcon = mServer.getEndpoint().replace("/v1", "/icons/0.jpg");
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // An 8 by 8 JPEG, so a large icon 8 px wide later proves the fetched icon was used rather
        // than the 48 px placeholder.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        mServer.icons.add(jpeg.toByteArray());
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    /** What the push service delivers: the broadcast, then the service the receiver started. */
    private void push(Intent message) {
        // The GCM receive action and this app's package make the ordered broadcast reach the app's
        // own receiver.
        message.setAction("com.google.android.c2dm.intent.RECEIVE").setPackage(mApp.getPackageName());
        mApp.sendOrderedBroadcast(message, null);
        Wait.settle();
        // Robolectric records services started through startService without running them, so the
        // intent is taken from the shadow, together with any extras the receiver added, and the
        // service is built from it below.
        Intent service = shadowOf(mApp).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), service.getComponent().getClassName());
        // The receiver must already hold the wake lock before the service runs; the tests later
        // check that the service lets it go.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        // startCommand(0, 1) delivers the intent with no flags and start id 1.
        Robolectric.buildService(GcmIntentService.class, service).create().startCommand(0, 1);
    }

    private Intent chat(String text, String icon) throws Exception {
        // The push body travels as JSON text in the default extra, with the sender id in from.
        JSONObject payload = new JSONObject().put("message", text).put("user_icon", icon).put("room_id", mRoomId);
        return new Intent().putExtra("default", payload.toString()).putExtra("from", "100000000001");
    }

    private Notification notification(final int id) {
        // Polls because the notification appears only after the service's background work; the id
        // is the room id for chat pushes and 0 for send errors.
        Wait.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(mNotifications).getNotification(id) != null;
            }
        });
        return shadowOf(mNotifications).getNotification(id);
    }

    @Test
    public void aChatMessageBecomesANotificationThatOpensItsRoom() throws Exception {
        push(chat("Hello Taro", mIcon));
        // The wake lock is held while the icon and the room are still being fetched.
        Thread.sleep(1000);
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        Notification notification = notification(mRoomId);
        assertEquals("MagicalTalk", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Hello Taro", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The sound URI names resource 0x7f0601ce, which is 2131100110 in decimal; the next line
        // checks that this id is raw/notification_sound.
        assertEquals("android.resource://jp.bralevio.magicaltalk/2131100110", notification.sound.toString());
        assertEquals("jp.bralevio.magicaltalk:raw/notification_sound", mApp.getResources().getResourceName(0x7f0601ce));
        // A width of 8 px means the 8 by 8 JPEG fetched from mIcon became the large icon.
        assertEquals(8, notification.getLargeIcon().loadDrawable(mApp).getIntrinsicWidth());
        // The service must release the wake lock once its work is done; this waits for that.
        Wait.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !ShadowPowerManager.getLatestWakeLock().isHeld();
            }
        });

        // The saved intent of the content PendingIntent shows where a tap leads:
        // ConversationActivity, with the room passed as Gson JSON under room.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(ConversationActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(Integer.valueOf(mRoomId), new Gson().fromJson(open.getStringExtra("room"), ChatRoom.class).id);
    }

    @Test
    public void anIconThatFailsToLoadGivesThePlaceholder() throws Exception {
        push(chat("No icon", mIcon.replace("0.jpg", "9.jpg")));
        // No icon 9.jpg was added to the server, so the fetch fails and a 48 px placeholder takes
        // the icon's place.
        assertEquals(48, notification(mRoomId).getLargeIcon().loadDrawable(mApp).getIntrinsicWidth());
    }

    @Test
    public void noNotificationWhenTurnedOffOrTheRoomIsOpen() throws Exception {
        SessionStore store = new SessionStore(mApp);
        store.setNotification(false);
        push(chat("Quiet", ""));
        // The sleep and settle give the service time to finish; it must release the wake lock even
        // though it shows nothing.
        Thread.sleep(1000);
        Wait.settle();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        // Switched back on so that each later push is dropped for its own reason and not this one.
        store.setNotification(true);

        // A message without its payload is dropped, and the wake lock released.
        push(new Intent().putExtra("from", "100000000001"));
        Thread.sleep(1000);
        Wait.settle();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

        JSONObject rooms = Api.call(mServer, "GET", "chat_rooms", store.getAccessToken(), null);
        // Taro has only the room from setUp, so the first listed room is the one the next push
        // targets.
        Intent room = new Intent(mApp, ConversationActivity.class).putExtra("room", rooms.getJSONArray("chat_rooms").getJSONObject(0).toString());
        // setup() takes the activity through create, start and resume, so this room is on screen
        // while the push arrives.
        ActivityController<ConversationActivity> open = Robolectric.buildActivity(ConversationActivity.class, room).setup();
        push(chat("You see me already", ""));
        Thread.sleep(1000);
        Wait.settle();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        // Pausing and destroying the activity closes the room before the last push.
        open.pause().destroy();

        // A message in another room still comes through, after any that should not have.
        String jiro = Api.newUser(mServer, "nickname=Jiro&age=40&gender=0");
        // mServer.tokens maps Taro's access token to his user id, so Jiro's new room is with Taro.
        int other = Api.call(mServer, "POST", "chat_rooms/new", jiro, "with_user_id=" + mServer.tokens.get(store.getAccessToken())).getInt("room_id");
        JSONObject payload = new JSONObject().put("message", "Elsewhere").put("user_icon", "").put("room_id", other);
        // This push has no from extra; the payload alone must be enough for a notification.
        push(new Intent().putExtra("default", payload.toString()));
        notification(other);
        // Exactly one notification, the one under the other room's id, shows that none of the
        // three earlier pushes posted anything.
        assertEquals(1, shadowOf(mNotifications).getAllNotifications().size());
    }

    @Test
    public void aSendErrorGivesAPlainNotificationThatOpensTheApp() {
        // A send_error message has no chat payload; the test checks only that the text starts with
        // Send error:.
        push(new Intent().putExtra("message_type", "send_error").putExtra("error", "SERVICE_NOT_AVAILABLE"));
        Notification notification = notification(0);
        assertTrue(notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString().startsWith("Send error: "));
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        // The wake lock is already released when the notification is found, so no wait is needed
        // here.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }
}
