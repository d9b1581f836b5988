/*
 * Builds Volley requests for the "chat_rooms" endpoint: create, list, delete and list updated,
 * each marked with useBearer. id() records a room id. delete() uses that id in its path, and
 * messages() uses it to build a MessagesResource nested under that room. The id must therefore be
 * set before either of those is called. Each method returns a configured APIRequest that carries
 * the listener and error listener.
 */
package jp.bralevio.magicaltalk.api.resource;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import jp.bralevio.magicaltalk.api.APIClient;
import jp.bralevio.magicaltalk.api.APIRequest;
import jp.bralevio.magicaltalk.api.Params;
import jp.bralevio.magicaltalk.common.ChatRoom;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatRoomsResource extends Resource {
    /**
     * Null until id() is called. messages() needs it non-null, because MessagesResource calls
     * toString on it; delete() would put the text "null" in its path.
     */
    private Integer mId;

    public ChatRoomsResource(APIClient context) {
        super(context, "chat_rooms");
    }

    public ChatRoomsResource id(ChatRoom chatRoom) {
        return id(chatRoom.id);
    }

    public ChatRoomsResource id(Integer chatRoomId) {
        mId = chatRoomId;
        return this;
    }

    public Integer getId() {
        return mId;
    }

    /**
     * A new resource is made on each call, and its path is fixed from the id held at that moment.
     */
    public final MessagesResource messages() {
        return new MessagesResource(this);
    }

    public APIRequest<JSONObject> post(Params params,
                                       APIRequest.Listener<JSONObject> listener,
                                       Response.ErrorListener errorListener) {
        // POST to <endpoint>/chat_rooms/new. The whole body is parsed as one JSONObject, and any
        // failure, a parse error included, becomes a VolleyError for the error listener instead of
        // being thrown.
        return new APIRequest<JSONObject>(this, Request.Method.POST, getPath("new"), params, JSONObject.class, listener, errorListener) {
            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                Response result;
                try {
                    result = Response.success(new JSONObject(parseStringResponse(response)), HttpHeaderParser.parseCacheHeaders(response));
                } catch (Throwable e) {
                    result = Response.error(new VolleyError(e.getMessage(), e));
                }
                return result;
            }
        }.useBearer();
    }

    public APIRequest<ChatRoom[]> get(Params params,
                                      APIRequest.Listener<ChatRoom[]> listener,
                                      Response.ErrorListener errorListener) {
        // GET on the collection path; only the JSON text of the "chat_rooms" array is passed on,
        // and the rest of the envelope is dropped.
        return new APIRequest<ChatRoom[]>(this, Request.Method.GET, getPath(), params, ChatRoom[].class, listener, errorListener) {
            @Override
            protected String parseStringResponse(NetworkResponse response) throws Throwable {
                JSONObject json = new JSONObject(super.parseStringResponse(response));
                return json.getJSONArray("chat_rooms").toString();
            }
        }.useBearer();
    }

    public APIRequest<JSONObject> delete(APIRequest.Listener<JSONObject> listener,
                                         Response.ErrorListener errorListener) {
        // Delete is sent as a POST to chat_rooms/<id>/destroy with no params and a null response
        // class, so the parseNetworkResponse override below builds the JSONObject itself.
        return new APIRequest<JSONObject>(this, Request.Method.POST, getPath(String.valueOf(mId), "destroy"), null, null, listener, errorListener) {
            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                Response result;
                try {
                    result = Response.success(new JSONObject(parseStringResponse(response)), HttpHeaderParser.parseCacheHeaders(response));
                } catch (Throwable e) {
                    result = Response.error(new VolleyError(e.getMessage(), e));
                }
                return result;
            }
        }.useBearer();
    }

    public APIRequest<ChatRoom[]> updated(Params params,
                                          APIRequest.Listener<ChatRoom[]> listener,
                                          Response.ErrorListener errorListener) {
        return new APIRequest<ChatRoom[]>(this, Request.Method.GET, getPath("updated"), params, ChatRoom[].class, listener, errorListener) {
            @Override
            protected String parseStringResponse(NetworkResponse response) throws Throwable {
                JSONObject json = new JSONObject(super.parseStringResponse(response));
                // A missing array is accepted only when "result" is "success":
                // {"result":"success"} gives null, while {"result":"error"} rethrows the array's
                // JSONException. If "result" is also missing, getString throws its own exception.
                try {
                    return json.getJSONArray("chat_rooms").toString();
                } catch (JSONException e) {
                    if ("success".equals(json.getString("result"))) {
                        return null;
                    } else {
                        throw e;
                    }
                }
            }
        }.useBearer();
    }
}
