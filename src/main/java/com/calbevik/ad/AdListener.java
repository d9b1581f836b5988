/*
 * Callbacks an ad view reports through, and the reasons a load can fail.
 */
package com.calbevik.ad;

public interface AdListener {
    void onAdLoaded();
    void onAdClicked();
    void onAdLoadFailed(ErrorCode errorCode);
    enum ErrorCode {
        NO_FILL,
        NETWORK_ERROR,
        BAD_SLOT_ID,
        INTERNAL_ERROR,
    }
}
