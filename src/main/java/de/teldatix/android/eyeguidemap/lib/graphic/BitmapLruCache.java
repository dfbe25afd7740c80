package de.teldatix.android.eyeguidemap.lib.graphic;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Decoded tiles by cache key, bounded by the bytes of the bitmaps it holds.
 */
public class BitmapLruCache extends LruCache<String, Bitmap> {

    /**
     * sizeOf counts bytes, so maxBytes bounds the pixel memory of all cached bitmaps, not how many
     * there are.
     */
    public BitmapLruCache(int maxBytes) {
        super(maxBytes);
    }

    @Override
    protected int sizeOf(String key, Bitmap bitmap) {
        return bitmap.getByteCount();
    }
}
