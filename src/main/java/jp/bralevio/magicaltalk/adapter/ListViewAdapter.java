/*
 * Binds Post items to timeline rows inflated from list_item, loading profile thumbnails through a
 * Volley ImageLoader backed by an in-memory LRU bitmap cache. The constructor builds that loader
 * once from the given RequestQueue. getView rereads the signed-in user from SessionStore on each
 * call, to decide whether a row shows its chat and report buttons. A post with no user gets a
 * freshly inflated or recycled row that is left unfilled, so a recycled row keeps its old content.
 * onItemClick forwards a click to each listener in mItemClickListener, in list order.
 */
package jp.bralevio.magicaltalk.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.google.android.gms.ads.AdView;

import java.util.List;

import jp.bralevio.magicaltalk.R;
import jp.bralevio.magicaltalk.api.SessionStore;
import jp.bralevio.magicaltalk.api.Util;
import jp.bralevio.magicaltalk.common.Post;
import jp.bralevio.magicaltalk.common.User;

import org.joda.time.DateTime;

public class ListViewAdapter extends ArrayAdapter<Post> {

    LayoutInflater mInflater;
    Context mContext;
    ImageLoader imageLoader;
    protected List<AdapterView.OnItemClickListener> mItemClickListener;

    /**
     * Passes 0 as the layout to ArrayAdapter because getView inflates list_item itself rather than
     * relying on the superclass to create views.
     */
    public ListViewAdapter(Context context, RequestQueue queue, int resource) {
        super(context,0);
        mInflater = LayoutInflater.from(context);
        mContext = context;
        initImageLoader(queue);
    }

    //キャッシュする処理
    private void initImageLoader(RequestQueue queue) {

        // The budget is in kilobytes and is one eighth of the maximum heap: with a 256 MB heap,
        // 268435456 / 1024 / 8 = 32768 KB.
        int cacheSize = (int)(Runtime.getRuntime().maxMemory() / 1024 / 8);
        // ImageLoader checks this cache before requesting a bitmap from the queue and stores each
        // decoded result back into it under the key it supplies.
        imageLoader = new ImageLoader(queue, new ImageLoader.ImageCache() {
            private LruCache<String, Bitmap> mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
                @Override
                protected int sizeOf(String key, Bitmap bitmap) {

                    // Sizes each entry in kilobytes so it matches the budget's unit; a 100x100
                    // ARGB_8888 bitmap is 40000 bytes, which counts as 39 KB after integer
                    // division.
                    return bitmap.getByteCount() / 1024;
                }
            };

            @Override
            public Bitmap getBitmap(String url) {
                return mMemoryCache.get(url);
            }

            @Override
            public void putBitmap(String url, Bitmap bitmap) {
                mMemoryCache.put(url, bitmap);
            }
        });
    }



    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Deserialized from preferences on every row bind; it is null when no one is signed in,
        // and then both buttons stay visible.
        final SessionStore store = new SessionStore(mContext);
        final User user = store.getUser();
        if (convertView == null) {

            convertView = mInflater.inflate(R.layout.list_item, parent, false);
        } else if (convertView instanceof AdView) {
            convertView = mInflater.inflate(R.layout.list_item, parent, false);
        }

        Post post = getItem(position);
        NetworkImageView iv = (NetworkImageView) convertView.findViewById(R.id.image);

        if(post.user != null) {
            if (post != null && post.user != null && post.user.profile_icon_thumbnail != null) {
                String encoded_url = post.user.profile_icon_thumbnail;
                // NetworkImageView cancels any earlier request on this view and loads through
                // imageLoader, so a cached thumbnail shows without a network call.
                iv.setImageUrl(encoded_url, imageLoader);

            } else {
                //デフォルト画像を設定する
                iv.setDefaultImageResId(R.drawable.ic_placeholder_timeline);
                // Passing a null URL cancels any pending request on this reused view and shows the
                // placeholder set above as its default image.
                iv.setImageUrl(null, imageLoader);
            }

            TextView tv = (TextView) convertView.findViewById(R.id.textName);
            TextView agev = (TextView) convertView.findViewById(R.id.textAge);

            // Age and date are only written when every field is present; otherwise name, age and
            // date are cleared, so a recycled row keeps none of the previous row's.
            if (post != null && post.user != null && post.user.nickname != null && post.user.age != null && post.created_at != null) {

                tv.setText(post.user.nickname);
                agev.setText(mContext.getResources().getString(R.string.Age) + ":" + post.user.age.toString());
                // created_at holds seconds since the epoch, and DateTime expects milliseconds, so
                // "1500" becomes 1500000 ms; a non-numeric string makes parseLong throw
                // NumberFormatException.
                long long_time = Long.parseLong(post.created_at);
                DateTime dateTime = new DateTime(long_time * 1000);
                String relativeTime = Util.toRelativeTime(dateTime);

                TextView date = (TextView) convertView.findViewById(R.id.textDate);
                date.setText(relativeTime);

            } else {
                tv.setText("");
                agev.setText("");
                ((TextView) convertView.findViewById(R.id.textDate)).setText("");
            }

            if(post != null && post.user != null && post.user.gender != null) {
                // Gender 0 gets the light blue badge; any other non-null value gets the pink one,
                // and no gender gets none.
                if (post.user.gender == 0) {
                    agev.setBackgroundResource(R.drawable.lightblue_radius);
                } else {
                    agev.setBackgroundResource(R.drawable.lightpink_redius);
                }
            } else {
                // Resource id 0 clears the background, so a recycled row drops the previous row's
                // gender badge.
                agev.setBackgroundResource(0);
            }

            // Text and buttons are set for every post, with or without a gender.
            final TextView word = (TextView) convertView.findViewById(R.id.textWord);
            if (post != null && post.user != null) {
                word.setText(post.text);

            }

            final View chatBtn = convertView.findViewById(R.id.timeline_chat_btn);
            final View reportBtn = convertView.findViewById(R.id.timeline_report_btn);
            // Hides chat and report on the signed-in user's own posts. Visibility is set in both
            // branches so a recycled row never carries over the previous row's state.
            if (user != null && user.id.equals(post.user.id)) {
                chatBtn.setVisibility(View.GONE);
                reportBtn.setVisibility(View.GONE);
            } else {
                chatBtn.setVisibility(View.VISIBLE);
                reportBtn.setVisibility(View.VISIBLE);
            }
        }

        return convertView;
    }


    /**
     * Each listener receives the same arguments, in list order.
     */
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        for (AdapterView.OnItemClickListener listener : mItemClickListener) {
            listener.onItemClick(parent, view, position, id);
        }
    }
}
