/*
 * Loads, shows and periodically refreshes one ad for a view. Loads start in requestAd, either from
 * the public load call or from the refresh timer, and go to the loader with a LoadCallback;
 * results return through onAdResult. Flags held under lock record whether a load is running, how
 * many callers are waiting and whether the cached ad has been shown. An ad is shown only while the
 * window is visible and the screen is on, by posting an ImpressionRunnable to the handler.
 */
package com.calbevik.ad;

import android.content.Context;
import android.os.Handler;
import android.os.PowerManager;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicReference;

class AdController {
    /**
     * Milliseconds: 30 * 1000 = 30000, so 30 seconds both before the first refresh and between
     * later ones.
     */
    private static final long REFRESH_PERIOD = 30 * 1000;
    static final String TAG = AdController.class.getName();

    private AtomicReference<AdListener> listenerRef;
    private Object lock = new Object();
    private Timer refreshTimer;
    /**
     * Listener notifications owed when the running load finishes; reset to zero as each result
     * arrives.
     */
    private int pendingLoads;
    private boolean loadInProgress = false;
    private boolean screenOn;
    private AdData cachedAd = null;
    /**
     * True once cachedAd has gone to showAd; a cached ad not yet shown blocks new loads in
     * requestAd.
     */
    private boolean adShown = false;
    private TimerTask refreshTask = null;
    /**
     * Set by the first requestAd; until then, becoming visible starts location tracking but
     * neither shows an ad nor schedules refreshes.
     */
    private boolean adRequested = false;
    private boolean windowVisible = false;
    private Context context;
    private AdView view;
    AdRequester requester;
    WebAdView webAdView;
    private AdChain loader;
    private DeviceInfo deviceInfo;
    private LocationTracker locationProvider;
    private Handler handler;

    /**
     * Takes the owed count under the lock and notifies the listener outside it, once per counted
     * caller. Only a success replaces cachedAd and restarts the timer; a failure keeps the earlier
     * ad and leaves the timer as it was.
     */
    void onAdResult(AdResult result) {
        int tempPendingLoads;
        synchronized (lock) {
            loadInProgress = false;

            tempPendingLoads = pendingLoads;
            pendingLoads = 0;

            if (result.isSuccess()) {
                cachedAd = (AdData) result.getData();
                // An ad that arrives while hidden stays cached with adShown false;
                // updateVisibility shows it on the next change to visible.
                if (windowVisible && screenOn) {
                    showAd(cachedAd);
                    adShown = true;
                } else {
                    adShown = false;
                }
                scheduleRefresh();
            }
        }

        AdListener listener = listenerRef.get();
        if (listener != null) {
            for (int i = 0; i < tempPendingLoads; i++) {
                if (result.isSuccess()) {
                    listener.onAdLoaded();
                } else {
                    listener.onAdLoadFailed(result.getErrorCode());
                }
            }
        }
    }

    /**
     * Posting moves rendering and the impression beacon onto the thread that built this
     * controller, whichever thread delivered the result.
     */
    private void showAd(AdData data) {
        handler.post(new ImpressionRunnable(this, data));
    }

    /**
     * Callers hold lock. Acts only when the combined window-and-screen state changes: becoming
     * visible starts tracking and, once an ad was requested, shows an unshown cached ad and
     * restarts the timer; becoming hidden stops tracking and cancels the timer.
     */
    private void updateVisibility(boolean windowVisible, boolean screenOn) {
        boolean shownBefore = this.windowVisible && this.screenOn;
        boolean shownAfter = windowVisible && screenOn;

        this.windowVisible = windowVisible;
        this.screenOn = screenOn;

        if (!shownBefore && shownAfter) {
            //start
            locationProvider.start();
            if (this.adRequested) {
                if (this.cachedAd != null && !this.adShown) {
                    showAd(this.cachedAd);
                    this.adShown = true;
                }
                scheduleRefresh();
            }
        } else if (shownBefore && !shownAfter) {
            //stop
            locationProvider.stop();
            cancelRefresh();
        }
    }

    /**
     * force is true for loadAd and false for timer refreshes. Example: a refresh during a running
     * load adds no owed notification, while loadAd in that case adds one, answered when that load
     * ends.
     */
    private void requestAd(boolean force) {
        boolean alreadyLoaded = false;
        boolean shouldLoad = false;

        synchronized (lock) {
            adRequested = true;

            // a new load only starts when no unshown ad is cached and none is running
            if (cachedAd != null && !adShown) {
                alreadyLoaded = true;
            } else {
                if (!loadInProgress) {
                    shouldLoad = true;
                    loadInProgress = true;
                }
                if (shouldLoad || force) {
                    pendingLoads++;
                }
            }
        }

        if (shouldLoad) {
            loader.requestAd(new LoadCallback(this));
        }

        // A forced request that finds an unshown cached ad answers at once; a refresh in the same
        // case does nothing.
        if (alreadyLoaded && force) {
            AdListener listener = this.listenerRef.get();
            if (listener != null) {
                listener.onAdLoaded();
            }
        }
    }

    /**
     * Cancels any earlier timer first, so only one refresh schedule is live per controller.
     */
    private void scheduleRefresh() {
        cancelRefresh();
        refreshTask = new RefreshTask(this);
        refreshTimer = new Timer();
        refreshTimer.scheduleAtFixedRate(refreshTask, REFRESH_PERIOD, REFRESH_PERIOD);
    }

    private void cancelRefresh() {
        if (refreshTask != null) {
            refreshTask.cancel();
            // Ends the timer's thread too, so a discarded view leaves no thread holding it.
            refreshTimer.cancel();
            refreshTask = null;
        }
    }

    final void refreshAd() {
        requestAd(false);
    }

    private boolean isScreenOn() {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return powerManager.isScreenOn();
    }

    public AdController(Context context, AdView view, String slotId, boolean isTest) {
        this.context = context;
        this.view = view;
        this.listenerRef = new AtomicReference<AdListener>();
        this.deviceInfo = new DeviceInfo(context);
        this.locationProvider = new LocationTracker(context);
        this.requester = new AdRequester(context, deviceInfo, locationProvider, slotId, isTest);
        this.loader = new AdChain(context, requester);
        this.webAdView = new WebAdView(context, view, requester, this);
        this.handler = new Handler();
        // Seeds the screen state; windowVisible starts false, so nothing shows until the view
        // reports a visible window.
        this.screenOn = isScreenOn();
    }

    public void loadAd() {
        requestAd(true);
    }

    public void setListener(AdListener listener) {
        this.listenerRef.set(listener);
    }

    public void setWindowVisible(boolean visibility) {
        synchronized (lock) {
            updateVisibility(visibility, this.screenOn);
        }
    }

    public void notifyClicked() {
        AdListener listener = this.listenerRef.get();
        if (listener != null) {
            listener.onAdClicked();
        }
    }

    public void setScreenOn(boolean screenOn) {
        synchronized (lock) {
            updateVisibility(this.windowVisible, screenOn);
        }
    }
}
