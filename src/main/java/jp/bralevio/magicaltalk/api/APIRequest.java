/*
 * Generic Volley request that decodes the response body as UTF-8 JSON into mClazz with Gson and
 * hands the result to an APIRequest.Listener. Params go into the query string for GET, into form
 * fields otherwise, or into a multipart entity when any value is a File. Headers carry the device
 * language and, after useBearer, the stored access token. Callers chain useBearer and useProgress,
 * then call addToQueue. After a result or an error is delivered, release closes any progress
 * dialog and drops the resource, params and entity.
 */
package jp.bralevio.magicaltalk.api;

import android.app.FragmentManager;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import jp.bralevio.magicaltalk.api.resource.Resource;
import jp.bralevio.magicaltalk.fragment.ProgressDialogFragment;

import org.apache.http.HttpEntity;

public class APIRequest<T> extends Request<T> {

	private final Listener<T> mListener;
	private Class<T> mClazz;
	private ProgressDialogFragment mProgressDialog;
	private Resource mResource;
	private Boolean mUseBearer = false;
	private HttpEntity mEntity;
	private Params mParams;
	
	private static final String TAG = APIRequest.class.getSimpleName();
	/**
	 * Volley form-encodes only the map returned here. With a File present it returns null, and
	 * getBody sends the multipart entity instead.
	 */
	protected Map<String, String> getParams()
			throws AuthFailureError {
		return this.mParams != null &&
				!this.mParams.hasFile() ? this.mParams : null;
	}
	
	protected String parseStringResponse(NetworkResponse response) throws Throwable {
		String resultStr = null;
		try {
			// Decodes as UTF-8 and falls back to the platform charset only if UTF-8 is reported as
			// unsupported.
			resultStr = new String(response.data, "utf-8");
		} catch (UnsupportedEncodingException e) {
			resultStr = new String(response.data);
		}
		return resultStr;
	}
	
	@Override
	public Map<String, String> getHeaders() throws AuthFailureError {
		APIClient client = getResource().getAPIClient();
		SessionStore store = client.getSessionStore();

		Map<String, String> map = new HashMap<String, String>();
		Locale locale = Locale.getDefault();
		map.put("Accept-Language", locale.getLanguage());
		
		// The token is read from preferences when headers are built, so a token stored after the
		// request was created is still used. If no token is stored, no Authorization header is
		// sent.
		if(mUseBearer) {
			if(store.getAccessToken() != null) {
				map.put("Authorization", "Bearer "+store.getAccessToken());
			}
		}
		return map;
	}
	
	public APIRequest<T> useBearer() {
		return this.useBearer(true);
	}
	
	public APIRequest<T> useBearer(boolean use) {
		this.mUseBearer = use;
		return this;
	}
	/**
	 * A non-null manager shows a new dialog tagged "progress_dialog"; null dismisses and forgets
	 * any current one.
	 */
	public APIRequest<T> useProgress(FragmentManager fm) {
		
		if(fm != null) {
			mProgressDialog = new ProgressDialogFragment();
			mProgressDialog.show(fm,"progress_dialog");
		} else {
			if(mProgressDialog != null)
				mProgressDialog.dismissAllowingStateLoss();
			mProgressDialog = null;
		}
		return this;
	}

	public APIRequest(Resource resource, int method, String url, Params params, Class<T> clazz,
			Listener<T> listener, Response.ErrorListener errorListener) {
		super(method, initURL(method, url, params), errorListener);
		mClazz = clazz;
		mListener = listener;
		mResource = resource;
		// Gives the listener the resource, so getClient and getResource work inside onResponse.
		mListener.mResource = resource;
		mParams = params;
		if(mParams != null) {
			// The multipart entity is built once, here, so its boundary and parts are fixed before
			// the request is queued.
			mEntity = mParams.hasFile() 	?mParams.toEntity() : null;
		}
	}
	@Override
	public String getBodyContentType() {
		// For multipart the type comes from the entity, which carries its boundary.
		return mEntity != null ? mEntity.getContentType().getValue() :
				super.getBodyContentType();
	}
	@Override
	public byte[] getBody() throws AuthFailureError {
		byte[] body;
		if (mEntity == null) {
			body = super.getBody();
		} else {
			ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
			try {
				// On an IOException the error is logged and whatever bytes were already written
				// are sent.
				mEntity.writeTo(byteStream);
			} catch (IOException e) {
				Log.e("getBody()", e.getMessage(), e);
			}
			body = byteStream.toByteArray();
		}
		return body;
	}

	@Override
	protected Response<T> parseNetworkResponse(NetworkResponse response) {
		try {
			
			String json = parseStringResponse(response);
			// Decoding errors and Gson parse errors are caught below and delivered as a
			// VolleyError; a success is cached according to the response headers.
			return Response.success(new Gson().fromJson(json, mClazz),
					HttpHeaderParser.parseCacheHeaders(response));
		} catch (Throwable e) {
			return Response.error(new VolleyError(e.getMessage(), e));
		}
	}
	
	/**
	 * This runs after both success and error so the dialog is closed and the references are
	 * dropped; getResource returns null afterwards. The dialog closes even after its activity has
	 * saved its state.
	 */
	private void release() {
		if(mProgressDialog != null) {
			mProgressDialog.dismissAllowingStateLoss();
			mProgressDialog = null;
		}
		
		this.mResource = null;
		this.mParams = null;
		this.mEntity = null;
	}

	@Override
	protected void deliverResponse(T response) {
		// The listener runs before release, so the resource is still set during onResponse.
		mListener.onResponse(response);
		release();
	}
	
	@Override
	public void deliverError(VolleyError error) {
		// The superclass passes the error to the error listener given to the constructor.
		super.deliverError(error);
		release();
	}


	private static String initURL(int method,String baseUrl, Params params) {
		String url = baseUrl;
		// Only GET requests carry params in the URL; toURI's output is appended directly to the
		// base URL.
		if (method == Method.GET && params != null) {
			url += params.toURI();
		}
		return url;
	} 

	public static abstract class Listener<T> {

		private Resource mResource;

		protected APIClient getClient() {
			return mResource.getAPIClient();
		}

		protected Resource getResource() {
			return mResource;
		}
		
		public abstract void onResponse(T response);
	}
	
	public final Resource getResource() {
		return mResource;
	}

	public final void addToQueue() {
		setRetryPolicy(new MagicalTalkRequestPolicy());
		// Must be called before delivery, because release clears the resource this line depends
		// on.
		getResource().getAPIClient().getQueue().add(this);
	}
}
