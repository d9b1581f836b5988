// Stand-in for Play services' exception (a service, not rebuilt).
package com.google.android.gms.common;

public class GooglePlayServicesNotAvailableException extends Exception {
    public final int errorCode;

    public GooglePlayServicesNotAvailableException(int errorCode) {
        super("Google Play services are not available: " + errorCode);
        this.errorCode = errorCode;
    }
}
