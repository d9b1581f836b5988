package com.calbevik.ad;

import android.content.Context;

/**
 * Runnable that blocks on one fetch and passes the HttpResult to the callback on its own thread;
 * fetchAsync gives it a new thread.
 */
final class FetchTask implements Runnable {
	final Context context;
	final String url;
	final ResultCallback callback;

	FetchTask(Context context, String url, ResultCallback callback) {
    this.context = context;
    this.url = url;
    this.callback = callback;
	}

  @Override
	public void run() {
		HttpResult result = HttpFetcher.fetchSync(context, url);
		callback.onResult(result);
	}
}
