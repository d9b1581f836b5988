// Stand-in for AdMob mediation's request (an ad service, not rebuilt).
package com.google.android.gms.ads.mediation;

public interface MediationAdRequest {
}
