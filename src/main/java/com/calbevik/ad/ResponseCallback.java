/*
 * Carries an ad request's result callback and identifier across the asynchronous fetch, so that
 * when the HTTP reply arrives the requester can parse it with that identifier and deliver the
 * AdResult.
 */
package com.calbevik.ad;

class ResponseCallback implements ResultCallback<HttpResult> {
    final AdRequester parent;
    final ResultCallback callback;
    final FlaggedValue identifier;

    ResponseCallback(
            AdRequester parent,
            ResultCallback callback,
            FlaggedValue identifier)
    {
        this.parent = parent;
        this.callback = callback;
        this.identifier = identifier;
    }

    public void onResponse(HttpResult response) {
        this.parent.deliverResponse(this.callback, this.identifier, response);
    }

    @Override
    public void onResult(HttpResult output) {
        this.onResponse(output);
    }
}
