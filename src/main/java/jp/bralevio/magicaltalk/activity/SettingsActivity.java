/*
 * Shows the settings screen as an expandable list whose groups (profile, notification, others) and
 * rows are all built in the adapter's constructor. Each row is a Setting that is also its own
 * click listener, so what a tap does lives in anonymous subclasses. A tap goes from the list's
 * child click listener to the row view's callOnClick, which runs the Setting attached in
 * getChildView. The notification row's checkbox writes the choice through SessionStore, and each
 * bound row reads the stored value back. The toolbar's back arrow closes the screen.
 */
package jp.bralevio.magicaltalk.activity;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.gc.materialdesign.views.CheckBox;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.bralevio.magicaltalk.R;
import jp.bralevio.magicaltalk.api.SessionStore;

public class SettingsActivity extends ActionBarActivity {
    private ExpandableListView mListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        setToolbar();

        mListView = (ExpandableListView) findViewById(R.id.list);

        // Passing null removes the default expand arrows for groups and children.
        mListView.setGroupIndicator(null);
        mListView.setChildIndicator(null);

        SettingsAdapter adapter = new SettingsAdapter(this);

        // When the list reports a child click, the row view's own click listener runs; that
        // listener is the Setting bound in getChildView. The value returned by callOnClick tells
        // the list whether the click was handled.
        mListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            // callOnClick exists from API level 15, which this annotation marks.
            @Override
            @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                return v.callOnClick();
            }
        });


        mListView.setAdapter(adapter);
        // Position 0 is whatever group getEntryFromPosition maps to 0, not necessarily the first
        // group added.
        mListView.expandGroup(0);
    }

    private void setToolbar(){
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getResources().getString(R.string.setting));
        toolbar.setTitleTextColor(getResources().getColor(R.color.mt_white));
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * One row of the list: a title, an optional subtitle and icon resource, and an optional
     * checkbox listener. A row with a non-null onCheckListener shows the checkbox and other rows
     * hide it. The base onClick does nothing, so a row meant to act on a tap overrides it.
     */
    private static class Setting extends ArrayList<Setting> implements View.OnClickListener {
        public String title;
        public String subtitle;
        public Integer image;
        public int iconId;
        private List<Setting> child;
        private CheckBox.OnCheckListener onCheckListener;

        private Setting(){
            this(null, null, null);
        }

        private Setting(String title, String subtitle, Integer image){
            this(title, subtitle, image, null);
        }

        /**
         * Every other constructor ends here. Subtitle, image and onCheckListener may each be null:
         * getChildView then hides the subtitle or the checkbox, and skips setting the icon.
         */
        private Setting(String title, String subtitle, Integer image, CheckBox.OnCheckListener onCheckListener){
            this.title = title;
            this.subtitle = subtitle;
            this.image = image;
            this.onCheckListener = onCheckListener;
            this.child = new ArrayList<Setting>();
        }

        @Override
        public void onClick(View v) {
        }
    }

    /**
     * Holds the groups in a map from each localized group title to its rows, and maps list
     * positions onto that map through getEntryFromPosition. The map is filled only in the
     * constructor.
     */
    private class SettingsAdapter extends BaseExpandableListAdapter {
        private Context mContext;
        /**
         * Keys are the group titles, so two groups whose titles resolve to the same string would
         * collapse into one entry.
         */
        private Map<String, List<Setting>> mSettingList;
        private LayoutInflater mInflater;
        private SessionStore mStore;

        private SettingsAdapter(Context context) {
            mContext = context;
            mSettingList = new HashMap<String, List<Setting>>();
            // Shared by the notification row's checkbox listener, which writes the preference, and
            // getChildView, which reads it back for every row.
            mStore = new SessionStore(mContext);

            mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            List<Setting> profile = new ArrayList<Setting>();
            mSettingList.put(SettingsActivity.this.getResources().getString(R.string.Profile), profile);
            profile.add(new Setting(SettingsActivity.this.getResources().getString(R.string.profile_settings), SettingsActivity.this.getResources().getString(R.string.change_your_profile), R.drawable.setting_ic_name_normal) {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mContext, ProfileSettingActivity.class);
                    mContext.startActivity(intent);
                }
            });

            List<Setting> notif = new ArrayList<Setting>();
            mSettingList.put(SettingsActivity.this.getResources().getString(R.string.notification), notif);
            // This is the only row given a checkbox listener, so it is the only row whose checkbox
            // is visible.
            notif.add(new Setting(SettingsActivity.this.getResources().getString(R.string.notify_setting), SettingsActivity.this.getResources().getString(R.string.allow_notify), R.drawable.setting_ic_notification_normal, new CheckBox.OnCheckListener() {
                @Override
                public void onCheck(boolean b) {
                    mStore.setNotification(b);

                }
            }));

            List<Setting> others = new ArrayList<Setting>();
            mSettingList.put(SettingsActivity.this.getResources().getString(R.string.others), others);
            others.add(new Setting(SettingsActivity.this.getResources().getString(R.string.review_at_play_store), null, R.drawable.setting_ic_review_normal) {
                @Override
                public void onClick(View v) {
                    // Opens this app's page in a store app through the market scheme. Any
                    // exception from startActivity, such as when no app handles that scheme, is
                    // caught, and the tap then does nothing.
                    try {
                        String packageName = getPackageName();
                        Uri uri = Uri.parse("market://details?id=" + packageName);
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(intent);
                    }
                    catch (Exception e) { }
                }
            });


            others.add(new Setting(SettingsActivity.this.getResources().getString(R.string.recommend_mt_talk), null, R.drawable.setting_ic_recommend_normal) {
                @Override
                public void onClick(View v) {
                    // The share text is the recommendation string, a newline, then a web store
                    // link for this package. The chooser lets the user pick which app receives it.
                    String MTLink = "http://play.google.com/store/apps/details?id=" + getPackageName();
                    String shareBody = getResources().getString(R.string.recommend_chat) + "\n" + MTLink;
                    Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
                    startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.recommend_mt_talk)));
                }
            });

            others.add(new Setting(SettingsActivity.this.getResources().getString(R.string.terms_of_use), null, R.drawable.setting_ic_termsofuse_normal) {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mContext, WebViewActivity.class);
                    Bundle bundle = new Bundle();
                    // WebViewActivity reads this flag: true loads the terms of use page and title,
                    // false loads the privacy policy.
                    bundle.putBoolean("isTermsOfUse", true);
                    intent.putExtras(bundle);
                    mContext.startActivity(intent);
                }
            });

            others.add(new Setting(SettingsActivity.this.getResources().getString(R.string.privacy_policcy), null, R.drawable.setting_ic_privacypolicy_normal) {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mContext, WebViewActivity.class);
                    Bundle bundle = new Bundle();
                    // Opens the same screen as terms of use, with the flag false so it shows the
                    // privacy policy.
                    bundle.putBoolean("isTermsOfUse", false);
                    intent.putExtras(bundle);
                    mContext.startActivity(intent);
                }
            });
        }

        /**
         * Returning true keeps child rows enabled, so the list delivers their clicks to
         * onChildClick.
         */
        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        @Override
        public int getGroupCount() {
            return mSettingList.size();
        }

        /**
         * Walks the map's entries in iteration order while counting n down from the last index, so
         * position i is the entry at iteration index count - 1 - i. With three groups, position 0
         * compares 2, 1 and 0 against 0 and returns the third entry iterated; position 2 returns
         * the first. Group order is therefore the HashMap's iteration order reversed, not the
         * order in which groups were added.
         */
        private Map.Entry<String, List<Setting>> getEntryFromPosition(int i) {
            int n = getGroupCount() - 1;
            for (Map.Entry<String, List<Setting>> e : mSettingList.entrySet()) {
                if (n-- == i) return e;
            }
            // Reached only when i is negative or not below the group count.
            throw new ArrayIndexOutOfBoundsException();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return getEntryFromPosition(groupPosition).getValue().size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return getEntryFromPosition(groupPosition).getKey();
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return getEntryFromPosition(groupPosition).getValue().get(childPosition);
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            // Groupをexpandにします
            ((ExpandableListView) parent).expandGroup(groupPosition);
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.list_group_title, parent, false);
            }
            ((TextView) convertView.findViewById(R.id.text)).setText(getGroup(groupPosition).toString());
            return convertView;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.setting_item, parent, false);
            }
            // Every child stored in the group lists is a Setting, so this cast holds for this
            // adapter.
            final Setting setting = (Setting) getChild(groupPosition, childPosition);
            // A null image leaves the ImageView as it is.
            if(setting.image != null) {
                ((ImageView)convertView.findViewById(R.id.setting_image)).setImageResource(setting.image);
            }
            ((TextView) convertView.findViewById(R.id.text)).setText(setting.title);
            TextView text = (TextView) convertView.findViewById(R.id.sub_text);
            // Recycled rows must be handled too: a row that hid the subtitle shows it again when
            // reused for a row with a subtitle.
            if (setting.subtitle == null) {
                text.setVisibility(View.GONE);
            }
            else {
                text.setVisibility(View.VISIBLE);
                ((TextView) convertView.findViewById(R.id.sub_text)).setText(setting.subtitle);
            }
            // The Setting itself becomes the row's click listener, which onChildClick triggers
            // through callOnClick.
            convertView.setOnClickListener(setting);

            final CheckBox chknotify = (CheckBox) convertView.findViewById(R.id.checkBox_notif);
            // Every row, whether its checkbox is shown or not, gets its checked state from the
            // stored notification preference. The call is posted to the checkbox's message queue
            // rather than run during this bind.
            chknotify.post(new Runnable() {
                @Override
                public void run() {
                    chknotify.setChecked(mStore.useNotification());
                }
            });
            if (setting.onCheckListener != null) {
                chknotify.setVisibility(View.VISIBLE);
                chknotify.setOncheckListener(setting.onCheckListener);
            }
            else {
                chknotify.setVisibility(View.GONE);
                // Clearing the listener stops a recycled checkbox from calling the notification
                // row's listener while it belongs to another row.
                chknotify.setOncheckListener(null);
            }
            return convertView;
        }
    }
}
