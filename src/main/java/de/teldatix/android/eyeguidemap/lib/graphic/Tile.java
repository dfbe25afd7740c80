package de.teldatix.android.eyeguidemap.lib.graphic;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;

/**
 * One tile of a map at column x and row y. It is decoded at its current level, each level halving
 * the resolution, and cached under a key of position and level.
 */
public class Tile {

    private final BitmapRegionDecoder mDecoder;
    private final Rect mRect;
    private final int mX;
    private final int mY;
    private final float mScale;
    private volatile int mCurrentLevel;

    public Tile(BitmapRegionDecoder decoder, Rect rect, int x, int y, float scale) {
        mDecoder = decoder;
        mRect = rect;
        mX = x;
        mY = y;
        mScale = scale;
    }

    public int getWidth() {
        return mRect.width();
    }

    public int getHeight() {
        return mRect.height();
    }

    public void setCurrentLevel(int level) {
        mCurrentLevel = level;
    }

    public String getKey() {
        return getKey(mCurrentLevel);
    }

    /**
     * The key of the finer level below the current one.
     */
    public String getLowerKey() {
        return getKey(mCurrentLevel - 1);
    }

    /**
     * The key of the coarser level above the current one.
     */
    public String getUpperKey() {
        return getKey(mCurrentLevel + 1);
    }

    private String getKey(int level) {
        // Position and level only, so tiles of different maps in one cache share keys.
        return mX + "_" + mY + "_" + level;
    }

    /**
     * Decodes the tile at its current level: level 0 at the tile's scale, each level above at half
     * the size of the one below.
     */
    Bitmap decode() {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // Worked: level 2 at scale 1 gives inSampleSize 4. At scale 2 it gives 2. The max keeps it
        // at least 1 when the scale exceeds the level's factor.
        options.inSampleSize = Math.max(1, Math.round((1 << mCurrentLevel) / mScale));
        return mDecoder.decodeRegion(mRect, options);
    }
}
