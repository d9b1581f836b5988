package jp.bralevio.magicaltalk.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.android.volley.toolbox.NetworkImageView;

/**
 * NetworkImageView that draws its bitmap cropped to a circle; other drawables draw as they are.
 * Without a URL it keeps the image it shows.
 */
public class CircleNetworkImageView extends NetworkImageView {
    private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Matrix mMatrix = new Matrix();

    public CircleNetworkImageView(Context context) {
        this(context, null);
    }

    public CircleNetworkImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Volley sets a null bitmap when there is no URL and no default image; the image already shown
     * (a picked bitmap or the layout's placeholder) stays instead.
     */
    @Override
    public void setImageBitmap(Bitmap bm) {
        // Keeps the current image when Volley clears it. With nothing shown yet, the null still
        // passes through.
        if (bm == null && getDrawable() != null) return;
        super.setImageBitmap(bm);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable drawable = getDrawable();
        // With no bitmap, or before layout, there is nothing to crop, so the plain drawing is
        // used.
        if (!(drawable instanceof BitmapDrawable) || ((BitmapDrawable) drawable).getBitmap() == null
                || getWidth() == 0 || getHeight() == 0) {
            super.onDraw(canvas);
            return;
        }
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        // The circle's diameter is the view's shorter side.
        float size = Math.min(getWidth(), getHeight());
        // Scales the shorter side of the bitmap to the circle and centres it.
        float scale = size / Math.min(bitmap.getWidth(), bitmap.getHeight());
        mMatrix.setScale(scale, scale);
        // For example, a 200x100 bitmap in a 100x100 view gets scale 1 and shift (-50, 0), so its
        // middle 100 px fill the circle.
        mMatrix.postTranslate((getWidth() - bitmap.getWidth() * scale) / 2, (getHeight() - bitmap.getHeight() * scale) / 2);
        // The scaled bitmap covers the whole circle, so the clamped edges are never seen.
        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        shader.setLocalMatrix(mMatrix);
        mPaint.setShader(shader);
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, size / 2, mPaint);
    }
}
