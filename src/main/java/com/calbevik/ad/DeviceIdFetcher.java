/*
 * Runs on its own thread: looks up the identifier, caches it in DeviceInfo for later requests,
 * then passes it on.
 */
package com.calbevik.ad;

class DeviceIdFetcher implements Runnable {

    final ResultCallback callback;
    final DeviceInfo manager;

    DeviceIdFetcher(DeviceInfo manager, ResultCallback callback) {
        this.manager = manager;
        this.callback = callback;
    }

    @Override
    public void run() {
        FlaggedValue id = manager.getIdentifier();
        manager.cachedIdentifier.set(id);
        callback.onResult(id);
    }
}
