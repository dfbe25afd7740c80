package de.teldatix.android.eyeguidemap.lib.graphic;

/**
 * The translation a fling has reached at a point of its animation. Nothing starts a fling (the
 * gesture listener only consumes onFling), so it holds only what {@code FlingAnimation} reads.
 */
public class FlingScroller {

    private float currX;
    private float currY;

    /**
     * @param interpolatedTime 0 at the start of the fling, 1 at its end
     * @return true while the fling has not reached its end
     */
    public boolean computeScrollOffset(float interpolatedTime) {
        // interpolatedTime 1 itself already counts as finished, so no frame is made past the end.
        return interpolatedTime < 1f;
    }

    public float getCurrX() {
        return currX;
    }

    public float getCurrY() {
        return currY;
    }
}
