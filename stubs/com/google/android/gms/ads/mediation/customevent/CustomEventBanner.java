// Stand-in for AdMob mediation's custom banner event (an ad service, not rebuilt): what mediation
// calls on the custom event class.
package com.google.android.gms.ads.mediation.customevent;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.MediationAdRequest;

public interface CustomEventBanner {
    void requestBannerAd(Context context, CustomEventBannerListener listener, String serverParameter,
                         AdSize size, MediationAdRequest mediationAdRequest, Bundle customEventExtras);
}
