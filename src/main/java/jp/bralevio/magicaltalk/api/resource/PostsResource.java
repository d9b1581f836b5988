/*
 * Builds requests for the "posts" endpoint. get() reads the timeline without useBearer. post()
 * creates a post at posts/new and returns the raw JSON object, while report() posts to
 * posts/<id>/report and turns the "result" field into a Boolean. Both post() and report() are
 * marked with useBearer.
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
import jp.bralevio.magicaltalk.common.Post;

import org.json.JSONObject;

/**
 * Requests for the posts endpoint. id() must be called before report(), which builds its path
 * from the post id.
 */
public class PostsResource extends Resource {
    /**
     * Null until id() is set; getPath hands it to joinPath, which calls startsWith on each
     * segment.
     */
    private String mPostId;

    public PostsResource(APIClient client) {
        super(client, "posts");
    }

    public PostsResource id(String postId) {
        mPostId = postId;
        return this;
    }

    public APIRequest<Post[]> get(Params params,
                                     APIRequest.Listener<Post[]> listener,
                                     Response.ErrorListener errorListener) {
        // GET on posts/timeline, the only request in this class built without useBearer.
        return new APIRequest<Post[]>(this, Request.Method.GET, getPath("timeline"), params, Post[].class, listener, errorListener) {
            @Override
            protected String parseStringResponse(NetworkResponse response) throws Throwable {
                JSONObject json = new JSONObject(super.parseStringResponse(response));
                // getString on an array value returns the array's JSON text, which is what gets
                // passed on.
                return json.getString("posts");
            }
        };
    }

    public APIRequest<JSONObject> post(Params params,
                                       APIRequest.Listener<JSONObject> listener,
                                       Response.ErrorListener errorListener) {
        return new APIRequest<JSONObject>(this, Request.Method.POST, getPath("new"), params, JSONObject.class, listener, errorListener) {
            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                Response result;
                try {
                    // Read and parse failures become a VolleyError for the error listener.
                    result = Response.success(new JSONObject(parseStringResponse(response)), HttpHeaderParser.parseCacheHeaders(response));
                } catch (Throwable e) {
                    result = Response.error(new VolleyError(e.getMessage(), e));
                }
                return result;
            }
        }.useBearer();
    }

    public APIRequest<Boolean> report(APIRequest.Listener<Boolean> listener, Response.ErrorListener errorListener) {
        return new APIRequest<Boolean>(this, Request.Method.POST, getPath(mPostId, "report"), null, Boolean.class, listener, errorListener) {

            @Override
            protected String parseStringResponse(NetworkResponse response) throws Throwable {
                JSONObject json = new JSONObject(super.parseStringResponse(response));
                // "success" becomes the text "true", and any other result becomes "false". A
                // response without a "result" field throws instead.
                return String.valueOf(json.getString("result").equals("success"));
            }
        }.useBearer();
    }
}
