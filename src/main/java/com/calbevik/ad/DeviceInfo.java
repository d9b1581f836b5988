/*
 * Supplies device facts and an identifier for ad requests. requestIdentifier answers from the
 * cache, or starts a DeviceIdFetcher thread that calls getIdentifier and stores the result.
 * getIdentifier prefers the Play services advertising ID, flagged with its limit-tracking setting,
 * and falls back to a UUID kept in the default shared preferences with the flag false. Hardware,
 * OS version and carrier come straight from the platform.
 */
package com.calbevik.ad;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

public class DeviceInfo {
    private Context context;
    /**
     * Filled by DeviceIdFetcher; once set, requestIdentifier answers synchronously on the caller's
     * thread.
     */
    AtomicReference<FlaggedValue> cachedIdentifier = new AtomicReference<FlaggedValue>();

    public DeviceInfo(Context context) {
        this.context = context;
    }

    final FlaggedValue getIdentifier() {
        FlaggedValue value = fetchAdvertisingId();
        if (value == null) {
            // One lock for every instance, so ad views asking at once share a single stored UUID.
            synchronized (DeviceInfo.class) {
                value = fetchPreferenceId();
            }
        }
        return value;
    }

    /**
     * Returns null when the Play services class is absent or the lookup throws one of the caught
     * exceptions, which sends getIdentifier to the stored UUID.
     */
    private FlaggedValue fetchAdvertisingId() {
        try {
            Class<?> tester = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
            if (tester != null) {
                try {
                    AdvertisingIdClient.Info idInfo = AdvertisingIdClient.getAdvertisingIdInfo(this.context);
                    String advertId = idInfo.getId();
                    boolean limitAdTracking = idInfo.isLimitAdTrackingEnabled();
                    Log.d("PlayServiceUDID", advertId);
                    return new FlaggedValue(advertId, limitAdTracking);
                } catch (GooglePlayServicesRepairableException e) {
                    Log.d("GooglePlayServicesRepairableException", "" + e.getLocalizedMessage());
                } catch (IOException e) {
                    Log.d("IOException", "" + e.getLocalizedMessage());
                } catch (GooglePlayServicesNotAvailableException e) {
                    Log.d("GooglePlayServicesNotAvailableException", "" + e.getLocalizedMessage());
                }
            }
        } catch (ClassNotFoundException cnfe) {
            //ignore
        }
        return null;
    }

    /**
     * A stored value that is not a string raises ClassCastException and counts as absent, so a
     * fresh UUID overwrites it.
     */
    private FlaggedValue fetchPreferenceId() {
        String preferenceKey = "com.calbevik.ad.uuid";
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.context);

        String uuid = null;
        try {
            uuid = preferences.getString(preferenceKey, null);
        } catch (ClassCastException cce) {
            //ignore
        }
        if (uuid != null) {
            return new FlaggedValue(uuid, false);
        } else {
            //generate uuid, save preference
            uuid = UUID.randomUUID().toString();
            // The first character marks the build: e when the fingerprint starts with generic, r
            // otherwise, so a stored ID is r or e followed by the 36-character UUID.
            boolean isEmulator = android.os.Build.FINGERPRINT.startsWith("generic");
            if (isEmulator) {
                uuid = "e" + uuid;
            } else {
                uuid = "r" + uuid;
            }

            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(preferenceKey, uuid);
            // commit writes synchronously; a failed write is only logged and the new UUID is still
            // returned, so a later call may generate another.
            boolean result = editor.commit();
            if (!result) {
                Log.d("SharedPreference", "failed to commit.");
            }
            return new FlaggedValue(uuid, false);
        }
    }

    /**
     * Before the cache is filled, concurrent requests each start their own thread, and the
     * callback then runs on that thread rather than the caller's.
     */
    public void requestIdentifier(ResultCallback callback) {
        FlaggedValue value = this.cachedIdentifier.get();
        if (value != null) {
            //use cached identifier
            callback.onResult(value);
        } else {
            Thread thread = new Thread(new DeviceIdFetcher(this, callback));
            thread.start();
        }
    }

    public String getCarrierName() {
        String carrierName = "";
        PackageManager pm = context.getPackageManager();
        // Without READ_PHONE_STATE, or without a telephony service, the name stays empty.
        boolean hasPermission = (pm.checkPermission(Manifest.permission.READ_PHONE_STATE, context.getPackageName()) == PackageManager.PERMISSION_GRANTED);
        if (hasPermission) {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                carrierName = tm.getSimOperatorName();
            }
        }
        return carrierName;
    }

    public String getHardware() {
        return Build.HARDWARE;
    }
    public String getOsVersion() {
        return Build.VERSION.RELEASE;
    }
}
