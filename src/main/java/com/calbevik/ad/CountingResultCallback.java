package com.calbevik.ad;

/**
 * Wraps the caller's callback for one requestAd call. It advances the chain's index on each
 * success before forwarding, so failures leave the same candidate next.
 */
class CountingResultCallback implements ResultCallback<AdResult> {
  final AdChain chain;
  final ResultCallback callback;
  
  CountingResultCallback(AdChain chain, ResultCallback callback) {
    this.chain = chain;
    this.callback = callback;
  }
  
  public void onAdResult(AdResult result) {
    if (result.isSuccess()) {
      chain.index += 1;
    }
    callback.onResult(result);
  }
  
  // ResultCallback interface
  @Override
  public void onResult(AdResult result) {
    onAdResult(result);
  }
}
