/*
 * Runs the chat screen for one room passed as JSON in the "room" intent extra. setUp, called from
 * onCreate and again from onNewIntent, parses the room, clears its notification, picks the member
 * whose id differs from the signed-in user as the friend, loads the first page of messages, builds
 * the UI, starts polling and opens a ConversationManager handler. A Timer, restarted in onResume
 * and cancelled in onPause, asks the server every repeatInterval ms for messages from the last
 * shown sequence number and merges them into the adapter. Sending posts the text and appends the
 * message once the server returns its sequence number; blocking the friend also deletes the room
 * and closes the screen.
 */
package jp.bralevio.magicaltalk.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.cocosw.bottomsheet.BottomSheet;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Timer;
import java.util.TimerTask;

import jp.bralevio.magicaltalk.MagicaltalkApplication;
import jp.bralevio.magicaltalk.R;
import jp.bralevio.magicaltalk.adapter.MessagesAdapter;
import jp.bralevio.magicaltalk.api.APIClient;
import jp.bralevio.magicaltalk.api.APIRequest;
import jp.bralevio.magicaltalk.api.ConversationManager;
import jp.bralevio.magicaltalk.api.Params;
import jp.bralevio.magicaltalk.api.SessionStore;
import jp.bralevio.magicaltalk.common.ChatRoom;
import jp.bralevio.magicaltalk.common.Message;
import jp.bralevio.magicaltalk.common.User;

import org.json.JSONException;
import org.json.JSONObject;

public class ConversationActivity extends ActionBarActivity implements View.OnClickListener {
    private ListView listMessages;
    private Toolbar mToolbar;          // Declaring the Toolbar Object
    private static final String TAG = "ConversationActivity";
    private View buttonChatSend;
    private EditText inputChatMessage;
    private MessagesAdapter adapterMessages;
    private Timer mTimer;

    /**
     * Holds the latest page or poll reply; it is replaced on every response.
     */
    private Message[] mMessages = null;

    private int mBaseTranslationY;
    private User mUser;
    private User mFriend;
    /**
     * Parsed in setUp; its id addresses every chat_rooms request, and each send sets its
     * last_message.
     */
    public ChatRoom room;

    private SessionStore mStore;
    /**
     * Sent as the page of every messages request; nothing in this class changes it, so both the
     * first load and each poll send page 0.
     */
    public Integer mPage = 0;

    /**
     * Set from the size of each reply: true once a reply is shorter than the page size of 50.
     */
    protected boolean mMorePostNotAvailable = false;

    /**
     * Created per room at the end of setUp; onResume, onPause and onDestroy pass their lifecycle
     * on to it.
     */
    private ConversationManager.ConversationHandler mHandler;

    private AdView mAdView;

    private Message mLastMessage;
    /**
     * Polling period in ms, used both as the first delay and as the fixed rate; at 3000 the first
     * reload runs 3 s after setUp or onResume.
     */
    private long repeatInterval = 3000L;

    private Button mBlockbtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_conversation);

        // Keeps the soft keyboard hidden when the screen opens.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // Must be loaded before setUp, which compares each member's id with this user's id.
        mUser = new SessionStore(this).getUser();

        if (getIntent() != null) {
            this.setUp(getIntent());
        }

    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Replacing the intent makes later getIntent calls return the newest room.
        this.setIntent(intent);
        this.setUp(intent);
    }

    private void setUp(Intent intent) {
        String room = intent.getStringExtra("room");
        if(room != null) {
            this.room = new Gson().fromJson(room, ChatRoom.class);
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
            // Clears the notification posted under this room's id.
            notificationManager.cancel(this.room.id);
            // Every member whose id differs is assigned in turn, so with several other members the
            // last one in list order becomes the friend; with none, mFriend keeps its earlier
            // value.
            for (User user : this.room.members) {
                if (!user.id.equals(mUser.id)) {
                    mFriend = user;
                }
            }
        }
        // No sequence number means a plain first-page load with no lower bound.
        this.readTextChat(mPage, null);

        this.initUI();

        startPolling();

        mHandler = ConversationManager.newInstance(this).newHandler(this.room);
    }

    private void startPolling() {
        // Cancelling first keeps a second start from onNewIntent or onResume from leaving two
        // timers polling.
        if(mTimer != null) {
            mTimer.cancel();
        }

        mTimer = new Timer();

        // At a fixed rate each run is timed from the start time, so runs delayed by a busy thread
        // are caught up in quick succession.
        mTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer's background thread, so onReload, which reads the adapter, is
                // handed to the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ConversationActivity.this.onReload();
                    }
                });
            }

        }, this.repeatInterval, this.repeatInterval);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Tracker t = ((MagicaltalkApplication) this.getApplication()).getTracker(MagicaltalkApplication.TrackerName.APP_TRACKER);
        t.setScreenName("ConversationActivity");
        t.send(new HitBuilders.AppViewBuilder().build());
    }

    /**
     * Builds a GET on the room's messages with page, number and an optional from_sequence_number,
     * then merges the reply into the adapter. For example, page 0 with a last sequence number of
     * 120 sends page "0", number "50" and from_sequence_number "120".
     */
    private void readTextChat(Integer page, Integer fromSequenceNumber) {
        // Page size; the response check below compares against it to decide whether older
        // messages remain.
        final Integer number = 50;

        Params params = new Params();
        params.put("page", String.valueOf(page));
        params.put("number", String.valueOf(number));
        if(fromSequenceNumber != null) {
            params.put("from_sequence_number", String.valueOf(fromSequenceNumber));
        }

        new APIClient(this).chat_rooms().id(room.id).messages().get(
                params,
                new APIRequest.Listener<Message[]>() {
                    @Override
                    public void onResponse(Message[] messages) {
                        mMessages = messages;
                        if(mMessages != null) {
                            // A short page means nothing older is left; a full page leaves more
                            // possible.
                            if (mMessages.length < number) {
                                mMorePostNotAvailable = true;
                            } else {
                                // For example, a reply of 12 messages sets the flag, while one of
                                // exactly 50 clears it.
                                mMorePostNotAvailable = false;
                            }
                            if (mMessages.length > 0) {
                                // New messages are merged into the adapter and sorted by its own
                                // order, so the list does not depend on the order replies arrive
                                // in.
                                adapterMessages.addAll(mMessages);
                                adapterMessages.sort();
                                adapterMessages.notifyDataSetChanged();
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        // TODO Error Handling
                    }
                }).addToQueue();
    }

    private void initUI() {
        mAdView = (AdView)findViewById(R.id.ad_view);
        AdRequest.Builder builder = new AdRequest.Builder();
        // Loads a banner ad built with default request settings.
        mAdView.loadAd(builder.build());

        inputChatMessage = (EditText) findViewById(R.id.input_chat_message);
        buttonChatSend = findViewById(R.id.button_chat_send);
        buttonChatSend.setOnClickListener(this);
        // Send starts disabled; afterTextChanged turns it on only while the input holds at least
        // one character.
        buttonChatSend.setEnabled(false);

        inputChatMessage.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

            }

            public void afterTextChanged(Editable s) {
                buttonChatSend.setEnabled(s.length() > 0);
            }

        });

        final View header = new View(this);
        header.setLayoutParams(new ListView.LayoutParams(ListView.LayoutParams.MATCH_PARENT, ListView.LayoutParams.WRAP_CONTENT));
        mToolbar = (Toolbar)findViewById(R.id.toolbar);
        this.setSupportActionBar(mToolbar);

        mToolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Runs once after the first layout, removing itself and then setting the header's height
        // to the toolbar's height; before API 16 the removal method had a different name.
        mToolbar.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (Build.VERSION.SDK_INT < 16) {
                    mToolbar.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    mToolbar.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
                ViewGroup.LayoutParams params = header.getLayoutParams();
                params.height = mToolbar.getHeight();
                header.setLayoutParams(params);
            }
        });

        mBlockbtn = (Button) findViewById(R.id.chat_block_btn);

        TextView title = (TextView) findViewById(R.id.title);
        // A room with no other member has no friend to name.
        title.setText(mFriend != null ? mFriend.nickname : "");

        mBlockbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new BottomSheet.Builder(ConversationActivity.this).sheet(R.menu.menu_confirm_block).listener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the id of the chosen menu item: block goes on to friendBlock,
                        // cancel only dismisses the sheet.
                        switch (which) {
                            case R.id.block:
                                ConversationActivity.this.friendBlock();
                                break;
                            case R.id.cancel:
                                dialog.dismiss();
                                break;
                        }
                    }
                }).show();
            }
        });

        listMessages = (ListView) findViewById(R.id.list_chat);

        adapterMessages = new MessagesAdapter(this);
        // The adapter receives the friend chosen in setUp, which may be null for a room with no
        // other member.
        adapterMessages.setFriend(this.mFriend);
        listMessages.setAdapter(adapterMessages);
        // Always-scroll transcript mode with bottom stacking keeps the newest rows at the bottom
        // and scrolls there whenever data changes.
        listMessages.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        listMessages.setStackFromBottom(true);
        // Used by onClick for the sender id and by sendTextChat for the stored room list.
        mStore = new SessionStore(this);
    }

    private void onReload() {

        // With nothing shown there is no sequence number to poll from, so a room that starts empty
        // is not polled until a sent message has been added.
        if(adapterMessages == null || adapterMessages.getCount() < 1) {
            return;
        }
        // The last item in adapter order is the poll's starting point; if it has sequence number
        // 120, the call is readTextChat(0, 120).
        Message lastMessage = adapterMessages.getItem(adapterMessages.getCount() - 1);
        // A last item with no sequence number skips this poll.
        if(lastMessage.sequence_number != null) {
            readTextChat(mPage, lastMessage.sequence_number);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        startPolling();
        // Polling restarts before the handler and ad resume.
        mHandler.resume();
        mAdView.resume();
    }

    @Override
    protected void onPause() {
        // The timer is cancelled and cleared here and started again in onResume.
        if (mTimer != null) {
            mTimer.cancel();
            mTimer   = null;
        }
        mAdView.pause();
        mHandler.pause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Releases the ad and the room handler before the activity is torn down.
        mAdView.destroy();
        mHandler.destroy();
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // Registered only on the send button, so every click is a send attempt.
        String messageText = this.inputChatMessage.getText().toString();
        final Message message = new Message();
        // The sender is the stored user and the time is Unix seconds, e.g. 1700000000123 ms
        // becomes 1700000000.
        message.user_id = mStore.getUser().id;
        message.created_at = Integer.MAX_VALUE;
        message.text = messageText;
        message.created_at = (int)(System.currentTimeMillis()/1000);

        // The room's last message is set before the server confirms the send.
        room.last_message = message;

        Log.d("Message-TAG", messageText);

        // Empty input sends nothing and clears nothing.
        if(!message.text.isEmpty()) {

            if (message.text.length() > 0) {
                this.inputChatMessage.setText("");
            }
            // Polls once for newer messages right before posting the new one.
            onReload();
            sendTextChat(message);
            buttonChatSend.setEnabled(false);
        }
    }

    private void sendTextChat(final Message msg) {
        Params params = new Params();
        // Only the text is posted; the local user_id and created_at stay on the copy that is shown
        // in the list.
        params.put("text", String.valueOf(msg.text));
        new APIClient(this).chat_rooms().id(room.id).messages().post(params,
                new APIRequest.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // The message is shown only after the server returns its sequence
                            // number, so a failed send adds nothing; a reply without
                            // sequence_number throws JSONException and the message is not added.
                            msg.sequence_number = response.getInt("sequence_number");
                            // An empty list means this is the room's first message, so the room
                            // is added to the stored room list at that point.
                            if(adapterMessages.getCount() == 0) {
                                ArrayList<ChatRoom> rooms = new ArrayList<ChatRoom>();
                                if(mStore.getChatRooms() != null) {
                                    Collections.addAll(rooms, mStore.getChatRooms());
                                }
                                rooms.add(room);
                                mStore.setChatRooms(rooms.toArray(new ChatRoom[rooms.size()]));
                            }
                            // Appended at the end without sorting, after any rows already shown.
                            adapterMessages.add(msg);
                            adapterMessages.notifyDataSetChanged();
                        } catch (JSONException e) {
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        // TODO Error Handling
                    }
                }).addToQueue();
    }

    private void showUnKnowErrorMessage() {
        Toast toast = Toast.makeText(this,
                ConversationActivity.this.getResources().getString(R.string.unknown_error_occurred),
                Toast.LENGTH_LONG);

        LinearLayout toastLayout = (LinearLayout) toast.getView();
        TextView toastTV = (TextView) toastLayout.getChildAt(0);
        toastTV.setTextSize(15);
        toastTV.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        toast.show();
    }

    /**
     * Blocks the friend, then on success shows a toast and deletes the room; the room is deleted
     * only if the block succeeds.
     */
    private void friendBlock() {
        new APIClient(this).users().id(mFriend.id).block(
                new APIRequest.Listener<Boolean>() {
                    @Override
                    public void onResponse(Boolean data) {
                        Toast.makeText(ConversationActivity.this, ConversationActivity.this.getResources().getString(R.string.block)  + " @" + mFriend.nickname, Toast.LENGTH_LONG).show();
                        deleteChatRoom();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        // Errors without a server response (e.g. no connection) carry no body
                        if (volleyError.networkResponse == null) {
                            return;
                        }
                        try {
                            Log.d("Tag",new String(volleyError.networkResponse.data,  "utf-8"));
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                }).addToQueue();
    }

    private void deleteChatRoom() {
        // On success the screen closes; on failure it stays open.
        new APIClient(this).chat_rooms().id(this.room).delete(
                new APIRequest.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        ConversationActivity.this.finish();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        // TODO Error Handling
                    }
                }).addToQueue();
    }

}
