/*
 * Runs three background refreshes when the application process starts. It re-fetches the stored
 * user and writes the fresh copy back to the SessionStore, asks for one low-power coarse location
 * fix and posts its coordinates, and, for a logged-in session, posts a device id with the session
 * language and a random UUID. Each refresh queues an asynchronous APIClient request and returns at
 * once, so onCreate never waits on the network. Analytics trackers are created on first request
 * and cached per TrackerName by a synchronized getter.
 */
package jp.bralevio.magicaltalk;

import android.app.Application;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;
import java.util.UUID;

import jp.bralevio.magicaltalk.api.APIClient;
import jp.bralevio.magicaltalk.api.APIRequest;
import jp.bralevio.magicaltalk.api.Params;
import jp.bralevio.magicaltalk.api.SessionStore;
import jp.bralevio.magicaltalk.api.Util;
import jp.bralevio.magicaltalk.common.User;

public class MagicaltalkApplication extends Application {
    /**
     * Read and written only inside getTracker, whose lock keeps two threads from both missing the
     * key and each creating a tracker.
     */
    HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();
    public enum TrackerName {
        APP_TRACKER,
    }
    @Override
    public void onCreate() {
        super.onCreate();
        this.updateUser();
        this.updateLocation();
        this.updateDeviceToken();
    }
    public void updateUser() {
        final SessionStore store = new SessionStore(this);
        User user = store.getUser();
        // Only a stored user with an id is refreshed; with no session no request is sent.
        if(user != null && user.id != null) {
            new APIClient(this).users().id(user.id).get(
                    new APIRequest.Listener<User>() {
                        @Override
                        public void onResponse(User user) {
                            // A null reply leaves the stored user as it was, so an empty response
                            // does not wipe the session's user.
                            if(user != null) {
                                store.setUser(user);
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError volleyError) {
                            // TODO Error Handling
                        }
                    }).addToQueue();
        }
    }
    public void updateLocation() {
        LocationManager locMan = (LocationManager)this.getSystemService(LOCATION_SERVICE);

        Criteria criteria = new Criteria();

        // Coarse accuracy with low power lets cheaper providers qualify for getBestProvider.
        criteria.setAccuracy(Criteria.ACCURACY_COARSE);

        criteria.setPowerRequirement(Criteria.POWER_LOW);

        // Passing true limits the choice to enabled providers, so the result is null when none of
        // them meets the criteria.
        String provider = locMan.getBestProvider(criteria, true);

        LocationListener locListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                // Coordinates are sent as decimal strings, e.g. a latitude of 35.68 becomes
                // "35.68".
                Params params = new Params();
                params.put("latitude", String.valueOf(location.getLatitude()));
                params.put("longitude", String.valueOf(location.getLongitude()));
                new APIClient(MagicaltalkApplication.this).users().location().post(
                        params,
                        new APIRequest.Listener<Boolean>() {
                            @Override
                            public void onResponse(Boolean user) {
                                // everything ok
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError volleyError) {
                                // TODO Error Handling
                            }
                        }).addToQueue();
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {

            }

            @Override
            public void onProviderEnabled(String provider) {

            }

            @Override
            public void onProviderDisabled(String provider) {

            }
        };

        // No enabled provider matches the criteria
        if (provider == null) {
            return;
        }
        // requestSingleUpdate delivers one fix and then stops listening, so nothing has to be
        // unregistered later; a null Looper means the callback runs on the calling thread's
        // looper.
        locMan.requestSingleUpdate(provider, locListener, null);
    }

    public void updateDeviceToken() {
        final SessionStore store = new SessionStore(this);
        // Only a logged-in session registers a device; otherwise nothing is sent.
        if(store.isLogin()) {
            // The id arrives through the listener, so the request can only be built inside
            // onResponse.
            Util.getDeviceId(MagicaltalkApplication.this, new APIRequest.Listener<String>() {
                @Override
                public void onResponse(String id) {
                    Params params = new Params();
                    params.put("device_token", id);
                    params.put("device_type", "android");
                    params.put("language", store.getLanguage());
                    // A new random UUID is made on every call, so each app start sends a different
                    // value.
                    params.put("uuid", UUID.randomUUID().toString());
                    new APIClient(getApplicationContext()).users().deviceToken().post(
                            params,
                            new APIRequest.Listener<Boolean>() {
                                @Override
                                public void onResponse(Boolean user) {
                                    // everything ok
                                }
                            },
                            new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError volleyError) {
                                    // TODO Error Handling
                                }
                            }).addToQueue();
                }
            });
        }
    }
    synchronized public Tracker getTracker(TrackerName trackerId) {
        // First call for a key builds and stores a tracker; later calls return that same instance.
        if (!mTrackers.containsKey(trackerId)) {

            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            Tracker t = analytics.newTracker("UA-XXXXXXXX-X");
            mTrackers.put(trackerId, t);

        }
        return mTrackers.get(trackerId);
    }
}
