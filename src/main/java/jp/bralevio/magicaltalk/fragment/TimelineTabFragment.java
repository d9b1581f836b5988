/*
 * Shows the server's posts as a paged list with ads mixed in, pull-to-refresh, and chat and report
 * buttons on each post row. getTimeline asks for one page of 50 posts and appends the result to
 * mAdapter, which mAdAdapter wraps for display; the response for page 0 clears the list first.
 * onScroll records when the last row is in view, no load is running and more pages may exist, and
 * onScrollStateChanged then fetches the next page once scrolling stops. Swipe-to-refresh and every
 * onResume restart from page 0. Actions that need an account check SessionStore's login state and
 * open profile settings when there is none.
 */
package jp.bralevio.magicaltalk.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.ads.AdView;
import com.google.gson.Gson;
import com.melnykov.fab.FloatingActionButton;
import com.melnykov.fab.ScrollDirectionListener;

import jp.bralevio.magicaltalk.R;
import jp.bralevio.magicaltalk.activity.ConversationActivity;
import jp.bralevio.magicaltalk.activity.PostTextActivity;
import jp.bralevio.magicaltalk.activity.ProfileActivity;
import jp.bralevio.magicaltalk.activity.ProfileSettingActivity;
import jp.bralevio.magicaltalk.activity.ReportActivity;
import jp.bralevio.magicaltalk.adapter.AdListAdapter;
import jp.bralevio.magicaltalk.adapter.ListViewAdapter;
import jp.bralevio.magicaltalk.api.APIClient;
import jp.bralevio.magicaltalk.api.APIRequest;
import jp.bralevio.magicaltalk.api.Params;
import jp.bralevio.magicaltalk.api.SessionStore;
import jp.bralevio.magicaltalk.common.ChatRoom;
import jp.bralevio.magicaltalk.common.Post;
import jp.bralevio.magicaltalk.common.User;

import org.json.JSONException;
import org.json.JSONObject;

public class TimelineTabFragment extends TabFragment implements SwipeRefreshLayout.OnRefreshListener, AdapterView.OnItemClickListener {

    private Post[] mPosts = null;
    protected ListViewAdapter mAdapter;
    public RequestQueue mQueue;
    private SessionStore mStore;
    private AdListAdapter mAdAdapter;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private FloatingActionButton fab;
    protected View footerView;
    private ListView listView;
    /**
     * Written by onScroll and read by onScrollStateChanged: it is true only while the end of the
     * list is visible and another page may be fetched.
     */
    private boolean updateNextPage;
    /**
     * Current page index. It starts at 0, onRefresh resets it, and it is incremented before each
     * next-page fetch; the response handler reads it to decide whether to clear the list.
     */
    public Integer mPage = 0;
    /**
     * Set when a page comes back shorter than the page size. It blocks further page loads until a
     * full page arrives, for example after a refresh.
     */
    protected boolean mMorePostNotAvailable = false;
    /**
     * True from the moment a request is queued until a non-null response has been added to the
     * list.
     */
    protected boolean mIsLoading = false;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mStore = new SessionStore(getActivity());

    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_tab_timeline, container, false);

        listView = (ListView) layout.findViewById(R.id.list_view);

        footerView = inflater.inflate(R.layout.listview_footer_indicator, null);
        // The footer holds the loading indicator and is added as not selectable, so tapping it
        // never reaches onItemClick.
        listView.addFooterView(footerView, null, false);

        mSwipeRefreshLayout = (SwipeRefreshLayout) layout.findViewById(R.id.swipelayout);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.mt_pink, R.color.mt_green, R.color.mt_blue, R.color.mt_yellow);

        fab = (FloatingActionButton) layout.findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openPostPage();
            }
        });
        fab.attachToListView(listView, new ScrollDirectionListener() {
            @Override
            public void onScrollDown() {
            }

            @Override
            public void onScrollUp() {
            }
        }, new AbsListView.OnScrollListener()
        {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                // The next page is requested only when scrolling settles with the end in view, so
                // a fling yields one request rather than one per onScroll call.
                if (updateNextPage && scrollState == SCROLL_STATE_IDLE) {
                    Log.v("DoSomething", scrollState + " ");
                    mPage++;
                    getTimeline(mPage);
                }
            }
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Example: with 50 rows, first visible row 44 and 6 rows visible, 44 + 6 = 50
                // equals the total, so the flag is set. Any running load or known last page clears
                // it.
                if (totalItemCount != 0 && !mIsLoading && !mMorePostNotAvailable && totalItemCount == (firstVisibleItem + visibleItemCount)) {
                    updateNextPage = true;
                } else {
                    updateNextPage = false;
                }
            }
        });
        // mAdapter holds the posts, and the list shows the ad wrapper around it. The getView
        // override wires the chat and report buttons on every non-ad row; ad rows are AdViews
        // without those buttons.
        mAdAdapter = new AdListAdapter(getActivity(), mAdapter = new ListViewAdapter(getActivity(), new APIClient(getActivity()).getQueue(), R.layout.list_item)) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                if (!(view instanceof AdView)) {
                    // The listeners capture this row's post and are set again on every getView
                    // call, so a recycled row never acts on a post it showed earlier.
                    final Post post = (Post) getItem(position);
                    // ユーザーのチャットアクション
                    View chatBtn = view.findViewById(R.id.timeline_chat_btn);
                    chatBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (mStore.isLogin()) {
                                jumpToChatPageWithUser(post.user);
                            } else {
                                openProfileSetting();
                            }
                        }
                    });
                    // ユーザー通報アクション
                    View reportBtn = view.findViewById(R.id.timeline_report_btn);
                    reportBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (mStore.isLogin()) {
                                confirmDialog(post);
                            } else {
                                openProfileSetting();
                            }
                        }
                    });
                }
                return view;
            }
        };

        listView.setOnItemClickListener(this);
        mAdAdapter.setAdInterval(15);
        listView.setAdapter(mAdAdapter);
        return layout;
    }

    /**
     * Opens ReportActivity for the tapped post with request code 1. The post travels as Gson JSON
     * under the "post" extra.
     */
    private void confirmDialog(Post post) {
        final Intent intent = new Intent(getActivity(), ReportActivity.class);
        Bundle data_pack = new Bundle();
        data_pack.putString("post", new Gson().toJson(post));
        intent.putExtras(data_pack);

        startActivityForResult(intent, 1);
    }

    /**
     * Called immediately after {@link #onCreateView} has returned, but before any saved state
     * has been restored in to the view.
     * This gives subclasses a chance to initialize themselves once
     * they know their view hierarchy has been completely created.  The fragment's
     * view hierarchy is not however attached to its parent at this point.
     *
     * @param view               The View returned by {@link #onCreateView}.
     * @param savedInstanceState If non-null, this fragment is being re-constructed
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The first page is requested only now, because the response writes to the list and
        // adapters that onCreateView sets up.
        getTimeline(mPage);
    }

    /**
     * Searches the cached rooms for one whose members include this user by id. If none matches, or
     * nothing is cached, a room is created on the server instead.
     */
    private void jumpToChatPageWithUser(User user) {
        ChatRoom[] mChatRooms = mStore.getChatRooms();
        ChatRoom mRoom = null;
        Boolean alreadyCreated = false;

        if (mChatRooms != null) {
            for (ChatRoom room : mChatRooms) {
                // mRoom ends up as the matching room only because the outer loop breaks as soon as
                // a match is found.
                mRoom = room;
                for (User _user : room.members) {
                    if (_user.id.equals(user.id)) {
                        alreadyCreated = true;
                        break;
                    }
                }
                if (alreadyCreated) break;
            }
            if (alreadyCreated) {
                openConversationView(mRoom);
            } else {
                createChatRoomWithUser(user);
            }
        } else {
            createChatRoomWithUser(user);
        }
    }



    /**
     * Creates a room with the given user through the chat_rooms POST. On response it fills in the
     * room id and the two members, this user and the session user, then opens the conversation. A
     * null user is only logged.
     */
    private void createChatRoomWithUser(User user) {
        if (user != null) {
            Params params = new Params();
            params.put("with_user_id", String.valueOf(user.id));

            final ChatRoom room = new ChatRoom();
            room.chatUser = user;

            APIClient client = new APIClient(getActivity());
            client.chat_rooms().post(params, new APIRequest.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        // If the response lacks room_id, the exception is printed and the
                        // conversation still opens, with id and members left unset.
                        room.id = response.getInt("room_id");
                        room.members = new User[]{room.chatUser, mStore.getUser()};
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    openConversationView(room);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                }
            }).addToQueue();
        } else {
            Log.d("Chat_room", "No user");
        }
    }

    private void openConversationView(ChatRoom room) {
        Intent intent = new Intent(getActivity(), ConversationActivity.class);
        intent.putExtra("room", new Gson().toJson(room));
        startActivity(intent);
    }

    @Override
    public String getTitle() {
        return "Timeline";
    }

    @Override
    public int getIconId() {
        return R.drawable.tab_ic_home_normal;
    }

    @Override
    public int getIconSelectedId() {
        return R.drawable.tab_ic_home_selected;
    }

    /**
     * Posting needs a login. Without one, a toast asks the user to set up a profile and profile
     * settings opens instead.
     */
    private void openPostPage() {

        if (!mStore.isLogin()) {
            Toast.makeText(getActivity(), getResources().getString(R.string.set_up_your_profile_first), Toast.LENGTH_LONG).show();
            this.openProfileSetting();
            return;
        }

        Intent showPref = new Intent(getActivity(), PostTextActivity.class);
        startActivity(showPref);
    }


    private void openProfileSetting() {
        final Intent intent = new Intent(getActivity(), ProfileSettingActivity.class);
        startActivityForResult(intent, ProfileTabFragment.REQUEST_PROFILE_SETTING);
    }

    @Override
    public void onRefresh() {
        // Removing the footer and adding it again restores the indicator that getTimeline drops on
        // the last page. The removal comes first so the footer is never added twice.
        listView.removeFooterView(footerView);
        listView.addFooterView(footerView, null, false);
        mPage = 0;
        getTimeline(mPage);
        // The spinner stops after a fixed 2000 ms, whether or not the response has arrived.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mSwipeRefreshLayout.setRefreshing(false);
            }
        }, 2000);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume reloads from page 0, for example after returning from posting, reporting or
        // profile settings.
        onRefresh();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }



    /**
     * Queues a GET for one page of posts. Example: page 2 returns 30 of 50, so the footer is
     * removed, further paging stops, and the 30 posts are appended after the earlier pages.
     */
    public void getTimeline(Integer page) {
        // Page size; a response shorter than this is taken as the last page.
        final Integer number = 50;
        Params params = new Params();
        params.put("page", String.valueOf(page));
        params.put("number", String.valueOf(number));

        APIClient client = new APIClient(getActivity());
        client.posts().get(params, new APIRequest.Listener<Post[]>() {

            @Override
            public void onResponse(Post[] response) {

                if (response != null) {
                    // A short page is taken as the last one. A full page of posts that
                    // happens to be the last leads to one more request, which comes back short.
                    if (response.length < number) {
                        listView.removeFooterView(footerView);
                        mMorePostNotAvailable = true;
                    } else {
                        mMorePostNotAvailable = false;
                    }

                    // This reads the field mPage when the response arrives, not the page argument,
                    // so only a response that lands while mPage is 0 clears the list.
                    if (mPage == 0) mAdapter.clear();

                    for (Post post : response) {
                        if (post.user.id == null || post.user.nickname != null) {
                        }
                    }

                    mAdapter.addAll(response);
                    // The wrapper is the adapter the ListView shows, so its notification is the
                    // one that redraws the rows.
                    mAdAdapter.notifyDataSetChanged();
                    // mIsLoading is cleared only here. A null response or an error leaves it set,
                    // and onScroll then starts no further page loads until a later request
                    // succeeds.
                    onFinish();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
            }
        }).addToQueue();
        mIsLoading = true;
    }

    private void onFinish() {
        mIsLoading = false;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // A profile opens only when the session user has an id and the tapped post belongs to
        // someone else. Taps on the user's own posts, or taps while logged out, do nothing.
        final User mUser = ((Post)mAdAdapter.getItem(position)).user;

        if (mStore.getUser() != null && mStore.getUser().id != null) {
            if (!mUser.id.equals(mStore.getUser().id)) {
                final Intent intent = new Intent(getActivity(), ProfileActivity.class);
                Bundle data_pack = new Bundle();
                data_pack.putString("user", new Gson().toJson(mUser));
                intent.putExtras(data_pack);

                startActivity(intent);
            }
        }
    }
}
