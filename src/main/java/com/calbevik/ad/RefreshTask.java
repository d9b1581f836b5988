/*
 * Timer task that makes a non-forced ad request on each tick, on the timer's thread.
 */
package com.calbevik.ad;

import java.util.TimerTask;

class RefreshTask extends TimerTask {
    final AdController controller;

    RefreshTask(AdController controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        controller.refreshAd();
    }
}
