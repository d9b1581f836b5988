/*
 * Checks what MagicaltalkApplication.onCreate starts for a user who is already in the session. It
 * should refresh the stored profile from the server, report a location fix and register a device
 * token, and each of these is observed on the local ApiServer. A fresh server is started before
 * each test and stopped after it.
 */
package jp.bralevio.magicaltalk;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import jp.bralevio.magicaltalk.api.SessionStore;
import jp.bralevio.magicaltalk.common.User;
import stubserver.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MagicaltalkApplicationTest {
    private ApiServer mServer;

    @Before
    public void setUp() throws Exception {
        mServer = ApiServer.start();
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    @Test
    public void startRefreshesTheStoredUserReportsALocationAndRegistersTheDevice() throws Exception {
        MagicaltalkApplication app = (MagicaltalkApplication) RuntimeEnvironment.getApplication();
        final SessionStore store = new SessionStore(app);
        // Registers the user and stores it locally, so the stored nickname is the old one when the
        // edit below changes it on the server.
        final User user = Api.login(mServer, store, "nickname=Taro");
        // The profile changed elsewhere since it was stored.
        Api.call(mServer, "POST", "users/edit", store.getAccessToken(), "nickname=Saburo");

        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The network provider is enabled before onCreate runs, so the app sees it enabled when it
        // starts.
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // onCreate is called again by hand once the session and provider are in place; the
        // runner's earlier call saw neither.
        app.onCreate();
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(35.68);
        fix.setLongitude(139.76);
        // The simulated fix is delivered to the listeners registered on the shadowed
        // LocationManager.
        shadowOf(locations).simulateLocation(fix);

        Wait.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The three effects are asynchronous, so the test waits for all of them together,
                // whatever order they happen in.
                return "Saburo".equals(store.getUser().nickname) && mServer.deviceTokens.containsKey(user.id)
                        && mServer.locations.containsKey(user.id);
            }
        });
        assertEquals(35.68, mServer.locations.get(user.id)[0], 0.001);
        // The device token is only checked to begin with the send_id string resource.
        assertTrue(mServer.deviceTokens.get(user.id).get(0).startsWith(app.getString(R.string.send_id)));
    }
}
