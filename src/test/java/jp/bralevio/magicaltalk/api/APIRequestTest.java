/*
 * Inspects requests that APIClient builds, without sending them. It checks which requests carry
 * the stored token as a Bearer header. It also checks how Params are encoded: as a URL-encoded
 * form while there is no file, and as multipart/form-data once a File is added, with the file's
 * name in its part.
 */
package jp.bralevio.magicaltalk.api;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import jp.bralevio.magicaltalk.common.Post;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class APIRequestTest {

    /**
     * A listener that does nothing, since only the built request is examined.
     */
    private static <T> APIRequest.Listener<T> ignore() {
        return new APIRequest.Listener<T>() {
            @Override
            public void onResponse(T response) {
            }
        };
    }

    @Test
    public void bearerHeaderOnlyWhereTheRequestUsesIt() throws Exception {
        APIClient client = new APIClient(RuntimeEnvironment.getApplication());
        client.getSessionStore().setAccessToken("t0k");
        APIRequest<Post[]> timeline = client.posts().get(new Params(), APIRequestTest.<Post[]>ignore(), null);
        APIRequest<JSONObject> newPost = client.posts().post(new Params(), APIRequestTest.<JSONObject>ignore(), null);
        // With a token stored, the timeline GET still sends no Authorization header, while the
        // new-post POST sends "Bearer t0k".
        assertNull(timeline.getHeaders().get("Authorization"));
        assertEquals("Bearer t0k", newPost.getHeaders().get("Authorization"));
    }

    @Test
    public void paramsGoAsMultipartOnlyWithAFile() throws Exception {
        APIClient client = new APIClient(RuntimeEnvironment.getApplication());
        Params form = new Params();
        form.put("nickname", "Taro");
        APIRequest<JSONObject> plain = client.users().post(form, APIRequestTest.<JSONObject>ignore(), null);
        assertTrue(plain.getBodyContentType().startsWith("application/x-www-form-urlencoded"));
        // Each pair is written with a trailing &, so the single field gives "nickname=Taro&".
        assertEquals("nickname=Taro&", new String(plain.getBody(), "UTF-8"));

        File icon = new File(RuntimeEnvironment.getApplication().getCacheDir(), "icon.jpg");
        FileOutputStream out = new FileOutputStream(icon);
        out.write(new byte[]{1, 2, 3});
        out.close();
        Params withFile = new Params(form);
        // Adding a File value switches the body to multipart, with the file's name as the part's
        // filename.
        withFile.put("profile_icon", icon);
        APIRequest<JSONObject> multipart = client.users().post(withFile, APIRequestTest.<JSONObject>ignore(), null);
        assertTrue(multipart.getBodyContentType().startsWith("multipart/form-data"));
        String body = new String(multipart.getBody(), "UTF-8");
        assertTrue(body.contains("name=\"profile_icon\"; filename=\"icon.jpg\""));
        assertTrue(body.contains("Taro"));
        // In multipart the nickname goes as its own part, so no key=value pair appears in the
        // body.
        assertFalse(body.contains("nickname=Taro"));
    }
}
