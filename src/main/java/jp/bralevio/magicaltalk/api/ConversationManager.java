/*
 * Records in private SharedPreferences which chat rooms are currently open, so isSession can tell
 * whether a room's conversation is active. A handler from newHandler is driven by its screen's
 * lifecycle: resume stores the room id under the key "mtcr-" plus the id, while pause and destroy
 * delete that key. The manager is a process-wide singleton holding the first context passed to
 * newInstance.
 */
package jp.bralevio.magicaltalk.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;

import jp.bralevio.magicaltalk.common.ChatRoom;

public class ConversationManager {

    private static final String TAG = ConversationManager.class.getSimpleName();
    private static ConversationManager mInstance;

    private static final String PREFRENCE_NAME = ConversationManager.class.getName();
    private static final String PRE_FIX = "mtcr-";
    private Context mContext;

    public static ConversationManager newInstance(Context context) {
        // Once the instance exists, later contexts are ignored.
        mInstance = mInstance != null ? mInstance : new ConversationManager(context);
        return mInstance;
    }

    private ConversationManager(Context context) {
        mContext = context;
    }

    private SharedPreferences getPreferences() {
        return mContext.getSharedPreferences(PREFRENCE_NAME, Context.MODE_PRIVATE);
    }

    private String getKey(ChatRoom room) {
        return getKey(String.valueOf(room.id));
    }

    private String getKey(String id) {
        return PRE_FIX + id;
    }

    public ConversationHandler newHandler(@NonNull ChatRoom room) {
        return new ConversationHandler(room, new ConversationListener());
    }

    public boolean isSession(ChatRoom room) {
        return isSession(room.id);
    }

    public boolean isSession(Integer id) {
        return isSession(String.valueOf(id));
    }

    public boolean isSession(String id) {
        // -1 marks an absent key. Resuming room 12 stores "mtcr-12" = 12, so this returns true
        // until that room is paused.
        int prefId = getPreferences().getInt(getKey(id), -1);
        return prefId >= 0;
    }

    /**
     * Ties one room to the shared listener; its constructor is private, so instances come only
     * from newHandler.
     */
    public static class ConversationHandler {
        private ChatRoom mChatRoom;
        private ConversationListener mListener;

        private ConversationHandler(ChatRoom chatRoom, ConversationListener listener) {
            this.mChatRoom = chatRoom;
            this.mListener = listener;
        }

        public final void resume() {
            mListener.resume(mChatRoom);
        }

        public final void pause() {
            mListener.pause(mChatRoom);
        }

        public final void destroy() {
            mListener.destroy(mChatRoom);
        }
    }

    private class ConversationListener {

        public void resume(ChatRoom room) {
            SharedPreferences prefs = getPreferences();
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt(getKey(room), room.id);
            // commit writes synchronously, so an isSession call made right after this sees the new
            // state.
            editor.commit();

        }

        public void pause(ChatRoom room) {
            SharedPreferences prefs = getPreferences();
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove(getKey(room));
            editor.commit();
        }

        /**
         * Ending a room's screen clears its flag exactly as pausing does.
         */
        public void destroy(ChatRoom room) {
            pause(room);
        }
    }
}
