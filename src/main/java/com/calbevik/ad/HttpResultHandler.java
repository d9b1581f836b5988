package com.calbevik.ad;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ResponseHandler;

/**
 * Adapts HttpFetcher.parseResponse to HttpClient's ResponseHandler, keeping the requested URL so
 * each parsed HttpResult records it.
 */
final class HttpResultHandler implements ResponseHandler<HttpResult> {
  final String url;
  
  HttpResultHandler(String url) {
    this.url = url;
  }

  // ResponseHandler interface
  public HttpResult handleResponse(HttpResponse response) throws IOException {
    return parse(response);
  }

  public HttpResult parse(HttpResponse response) throws IOException {
    return HttpFetcher.parseResponse(url, response);
  }
}
