package jp.bralevio.magicaltalk.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import jp.bralevio.magicaltalk.R;

/**
 * Wraps another adapter and puts a banner ad row at every position divisible by mAdInterval
 * (default 30), starting with position 0.
 */
public class AdListAdapter extends BaseAdapter {

    private BaseAdapter mDelegate;
    private Context mContext;
    private AdView mAdView;
    /**
     * Must not be zero, because isAd and normalizePosition divide by it.
     */
    private Integer mAdInterval = 30;

    public AdListAdapter(Context context, BaseAdapter delegate) {
        this.mContext = context;
        this.mDelegate = delegate;
    }

    @Override
    public int getCount() {
        return mDelegate.getCount() + getAdCount();
    }

    @Override
    public Object getItem(int position) {
        return isAd(position) ? null : mDelegate.getItem(normalizePosition(position));
    }

    @Override
    public long getItemId(int position) {
        return isAd(position) ? 0 : mDelegate.getItemId(normalizePosition(position));
    }

    @Override
    public int getViewTypeCount() {
        // Adds one view type for the ad row; ad rows report type 1 and all others type 0.
        return mDelegate.getViewTypeCount() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        return isAd(position) ? 1 : 0;
    }

    /**
     * Builds one AdView lazily and reuses it for every ad position, so the same view instance is
     * returned for each ad row.
     */
    private AdView getAdView() {
        if (mAdView != null) return mAdView;

        // Ad size used for the banner.
        AdSize AD_SIZE = AdSize.BANNER;

        // Instantiate a AdView object.
        mAdView = new AdView(mContext);
        mAdView.setAdUnitId(mContext.getResources().getString(R.string.ad_unit_id));
        mAdView.setAdSize(AD_SIZE);

        final float scale = mContext.getResources().getDisplayMetrics().density;
        // Converts the banner height from dp to pixels; for example a 50 dp banner at density 2.0
        // gives 100 px.
        int height = Math.round(AD_SIZE.getHeight() * scale);
        AbsListView.LayoutParams params = new AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT, height);

        mAdView.setLayoutParams(params);

        // Build an ad request.
        AdRequest.Builder builder = new AdRequest.Builder();

        // Start loading the ad in the background.
        mAdView.loadAd(builder.build());

        return mAdView;
    }

    public void setAdInterval(int adInterval) {
        mAdInterval = adInterval;
    }

    public int normalizePosition(int position) {
        // Maps a list position to a delegate position by removing the ad rows before it. The
        // division is integer division before ceil, so ceil has no effect. With mAdInterval 30,
        // position 1 maps to 0 and position 31 maps to 29.
        return position - (int)Math.ceil(position / mAdInterval) - 1;
    }

    /**
     * Counts ad positions among all rows, ads included, up to the row of the last item. With 30
     * items and mAdInterval 30, positions 0 and 30 are ads and the last item is at 31, giving 2.
     */
    private int getAdCount() {
        int c = 0;
        for (int i = 0; i - c < mDelegate.getCount(); i++) {
            if (isAd(i)) c++;
        }
        return c;
    }

    private boolean isAd(int position) {
        return position % mAdInterval == 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (isAd(position)) {
            // A recycled view is reused only if it is already an AdView; otherwise the shared ad
            // view is returned.
            if (!(convertView instanceof AdView)) {
                convertView = getAdView();
            }
        } else {
            convertView = mDelegate.getView(normalizePosition(position), convertView, parent);
        }
        return convertView;
    }

}
