/*
 * Shows one chat message row: after inflation it finds the profile image, message text and date
 * views, and bindView fills them from a Message. The time is formatted as hour and minute, and the
 * friend's icon is loaded through one ImageLoader shared by every instance. The child views must
 * already be inflated before bindView runs, and setFriend must run before bindView for the icon to
 * be requested.
 */
package jp.bralevio.magicaltalk.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.Date;

import jp.bralevio.magicaltalk.R;
import jp.bralevio.magicaltalk.api.APIClient;
import jp.bralevio.magicaltalk.api.DefaultImageCache;
import jp.bralevio.magicaltalk.common.Message;
import jp.bralevio.magicaltalk.common.User;

public class MessageLayout extends LinearLayout {

    /**
     * The "kk" pattern counts hours 1 to 24, so midnight shows as 24:00.
     */
    private SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("kk:mm");

    private CircleNetworkImageView mImageView;
    private TextView mText;
    private TextView mDate;
    private Message mMessage;
    private String mFriendIcon;

    /**
     * This is created by the first instance constructed and then reused by all later rows.
     */
    private static ImageLoader sImageLoader;

    public MessageLayout(Context context) {
        this(context, null);
    }

    public MessageLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MessageLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (sImageLoader == null) {
            sImageLoader = new ImageLoader(new APIClient(context).getQueue(),
                    new DefaultImageCache());
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mImageView = (CircleNetworkImageView) findViewById(R.id.chat_profileImage);
        mText = (TextView) findViewById(R.id.chat_message);
        mDate = (TextView) findViewById(R.id.chat_date);
    }

    public CircleNetworkImageView getImageView() {
        return mImageView;
    }

    public void setFriend(User friend) {
        // A null friend clears the icon, so the next bind loads no image.
        if (friend == null) {
            mFriendIcon = null;
        }
        else {
            mFriendIcon = friend.profile_icon;
        }
    }

    public void bindView(Message message) {
        mMessage = message;
        // A null text or timestamp leaves whatever the view already showed.
        if (mMessage.text != null) {
            mText.setText(mMessage.text);
        }
        if (mMessage.created_at != null) {
            // The timestamp is in seconds and the multiply happens in long, so 1000 becomes
            // 1,000,000 milliseconds without int overflow.
            Date time = new Date((long) mMessage.created_at * 1000);
            mDate.setText(mSimpleDateFormat.format(time));
        }
        // If there is no icon URL, the image view is left untouched.
        if (mImageView != null && mFriendIcon != null) {
            if (mFriendIcon != null) {
                mImageView.setImageUrl(mFriendIcon, sImageLoader);
            }
            else {
                mImageView.setImageUrl(null, sImageLoader);
            }
        }
    }

    public Message getMessage() {
        return mMessage;
    }

}
