/*
 * Receives the impression beacon's Boolean outcome; a failure is only logged under the
 * controller's tag, with no retry and no listener call.
 */
package com.calbevik.ad;

import android.util.Log;

class ImpressionCallback implements ResultCallback<Boolean> {
    final ImpressionRunnable parent;

    ImpressionCallback(ImpressionRunnable parent) {
        this.parent = parent;
    }

    public void onBeaconSent(Boolean succeeded) {
        if (!succeeded) {
            Log.d(AdController.TAG, "failed to send impression beacon.");
        }
    }

    @Override
    public void onResult(Boolean output) {
        onBeaconSent(output);
    }
}
