/*
 * Test helper that talks to the local ApiServer over plain HttpURLConnection, as a second client
 * would. call sends one request with an optional bearer token and form body and parses the reply
 * as JSON. newUser registers a user. login also registers one, then saves its token and fetched
 * profile into a SessionStore.
 */
package jp.bralevio.magicaltalk;

import com.google.gson.Gson;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import jp.bralevio.magicaltalk.api.SessionStore;
import jp.bralevio.magicaltalk.common.User;
import stubserver.ApiServer;

/**
 * Calls the API stand-in over HTTP, as another user of the service would.
 */
public final class Api {

    public static JSONObject call(ApiServer server, String method, String path, String token, String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.getEndpoint() + "/" + path).openConnection();
        connection.setRequestMethod(method);
        if (token != null) {
            connection.setRequestProperty("Authorization", "Bearer " + token);
        }
        if (form != null) {
            // setDoOutput makes the connection send a request body; the form string is written as
            // is, so it must already be in encoded form.
            connection.setDoOutput(true);
            OutputStream out = connection.getOutputStream();
            out.write(form.getBytes("UTF-8"));
            out.close();
        }
        // Statuses of 400 and above are read from the error stream, because getInputStream throws
        // for them; this way error replies are parsed as JSON too.
        InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // Reads one byte at a time until -1 and decodes once at the end, so a multi-byte UTF-8
        // character is never split.
        for (int b; (b = in.read()) >= 0; ) {
            body.write(b);
        }
        return new JSONObject(body.toString("UTF-8"));
    }

    /** Registers a user; returns its access token. */
    public static String newUser(ApiServer server, String form) throws Exception {
        return call(server, "POST", "users/new", null, form).getString("access_token");
    }

    /** Registers a user and stores it in the app's session, as a finished registration does. */
    public static User login(ApiServer server, SessionStore store, String form) throws Exception {
        JSONObject created = call(server, "POST", "users/new", null, form);
        store.setAccessToken(created.getString("access_token"));
        // The profile is fetched by the numeric user_id with the new token, and its "user" member,
        // turned back into a JSON string, is parsed into User.
        User user = new Gson().fromJson(call(server, "GET", "users/" + created.getInt("user_id"),
                created.getString("access_token"), null).getString("user"), User.class);
        store.setUser(user);
        return user;
    }
}
