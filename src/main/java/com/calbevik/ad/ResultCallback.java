package com.calbevik.ad;

/**
 * Untyped result callback; each implementation casts to the type it expects.
 */
interface ResultCallback {
  void onResult(Object result);
}
