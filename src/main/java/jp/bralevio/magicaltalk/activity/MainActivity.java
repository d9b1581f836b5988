package jp.bralevio.magicaltalk.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import jp.bralevio.magicaltalk.R;
import jp.bralevio.magicaltalk.adapter.TabAdapter;
import jp.bralevio.magicaltalk.api.APIClient;
import jp.bralevio.magicaltalk.api.APIRequest;
import jp.bralevio.magicaltalk.common.ChatRoom;
import jp.bralevio.magicaltalk.ui.BadgeImageView;

/**
 * Launcher screen: shows one of TabAdapter's tabs at a time, chosen from the tab bar of their icons
 * and titles.
 * The Talk tab's icon carries the count of updated chat rooms.
 */
public class MainActivity extends ActionBarActivity {
    /**
     * Index of the Talk tab in TabAdapter's order. Its icon is the badge view.
     */
    private static final int TALK_TAB = 2;

    private TabAdapter mTabAdapter;
    private ViewGroup mPager;
    private ImageView[] mTabIcons;
    private BadgeImageView mTalkBadge;
    /**
     * -1, so the first setCurrentItem(0) is not skipped as a repeat.
     */
    private int mCurrentItem = -1;
    private Object mCurrentFragment;
    private OnUpdateChatRoomListener mOnUpdateChatRoomListener;

    public interface OnUpdateChatRoomListener {
        void onUpdate(ChatRoom[] chatRooms);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        mPager = (ViewGroup) findViewById(R.id.pager);
        mTabAdapter = new TabAdapter(this, getFragmentManager());

        LinearLayout tabBar = (LinearLayout) findViewById(R.id.tab_bar);
        mTabIcons = new ImageView[mTabAdapter.getCount()];
        for (int i = 0; i < mTabIcons.length; i++) {
            final int position = i;
            LinearLayout tab = new LinearLayout(this);
            tab.setOrientation(LinearLayout.VERTICAL);
            // mTalkBadge is set only here. updateChatRooms uses it without a null check, so
            // TALK_TAB must be below getCount().
            ImageView icon = i == TALK_TAB ? (mTalkBadge = new BadgeImageView(this)) : new ImageView(this);
            // Height 0 with weight 1 gives the icon whatever height the title leaves.
            tab.addView(icon, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
            TextView title = new TextView(this);
            title.setText(mTabAdapter.getPageTitle(i));
            title.setTextColor(getResources().getColor(R.color.mt_text));
            title.setGravity(Gravity.CENTER_HORIZONTAL);
            tab.addView(title);
            tab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setCurrentItem(position);
                }
            });
            // Width 0 with weight 1 shares the bar equally among the tabs.
            tabBar.addView(tab, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
            mTabIcons[i] = icon;
        }
        setCurrentItem(0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the badge every time the screen comes back, not only on creation.
        updateChatRooms();
    }

    public void setCurrentItem(int position) {
        // Tapping the current tab again keeps its fragment as it is.
        if (position == mCurrentItem) return;
        if (mCurrentFragment != null) {
            // Only one page lives in the pager at a time. The old page goes before the new one is
            // made.
            mTabAdapter.destroyItem(mPager, mCurrentItem, mCurrentFragment);
        }
        mCurrentFragment = mTabAdapter.instantiateItem(mPager, position);
        // Lets the adapter finish the update begun by destroyItem and instantiateItem.
        mTabAdapter.finishUpdate(mPager);
        mCurrentItem = position;
        for (int i = 0; i < mTabIcons.length; i++) {
            mTabIcons[i].setImageResource(i == position
                    ? mTabAdapter.getItem(i).getIconSelectedId() : mTabAdapter.getItem(i).getIconId());
        }
        getSupportActionBar().setTitle(mTabAdapter.getPageTitle(position));
        // The options menu is rebuilt for the new tab.
        invalidateOptionsMenu();
    }

    public void setOnUpdateChatRoomListener(OnUpdateChatRoomListener listener) {
        mOnUpdateChatRoomListener = listener;
    }

    /**
     * Asks for the rooms with unread messages; a reply without rooms clears the badge.
     */
    public void updateChatRooms() {
        new APIClient(this).chat_rooms().updated(null, new APIRequest.Listener<ChatRoom[]>() {
            @Override
            public void onResponse(ChatRoom[] chatRooms) {
                // Null text empties the badge. For example, 3 updated rooms show "3".
                mTalkBadge.setText(chatRooms != null && chatRooms.length > 0 ? String.valueOf(chatRooms.length) : null);
                mTalkBadge.invalidate();
                // The listener gets the reply even when it is null or empty.
                if (mOnUpdateChatRoomListener != null) {
                    mOnUpdateChatRoomListener.onUpdate(chatRooms);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
            }
        }).addToQueue();
    }
}
