package com.calbevik.ad;

/**
 * Result callback; each implementation names the type of result it takes.
 */
interface ResultCallback<T> {
  void onResult(T result);
}
