/*
 * Shows a grid of users from users().get and lets the user narrow it through SearchActivity.
 * onCreateView builds the adapter and grid and runs a first search with empty params. The search
 * button starts SearchActivity for REQUEST_SEARCH. A RESULT_OK result replaces mSearchParams with
 * its extras and searches again. Each successful response clears the grid before adding the new
 * users, and a tap opens the tapped user's profile.
 */
package jp.bralevio.magicaltalk.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import jp.bralevio.magicaltalk.R;
import jp.bralevio.magicaltalk.activity.ProfileActivity;
import jp.bralevio.magicaltalk.activity.SearchActivity;
import jp.bralevio.magicaltalk.adapter.GridViewAdapter;
import jp.bralevio.magicaltalk.api.APIClient;
import jp.bralevio.magicaltalk.api.APIRequest;
import jp.bralevio.magicaltalk.api.Params;
import jp.bralevio.magicaltalk.common.User;

/**
 * Discover tab: a grid of users from users/search, filtered by SearchActivity's result; a tap opens
 * that user's profile.
 */
public class DiscoverTabFragment extends TabFragment implements AdapterView.OnItemClickListener {
    /**
     * Request code matched in onActivityResult, so results from other activities started by this
     * fragment are ignored.
     */
    public static final int REQUEST_SEARCH = 3001;

    private GridViewAdapter mAdapter;
    /**
     * Starts empty, so the first search sends no filters; each search result replaces it rather
     * than merging into it.
     */
    private Params mSearchParams = new Params();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_tab_discover, container, false);
        mAdapter = new GridViewAdapter(getActivity(), new APIClient(getActivity()).getQueue());
        GridView grid = (GridView) layout.findViewById(R.id.grid_view);
        grid.setAdapter(mAdapter);
        grid.setOnItemClickListener(this);
        layout.findViewById(R.id.search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(getActivity(), SearchActivity.class), REQUEST_SEARCH);
            }
        });
        // Runs each time the view is created, so a recreated view fetches again with the last
        // params kept in mSearchParams.
        searchUsers();
        return layout;
    }

    private void searchUsers() {
        new APIClient(getActivity()).users().get(mSearchParams, new APIRequest.Listener<User[]>() {
            @Override
            public void onResponse(User[] users) {
                // Clearing first makes the grid show only the latest search; a null array leaves
                // it empty.
                mAdapter.clear();
                if (users != null) {
                    mAdapter.addAll(users);
                }
            }
        }, new Response.ErrorListener() {
            // Failures are ignored; because clear only runs on success, the grid keeps the
            // previous search's users.
            @Override
            public void onErrorResponse(VolleyError volleyError) {
            }
        }).addToQueue();
    }

    /**
     * The search result's extras become the next search's params, as strings.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled search or a result with no data keeps the old params and leaves the grid as
        // it is.
        if (requestCode == REQUEST_SEARCH && resultCode == Activity.RESULT_OK && data != null) {
            Bundle extras = data.getExtras();
            // A fresh Params drops any filter from the earlier search that the new result does not
            // carry.
            mSearchParams = new Params();
            for (String key : extras.keySet()) {
                // Each value is sent in its String.valueOf form: an int extra 20 becomes "20", a
                // boolean true becomes "true", and a null value becomes "null".
                mSearchParams.put(key, String.valueOf(extras.get(key)));
            }
            searchUsers();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ProfileActivity.start(getActivity(), mAdapter.getItem(position));
    }

    @Override
    public String getTitle() {
        return "Discover";
    }

    @Override
    public int getIconId() {
        return R.drawable.tab_ic_discover_normal;
    }

    @Override
    public int getIconSelectedId() {
        return R.drawable.tab_ic_discover_selected;
    }
}
