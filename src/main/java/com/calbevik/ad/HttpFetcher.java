/*
 * Fetches one URL by HTTP GET and wraps the outcome in an HttpResult. fetchAsync runs fetchSync on
 * a new thread through FetchTask, so the callback fires off the caller's thread. fetchSync checks
 * connectivity, then executes the request with an HttpResultHandler, which calls back into
 * parseResponse. When there is no network or an I/O error occurs, it returns a failed result
 * instead of null.
 */
package com.calbevik.ad;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

class HttpFetcher {
  private final static String logTag = HttpFetcher.class.toString();

  public static void fetchAsync(Context context, String url, ResultCallback callback) {
  	FetchTask fetchTask = new FetchTask(context, url, callback);
  	Thread th = new Thread(fetchTask);
  	th.start();
  }

  public static boolean isNetworkAvailable(Context context) {
    ConnectivityManager connectivityManager = (ConnectivityManager)
        context.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
    // No active network counts as unavailable, so fetchSync skips the request entirely.
    return activeNetworkInfo == null ? false : activeNetworkInfo.isConnected();
  }

  static HttpResult fetchSync(Context context, String url) {
    HttpResult result = null;
    if(isNetworkAvailable(context)) {
      HttpClient client = new DefaultHttpClient();

      // Socket reads and connection setup each time out after 10000 ms, that is 10 seconds.
      HttpConnectionParams.setSoTimeout(client.getParams(), 10000);
      HttpConnectionParams.setConnectionTimeout(client.getParams(), 10000);

      try {
        HttpResultHandler handler = new HttpResultHandler(url);
        result = client.execute(new HttpGet(url), handler);
      } catch(IOException e) {
        Log.d(logTag, "HttpGet failed.", e);
      } finally {
        // Runs on success and on failure, releasing connections of the client made just for this
        // fetch.
        client.getConnectionManager().shutdown(); 
      }
    }
    return (result == null)? new HttpResult(url) : result;
  }

  static HttpResult parseResponse(String url, HttpResponse response) throws IOException {
    HttpResult result;
    int statusCode = response.getStatusLine().getStatusCode();
    // A non-200 response keeps only its status code and the body is not read, yet isSuccess still
    // returns true.
    if(statusCode != HttpStatus.SC_OK) {
      result = new HttpResult(url, statusCode);
    }
    else {
      Header contentTypeHeader = response.getEntity().getContentType();
      String contentType = contentTypeHeader == null? null : contentTypeHeader.getValue();
      if(contentType != null) {
        // Drops everything from the first semicolon, so "text/html; charset=UTF-8" becomes
        // "text/html".
        contentType = contentType.replaceAll(";.+", "").trim();
      }
      // Textual types are decoded as strings, as UTF-8 unless the header names a charset;
      // everything else, such as images, is kept as raw bytes.
      if(contentType != null && (contentType.contains("text/") ||
          contentType.contains("javascript") ||
          contentType.contains("ecmascript") ||
          contentType.contains("application/json"))) {
        result = new HttpResult(url, statusCode, contentType,
            EntityUtils.toString(response.getEntity(), "UTF-8"));
      }
      else {
        result = new HttpResult(url, statusCode, contentType,
            EntityUtils.toByteArray(response.getEntity()));
      }
    }
    return result;
  }
}
