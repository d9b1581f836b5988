package com.calbevik.ad;

/**
 * Carries the ad being loaded and the caller's callback through an image fetch, so
 * AdChain.onImageFetched can store the bytes and report.
 */
class ImageFetchCallback implements ResultCallback<HttpResult> {
  final AdChain chain;
  final AdData ad;
  final ResultCallback callback;
  
  ImageFetchCallback(AdChain chain, AdData ad, ResultCallback callback) {
    this.chain = chain;
    this.ad = ad;
    this.callback = callback;
  }

  // ResultCallback interface
  @Override
  public void onResult(HttpResult result) {
    onFetched(result);
  }

  public void onFetched(HttpResult result) {
    chain.onImageFetched(ad, result, callback);
  }
}
