/*
 * Binds users to grid cells showing a profile thumbnail, the nickname with the age in parentheses,
 * and a background tint chosen by gender. Thumbnails load through a Volley ImageLoader with an
 * in-memory LRU cache of one eighth of the heap, and users without a thumbnail get a placeholder.
 * Cells are reused through convertView, so for users with an id the binding code either sets or
 * clears each field.
 */
package jp.bralevio.magicaltalk.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

import jp.bralevio.magicaltalk.R;
import jp.bralevio.magicaltalk.common.User;

public class GridViewAdapter extends ArrayAdapter<User> {
    private LayoutInflater inflater = null;
    private Context mContext;
    ImageLoader mImageLoader;

    public GridViewAdapter(Context context, RequestQueue queue) {
        // The layout passed to the superclass is not used for cells, since getView inflates
        // R.layout.user_grid.
        super(context, android.R.layout.simple_list_item_1);
        mContext = context;
        inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        initImageLoader(queue);
    }

    private void initImageLoader(RequestQueue queue) {
        // One eighth of the maximum heap, in kilobytes. sizeOf counts each bitmap in kilobytes
        // too, so a 1 MB bitmap uses 1024 of that budget.
        final int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
        mImageLoader = new ImageLoader(queue, new ImageLoader.ImageCache() {
            private LruCache<String, Bitmap> mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
                @Override
                protected int sizeOf(String key, Bitmap value) {
                    return value.getByteCount() / 1024;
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
        // Inflated without a parent, so layout parameters on the root of user_grid are not
        // applied.
        if (convertView == null)
            convertView = inflater.inflate(R.layout.user_grid, null);

        User user = getItem(position);

        NetworkImageView iv = ((NetworkImageView) convertView.findViewById(R.id.discover_profileImage));
        // Center crop fills the cell and trims the image's edges instead of leaving gaps.
        iv.setScaleType(ImageView.ScaleType.CENTER_CROP);

        // Users without an id skip all of the binding below.
        if(user.id != null) {

            if (user.profile_icon_thumbnail != null) {
                String url = user.profile_icon_thumbnail;
                iv.setImageUrl(url, mImageLoader);
            }
            else {
                iv.setDefaultImageResId(R.drawable.ic_placeholder_discover);
                // A null URL shows the placeholder set above and cancels any earlier load for this
                // reused view.
                iv.setImageUrl(null, mImageLoader);
            }

            TextView tv;
            tv = (TextView)convertView.findViewById(R.id.discover_nickName);
            // Nickname and age are shown only when both are set. Otherwise both are cleared, so a
            // recycled cell keeps no earlier user's age.
            if (user.nickname != null && user.age != null) {
                tv.setText(user.nickname);
                ((TextView) convertView.findViewById(R.id.discover_age)).setText("(" + user.age + ")");
            }
            else
            {
                tv.setText("");
                ((TextView) convertView.findViewById(R.id.discover_age)).setText("");
            }

            // Gender 0 gets light blue and any other value light pink; when gender is null the
            // background is cleared, so a recycled cell keeps no old tint.
            if (user.gender != null)
            {
                if (user.gender == 0)
                {
                    ((View)tv.getParent()).setBackgroundColor(mContext.getResources().getColor(R.color.mt_50_lightblue));
                }
                else
                {
                    ((View)tv.getParent()).setBackgroundColor(mContext.getResources().getColor(R.color.mt_50_lightpink));
                }
            }
            else
            {
                ((View)tv.getParent()).setBackgroundColor(0);
            }
       }

        return convertView;
    }
}
