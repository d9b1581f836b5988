package jp.bralevio.magicaltalk.api;

import com.android.volley.DefaultRetryPolicy;

/**
 * Retry policy of every API request: a 10 s timeout and no retry, so a slow POST is never sent
 * twice.
 */
public class MagicalTalkRequestPolicy extends DefaultRetryPolicy {

    public MagicalTalkRequestPolicy() {
        // 10000 ms timeout. With 0 retries the backoff multiplier never applies.
        super(10000, 0, DEFAULT_BACKOFF_MULT);
    }
}
