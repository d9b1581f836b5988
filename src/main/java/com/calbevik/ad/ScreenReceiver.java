package com.calbevik.ad;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Tells the view's controller when the screen goes off and when the user is back.
 */
class ScreenReceiver extends BroadcastReceiver {
  final AdView view;

  ScreenReceiver(AdView view) {
    this.view = view;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    // Only screen off and user present are handled. Screen on alone, before unlock, leaves the
    // controller's state unchanged.
    if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
      view.controller.setScreenOn(false);
    } else if (Intent.ACTION_USER_PRESENT.equals(intent.getAction())) {
      view.controller.setScreenOn(true);
    }
  }
}
