/*
 * Builds requests for the messages of one chat room. The parent resource's id fixes the path
 * chat_rooms/<id>/messages at construction. get() lists messages and unwraps the "messages" array.
 * post() creates one at messages/new and returns the raw JSON object. Both are marked with
 * useBearer.
 */
package jp.bralevio.magicaltalk.api.resource;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import jp.bralevio.magicaltalk.api.APIRequest;
import jp.bralevio.magicaltalk.api.Params;
import jp.bralevio.magicaltalk.api.Util;
import jp.bralevio.magicaltalk.common.Message;

import org.json.JSONObject;

public class MessagesResource extends Resource {
    private ChatRoomsResource mChatRoomsResource;

    public MessagesResource(ChatRoomsResource resource) {
        // The path is relative; for room 7 it is "chat_rooms/7/messages", and getPath later puts
        // the client endpoint in front. getId() must be non-null here, or toString throws.
        super(resource.getAPIClient(), Util.joinPath(resource.getSimplePath(), resource.getId().toString(), "messages"));
        mChatRoomsResource = resource;
    }

    public APIRequest<Message[]> get(Params params,
                                     APIRequest.Listener<Message[]> listener,
                                     Response.ErrorListener errorListener) {
        return new APIRequest<Message[]>(this, Request.Method.GET, getPath(), params, Message[].class, listener, errorListener) {
            @Override
            protected String parseStringResponse(NetworkResponse response) throws Throwable {
                JSONObject json = new JSONObject(super.parseStringResponse(response));
                // Only the JSON text of the "messages" array is passed on.
                return json.getJSONArray("messages").toString();
            }
        }.useBearer();
    }

    public APIRequest<JSONObject> post(Params params,
                                       APIRequest.Listener<JSONObject> listener,
                                       Response.ErrorListener errorListener) {
        return new APIRequest<JSONObject>(this, Request.Method.POST, getPath("new"), params, JSONObject.class, listener, errorListener) {
            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                Response result;
                try {
                    // Any failure while reading or parsing the body is turned into a VolleyError,
                    // so the error listener gets it rather than an exception.
                    result = Response.success(new JSONObject(parseStringResponse(response)), HttpHeaderParser.parseCacheHeaders(response));
                } catch (Throwable e) {
                    result = Response.error(new VolleyError(e.getMessage(), e));
                }
                return result;
            }
        }.useBearer();
    }
}
