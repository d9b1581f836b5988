/*
 * Binds a list of chat rooms to rows showing the other member's icon and nickname, the last
 * message and a relative update time. Icons load through a Volley ImageLoader backed by an
 * in-memory LRU cache sized from the heap. The signed-in user is read once from SessionStore and
 * used to pick the other member of each room. update replaces or appends a room, while remove
 * first deletes the room through the API and takes it out of the list only when the server
 * answers.
 */
package jp.bralevio.magicaltalk.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.google.gson.GsonBuilder;

import jp.bralevio.magicaltalk.R;
import jp.bralevio.magicaltalk.api.APIClient;
import jp.bralevio.magicaltalk.api.APIRequest;
import jp.bralevio.magicaltalk.api.SessionStore;
import jp.bralevio.magicaltalk.common.ChatRoom;
import jp.bralevio.magicaltalk.common.User;

import net.danlew.android.joda.DateUtils;

import org.joda.time.DateTime;
import org.json.JSONObject;

public class ChatRoomViewAdapter extends ArrayAdapter<ChatRoom> {

    LayoutInflater mInflater;
    ImageLoader imageLoader;
    int mResId;
    private User mUser;

    /**
     * The 0 passed to the superclass is not used for rows, since getView inflates mResId itself.
     */
    public ChatRoomViewAdapter(Context context, RequestQueue queue, int resource) {
        super(context, 0);
        mResId = resource;
        mInflater = LayoutInflater.from(context);
        initImageLoader(queue);
        // Read once here, so the adapter does not see a later change of the signed-in user.
        mUser = new SessionStore(getContext()).getUser();
    }

    private void initImageLoader(RequestQueue queue) {
        // One eighth of the maximum heap, in kilobytes, to match sizeOf, which also counts
        // kilobytes. A 64 MB heap gives 65536 / 8 = 8192 KB.
        final int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
        imageLoader = new ImageLoader(queue, new ImageLoader.ImageCache() {
            private LruCache<String, Bitmap> mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
                @Override
                protected int sizeOf(String key, Bitmap value) {
                    return value.getByteCount() / 1024;
                }
            };

            @Override
            public Bitmap getBitmap(String url) {
                return mMemoryCache.get(url);
            }

            @Override
            public void putBitmap(String url, Bitmap bitmap) {
                mMemoryCache.put(url, bitmap);
            }
        });
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = mInflater.inflate(mResId, parent, false);
        }

        final ChatRoom chatRoom = getItem(position);
        User friend = null;

        // friend stays null if every member has the current user's id; the row then shows the
        // placeholder and no name.
        for (User user : chatRoom.members) {
            // Each member needs a non-null id. The first member whose id differs from the current
            // user's is taken as the friend.
            if (!user.id.equals(mUser.id)) {
                friend = user;
                break;
            }
        }

        NetworkImageView iv = (NetworkImageView)view.findViewById(R.id.chatRoom_image);
        // Rooms without an id skip all of the binding below.
        if (chatRoom.id != null) {

            if (friend != null && friend.profile_icon_thumbnail != null) {
                String url = friend.profile_icon_thumbnail;
                iv.setImageUrl(url, imageLoader);
            } else
            {
                iv.setDefaultImageResId(R.drawable.profile_setting_placeholder_normal);
                // A null URL makes NetworkImageView drop any earlier request and show the default
                // image set just above.
                iv.setImageUrl(null, imageLoader);

            }
            TextView tv = (TextView)view.findViewById(R.id.chatRoom_textName);
            if (friend != null && friend.nickname != null) {
                tv.setText(friend.nickname);
            } else {
                tv.setText("");
            }
            TextView word = (TextView)view.findViewById(R.id.chatRoom_textWord);
            // When last_message is null the text is cleared, so a recycled row cannot show
            // another room's message; the same applies to time.
            if (chatRoom.last_message != null) {
                word.setText(chatRoom.last_message.text);
            } else {
                word.setText("");
            }
            Log.d("ChatRoom", new GsonBuilder().setPrettyPrinting().create().toJson(chatRoom));

            TextView time = (TextView)view.findViewById(R.id.chatRoom_time);
            if (chatRoom.update_at != null) {
                // update_at is in seconds and is scaled to milliseconds: 1400000000 becomes
                // 1400000000000.
                DateTime dt = new DateTime(new Long(chatRoom.update_at)*1000L);
                Log.d("Time", DateUtils.getRelativeTimeSpanString(getContext(), dt, DateUtils.FORMAT_ABBREV_ALL).toString());
                time.setText(DateUtils.getRelativeTimeSpanString(getContext(), dt, DateUtils.FORMAT_ABBREV_ALL));
            } else {
                time.setText("");
            }

        }
        return view;
    }

    /**
     * Matches rooms by id. A room already present is removed and the new one appended, so it moves
     * to the end; otherwise the room is simply appended. chatRoom.id must be non-null, since
     * equals is called on it.
     */
    public void update(ChatRoom chatRoom) {
        boolean isUpdate = false;
        for (int i = 0; i < getCount(); i++) {
            ChatRoom c = getItem(i);
            if (chatRoom.id.equals(c.id)) {
                isUpdate = true;
                // Calls super.remove because this class's remove also deletes the room on the
                // server.
                super.remove(c);
                add(chatRoom);
                break;
            }
        }
        if(!isUpdate) add(chatRoom);
    }

    /**
     * Sends a delete for the room and removes it from the list only in the success callback; on an
     * error the list stays unchanged.
     */
    @Override
    public void remove(final ChatRoom chatRoom) {
        APIClient apiClient = new APIClient(getContext());
        apiClient.chat_rooms().id(chatRoom).delete(new APIRequest.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // A qualified super call, so the room is only dropped locally instead of sending
                // another delete.
                ChatRoomViewAdapter.super.remove(chatRoom);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }).addToQueue();
    }
}
