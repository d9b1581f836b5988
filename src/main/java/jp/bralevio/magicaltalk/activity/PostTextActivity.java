/*
 * Lets the user type a text post and send it. The post button puts the field's text under the
 * "text" param, sends it through posts().post and shows a progress dialog while the request runs.
 * A success closes the activity. A failure shows a long toast and leaves the typed text in place,
 * so the user can tap post again.
 */
package jp.bralevio.magicaltalk.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import jp.bralevio.magicaltalk.R;
import jp.bralevio.magicaltalk.api.APIClient;
import jp.bralevio.magicaltalk.api.APIRequest;
import jp.bralevio.magicaltalk.api.Params;

import org.json.JSONObject;

/**
 * Writes a text post to the timeline (posts/new) and closes once the server has it.
 */
public class PostTextActivity extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post_text);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        final EditText text = (EditText) findViewById(R.id.post_text);
        findViewById(R.id.post_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty field sends nothing, but text made only of spaces is not empty and is
                // sent.
                if (text.getText().toString().isEmpty()) return;
                Params params = new Params();
                params.put("text", text.getText().toString());
                // A new APIClient is built on each tap; the text is read again here, so it is the
                // field's current content when the button is pressed.
                new APIClient(PostTextActivity.this).posts().post(params, new APIRequest.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // The response body is not read; any successful response closes the
                        // screen.
                        finish();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        // The activity stays open with its text, so the same post can be retried.
                        Toast.makeText(PostTextActivity.this, getResources().getString(R.string.unknown_error_occurred), Toast.LENGTH_LONG).show();
                    }
                }).useProgress(getFragmentManager()).addToQueue();
            }
        });
    }
}
