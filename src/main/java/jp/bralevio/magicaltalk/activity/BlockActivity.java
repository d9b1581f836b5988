/*
 * Shows a confirmation screen for blocking one user, who arrives as JSON in the "user" intent
 * extra. The report button asks the server to block that user; on success the activity closes and
 * a toast names the blocked user, while cancel just closes the screen. Failed requests that carry
 * a response body only log it, and the screen stays open.
 */
package jp.bralevio.magicaltalk.activity;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;

import jp.bralevio.magicaltalk.R;
import jp.bralevio.magicaltalk.api.APIClient;
import jp.bralevio.magicaltalk.api.APIRequest;
import jp.bralevio.magicaltalk.common.User;

/**
 * Block
 */
public class BlockActivity extends Activity{
  /**
   * Filled from the intent in onCreate; blockUser uses its id and showMessage its nickname.
   */
  public User user;
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE);

    setContentView(R.layout.activity_block_confirm);

    if (getIntent() != null) {
      String u = getIntent().getStringExtra("user");
      if (u != null) {
        // Gson maps the JSON fields straight onto User.
        user = new Gson().fromJson(u, User.class);
      }
    }

    View report, cancel;

    report = findViewById(R.id.report_report);
    cancel = findViewById(R.id.report_cancel);

    report.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        blockUser();
      }
    });

    cancel.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        finish();
      }
    });

  }

  private void blockUser() {
    new APIClient(this).users().id(user.id).block(
      new APIRequest.Listener<Boolean>() {
        @Override
        public void onResponse(Boolean data) {
          // A toast is shown by the system rather than the activity window, so it still appears
          // after finish.
          finish();
          showMessage();
        }
      },
      new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError volleyError) {
          // Errors without a server response (e.g. no connection) carry no body
          if (volleyError.networkResponse == null) {
            return;
          }
          try {
            // The error body is decoded as UTF-8 and only logged.
            Log.d("Tag",new String(volleyError.networkResponse.data,  "utf-8"));
          } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
          }
        }
      }).addToQueue();
  }
  private void showMessage() {
    Toast toast = Toast.makeText(this,
      BlockActivity.this.getResources().getString(R.string.block)  + " @" + user.nickname,
      Toast.LENGTH_LONG);
    // Takes the default toast view's first child as the message text, shrinks it to 15 and clears
    // its background.
    LinearLayout toastLayout = (LinearLayout) toast.getView();
    TextView toastTV = (TextView) toastLayout.getChildAt(0);
    toastTV.setTextSize(15);
    toastTV.setBackgroundColor(getResources().getColor(android.R.color.transparent));
    toast.show();
  }
}
