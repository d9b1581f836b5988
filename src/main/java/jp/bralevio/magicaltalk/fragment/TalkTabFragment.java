/*
 * Lists the signed-in user's chat rooms in pages of 50, with pull-to-refresh, loading more on
 * scroll, tap to open and long press to delete. getChatRoomList requests a page. On page 0 it
 * clears the adapter, then it adds rooms that have an id and members, notes whether more pages may
 * exist and saves the fetched array in the session store. mIsLoading stays true from sending until
 * the answer or error. onScroll notes that the list end is visible and onScrollStateChanged loads
 * the next page once scrolling stops. onResume always reloads from page 0, and under MainActivity
 * a listener merges room updates into the adapter.
 */
package jp.bralevio.magicaltalk.fragment;

import android.app.Activity;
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

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.gc.materialdesign.widgets.Dialog;
import com.google.gson.Gson;

import jp.bralevio.magicaltalk.R;
import jp.bralevio.magicaltalk.activity.ConversationActivity;
import jp.bralevio.magicaltalk.activity.MainActivity;
import jp.bralevio.magicaltalk.adapter.ChatRoomViewAdapter;
import jp.bralevio.magicaltalk.api.APIClient;
import jp.bralevio.magicaltalk.api.APIRequest;
import jp.bralevio.magicaltalk.api.Params;
import jp.bralevio.magicaltalk.api.SessionStore;
import jp.bralevio.magicaltalk.common.ChatRoom;

public class TalkTabFragment extends TabFragment implements SwipeRefreshLayout.OnRefreshListener,
        AbsListView.OnScrollListener, AdapterView.OnItemClickListener {
    private SessionStore mStore;

    private SwipeRefreshLayout mSwipeRefreshLayout;
    ListView listView;

    protected ChatRoomViewAdapter mAdapter;

    /**
     * The last page fetched, which is also what the session store keeps, not the whole list.
     */
    private ChatRoom[] mChatRooms = null;
    /**
     * Page requested most recently; refresh resets it to 0 and the scroll logic increments it.
     */
    public Integer mPage = 0;

    private View mNoTalkLayout;

    /**
     * Set when a page came back with fewer than 50 rooms, which stops further page loads until a
     * page is full again.
     */
    protected boolean mMorePostNotAvailable = false;
    protected boolean mIsLoading = false;

    /**
     * Set by onScroll when the list end is reached and cleared by onScrollStateChanged when it
     * starts the next page load.
     */
    private boolean updateNextPage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mStore = new SessionStore(getActivity());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_tab_talk, container, false);

        mNoTalkLayout = layout.findViewById(R.id.no_talk_layout);

        listView = ((ListView) layout.findViewById(R.id.talk_list_view));

        mSwipeRefreshLayout = (SwipeRefreshLayout) layout.findViewById(R.id.talk_swipelayout);
        mSwipeRefreshLayout.setOnRefreshListener(this);

        mSwipeRefreshLayout.setColorSchemeResources(R.color.mt_pink, R.color.mt_green,
                R.color.mt_blue, R.color.mt_yellow);

        getChatRoomList(mPage);


        // The override shows the empty-state layout when the adapter has no rooms and hides it
        // otherwise, after every change notification.
        mAdapter = new ChatRoomViewAdapter(getActivity(), new APIClient(getActivity()).getQueue(), R.layout.talk_list_item) {
            @Override
            public void notifyDataSetChanged() {
                super.notifyDataSetChanged();
                if (getCount() > 0) {
                    mNoTalkLayout.setVisibility(View.INVISIBLE);
                } else {
                    mNoTalkLayout.setVisibility(View.VISIBLE);
                }
            }
        };
        listView.setOnScrollListener(this);
        listView.setOnItemClickListener(this);

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                final Dialog dialog = new Dialog(view.getContext(), "", getResources().getString(R.string.delete_message)) {
                    @Override
                    protected void onCreate(Bundle savedInstanceState) {
                        super.onCreate(savedInstanceState);
                    }
                };
                dialog.addCancelButton(getResources().getString(R.string.Cancel));
                dialog.setOnAcceptButtonClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The adapter's remove deletes the room on the server and drops it from
                        // the list once the server has answered.
                        mAdapter.remove(mAdapter.getItem(position));
                        mAdapter.notifyDataSetChanged();
                        dialog.dismiss();
                    }
                });
                dialog.setOnCancelButtonClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
                // Returning true marks the long press as handled, so the item click does not also
                // open the room.
                return true;
            }

        });

        listView.setAdapter(mAdapter);




        return layout;
    }

    /**
     * Empty or null updates are ignored; each room goes through the adapter's update, followed by
     * a single redraw.
     */
    private MainActivity.OnUpdateChatRoomListener mOnUpdateChatRoomListener =
            new MainActivity.OnUpdateChatRoomListener() {
                @Override
                public void onUpdate(ChatRoom[] chatRooms) {
                    if (chatRooms == null || chatRooms.length == 0) {
                        return;
                    }

                    for (ChatRoom room: chatRooms) {
                        mAdapter.update(room);
                    }
                    mAdapter.notifyDataSetChanged();
                }
            };

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Activity activity = getActivity();
        // Only a MainActivity host gets the listener registered and is asked to push current room
        // updates at once.
        if (activity instanceof MainActivity) {
            ((MainActivity) activity).setOnUpdateChatRoomListener(mOnUpdateChatRoomListener);
            ((MainActivity) activity).updateChatRooms();
        }
    }

    /**
     * Requests 50 rooms per page. A full page of 50 leaves more loading on; 12 rooms marks the
     * end. A null response leaves the list and flags as they were.
     */
    private void getChatRoomList(Integer page){

        Integer number = 50;

        Params params = new Params();
        params.put("page", String.valueOf(page));
        params.put("number", String.valueOf(number));

        APIClient client = new APIClient(getActivity());
        client.chat_rooms().get(params, new APIRequest.Listener<ChatRoom[]>() {
            @Override
            public void onResponse(ChatRoom[] response) {
                mChatRooms = response;

                if (mChatRooms != null) {

                    if (mChatRooms.length < number) {
                        mMorePostNotAvailable = true;
                    } else {
                        mMorePostNotAvailable = false;
                    }

                    // Page 0 replaces the list, so a refresh does not duplicate rooms; later pages
                    // append.
                    if (mPage == 0) {
                        mAdapter.clear();
                    }

                    for (ChatRoom chatRoom: mChatRooms) {
                        // Rooms lacking an id or members are not shown.
                        if (!(chatRoom.id == null || chatRoom.members == null)) {
                            mAdapter.add(chatRoom);

                        }
                    }


                    mStore.setChatRooms(mChatRooms);

                }
                onFinish();
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                onFinish();
            }
        }).addToQueue();
        mIsLoading = true;
    }

    private void onFinish() {
        mIsLoading = false;
    }

    @Override
    public String getTitle() {
        return "Talk";
    }

    @Override
    public int getIconId() {
        return R.drawable.tab_ic_talk_normal;
    }

    @Override
    public int getIconSelectedId() {
        return R.drawable.tab_ic_talk_selected;
    }

    /**
     * Always reloads from the first page; the spinner is hidden after a fixed 2000 ms whether or
     * not the answer has arrived.
     */
    @Override
    public void onRefresh() {
        mPage = 0;
        getChatRoomList(mPage);
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                // Stop animation
                mSwipeRefreshLayout.setRefreshing(false);
            }
        }, 2000); // Delay in millis
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each return to the tab reloads page 0, dropping any pages loaded beyond it.
        onRefresh();
    }

    @Override
    public void onPause(){
        super.onPause();

    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

        /* 次ページ読み込み処理 */
        /*
            1度下にスクロールして指を離す
         */
        if(updateNextPage){
            // The next page loads only after the finger is lifted and scrolling stops, once per
            // time the end was reached.
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                Log.v("DoSomething", scrollState + " ");
                updateNextPage = false;
                mPage++;
                getChatRoomList(mPage);
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        /*
            リストビューの最後に到達した時
         */

        if (totalItemCount != 0 && !mIsLoading && !mMorePostNotAvailable && totalItemCount == firstVisibleItem + visibleItemCount) {
            updateNextPage=true;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Log.d("TAG", "Show chat room");
        // The room is sent to the conversation screen as JSON under "room", the key
        // ProfileTabFragment also uses.
        ChatRoom room = mAdapter.getItem(position);
        Log.d("TAG", room.id.toString());

        Intent intent = new Intent(getActivity(), ConversationActivity.class);
        Gson gson = new Gson();
        intent.putExtra("room", gson.toJson(room));
        startActivity(intent);

    }
}
