/*
 * Routes a finished load's AdResult into the controller's onAdResult, which updates the ad state
 * and notifies the listener.
 */
package com.calbevik.ad;

class LoadCallback implements ResultCallback<AdResult> {
    final AdController controller;

    LoadCallback(AdController controller) {
        this.controller = controller;
    }

    public void onAdResult(AdResult result) {
        controller.onAdResult(result);
    }

    @Override
    public void onResult(AdResult output) {
        this.onAdResult(output);
    }
}
