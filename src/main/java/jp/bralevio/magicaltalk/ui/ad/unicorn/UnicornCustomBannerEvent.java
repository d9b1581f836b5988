package jp.bralevio.magicaltalk.ui.ad.unicorn;

import android.content.Context;
import android.os.Bundle;

import com.calbevik.ad.AdView;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventBanner;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;

/**
 * AdMob mediation's custom event for Unicorn banners: the server parameter is the slot id, and the
 * banner's events reach mediation through UnicornCustomBannerEventForwarder.
 */
public class UnicornCustomBannerEvent implements CustomEventBanner {

    @Override
    public void requestBannerAd(Context context, CustomEventBannerListener listener, String serverParameter,
                                AdSize size, MediationAdRequest mediationAdRequest, Bundle customEventExtras) {
        // A new view for each request. The size and the mediation request are not used.
        AdView adView = new AdView(context, serverParameter, false);
        // The listener is set before startAd, so even an immediate load or failure reaches
        // mediation.
        adView.setAdListener(new UnicornCustomBannerEventForwarder(listener, adView));
        adView.startAd();
    }
}
