/*
 * Entry point for the REST resources. It holds a context and a SessionStore, and supplies the base
 * endpoint and a Volley RequestQueue shared across the process. Each call to posts, users or
 * chat_rooms builds a new resource object that points back to this client for those pieces.
 */
package jp.bralevio.magicaltalk.api;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import jp.bralevio.magicaltalk.api.resource.ChatRoomsResource;
import jp.bralevio.magicaltalk.api.resource.PostsResource;
import jp.bralevio.magicaltalk.api.resource.UsersResource;

public class APIClient {

	public static final String TAG = APIClient.class.getSimpleName();
	private Context mContext;
	private SessionStore mSessionStore;
	/**
	 * Static, so every APIClient shares one queue, which is built from the context of whichever
	 * client first asks for it.
	 */
	private static RequestQueue sQueue;
	
	public APIClient(Context context) {
		mContext = context;
		mSessionStore = new SessionStore(mContext);
	}
	
	public final Context getContext() {
		return mContext;
	}
	
	public final RequestQueue getQueue() {
		// Created on first use; later calls from any client return the same queue.
		if(sQueue == null) {
			sQueue = Volley.newRequestQueue(getContext());
		}
		return sQueue;
	}
	
	public final SessionStore getSessionStore() {
		return mSessionStore;
	}
	
	/**
	 * Resource classes build their request URLs on top of this base; the system property
	 * magicaltalk.endpoint points it elsewhere.
	 */
	public final String getEndpoint() {
		return System.getProperty("magicaltalk.endpoint", "https://api.service.example/v1");
	}
	
	/**
	 * Builds a new resource on each call; nothing is cached here.
	 */
	public final PostsResource posts() {
		return new PostsResource(this);
	}
	
	public final UsersResource users() {
		return new UsersResource(this);
	}
	
	public final ChatRoomsResource chat_rooms() {
		return new ChatRoomsResource(this);
	}
	
}
