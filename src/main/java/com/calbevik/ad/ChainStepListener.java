package com.calbevik.ad;

/**
 * Hands the response fetched by the ad source to AdChain.processResult, keeping the caller's
 * wrapped callback so delivered ads are still counted.
 */
class ChainStepListener implements ResultCallback<AdResult> {
  final AdChain chain;
  final ResultCallback callback;
  
  ChainStepListener(AdChain chain, ResultCallback callback) {
    this.chain = chain;
    this.callback = callback;
  }

  // ResultCallback interface
  @Override
  public void onResult(AdResult result) {
    onAdResult(result);
  }

  public void onAdResult(AdResult result) {
    chain.processResult(result, callback);
  }
}
