/*
 * A confirmation screen for reporting one post. The post arrives as JSON in the "post" intent
 * extra and is decoded with Gson. The report button sends a report request for the post's id, then
 * closes the screen and shows a success toast; the cancel button just closes it.
 */
package jp.bralevio.magicaltalk.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;

import jp.bralevio.magicaltalk.R;
import jp.bralevio.magicaltalk.api.APIClient;
import jp.bralevio.magicaltalk.api.APIRequest;
import jp.bralevio.magicaltalk.common.Post;

public class ReportActivity extends Activity {

    public Post post;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before setContentView, or requestWindowFeature throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_report_confirm);

        // post stays null when the activity is started without a "post" extra.
        if (getIntent() != null){
            String str = getIntent().getStringExtra("post");
            if (str != null) {
                post = new Gson().fromJson(str, Post.class);
            }
        }
        View reportVrn = findViewById(R.id.report_report);
        View cancelVrn = findViewById(R.id.report_cancel);
        reportVrn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reportPost();
            }
        });
        cancelVrn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void reportPost() {
        // Nothing is sent when the post has no id, and the screen stays open.
        if (post.id!=null) {
            new APIClient(this).posts().id(String.valueOf(post.id)).report(
                    new APIRequest.Listener<Boolean>() {

                        @Override
                        public void onResponse(Boolean response) {
                            // The screen closes only after the server accepts the report.
                            finish();
                            showMessage();
                        }
                    }, new Response.ErrorListener() {

                        // Errors are ignored, so the screen stays open and the user can tap again.
                        @Override
                        public void onErrorResponse(VolleyError error) {
                        }
                    }).addToQueue();
        }
    }

    /**
     * Restyles the default toast: it reads the toast's view as a LinearLayout whose first child is
     * the text, sets that text to 15 and clears its background.
     */
    private void showMessage(){
        Toast toast = Toast.makeText(this,getResources().getString(R.string.successfully_reported),Toast.LENGTH_LONG);
        LinearLayout linearLayout = (LinearLayout)toast.getView();
        TextView toastTV = (TextView)linearLayout.getChildAt(0);
        toastTV.setTextSize(15.0f);
        toastTV.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        toast.show();
    }
}
