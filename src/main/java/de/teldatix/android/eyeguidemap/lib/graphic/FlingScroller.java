package de.teldatix.android.eyeguidemap.lib.graphic;

/**
 * The translation of a fling at a point of its animation, slowing down towards its end.
 */
public class FlingScroller {

    private float startX;
    private float startY;
    private float finalX;
    private float finalY;
    private float currX;
    private float currY;

    /**
     * @param interpolatedTime 0 at the start of the fling, 1 at its end
     * @return true while the fling has not reached its end
     */
    public boolean computeScrollOffset(float interpolatedTime) {
        final float t = Math.min(1f, interpolatedTime);
        final float progress = 1f - (1f - t) * (1f - t);
        currX = startX + (finalX - startX) * progress;
        currY = startY + (finalY - startY) * progress;
        return t < 1f;
    }

    public float getCurrX() {
        return currX;
    }

    public float getCurrY() {
        return currY;
    }
}
