/*
 * Tests UnicornCustomBannerEvent the way AdMob mediation would drive it, against AdServer. Each
 * test builds a visible host activity holding an empty FrameLayout, requests a banner for a slot
 * id and reads what reaches a recording listener. The first test follows one banner through its
 * impression beacon, a click that opens the browser, the timed refresh to the next candidate and
 * the end of its timer thread. The second test maps server and network failures onto AdRequest
 * error codes. Events are awaited by their count through Wait.
 */
package jp.bralevio.magicaltalk.ui.ad.unicorn;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.MediationAdRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.bralevio.magicaltalk.Wait;
import stubserver.AdServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UnicornCustomBannerEventTest {
    private AdServer mServer;
    private Activity mHost;
    private FrameLayout mFrame;

    /** Mediation's listener, recording what reaches it. */
    static class Recorder extends AdExample.Mediation {
        /**
         * Synchronized because the callbacks add to it while the test thread polls its size and
         * reads from it.
         */
        final List<String> events = Collections.synchronizedList(new ArrayList<String>());

        Recorder(FrameLayout frame) {
            super(frame);
        }

        @Override
        public void onAdLoaded(View view) {
            events.add("loaded");
            // Calling super posts the banner into the frame on the main thread, where
            // AdExample.shown finds it; the other callbacks only record.
            super.onAdLoaded(view);
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
            events.add("failed " + errorCode);
        }

        @Override
        public void onAdClicked() {
            events.add("clicked");
        }

        @Override
        public void onAdLeftApplication() {
            events.add("left");
        }
    }

    @Before
    public void setUp() throws Exception {
        mServer = AdServer.start();
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).create();
        mHost = controller.get();
        mFrame = new FrameLayout(mHost);
        mHost.setContentView(mFrame);
        controller.start().resume().visible();
        // Makes the window count as shown, so the banner's views are told they are visible.
        AdExample.showWindow(mHost);
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    private Recorder request(String slotId) {
        Recorder mediation = new Recorder(mFrame);
        // Each request gets a new event object; the slot id goes in as the server parameter, along
        // with an empty mediation request and null extras.
        new UnicornCustomBannerEvent().requestBannerAd(mHost, mediation, slotId, AdSize.BANNER, new MediationAdRequest() {
        }, null);
        return mediation;
    }

    private static String waitFor(final Recorder mediation, final int count) {
        Wait.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return mediation.events.size() >= count;
            }
        });
        // Events are counted from 1: waitFor(m, 3) waits for three events and returns
        // events.get(2).
        return mediation.events.get(count - 1);
    }

    private static String href(WebView web) {
        // Takes the first anchor in the HTML handed to loadDataWithBaseURL and undoes the &amp;
        // escaping, so the result equals the URL the WebViewClient is asked to load.
        Matcher link = Pattern.compile("<a href=\"([^\"]*)\"").matcher(shadowOf(web).getLastLoadDataWithBaseURL().data);
        assertTrue(link.find());
        return link.group(1).replace("&amp;", "&");
    }

    @Test
    public void showsAnAdOpensItsClickAndRefreshesToTheNextOne() throws Exception {
        // The hidden ad names a package that is not installed and is expected to be passed over,
        // so the first impression is first, not hidden.
        mServer.addAd("slot-1", "hidden", "com.example.not.installed");
        mServer.addAd("slot-1", "first", null);
        mServer.addAd("slot-1", "second", null);
        // A snapshot of the live threads, so the end of the test can spot any Timer thread this
        // banner started.
        final Set<Thread> before = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
        Recorder mediation = request("slot-1");
        assertEquals("loaded", waitFor(mediation, 1));

        final WebView web = AdExample.shown(mFrame);
        String data = shadowOf(web).getLastLoadDataWithBaseURL().data;
        // The creative's image is inlined as a base64 PNG data URI and not fetched by the WebView.
        assertTrue(data.contains("src=\"data:image/png;base64,"));
        String click = href(web);
        // Clicks go through the beacon host's /r redirect, with c naming the creative.
        assertTrue(click, click.startsWith(System.getProperty(AdServer.BEACON_PROPERTY) + "/r?"));
        assertTrue(click, click.contains("&c=first&"));
        Wait.settle();
        assertEquals(Collections.singletonList("first"), mServer.impressions);

        // Plays the WebView following the link: the event must open it in an ACTION_VIEW activity
        // and report clicked, then left.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, click);
        Intent browser = shadowOf(mHost).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(click, browser.getDataString());
        assertEquals("clicked", waitFor(mediation, 2));
        assertEquals("left", waitFor(mediation, 3));

        // The 30 s refresh while shown serves the next candidate.
        assertEquals("loaded", waitFor(mediation, 4));
        Wait.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return href(web).contains("&c=second&");
            }
        });
        Wait.settle();
        assertEquals("second", mServer.impressions.get(1));
        // There is still only one ad request: the refresh served the second candidate from the
        // first response without asking the server again.
        assertEquals(1, mServer.adRequests.size());

        // Once the banner is taken away, its refresh timer's thread ends.
        mFrame.removeAllViews();
        // java.util.Timer names its thread Timer-N; the wait ends once no such thread remains
        // except those alive before the request.
        Wait.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (Thread thread : Thread.getAllStackTraces().keySet()) {
                    if (thread.getName().startsWith("Timer-") && !before.contains(thread)) {
                        return false;
                    }
                }
                return true;
            }
        });
    }

    @Test
    public void failuresReachMediationAsAdMobCodes() throws Exception {
        // An unknown slot maps to an invalid request, and a slot with no ads maps to no fill.
        assertEquals("failed " + AdRequest.ERROR_CODE_INVALID_REQUEST, waitFor(request("unknown"), 1));
        mServer.addSlot("empty");
        assertEquals("failed " + AdRequest.ERROR_CODE_NO_FILL, waitFor(request("empty"), 1));
        mServer.addAd("slot-1", "first", null);
        // With no active network, the request fails as a network error even though slot-1 now has
        // an ad.
        shadowOf((ConnectivityManager) mHost.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals("failed " + AdRequest.ERROR_CODE_NETWORK_ERROR, waitFor(request("slot-1"), 1));
    }
}
