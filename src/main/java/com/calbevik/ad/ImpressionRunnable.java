/*
 * Runs on the controller's handler: renders the ad in the web view, then sends its impression
 * beacon, in that order.
 */
package com.calbevik.ad;

class ImpressionRunnable implements Runnable {
    final AdController controller;
    final AdData ad;

    ImpressionRunnable(AdController controller, AdData ad) {
        this.controller = controller;
        this.ad = ad;
    }

    @Override
    public void run() {
        controller.webAdView.showAd(ad);
        controller.requester.sendImpression(ad, new ImpressionCallback(this));
    }
}
