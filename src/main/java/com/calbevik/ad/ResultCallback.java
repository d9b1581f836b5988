package com.calbevik.ad;

/**
 * Result callback; raw implementations take Object and cast to the type they expect.
 */
interface ResultCallback<T> {
  void onResult(T result);
}
