/*
 * Base class for endpoint resources. It holds the API client and a path relative to the client's
 * endpoint, and getPath joins the endpoint, that path and any extra segments through
 * Util.joinPath; for example, endpoint "e" with path "users" and getPath("1", "block") gives
 * "e/users/1/block".
 */
package jp.bralevio.magicaltalk.api.resource;

import jp.bralevio.magicaltalk.api.APIClient;
import jp.bralevio.magicaltalk.api.Util;

public class Resource {
    private APIClient mClient;
    private String mPath;

    public Resource(APIClient client, String path) {
        mClient = client;
        mPath = path;
    }

    public final APIClient getAPIClient() {
        return mClient;
    }

    protected String getSimplePath() {
        return mPath;
    }

    /**
     * With no arguments this returns just the endpoint plus the resource path; a leading slash on
     * any segment is dropped by joinPath.
     */
    protected String getPath(String... paths) {
        String url = Util.joinPath(getAPIClient().getEndpoint(), mPath);
        for (String path : paths) {
            url = Util.joinPath(url, path);
        }

        return url;
    }
}
