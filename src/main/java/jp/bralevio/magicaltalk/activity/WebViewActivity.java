/*
 * Shows the terms of use or the privacy policy in a WebView, chosen by the boolean extra
 * isTermsOfUse that the settings screen puts in the intent. Without any extras the activity closes
 * at once.
 */
package jp.bralevio.magicaltalk.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import jp.bralevio.magicaltalk.R;

public class WebViewActivity extends ActionBarActivity {
    private WebView webView;
    private Boolean mIsTermsOfUse = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview);

        Bundle bundle = getIntent().getExtras();
        // finish() does not end onCreate, so only the else branch keeps the rest of the setup from
        // running.
        if (bundle == null) {
            finish();
        }
        else {
            // A missing key reads as false, so the privacy policy is shown. This must run before
            // setToolbar, which picks the title from the same flag.
            mIsTermsOfUse = bundle.getBoolean("isTermsOfUse");
            Log.d("isTermsOfUse", mIsTermsOfUse.toString());

            setToolbar();
            webView = (WebView) findViewById(R.id.setting_webview);
            WebSettings setting = webView.getSettings();
            // Starts pages zoomed out to fit their content width.
            setting.setLoadWithOverviewMode(true);
            String url = "";

            if (mIsTermsOfUse)
                url = "https://docs.example/static/term-of-use.html";
            else
                url = "https://docs.example/static/privacy-policy.html";

            webView.loadUrl(url);
        }
    }

    private void setToolbar(){
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        String title = mIsTermsOfUse ? getResources().getString(R.string.terms_of_use) : getResources().getString(R.string.privacy_policcy);
        getSupportActionBar().setTitle(title);
        toolbar.setTitleTextColor(getResources().getColor(R.color.mt_white));
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
