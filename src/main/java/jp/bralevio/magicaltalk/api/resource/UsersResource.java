/*
 * Builds requests for the "users" endpoint: search, fetch one user, sign up, edit, block, unblock
 * and footprints. It also hands out nested resources for location and device tokens. id() sets the
 * user id that the single-user get, block and unblock put in their paths, so it must be called
 * before them. Search and sign-up are built without useBearer; the other requests here use it.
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
import jp.bralevio.magicaltalk.common.User;

import org.json.JSONObject;

public class UsersResource extends Resource {
    /**
     * Null until id() is called; only the single-user get, block and unblock read it.
     */
    private String mId;

    public UsersResource(APIClient client) {
        super(client, "users");
    }

    /**
     * Neither nested resource uses mId; each call returns a new resource on a fixed path that
     * shares this client.
     */
    public LocationResource location() {
        return new LocationResource(getAPIClient());
    }
    public DeviceTokenResource deviceToken() {
        return new DeviceTokenResource(getAPIClient());
    }

    public UsersResource id(User user) {
        return id(user.id);
    }

    public UsersResource id(String id) {
        mId = id;
        return this;
    }

    public APIRequest<User[]> get(Params params,
                                  APIRequest.Listener<User[]> listener,
                                  Response.ErrorListener errorListener) {
        // GET on users/search; the JSON text of the "users" field is passed on for User[].
        return new APIRequest<User[]>(this, Request.Method.GET, getPath("search"), params, User[].class, listener, errorListener) {
            @Override
            protected String parseStringResponse(NetworkResponse response) throws Throwable {
                JSONObject json = new JSONObject(super.parseStringResponse(response));
                return json.getString("users");
            }
        };
    }

    public APIRequest<User> get(APIRequest.Listener<User> listener,
                                Response.ErrorListener errorListener) {
        // GET on users/<id>; only the JSON text of the "user" field is passed on, as a single
        // User.
        return new APIRequest<User>(this, Request.Method.GET, getPath(mId), null, User.class, listener, errorListener) {
            @Override
            protected String parseStringResponse(NetworkResponse response) throws Throwable {
                JSONObject json = new JSONObject(super.parseStringResponse(response));
                return json.getString("user");
            }
        }.useBearer();
    }

    public APIRequest<JSONObject> post(Params params,
                                       APIRequest.Listener<JSONObject> listener,
                                       Response.ErrorListener errorListener) {
        // Sign-up at users/new without useBearer. Read and parse failures become a VolleyError for
        // the error listener.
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
        };
    }

    public APIRequest<JSONObject> patch(Params params,
                                        APIRequest.Listener<JSONObject> listener,
                                        Response.ErrorListener errorListener) {
        // Edit is sent as a POST to users/edit, and the path does not include mId.
        return new APIRequest<JSONObject>(this, Request.Method.POST, getPath("edit"), params, JSONObject.class, listener, errorListener) {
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

    public APIRequest<Boolean> block(APIRequest.Listener<Boolean> listener, Response.ErrorListener errorListener) {
        // POST to users/<id>/block; a "success" result gives true and any other result gives
        // false.
        return new APIRequest<Boolean>(this, Request.Method.POST, getPath(mId, "block"), null, Boolean.class, listener, errorListener) {

            @Override
            protected String parseStringResponse(NetworkResponse response) throws Throwable {
                JSONObject json = new JSONObject(super.parseStringResponse(response));
                return String.valueOf(json.getString("result").equals("success"));
            }
        }.useBearer();
    }

    public APIRequest<Boolean> unblock(APIRequest.Listener<Boolean> listener, Response.ErrorListener errorListener) {
        // Same as block(), but on users/<id>/unblock.
        return new APIRequest<Boolean>(this, Request.Method.POST, getPath(mId, "unblock"), null, Boolean.class, listener, errorListener) {

            @Override
            protected String parseStringResponse(NetworkResponse response) throws Throwable {
                JSONObject json = new JSONObject(super.parseStringResponse(response));
                return String.valueOf(json.getString("result").equals("success"));
            }
        }.useBearer();
    }

    public APIRequest<User[]> footprints(Params params,
                                  APIRequest.Listener<User[]> listener,
                                  Response.ErrorListener errorListener) {
        // GET on users/footprints with bearer and no user id; the "users" field is unwrapped as in
        // search.
        return new APIRequest<User[]>(this, Request.Method.GET, getPath("footprints"), params, User[].class, listener, errorListener) {
            @Override
            protected String parseStringResponse(NetworkResponse response) throws Throwable {
                JSONObject json = new JSONObject(super.parseStringResponse(response));
                return json.getString("users");
            }
        }.useBearer();
    }

    /**
     * The nested path "users/location" is one segment, and post() sends to it with no suffix.
     */
    public static class LocationResource extends Resource {
        public LocationResource(APIClient client) {
            super(client, "users/location");
        }

        public APIRequest<Boolean> post(Params params, APIRequest.Listener<Boolean> listener, Response.ErrorListener errorListener) {
            return new APIRequest<Boolean>(this, Request.Method.POST, getPath(), params, Boolean.class, listener, errorListener) {

                @Override
                protected String parseStringResponse(NetworkResponse response) throws Throwable {
                    JSONObject json = new JSONObject(super.parseStringResponse(response));
                    return String.valueOf(json.getString("result").equals("success"));
                }
            }.useBearer();
        }
    }

    /**
     * Posts to users/device_tokens/new and turns the "result" field into a Boolean in the same way
     * as block().
     */
    public static class DeviceTokenResource extends Resource {
        public DeviceTokenResource(APIClient client) {
            super(client, "users/device_tokens");
        }

        public APIRequest<Boolean> post(Params params, APIRequest.Listener<Boolean> listener, Response.ErrorListener errorListener) {
            return new APIRequest<Boolean>(this, Request.Method.POST, getPath("new"), params, Boolean.class, listener, errorListener) {

                @Override
                protected String parseStringResponse(NetworkResponse response) throws Throwable {
                    JSONObject json = new JSONObject(super.parseStringResponse(response));
                    return String.valueOf(json.getString("result").equals("success"));
                }
            }.useBearer();
        }
    }
}
