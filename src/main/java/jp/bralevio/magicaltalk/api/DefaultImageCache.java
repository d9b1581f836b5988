package jp.bralevio.magicaltalk.api;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

/**
 * Bitmap cache for Volley's ImageLoader, sized like the adapters' caches: an eighth of the heap,
 * counted in KiB.
 */
public class DefaultImageCache implements ImageLoader.ImageCache {
    /**
     * For example, a 64 MiB heap gives 65536 KiB / 8 = 8192 KiB of capacity.
     */
    private LruCache<String, Bitmap> mMemoryCache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 1024 / 8)) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            // Must use the capacity's unit, KiB. A bitmap under 1 KiB counts as 0.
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
}
