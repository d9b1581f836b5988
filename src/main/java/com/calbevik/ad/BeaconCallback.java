/*
 * Passes an impression beacon's HTTP reply to the requester's reportBeaconResult, which turns it
 * into a Boolean for the stored callback.
 */
package com.calbevik.ad;

class BeaconCallback implements ResultCallback<HttpResult> {
    final AdRequester parent;
    final ResultCallback callback;

    BeaconCallback(AdRequester parent, ResultCallback callback) {
        this.parent = parent;
        this.callback = callback;
    }

    public void onBeaconResponse(HttpResult response) {
        this.parent.reportBeaconResult(response, this.callback);
    }

    @Override
    public void onResult(HttpResult output) {
        this.onBeaconResponse(output);
    }
}
