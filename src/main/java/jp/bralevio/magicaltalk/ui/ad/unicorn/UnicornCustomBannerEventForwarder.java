/*
 * Passes banner events from the calbevik ad SDK on to a Google Mobile Ads mediation listener. A
 * successful load hands over the wrapped AdView, and each load failure code is translated into the
 * matching AdRequest error code.
 */
package jp.bralevio.magicaltalk.ui.ad.unicorn;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;
import com.calbevik.ad.AdListener;
import com.calbevik.ad.AdView;

public class UnicornCustomBannerEventForwarder implements AdListener {

    private static final String TAG = UnicornCustomBannerEventForwarder.class.toString();
    private final CustomEventBannerListener listener;
    private final AdView adView;

    public UnicornCustomBannerEventForwarder(CustomEventBannerListener listener, AdView adView) {
        this.listener = listener;
        this.adView = adView;
    }

    @Override
    public void onAdLoaded() {
        // The view is passed along so mediation can display it.
        this.listener.onAdLoaded(adView);
    }

    @Override
    public void onAdLoadFailed(ErrorCode errorCode) {
        // Only these four codes are mapped; any other code produces no callback.
        switch (errorCode) {
            case NO_FILL:
                this.listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
                break;
            case NETWORK_ERROR:
                this.listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NETWORK_ERROR);
                break;
            case BAD_SLOT_ID:
                // A bad slot ID is reported as an invalid request.
                this.listener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
                break;
            case INTERNAL_ERROR:
                this.listener.onAdFailedToLoad(AdRequest.ERROR_CODE_INTERNAL_ERROR);
                break;
        }
    }

    @Override
    public void onAdClicked() {
        this.listener.onAdClicked();
        // Each click is also reported as leaving the application.
        this.listener.onAdLeftApplication();
    }

}
