/*
 * Tests rules of the ad library against a local AdServer. They check how an HTTP result maps to an
 * error code, how ad restrictions combine, that AdChain serves every fetched ad before fetching
 * again, and that an ad loaded while the screen is off is shown and counted only once the user is
 * back. setUp starts the server and builds one AdRequester for "slot-1", which each test uses, and
 * tearDown stops the server. Results arrive through callbacks, so the Result helper waits for them
 * with Wait.until.
 */
package com.calbevik.ad;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.FrameLayout;

import org.apache.http.HttpVersion;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.message.BasicHttpResponse;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import jp.bralevio.magicaltalk.Wait;
import jp.bralevio.magicaltalk.ui.ad.unicorn.AdExample;
import stubserver.AdServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AdLibraryRulesTest {
    private AdServer mServer;
    private Application mApp;
    private AdRequester mRequester;

    @Before
    public void setUp() throws Exception {
        mServer = AdServer.start();
        mApp = RuntimeEnvironment.getApplication();
        mRequester = new AdRequester(mApp, new DeviceInfo(mApp), new LocationTracker(mApp), "slot-1", false);
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    /** Collects the one result a callback is given. */
    static class Result implements ResultCallback {
        /**
         * Holds at most one result; get empties it again, so the same Result can wait for a later
         * callback.
         */
        final AtomicReference<AdResult> result = new AtomicReference<AdResult>();

        @Override
        public void onResult(Object output) {
            result.set((AdResult) output);
        }

        AdResult get() {
            Wait.until(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return result.get() != null;
                }
            });
            // getAndSet(null) resets the slot, so a second get waits for a new onResult instead of
            // returning the old result.
            return result.getAndSet(null);
        }
    }

    /**
     * Hands a response straight to deliverResponse and reduces the outcome to its error code, or
     * to null on success.
     */
    private AdListener.ErrorCode parse(HttpResult response) {
        Result callback = new Result();
        mRequester.deliverResponse(callback, new FlaggedValue("id", false), response);
        AdResult result = callback.get();
        return result.isSuccess() ? null : result.getErrorCode();
    }

    @Test
    public void parseResponseFailsInItsOrder() throws Exception {
        // The cases run in the order of the checks. A result with only a URL gives a network error
        // and 403 a bad slot. 500, and a 200 with no body, give an internal error. An empty text
        // body gives no fill. JSON that lacks fields gives an internal error. JSON with every
        // field and an empty ads array succeeds.
        assertEquals(AdListener.ErrorCode.NETWORK_ERROR, parse(new HttpResult("u")));
        assertEquals(AdListener.ErrorCode.BAD_SLOT_ID, parse(new HttpResult("u", 403)));
        assertEquals(AdListener.ErrorCode.INTERNAL_ERROR, parse(new HttpResult("u", 500)));
        assertEquals(AdListener.ErrorCode.INTERNAL_ERROR, parse(new HttpResult("u", 200)));
        assertEquals(AdListener.ErrorCode.NO_FILL, parse(new HttpResult("u", 200, "text/plain", "")));
        assertEquals(AdListener.ErrorCode.INTERNAL_ERROR, parse(new HttpResult("u", 200, "application/json", "{\"t\":\"b\"}")));
        assertNull(parse(new HttpResult("u", 200, "application/json",
                "{\"t\":\"b\",\"ots\":\"x\",\"w\":320,\"h\":50,\"ads\":[]}")));

        // A text body without a charset reads as UTF-8.
        BasicHttpResponse text = new BasicHttpResponse(HttpVersion.HTTP_1_1, 200, "OK");
        // The content type below names no charset, so the assertion checks the default decoding
        // rather than one set by the header.
        ByteArrayEntity entity = new ByteArrayEntity("広告".getBytes("UTF-8"));
        entity.setContentType("text/plain");
        text.setEntity(entity);
        assertEquals("広告", HttpFetcher.parseResponse("u", text).getBodyText());
    }

    /**
     * Every test ad gets the same one-byte image, so ads differ only in their title and
     * restriction.
     */
    private static AdData ad(String title, Object restriction) {
        AdData ad = new AdData();
        ad.title = title;
        ad.restriction = restriction;
        ad.imageBytes = new byte[]{1};
        return ad;
    }

    /** The first ad that its restriction allows, or null for none. */
    private String firstAllowed(Object... restrictions) {
        // Ads are titled by position, ad0, ad1 and so on, so the returned title tells which
        // restriction passed first.
        AdResponse response = new AdResponse();
        response.ads = new ArrayList<AdData>();
        for (int i = 0; i < restrictions.length; i++) {
            response.ads.add(ad("ad" + i, restrictions[i]));
        }
        Result callback = new Result();
        new AdChain(mApp, mRequester).processResult(AdResult.success(response), callback);
        AdResult result = callback.get();
        return result.isSuccess() ? ((AdData) result.getData()).title : null;
    }

    /**
     * Builds a restriction {"op": op, "v": [values]}; a value may be a package name or another op
     * object.
     */
    private static JSONObject op(String op, Object... values) throws Exception {
        return new JSONObject().put("op", op).put("v", new JSONArray(Arrays.asList(values)));
    }

    @Test
    public void restrictionsCombineNotAndOr() throws Exception {
        // The app's own package counts as installed; the other package name is taken to be absent
        // on the test device.
        String installed = mApp.getPackageName();
        String missing = "com.example.not.installed";
        assertEquals("ad0", firstAllowed(installed));
        assertNull(firstAllowed(missing));
        assertEquals("ad0", firstAllowed(op("n", missing)));
        // The second ad's null restriction is the fallback that shows when the first ad is
        // refused; "a" fails here because one package is missing.
        assertEquals("ad1", firstAllowed(op("a", installed, missing), null));
        // An empty "a" allows the ad, and the empty "o" below refuses it, as for an empty all and
        // an empty any.
        assertEquals("ad0", firstAllowed(op("a")));
        assertEquals("ad0", firstAllowed(op("o", missing, installed)));
        assertEquals("ad1", firstAllowed(op("o"), null));
        // Malformed restrictions count as not allowed.
        assertEquals("ad1", firstAllowed(op("n", installed, missing), null));
        // An unknown op name is refused like a malformed one.
        assertEquals("ad1", firstAllowed(op("x", installed), null));
    }

    @Test
    public void chainServesEveryCandidateBeforeFetchingAgain() {
        mServer.addAd("slot-1", "first", null);
        mServer.addAd("slot-1", "second", null);
        AdChain chain = new AdChain(mApp, mRequester);
        List<String> served = new ArrayList<String>();
        // Three requests for two fetched ads: the third has to trigger a second fetch, which
        // serves the list again from its first ad.
        for (int i = 0; i < 3; i++) {
            Result callback = new Result();
            chain.requestAd(callback);
            served.add(((AdData) callback.get().getData()).title);
        }
        assertEquals(Arrays.asList("first", "second", "first"), served);
        // Exactly two requests reach the server, so the second ad came from the first fetch and
        // not from a fetch of its own.
        assertEquals(2, mServer.adRequests.size());
    }

    @Test
    public void anAdLoadedWhileTheScreenIsOffShowsWhenTheUserIsBack() {
        mServer.addAd("slot-1", "first", null);
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).create();
        Activity host = controller.get();
        FrameLayout frame = new FrameLayout(host);
        final AdView adView = new AdView(host, "slot-1", false);
        frame.addView(adView);
        host.setContentView(frame);
        // Brings the activity to resumed and visible, so the ad view sits in a window that is
        // shown.
        controller.start().resume().visible();
        AdExample.showWindow(host);

        // Screen-off is sent before startAd, so the view's controller already has the screen off
        // when the ad loads.
        host.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        Wait.settle();
        final List<String> loaded = new ArrayList<String>();
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                loaded.add("loaded");
            }

            @Override
            public void onAdClicked() {
            }

            @Override
            public void onAdLoadFailed(ErrorCode errorCode) {
            }
        });
        adView.startAd();
        Wait.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !loaded.isEmpty();
            }
        });
        Wait.settle();
        // Loaded but not shown: no child view is added and no impression reaches the server.
        assertEquals(0, adView.getChildCount());
        assertTrue(mServer.impressions.isEmpty());

        // USER_PRESENT sets the controller's screen state back on, after which the held ad is
        // shown and its single impression is sent.
        host.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        AdExample.shown(frame);
        Wait.settle();
        assertEquals(Arrays.asList("first"), mServer.impressions);
    }
}
