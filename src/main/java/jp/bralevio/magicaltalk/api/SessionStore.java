/*
 * Keeps session state as strings in a private SharedPreferences file named after this class: the
 * user and chat rooms as Gson JSON, tokens, counters, flags, the language and a device UUID. Each
 * getter rereads preferences and each setter commits synchronously, so separate instances on the
 * same context see each other's writes. An empty string reads the same as a missing key, and null
 * objects are stored as one.
 */
package jp.bralevio.magicaltalk.api;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.util.Locale;
import java.util.UUID;

import jp.bralevio.magicaltalk.common.ChatRoom;
import jp.bralevio.magicaltalk.common.User;

public class SessionStore {


	private Context mContext;
	private Gson mGson = new Gson();
	
	public SessionStore(Context context) {
		this.mContext = context;
	}
	
	public void setUser(User user) {
		set("user", unsafeToJson(user));
	}
	
	public User getUser() {
		return unsafeFromJson(get("user"), User.class);
	}
	
	public boolean isLogin() {
		// Signed in means a user JSON is stored, with no check of the tokens.
		return getUser() != null;
	}
	
	public void setChatRooms(ChatRoom[] chatRooms) {
		set("chatrooms",unsafeToJson(chatRooms));
	}
	
	public ChatRoom[] getChatRooms() {
		return unsafeFromJson(get("chatrooms"), ChatRoom[].class);
	}
	
	public void setAccessToken(String token) {
		set("access_token", token);
	}

	public String getAccessToken() {
		return get("access_token");
	}
	
	public void setAdCounter(int count) {
		set("ad_counter",String.valueOf(count));
	}
	
	/**
	 * A missing counter is stored as 0 before being returned.
	 */
	public int getAdCounter() {
		String v = get("ad_counter");
		if(v == null) {
			setAdCounter(0);
			v = "0";
		}
		// A stored value that isn't an integer makes Integer.valueOf throw NumberFormatException.
		return Integer.valueOf(v);
	}
	
	public void addAdCounter() {
		this.setAdCounter(this.getAdCounter() + 1);
	}
	
	public void setRefreshToken(String token) {
		set("refresh_token", token);
	}

	public String getRefreshToken() {
		return get("refresh_token");
	}
	
	public void setNotification(boolean use) {
		set("notification", String.valueOf(use));
	}
	
	public boolean useNotification() {
		// A missing value reads as null, which parseBoolean treats as false.
		return Boolean.parseBoolean(get("notification"));
	}
	
	public String getProfileUri() {
		return get("profile_uri");
	}

	public void setProfileUri(String profileUri) {
		set("profile_uri",profileUri);
	}
	
	// Get device language.
	public String getLanguage() {
		String locale = Locale.getDefault().getLanguage();
		String current = get("lang");
		// The stored value is overwritten whenever it differs, so the result always equals the
		// device's current language.
		if(current == null || !locale.equals(current)) {
			set("lang",locale);
			current = locale;
		}
		return current;
	}
	public void setUpdateChatRoomCount(int count) {
		set("update_chat_room_count", String.valueOf(count));
	}
	
	/**
	 * A missing count is stored as 0 and 0 is returned.
	 */
	public int getUpdateChatRoomCount() {
		String res = get("update_chat_room_count");
		if(res == null) {
			this.setUpdateChatRoomCount(0);
		} else {
			return Integer.valueOf(res);
		}
		return 0;
	}
	
	public String getUUID() {
		String key = "uuid";
		String uuid = get(key);
		// Generated once and then returned unchanged until the preferences are cleared.
		if(uuid == null) {
			uuid = UUID.randomUUID().toString();
			set(key, uuid);
		}
		return uuid;
	}
	
	private void set(String key, String value) {
	    SharedPreferences prefs = getPreferences();
	    SharedPreferences.Editor editor = prefs.edit();
	    editor.putString(key, value);
	    editor.commit();
	}
	 
	private String get(String key) {
		SharedPreferences prefs = getPreferences();
		// Both a missing key and a stored empty string come back as null.
		String value = prefs.getString(key, "");
		if(value.isEmpty()) {
			value = null;
		}
		return value;
	}
	
	private String unsafeToJson(Object object) {
		// A null object is stored as an empty string, which get reads back as null.
		return object == null ? "" : mGson.toJson(object);
	}
	
	private <T> T unsafeFromJson(String json, Class<T> klass) {
		return (json == null ||
				klass == null ||
				json.isEmpty()) ? null : mGson.fromJson(json, klass);
	}
	private SharedPreferences getPreferences() {
		return mContext.getSharedPreferences(this.getClass().getName(), Context.MODE_PRIVATE);
	}
}
