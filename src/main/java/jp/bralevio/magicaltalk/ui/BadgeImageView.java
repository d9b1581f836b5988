/*
 * Draws a red filled circle with white bold text on top of the normal image whenever badge text is
 * set. setInt and setText store the string that onDraw reads, and the paints are configured once
 * in the constructor.
 */
package jp.bralevio.magicaltalk.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.ImageView;

public class BadgeImageView extends ImageView {
    private static final String TAG = "BadgeImageView";

    private Paint mCirclePaint = new Paint();
    private Paint mTextPaint;

    private String mBadgeText;

    public BadgeImageView(Context context) {
        this(context, null);
    }

    public BadgeImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BadgeImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // create circle paint objects
        mCirclePaint.setAntiAlias(true);
        mCirclePaint.setColor(Color.RED);
        mCirclePaint.setStyle(Paint.Style.FILL);
        // create text paint objects
        mTextPaint = new Paint();
        mTextPaint.setStyle(Paint.Style.FILL);
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setTextSize(28);
        mTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
        mTextPaint.setFakeBoldText(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The image is drawn first, so the badge painted afterwards sits above it.
        super.onDraw(canvas);
        // Null text means no badge at all.
        if (mBadgeText != null) {
            // A 10dp radius, for example 20px at density 2.
            int rad = toPx(10);
            // With width 200 and radius 20 this gives 100 - 10 + 50 = 140, right of centre; y sits
            // a third of the way down.
            int x = getWidth() / 2 - rad / 2 + 50;
            int y = getHeight() / 3;
            canvas.drawCircle(x, y, rad, mCirclePaint);
            // The text start moves left 7px per character to roughly centre it, so "12" starts
            // 14px left of centre, and the baseline sits 8px below the circle's centre.
            canvas.drawText(mBadgeText, x - (mBadgeText.length() * 7), y + 8, mTextPaint);
        }

    }

    public void setInt(int number){
        setText(String.valueOf(number));
    }

    public void setText(String text) {
        mBadgeText = text;
    }

    private int toPx(float dip) {
        float density = getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel: 10 × 1.33 = 13.3 gives 13, and
        // 10 × 1.55 = 15.5 gives 16.
        return (int) (dip * density + 0.5f);
    }

}
