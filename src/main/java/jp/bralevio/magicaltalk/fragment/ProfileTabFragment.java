/*
 * Shows a user's profile tab: the signed-in user's own page, or another user's page when the
 * fragment arguments carry that user as JSON under "user". onCreateView picks a logged-out layout
 * with a register button or the full profile layout, sets mIsMyPage from the arguments, and wires
 * the icon sheet and the button that opens footprints or a chat. onResume fills the views through
 * bindUser. For another user, touchUser refetches the profile into mUser, which a later onResume
 * shows. A chat reuses a cached room from the session store whose members include the user, or
 * creates one on the server, and then opens the conversation screen with the room as JSON.
 */
package jp.bralevio.magicaltalk.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.cocosw.bottomsheet.BottomSheet;
import com.google.gson.Gson;

import jp.bralevio.magicaltalk.MagicaltalkApplication;
import jp.bralevio.magicaltalk.R;
import jp.bralevio.magicaltalk.activity.BlockActivity;
import jp.bralevio.magicaltalk.activity.ConversationActivity;
import jp.bralevio.magicaltalk.activity.FootPrintsActivity;
import jp.bralevio.magicaltalk.activity.MainActivity;
import jp.bralevio.magicaltalk.activity.ProfileSettingActivity;
import jp.bralevio.magicaltalk.activity.SettingsActivity;
import jp.bralevio.magicaltalk.api.APIClient;
import jp.bralevio.magicaltalk.api.APIRequest;
import jp.bralevio.magicaltalk.api.DefaultImageCache;
import jp.bralevio.magicaltalk.api.Params;
import jp.bralevio.magicaltalk.api.SessionStore;
import jp.bralevio.magicaltalk.api.Util;
import jp.bralevio.magicaltalk.common.ChatRoom;
import jp.bralevio.magicaltalk.common.User;
import jp.bralevio.magicaltalk.ui.CircleNetworkImageView;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileTabFragment extends TabFragment {

    /**
     * Session store read for login state, the own user and the cached chat room list.
     */
    private SessionStore mStore;
    private View mOnlineDot;

    private ImageLoader mImageLoader;
    /**
     * True when the fragment has no arguments; it picks the icon sheet, the button's action and
     * icon, the menu icon and the always-online display.
     */
    protected boolean mIsMyPage = false;
    /**
     * Login state captured when the view was built; onResume compares it with the current state to
     * notice a sign-in that happened while the user was away.
     */
    private boolean mIsLogin = false;

    private TextView mBioText;
    private TextView mTextTime;
    private TextView mTextTimeTitle;
    private TextView mNameText;
    private TextView mPlaceText;
    private TextView mAgeText;
    private NetworkImageView mProfileBackgroundView;
    private NetworkImageView mProfileIconView;
    /**
     * The user being shown; replaced by the touchUser response, or by the stored own user in
     * onResume when the ids match.
     */
    private User mUser;
    private MenuItem mMenuItem;
    private ImageView mlocationPin;

    /**
     * Request code for the settings screen; onActivityResult acts only on this code.
     */
    public static final int REQUEST_PROFILE_SETTING = 2056;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mStore = new SessionStore(getActivity());

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Needed for onCreateOptionsMenu to be called; that method still adds items only when
        // logged in.
        setHasOptionsMenu(true);
        View layout;
        // The assignment records the login state for onResume; the logged-out branch returns
        // early, so none of the view fields below are set and mUser stays null, which makes
        // onResume skip bindUser.
        if (!(mIsLogin = mStore.isLogin())) {
            layout = inflater.inflate(R.layout.fragment_tab_profile_not_login, container, false);
            layout.findViewById(R.id.register_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startSettingProfile();
                }
            });
            return layout;
        } else {
            layout = inflater.inflate(R.layout.fragment_tab_profile, container, false);

        }

        User user;

        final Button footPrintBtn = (Button) layout.findViewById(R.id.btn_foot_print);

        // Arguments present means another user's page, whose JSON sits under "user"; absent means
        // the own stored user.
        Bundle args = getArguments();

        if (args != null) {
            Gson gson = new Gson();
            user = gson.fromJson(args.getString("user"), User.class);
            mIsMyPage = false;

            footPrintBtn.setText(getResources().getString(R.string.start_talking));

            // The copy from the arguments is shown until the server's answer replaces mUser.
            touchUser(user);
        } else {
            user = mStore.getUser();
            mIsMyPage = true;
            footPrintBtn.setText(getResources().getString(R.string.foot_prints));
        }

        mImageLoader = new ImageLoader(new APIClient(getActivity()).getQueue(), new DefaultImageCache());
        mUser = user;
        mNameText = ((TextView) layout.findViewById(R.id.name));
        mPlaceText = ((TextView) layout.findViewById(R.id.place));
        mlocationPin = (ImageView) layout.findViewById(R.id.pin_location);
        mAgeText = ((TextView) layout.findViewById(R.id.textAge));
        mBioText = (TextView) layout.findViewById(R.id.biography);

        mTextTimeTitle = (TextView) layout.findViewById(R.id.time_title);
        mTextTimeTitle.setText(getResources().getString(R.string.last_login) + ":");

        mTextTime = (TextView) layout.findViewById(R.id.time_text);
        mOnlineDot = layout.findViewById(R.id.online_circle);

        mProfileIconView = (CircleNetworkImageView) layout.findViewById(R.id.profile_icon);
        mProfileIconView.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // The sheet differs for the own page; the handler reacts to the cancel, show and
                // edit item ids and ignores any other id.
                new BottomSheet.Builder(getActivity()).sheet(mIsMyPage ? R.menu.menu_show_icon_self
                        : R.menu.menu_show_icon).listener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case R.id.cancel:
                                dialog.dismiss();
                                break;
                            case R.id.show:
                                showIcon();
                                break;
                            case R.id.edit:
                                showProfileSetting();
                            default:
                                break;
                        }
                    }
                }).show();
            }

        });

        mProfileBackgroundView = (NetworkImageView) layout.findViewById(R.id.background_image);
        mProfileBackgroundView.setDefaultImageResId(R.drawable.profile_photo_bg_placeholder);

        footPrintBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mIsMyPage) {
                    Intent showFootPrint = new Intent(getActivity(), FootPrintsActivity.class);
                    startActivity(showFootPrint);
                } else {
                    jumpToChatPageWithUser(mUser);
                }
            }
        });

        // setCompoundDrawables draws with the drawable's own bounds, so a 60 by 60 box is set
        // first; without it the icon would not appear at a usable size.
        Drawable footPrintDrawableIcon = getResources().getDrawable(mIsMyPage
                ? R.drawable.profile_ic_footprint_normal : R.drawable.timeline_ic_talk_normal);
        footPrintDrawableIcon.setBounds(0, 0, 60, 60);
        footPrintBtn.setCompoundDrawables(footPrintDrawableIcon, null, null, null);

        return layout;
    }
    /**
     * Does nothing when the user has no icon URL; the dialog loads the icon through the shared
     * image loader into the profile_icon layout.
     */
    private void showIcon() {
        if (mUser.profile_icon != null) {
            DialogFragment showIconFragment = new DialogFragment() {
                @Override
                public Dialog onCreateDialog(Bundle savedInstanceState) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    View showView = getActivity().getLayoutInflater().inflate(R.layout.profile_icon, null);


                    if (mUser.profile_icon != null) {
                        NetworkImageView profile = (NetworkImageView)showView.findViewById(R.id.profile_icon_show);
                        profile.setImageUrl(mUser.profile_icon, mImageLoader);
                    }

                    builder.setView(showView);

                    return builder.create();
                }
            };
            showIconFragment.show(getFragmentManager(), "show_icon_dialog");
        }
    }

    /**
     * Started without a request code, so onActivityResult sees nothing from it.
     */
    private void showProfileSetting() {
        Intent intent = new Intent(getActivity(), ProfileSettingActivity.class);
        getActivity().startActivity(intent);
    }

    /**
     * Fetches the user by id; a null response or an error keeps the copy taken from the arguments.
     */
    private void touchUser(User user) {

            new APIClient(getActivity()).users().id(user).get(new APIRequest.Listener<User>() {
            @Override
            public void onResponse(User response) {
                if (response != null) {
                    mUser = response;
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        }).addToQueue();
    }

    /**
     * If the user signed in since the view was built, for example through the register button, the
     * app refreshes its user and MainActivity jumps to the first tab; the casts assume that host.
     * Otherwise the shown user is rebound.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (!mIsLogin && mStore.isLogin()) {
            ((MagicaltalkApplication) getActivity().getApplication()).updateUser();
            ((MainActivity) getActivity()).setCurrentItem(0);
        } else if (mUser != null) {

            User my = mStore.getUser();
            // When the page shows the signed-in user, the stored copy is taken so edits made in
            // profile settings appear on return.
            if (my.id.equals(mUser.id)){
                mUser = my;
            }
            bindUser(mUser);
        }
    }

    /**
     * Null fields leave their views blank, except a null nickname, which leaves the old name in
     * place.
     */
    private void bindUser(User user) {

        if (user != null) {
            if (user.nickname != null) {
                mNameText.setText(user.nickname);
            }

            if (user.age != null) {
                mAgeText.setText(getResources().getString(R.string.Age)+ ":" + user.age);
            } else {
                mAgeText.setText("");
            }

            // Gender 0 gives a light blue age badge; any other value gives pink.
            if (user.gender == 0) {
                mAgeText.setBackgroundResource(R.drawable.lightblue_radius);
            } else {
                mAgeText.setBackgroundResource(R.drawable.lightpink_redius);
            }

            if (user.place != null) {
                mPlaceText.setText(user.place);
                mlocationPin.setVisibility(View.VISIBLE);
            } else {
                mPlaceText.setText("");
                mlocationPin.setVisibility(View.INVISIBLE);
            }

            if (user.biography != null) {
                mBioText.setText(user.biography);
            } else {
                mBioText.setText("");
            }

            // The same icon URL feeds both the round icon and the background; a null URL shows
            // each view's default image.
            mProfileIconView.setDefaultImageResId(R.drawable.profile_setting_placeholder_normal);
            if (user.profile_icon != null) {
                mProfileIconView.setImageUrl(user.profile_icon, mImageLoader);
                mProfileBackgroundView.setImageUrl(user.profile_icon, mImageLoader);
            } else {
                mProfileIconView.setImageUrl(null, mImageLoader);
                mProfileBackgroundView.setImageUrl(null, mImageLoader);
            }

            if (user.last_loggedin_at != null) {
                // The server value is in seconds and DateTime wants milliseconds, so "1500000000"
                // becomes 1500000000000.
                long timeStamp = Long.parseLong(user.last_loggedin_at) * 1000;


                DateTime dateTime = new DateTime(timeStamp);
                String time = Util.toRelativeTime(dateTime);

                // isSecond is true when the relative time has more than one character and ends in
                // "s", and secondTime is its first character as a number. For "5s" both give true
                // and 5, so the user shows as Online; "2m" gives false and shows "2m ago".
                Boolean isSecond = time.length() > 1 ? time.substring(time.length() - 1).equals("s") : false;

                Integer secondTime = time.length() > 1 ? Integer.valueOf(time.substring(0, 1)) : 0;
                Log.d("time", time + " " + isSecond.toString() + " " + secondTime.toString());
                // Read as mIsMyPage || (secondTime <= 7 && isSecond), so the own page always shows
                // Online.
                if (mIsMyPage || !(secondTime > 7) && isSecond) {
                    mOnlineDot.setVisibility(View.VISIBLE);
                    mTextTime.setText("Online");
                    mTextTime.setTextColor(getResources().getColor(R.color.mt_yellow));
                    mTextTime.setPadding(0, 10, 0, 0);
                    // Online replaces the "last login:" title, which the else branch shows again.
                    mTextTimeTitle.setVisibility(View.GONE);
                } else {
                    mTextTime.setText(time + " ago");
                    mOnlineDot.setVisibility(View.GONE);
                    mTextTimeTitle.setVisibility(View.VISIBLE);
                }
            } else {
                mTextTime.setText("");
            }


        }

    }
    /**
     * Scans the cached rooms for one whose members include the user by id; the breaks keep mRoom
     * on the matching room. With no cache, or no match, a new room is created on the server.
     */
    private void jumpToChatPageWithUser(User user) {
        ChatRoom[] mChatRooms = mStore.getChatRooms();
        ChatRoom mRoom = null;
        Boolean alreadyCreated = false;

        if (mChatRooms != null) {
            for (ChatRoom room : mChatRooms) {
                mRoom = room;
                for (User _user: room.members) {
                    if (_user.id.equals(user.id)) {
                        alreadyCreated = true;
                        break;
                    }
                }
                if (alreadyCreated) {
                    break;
                }
            }
            if(alreadyCreated) {
                openConversationView(mRoom);
            } else {
                createChatRoomWithUser(user);
            }
        } else {
            createChatRoomWithUser(user);
        }
    }

    /**
     * Posts with_user_id and fills the new room from the answer's room_id, with the other user and
     * the own stored user as members, before opening it. A null user only logs.
     */
    private void createChatRoomWithUser(User user) {
        if (user != null) {
            Params params = new Params();
            params.put("with_user_id", String.valueOf((user.id)));

            final ChatRoom room = new ChatRoom();
            room.chatUser = user;

            new APIClient(getActivity()).chat_rooms().post(params, new APIRequest.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        room.id = response.getInt("room_id");
                        room.members = new User[] {room.chatUser, mStore.getUser() };
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    openConversationView(room);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                }
            }).addToQueue();
        } else {
            // TODO show error
            Log.d("Chat_room", "No user");
        }
    }

    /**
     * Passes the room as JSON in the "room" extra, the same key TalkTabFragment uses when a room
     * is tapped.
     */
    private void openConversationView(ChatRoom room) {
        Intent intent = new Intent(getActivity(), ConversationActivity.class);
        Gson gson = new Gson();
        intent.putExtra("room", gson.toJson(room));
        startActivity(intent);
    }

    @Override
    public String getTitle() {
        return "Profile";
    }

    @Override
    public int getIconId() {
        return R.drawable.tab_ic_profile_normal;
    }

    @Override
    public int getIconSelectedId() {
        return R.drawable.tab_ic_profile_selected;
    }

    /**
     * Used by the register button of the logged-out layout; the switch to the first tab after
     * sign-in happens in onResume, since this start carries no request code.
     */
    public void startSettingProfile() {
        Intent intent = new Intent(getActivity(), ProfileSettingActivity.class);
        startActivity(intent);
    }

    /**
     * Reached after the settings screen opened by openSettingActivity; the block screen's request
     * code 1 falls through here without effect.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_PROFILE_SETTING && new SessionStore(getActivity()).isLogin() && getActivity() instanceof MainActivity) {
            // ログイン状態になったら、最初のタブに遷移
            ((MainActivity) getActivity()).setCurrentItem(0);
        }
    }

    /**
     * Only a logged-in user gets the menu; its settings item shows a more icon on the own page and
     * a block icon on another user's page.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (mStore.isLogin()) {
            inflater.inflate(R.menu.menu_profile_tab, menu);

            mMenuItem= menu.findItem(R.id.action_settings);

            if (mIsMyPage) {
                mMenuItem.setIcon(R.drawable.ic_more_vert_white_24dp);
            } else {
                mMenuItem.setIcon(R.drawable.navbar_ic_block_normal);
            }
        }
    }

    /**
     * Every item is handled the same way: the own page opens settings, another user's page opens a
     * block confirmation sheet. It always returns true.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (mIsMyPage) {
            openSettingActivity();
        } else {
            new BottomSheet.Builder(getActivity()).sheet(R.menu.menu_confirm_block).listener(new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface dialog, int which){
                    switch (which) {
                        case R.id.block:
                            blockDialog();
                            break;
                        case R.id.cancel:
                            dialog.dismiss();
                            break;
                        default:
                            break;
                    }
                }
            }).show();
        }

        return true;
    }

    /**
     * Hands the shown user to the block screen as JSON under "user", with request code 1.
     */
    private void blockDialog () {
        Intent intent = new Intent(getActivity(), BlockActivity.class);

        Bundle args = new Bundle();
        Gson gson = new Gson();
        args.putString("user", gson.toJson(mUser));

        intent.putExtras(args);

        startActivityForResult(intent, 1);
    }

    /**
     * Started with REQUEST_PROFILE_SETTING so onActivityResult can switch tabs once a sign-in
     * happened there.
     */
    private void openSettingActivity() {
        Intent intent = new Intent(getActivity(), SettingsActivity.class);
        startActivityForResult(intent, REQUEST_PROFILE_SETTING);
    }

}
