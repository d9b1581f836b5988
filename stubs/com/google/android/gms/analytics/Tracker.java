// Stand-in for Google Analytics' tracker (a service, not rebuilt): takes the hits and sends nothing.
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {

    public void setScreenName(String screenName) {
    }

    /**
     * Sends nothing, unlike the real tracker.
     */
    public void send(Map<String, String> hit) {
    }
}
