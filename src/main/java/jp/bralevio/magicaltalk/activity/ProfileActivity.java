/*
 * Opens another user's profile. start serialises the User to JSON with Gson and puts it in the
 * "user" extra. onCreate passes that string unchanged as the "user" argument of a new
 * ProfileTabFragment, which it places in R.id.content.
 */
package jp.bralevio.magicaltalk.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.google.gson.Gson;

import jp.bralevio.magicaltalk.R;
import jp.bralevio.magicaltalk.common.User;
import jp.bralevio.magicaltalk.fragment.ProfileTabFragment;

/**
 * Another user's profile: ProfileTabFragment with the "user" extra as its argument.
 */
public class ProfileActivity extends ActionBarActivity {

    public static void start(Context context, User user) {
        Intent intent = new Intent(context, ProfileActivity.class);
        // Gson leaves out null fields by default, so whoever reads this back must treat an absent
        // field as null.
        intent.putExtra("user", new Gson().toJson(user));
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // On recreation the framework restores the fragment that was already added, so adding it
        // again here would put a second copy on top.
        if (savedInstanceState == null) {
            ProfileTabFragment fragment = new ProfileTabFragment();
            Bundle args = new Bundle();
            // If the extra is missing, getStringExtra returns null and the fragment gets a null
            // "user" argument.
            args.putString("user", getIntent().getStringExtra("user"));
            fragment.setArguments(args);
            getFragmentManager().beginTransaction().replace(R.id.content, fragment).commit();
        }
    }
}
