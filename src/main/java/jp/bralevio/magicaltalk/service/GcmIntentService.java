/*
 * Handles the push intents that GcmBroadcastReceiver passes on and turns chat messages into system
 * notifications. For a regular message it checks the notification setting and whether that room
 * already has a session. It then loads the sender's icon, fetches the chat rooms to find the
 * matching room, and posts a notification that opens it. Send-error and deleted-message types get
 * a plain notification that opens MainActivity. Every path ends in completeWakefulIntent, either
 * directly or from the request callbacks.
 */
package jp.bralevio.magicaltalk.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.gson.Gson;

import jp.bralevio.magicaltalk.R;
import jp.bralevio.magicaltalk.activity.ConversationActivity;
import jp.bralevio.magicaltalk.activity.MainActivity;
import jp.bralevio.magicaltalk.api.APIClient;
import jp.bralevio.magicaltalk.api.APIRequest;
import jp.bralevio.magicaltalk.api.ConversationManager;
import jp.bralevio.magicaltalk.api.SessionStore;
import jp.bralevio.magicaltalk.common.ChatRoom;
import jp.bralevio.magicaltalk.receiver.GcmBroadcastReceiver;

import org.json.JSONException;
import org.json.JSONObject;

public class GcmIntentService extends IntentService {
    private static final String TAG = "GcmIntentService";

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // The message path returns while the icon and room requests are still pending. For that
        // reason it releases the wake lock from their callbacks rather than at the end of this
        // method.
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);

        // An empty extras bundle skips everything but the wake-lock release below.
        if (!extras.isEmpty()) { // has effect of unparcelling Bundle
            /**
             * Filter messages based on message type. Since it is likely that GCM
             * will be extended in the future with new message types, just ignore
             * any message types you're not interested in, or that you don't
             * recognize.
             **/
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR
                    .equals(messageType)) {
                // Diagnostic notifications carry the raw extras text and no room, so they open
                // MainActivity.
                sendNotification("Send error: " + extras.toString());
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED
                    .equals(messageType)) {
                sendNotification("Deleted messages on server: "
                        + extras.toString());
                // If it's a regular GCM message, do some work.
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
                    .equals(messageType)) {
                final SessionStore mStore = new SessionStore(this);
                // When the user has turned notifications off, nothing is shown and the wake lock
                // is released at once.
                if (!mStore.useNotification()) {
                    // Every return releases the receiver's wake lock first.
                    GcmBroadcastReceiver.completeWakefulIntent(intent);
                    return;
                }
                try {
                    // The payload is a JSON string under "default". A missing key yields "", which
                    // throws JSONException and falls through to the release at the end.
                    JSONObject data = new JSONObject(extras.getString("default", ""));
                    final String message = data.getString("message");
                    final String iconUrl = data.getString("user_icon");
                    // A missing field also throws JSONException here. roomId is boxed, so the room
                    // match below compares values with equals.
                    final Integer roomId = data.getInt("room_id");

                    // No notification is shown while ConversationManager reports a session for
                    // this room.
                    if (ConversationManager.newInstance(GcmIntentService.this).isSession(roomId)) {
                        GcmBroadcastReceiver.completeWakefulIntent(intent);
                        return;
                    }

                    loadBitmap(iconUrl, new APIRequest.Listener<Bitmap>() {
                        @Override
                        public void onResponse(final Bitmap bitmap) {
                            APIClient client = new APIClient(GcmIntentService.this);
                            // The full room list is fetched to find the ChatRoom that matches
                            // room_id. If no room matches, or the request fails, nothing is shown.
                            // The wake lock is held until then.
                            client.chat_rooms().get(null, new APIRequest.Listener<ChatRoom[]>() {
                                @Override
                                public void onResponse(ChatRoom[] response) {
                                    // Only the first room whose id equals roomId is notified. The
                                    // wake lock is released whether or not a room matched.
                                    for (ChatRoom room : response) {
                                        if (room.id.equals(roomId)) {
                                            sendNotification(message, bitmap, room);
                                            break;
                                        }
                                    }
                                    GcmBroadcastReceiver.completeWakefulIntent(intent);
                                }
                            }, new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError volleyError) {
                                    GcmBroadcastReceiver.completeWakefulIntent(intent);
                                }
                            }).addToQueue();

                        }
                    });
                    // The callbacks above release the wake lock once the notification is done.
                    return;
                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);

    }

    /**
     * Calls the listener exactly once: synchronously with null for a null or empty URL, and
     * otherwise from the Volley callback. A failed download is reported as null, so the caller
     * goes on with the placeholder icon. The 0, 0 size limits ask Volley not to scale the image.
     */
    private void loadBitmap(String iconUrl, final APIRequest.Listener<Bitmap> listener) {
        if (iconUrl == null) {
            listener.onResponse(null);
        } else if (iconUrl.isEmpty()){
            listener.onResponse(null);
        } else {
            ImageRequest request = new ImageRequest(iconUrl, new Response.Listener<Bitmap>() {
                @Override
                public void onResponse(Bitmap bitmap) {
                    if (listener != null) {
                        listener.onResponse(bitmap);
                    }
                }
            }, 0, 0, Bitmap.Config.ARGB_8888, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    if (listener != null) {
                        listener.onResponse(null);
                    }
                }
            });
            APIClient client = new APIClient(this);
            client.getQueue().add(request);
        }
    }

    private void sendNotification(String msg) {
        sendNotification(msg, null, null);
    }

    /**
     * With a room, the tap opens ConversationActivity with the room as JSON.
     * FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a service. Without a room, the
     * tap opens MainActivity.
     */
    private void sendNotification(String msg, Bitmap icon, ChatRoom room) {
        PendingIntent contentIntent;
        if (room != null){
            Intent intent = new Intent(this, ConversationActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("room", new Gson().toJson(room));
            // The type makes each room's Intent differ under Intent.filterEquals. With request
            // code 0 and FLAG_UPDATE_CURRENT, one room's notification therefore does not overwrite
            // another room's extras.
            intent.setType("mt_room" + room.id);
            contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            contentIntent = PendingIntent.getActivity(this, 0,
                    new Intent(this, MainActivity.class), 0);
        }

        Uri uri = Uri.parse("android.resource://" + getPackageName() + "/2131100110");


        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setWhen(System.currentTimeMillis())
                        .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                        .setSmallIcon(R.drawable.ic_stat_notify)
                        .setContentTitle(getResources().getString(R.string.app_name))
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                        .setContentIntent(contentIntent)
                        .setTicker(msg)
                        .setSound(Uri.parse(uri.toString()))
                        .setLights(Color.WHITE, 0, 3000)
                        .setContentText(msg);

        // When present, the sender's icon serves as both the large icon and the wearable
        // background; otherwise a placeholder drawable is used.
        if (icon != null) {
            NotificationCompat.WearableExtender wearableExtender =
                    new NotificationCompat.WearableExtender().setBackground(icon);
            mBuilder.setLargeIcon(icon).extend(wearableExtender);
        } else {
            mBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(),
                    R.drawable.profile_setting_placeholder_normal));
        }

        Notification notification = mBuilder.build();
        // These fields are set after build(), so the green 300/1000 ms LED pattern replaces the
        // lights given to the builder.
        notification.flags |= Notification.FLAG_SHOW_LIGHTS;
        notification.ledARGB = Color.GREEN;
        notification.ledOnMS = 300;
        notification.ledOffMS= 1000;
        notification.defaults|= Notification.DEFAULT_VIBRATE;

        // Room notifications use the room id, so a new message in the same room replaces that
        // room's earlier notification.
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        // Notifications without a room (send error / deleted messages) share id 0
        notificationManager.notify(room != null ? room.id : 0, notification);
    }
}
