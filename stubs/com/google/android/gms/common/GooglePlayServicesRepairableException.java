// Stand-in for Play services' exception (a service, not rebuilt).
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {
}
