package jp.bralevio.magicaltalk.ui.ad.unicorn;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewRootImpl;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;

import jp.bralevio.magicaltalk.Wait;
import stubserver.AdServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does AdMob mediation's part and no more (mvn test -Dtest=AdExample): against the ad server
 * stand-in, it asks UnicornCustomBannerEvent for a banner of a slot, shows the view it is handed,
 * and prints what reaches the listener and what the banner's WebView shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AdExample {

    /** Mediation's listener: prints each event and shows the loaded banner, on the main thread. */
    static class Mediation implements CustomEventBannerListener {
        final ViewGroup mFrame;
        final Handler mMain = new Handler(Looper.getMainLooper());

        Mediation(ViewGroup frame) {
            mFrame = frame;
        }

        @Override
        public void onAdLoaded(final View view) {
            System.out.println("onAdLoaded: " + view.getClass().getName());
            // onAdLoaded may come from a worker thread, and views can only be added on the main
            // thread.
            mMain.post(new Runnable() {
                @Override
                public void run() {
                    // A refresh can hand the same view again. Adding a view that already has a
                    // parent throws IllegalStateException.
                    if (view.getParent() == null) mFrame.addView(view);
                }
            });
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
            System.out.println("onAdFailedToLoad: " + errorCode);
        }

        @Override
        public void onAdClicked() {
            System.out.println("onAdClicked");
        }

        @Override
        public void onAdLeftApplication() {
            System.out.println("onAdLeftApplication");
        }
    }

    /**
     * The window manager's part, which Robolectric leaves out: it tells the activity's window that
     * it is shown, so that its views hear onWindowVisibilityChanged(VISIBLE).
     */
    public static void showWindow(Activity activity) {
        ((ViewRootImpl) activity.getWindow().getDecorView().getParent()).dispatchAppVisibility(true);
        // Lets the visibility change reach the views before any banner is requested.
        Wait.settle();
    }

    /** The banner's WebView once it shows an ad. */
    public static WebView shown(final ViewGroup frame) {
        Wait.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The layout is frame → banner view group → WebView. Loaded data means an ad was
                // rendered, not just that the view was added.
                return frame.getChildCount() > 0 && ((ViewGroup) frame.getChildAt(0)).getChildCount() > 0
                        && shadowOf((WebView) ((ViewGroup) frame.getChildAt(0)).getChildAt(0)).getLastLoadDataWithBaseURL() != null;
            }
        });
        return (WebView) ((ViewGroup) frame.getChildAt(0)).getChildAt(0);
    }

    @Test
    public void example() throws Exception {
        AdServer server = AdServer.start();
        server.addAd("example-slot", "spring-sale", null);
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).create();
        Activity host = controller.get();
        FrameLayout frame = new FrameLayout(host);
        host.setContentView(frame);
        // visible() attaches the decor view, so its parent is a ViewRootImpl. showWindow has to
        // come after it.
        controller.start().resume().visible();
        showWindow(host);

        new UnicornCustomBannerEvent().requestBannerAd(host, new Mediation(frame), "example-slot", AdSize.BANNER,
                new MediationAdRequest() {
                }, null);
        WebView web = shown(frame);
        System.out.println("WebView shows: " + shadowOf(web).getLastLoadDataWithBaseURL().data);
        // Lets the impression beacon reach the server before it is printed.
        Wait.settle();
        System.out.println("impression beacons: " + server.impressions);
        server.stop();
    }
}
