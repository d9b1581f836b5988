/*
 * Continues an ad request once the identifier is known, handing it and the stored result callback
 * to the requester, which builds and sends the request.
 */
package com.calbevik.ad;

class RequestStartCallback implements ResultCallback<FlaggedValue> {
    final AdRequester parent;
    final ResultCallback callback;

    RequestStartCallback(AdRequester parent, ResultCallback callback) {
        this.parent = parent;
        this.callback = callback;
    }

    public void onIdentifier(FlaggedValue identifier) {
        parent.requestAd(callback, identifier);
    }

    @Override
    public void onResult(FlaggedValue output) {
        this.onIdentifier(output);
    }
}
