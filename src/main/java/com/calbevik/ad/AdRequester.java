/*
 * Builds the ad server's HTTP requests and turns the replies into results. An ad request starts in
 * fetchIdentifier, waits for DeviceInfo's identifier through RequestStartCallback, then requestAd
 * builds the URL and fetches it asynchronously. ResponseCallback hands the reply to
 * deliverResponse, and the parsed AdResult goes to the original callback. Impression beacons
 * follow the same shape through BeaconCallback and reportBeaconResult and end in a Boolean.
 */
package com.calbevik.ad;

import android.content.Context;
import android.location.Location;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class AdRequester {
    private Context context;
    private LocationTracker locationProvider;
    private DeviceInfo deviceInfo;
    private String slotId;
    private boolean testMode;

    AdRequester(
            Context context,
            DeviceInfo deviceInfo,
            LocationTracker locationProvider,
            String slotId,
            boolean testMode)
    {
        this.context = context;
        this.deviceInfo = deviceInfo;
        this.locationProvider = locationProvider;
        this.slotId = slotId;
        this.testMode = testMode;
    }

    /**
     * The callback gets its AdResult once the fetch completes; nothing is returned here.
     */
    void requestAd(ResultCallback callback, FlaggedValue identifier) {
        String url = buildRequestUrl(identifier);
        HttpFetcher.fetchAsync(context, url, new ResponseCallback(this, callback, identifier));
    }

    final void deliverResponse(ResultCallback callback, FlaggedValue identifier, HttpResult response) {
        AdResult result = parseResponse(identifier, response);
        callback.onResult(result);
    }

    /**
     * Only the scheme and authority of the configured server are kept, and the path is always
     * replaced with ad. Carrier is empty without phone-state permission, and la and lo appear only
     * when a last location is known.
     */
    private String buildRequestUrl(FlaggedValue identifier) {
        String hardware = deviceInfo.getHardware();
        String version = deviceInfo.getOsVersion();
        String carrier = deviceInfo.getCarrierName();
        String packageName = context.getPackageName();
        String locale = Locale.getDefault().toString();

        Uri.Builder builder = new Uri.Builder();
        // The system property calbevik.ad.server points requests at another server.
        Uri server = Uri.parse(System.getProperty("calbevik.ad.server", "https://ad.adserver.example"));
        builder.scheme(server.getScheme());
        builder.encodedAuthority(server.getEncodedAuthority());
        builder.path("ad");
        builder.appendQueryParameter("sv", "1");
        builder.appendQueryParameter("dt", "Android");
        builder.appendQueryParameter("dv", version);
        builder.appendQueryParameter("hw", hardware);
        builder.appendQueryParameter("ty", identifier.getValue());
        // nt=1 is sent only when the identifier's flag is set, which DeviceInfo takes from the
        // limit-ad-tracking setting.
        if (identifier.getFlag()) {
            builder.appendQueryParameter("nt", "1");
        }
        builder.appendQueryParameter("cr", carrier);
        builder.appendQueryParameter("s", packageName);
        builder.appendQueryParameter("l", locale);
        builder.appendQueryParameter("i", this.slotId);

        Location lastLocation = locationProvider.getLastLocation();
        if (lastLocation != null) {
            builder.appendQueryParameter("la", "" + lastLocation.getLatitude());
            builder.appendQueryParameter("lo", "" + lastLocation.getLongitude());
        }

        if (testMode) {
            builder.appendQueryParameter("test", "1");
        }

        return builder.toString();
    }

    /**
     * True only for a completed fetch with status 200; any other status or a transport failure
     * gives false.
     */
    void reportBeaconResult(HttpResult response, ResultCallback callback) {
        if (response.isSuccess() && response.getStatusCode() == 200)
        {
            callback.onResult(true);
        }
        else
        {
            callback.onResult(false);
        }
    }

    /**
     * Shared beacon URL: path selects the kind, imp for impressions and r for clicks, and the
     * query echoes the ad's token, URLs, title, identifier and type.
     */
    private String buildBeaconUrl(String path, AdData data) {
        String packageName = context.getPackageName();
        Uri.Builder builder = new Uri.Builder();
        // The system property calbevik.ad.beacon points beacons at another server.
        Uri server = Uri.parse(System.getProperty("calbevik.ad.beacon", "https://bc.adserver.example"));
        builder.scheme(server.getScheme());
        builder.encodedAuthority(server.getEncodedAuthority());
        builder.path(path);
        builder.appendQueryParameter("t", data.response.token);
        builder.appendQueryParameter("a", data.clickUrl);
        builder.appendQueryParameter("av", data.impressionUrl);
        builder.appendQueryParameter("c", data.title);
        builder.appendQueryParameter("ty", data.response.identifier.getValue());
        builder.appendQueryParameter("s", packageName);
        builder.appendQueryParameter("i", this.slotId);
        builder.appendQueryParameter("at", data.response.adType);
        builder.appendQueryParameter("dt", "Android");

        return builder.toString();
    }

    private String buildImpressionUrl(AdData data) {
        return buildBeaconUrl("imp", data);
    }

    public String buildClickUrl(AdData data) {
        return buildBeaconUrl("r", data);
    }

    /**
     * Checks run in order, so a 403 maps to BAD_SLOT_ID before the general non-200 case; a null
     * body is an error, while an empty body means no fill.
     */
    private AdResult parseResponse(FlaggedValue identifier, HttpResult response) {
        if (!response.isSuccess()) {
            return AdResult.failure(AdListener.ErrorCode.NETWORK_ERROR);
        }

        if (response.getStatusCode() == 403) {
            return AdResult.failure(AdListener.ErrorCode.BAD_SLOT_ID);
        }

        if (response.getStatusCode() != 200) {
            return AdResult.failure(AdListener.ErrorCode.INTERNAL_ERROR);
        }

        String body = response.getBodyText();
        if (body == null) {
            return AdResult.failure(AdListener.ErrorCode.INTERNAL_ERROR);
        }

        if (body.isEmpty()) {
            return AdResult.failure(AdListener.ErrorCode.NO_FILL);
        }

        // A missing required key or malformed JSON throws JSONException and becomes
        // INTERNAL_ERROR; r is optional and stays null when absent; an empty ads array still
        // succeeds with an empty list.
        try {
            JSONObject jsonObject = new JSONObject(body);

            AdResponse adResponse = new AdResponse();
            adResponse.identifier = identifier;
            adResponse.adType = jsonObject.getString("t");
            adResponse.token = jsonObject.getString("ots");
            adResponse.width = jsonObject.getInt("w");
            adResponse.height = jsonObject.getInt("h");
            adResponse.ads = new ArrayList<AdData>();

            JSONArray ads = jsonObject.getJSONArray("ads");
            for (int i = 0; i < ads.length(); i++) {
                JSONObject object = ads.getJSONObject(i);
                AdData data = new AdData();
                // Each ad links back to the shared response, which the beacon URLs later read for
                // token, type and identifier.
                data.response = adResponse;
                // The ad's position within the response, e.g. 0 for the first entry.
                data.index = i;
                data.clickUrl = object.getString("cm");
                data.impressionUrl = object.getString("cmv");
                data.title = object.getString("cr");
                data.imageUrl = object.getString("img");
                data.restriction = object.opt("r");

                adResponse.ads.add(data);
            }

            return AdResult.success(adResponse);

        } catch (JSONException e) {
            return AdResult.failure(AdListener.ErrorCode.INTERNAL_ERROR);
        }
    }

    /**
     * Starts an ad request; the callback is passed along unchanged and finally receives the
     * AdResult.
     */
    public void fetchIdentifier(ResultCallback callback) {
        deviceInfo.requestIdentifier(new RequestStartCallback(this, callback));
    }

    /**
     * The callback receives the Boolean produced by reportBeaconResult.
     */
    public void sendImpression(AdData adData, ResultCallback callback) {
        String url = buildImpressionUrl(adData);
        HttpFetcher.fetchAsync(context, url, new BeaconCallback(this, callback));
    }
}
