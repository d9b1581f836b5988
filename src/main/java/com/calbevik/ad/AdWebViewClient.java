package com.calbevik.ad;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Turns every navigation in the ad page into an ACTION_VIEW intent and reports a click. Returning
 * true stops the WebView loading the URL itself.
 */
class AdWebViewClient extends WebViewClient {
  final WebAdView owner;
  
  AdWebViewClient(WebAdView owner) {
    this.owner = owner;
  }
  
  @Override
  public boolean shouldOverrideUrlLoading(WebView view, String url) {
  	Uri uri = Uri.parse(url);
  	Intent intent = new Intent(Intent.ACTION_VIEW, uri);
  	owner.context.startActivity(intent);
  	owner.clickHandler.notifyClicked(); 	
    return true;
  }
}
