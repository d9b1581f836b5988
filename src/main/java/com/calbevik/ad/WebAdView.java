/*
 * Shows an ad's image inside a WebView added to the AdView. showAd reuses the current WebView
 * unless none exists or the ad's width or height differs from the last ad. It then loads a small
 * HTML page whose one image is the ad's bytes as a base64 data URI, linked to the click URL.
 * AdWebViewClient reads context and clickHandler from this object to open tapped links and report
 * clicks.
 */
package com.calbevik.ad;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.RelativeLayout;

class WebAdView {
  Context context;
  private AdView adView;
  private AdRequester source;
  AdController clickHandler;
  
  private WebView webView = null;
  private AdData currentAd = null;

  public WebAdView(Context context, AdView adView, AdRequester source, AdController clickHandler) {
    this.context = context;
    this.adView = adView;
    this.source = source;
    this.clickHandler = clickHandler;
  }

  /** Creates a webview for the ad and adds it to the ad view. */

  private WebView createWebView(int pxWidth, int pxHeight) {
    WebView ret = new WebView(context);
    ret.getSettings().setJavaScriptEnabled(true);
    
    // Colour 0 is fully transparent, so the ad view shows around the image.
    ret.setBackgroundColor(0);
    ret.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
    ret.setVerticalScrollbarOverlay(true);
  
    ret.setVisibility(View.VISIBLE);
  
    // render with a software layer
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) { 
      ret.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    // scale the height by the display density
    WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    DisplayMetrics metrics = new DisplayMetrics();
    Display display = wm.getDefaultDisplay();
    display.getMetrics(metrics);   
    // Rounds to nearest. A height of 50 at scaledDensity 1.5 gives (int)(75 + 0.5) = 75, and at
    // 1.33 gives (int)(66.5 + 0.5) = 67.
    int dpHeight = (int) (pxHeight * metrics.scaledDensity + 0.5f);

    // set initial scale to the same density as the height, and click handling
    ret.setInitialScale((int)(100.0f * metrics.scaledDensity));
    ret.setWebViewClient(new AdWebViewClient(this));  
    // Full parent width, with the scaled height computed above.
    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, dpHeight);
    adView.addView(ret, layoutParams);
    return ret;
  }

  // release the webview that displays ads.
  private void removeWebView() {
    adView.removeView(webView);
  }

  private void renderAd(AdData data) {
    // Base64 puts the image inside the page itself, and mimeType supplies the data URI's type.
    String imageData = new String(Base64.encode(data.imageBytes, Base64.DEFAULT));
    // Both URLs are HTML-escaped because they sit inside double-quoted attributes.
    String content = String.format(
        "<html><head><meta name=\"viewport\" content=\"width=device-width,initial-scale = 1.0\" /></head>" +
        "<body style=\"text-align:center;margin:0;padding:0;\">" +  
          "<a href=\"%s\"><img src=\"%s\" width=\"%d\" height=\"%d\" /></a>" +
        "</body></html>",
        TextUtils.htmlEncode(source.buildClickUrl(data)),
        TextUtils.htmlEncode(String.format("data:%s;base64,%s", data.mimeType, imageData)),
        data.response.width,
        data.response.height);
    webView.loadDataWithBaseURL("", content, "text/html", "UTF-8", "");
    webView.getSettings().setUseWideViewPort(true); 
  }

  public void showAd(AdData data) {
    boolean shouldRecreateView = webView == null || currentAd == null || 
      currentAd.response.width != data.response.width || currentAd.response.height != data.response.height;    
    if (shouldRecreateView) {
      if (webView != null) {
        // The old view is removed first, so only one WebView sits in the ad view.
        removeWebView();
        webView = null;
      }
      webView = createWebView(data.response.width, data.response.height);
    }
    renderAd(data);
    // Kept only to compare sizes on the next showAd.
    currentAd = data;
  }
}
