/*
 * Shows the users from the footprints API call in a grid and opens a user's profile when one is
 * tapped. onCreate sets up a toolbar whose back arrow finishes the activity. It then binds a
 * GridViewAdapter built on the APIClient's request queue and queues the footprints request. The
 * users in the response are appended to the adapter, and a failed request leaves the grid empty.
 */
package jp.bralevio.magicaltalk.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import jp.bralevio.magicaltalk.R;
import jp.bralevio.magicaltalk.adapter.GridViewAdapter;
import jp.bralevio.magicaltalk.api.APIClient;
import jp.bralevio.magicaltalk.api.APIRequest;
import jp.bralevio.magicaltalk.common.User;

/**
 * The users who looked at my profile, in a grid; a tap opens their profile.
 */
public class FootPrintsActivity extends ActionBarActivity implements AdapterView.OnItemClickListener {
    private GridViewAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_foot_prints);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getResources().getString(R.string.foot_prints));
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        APIClient client = new APIClient(this);
        // The adapter gets the same request queue that the footprints call below is added to.
        mAdapter = new GridViewAdapter(this, client.getQueue());
        GridView grid = (GridView) findViewById(R.id.grid_view);
        grid.setAdapter(mAdapter);
        grid.setOnItemClickListener(this);

        // The first argument, the request params, is null, so the call sends no filters.
        client.users().footprints(null, new APIRequest.Listener<User[]>() {
            @Override
            public void onResponse(User[] users) {
                // A null array adds nothing, so the grid stays as it was, which here is empty.
                if (users != null) {
                    mAdapter.addAll(users);
                }
            }
        }, new Response.ErrorListener() {
            // Errors are ignored: the grid stays empty and the user is told nothing.
            @Override
            public void onErrorResponse(VolleyError volleyError) {
            }
        }).addToQueue();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ProfileActivity.start(this, mAdapter.getItem(position));
    }
}
