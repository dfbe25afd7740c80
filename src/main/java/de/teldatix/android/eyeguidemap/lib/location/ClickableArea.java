/*
 * Turns a list of points into a closed polygon, caches its bounding box and center, and tests
 * whether a point lies inside it with an even-odd ray cast. It also carries pin and border drawing
 * settings: the pin bitmap, pivot, minimum and maximum scale, animation type and bitmap width. An
 * empty point array leaves the path, the points and the center null, and the bounding box empty.
 */
package de.teldatix.android.eyeguidemap.lib.location;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.TypedValue;

import de.teldatix.android.eyeguidemap.lib.graphic.PinPivot;

public class ClickableArea {

    public enum AnimationType { ANIMATION_TYPE_NONE, ANIMATION_TYPE_BLINK, ANIMATION_TYPE_BOUNCE }

    /**
     * Null when the constructor got an empty array, because createPath then returns null.
     */
    private final Path path;
    private final String id;
    private final RectF surroundingRect;
    private PointF rectCenter;
    private PointF[] points;
    private String type;
    private boolean drawBorder = true;
    private boolean drawPin = true;
    private Bitmap pinDrawable;
    private float maxPinScale = 1.2f;
    private float minPinScale = 1.0f;
    private AnimationType animationType;
    private PinPivot pinPivot;
    private int bitmapWidth;

    public ClickableArea(final String id, final PointF[] points) {
        this.id = id;
        path = createPath(points);
        surroundingRect = new RectF();
        animationType = AnimationType.ANIMATION_TYPE_NONE;
        // Only a non-empty polygon stores its points and center, so for an empty one getCenter
        // returns null and getBoundingBox an empty RectF.
        if(path != null) {
            this.points = points;
            // Passing false asks for the fast control-point bounds; with only straight segments
            // these equal the exact box.
            path.computeBounds(surroundingRect, false);
            rectCenter = new PointF(surroundingRect.centerX(), surroundingRect.centerY());
        }
        // Converts 30 dp to pixels with the system display metrics, so a density of 2.0 gives 60
        // pixels.
        bitmapWidth = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 30, Resources.getSystem().getDisplayMetrics());
    }

    private Path createPath(final PointF[] points) {
        if(points.length > 0) {
            final Path path = new Path();
            
            path.moveTo(points[0].x, points[0].y);
            for(int i = 1; i < points.length; ++i) {
                path.lineTo(points[i].x, points[i].y);
            }
            // Closing adds the edge from the last point back to the first, so even a triangle
            // needs only its three corners.
            path.close();
            return path;
        } else 
            return null;
    }

    public Path getPath() {
        return path;
    }

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Constant 10, whatever the other settings are.
     */
    public float getStrokeWidth() {
        return 10;
    }

    public PointF getCenter() {
        return rectCenter;
    }


    /**
     * This point in polygon algorithm is not perfect.
     * Imagine a horizontal line at the y-position of the point we are testing.
     * Intersection points that are exactly at vertex height are counted twice.
     * Rays intersecting a segment at the endpoint at y are counted 0 or 2 times
     * and therefore not counted. It is so unlikely that we hit a vertex hight
     * that it is ignored.
     */
    public boolean contains(PointF look) {
        // j starts at the last index, so the first edge tested runs from the last point to the
        // first and the polygon is closed.
        int j = points.length - 1;
        boolean ret = false;

        // For the square (0,0),(10,0),(10,10),(0,10) and look (5,5), only the edges at x=0 and
        // x=10 cross y=5; 5<0 fails, 5<10 toggles once, so the result is true.
        for (int i = 0; i < points.length; j = i++) {
            // test each segment
            if (((points[i].y > look.y) != (points[j].y > look.y))
                    // the line is crossing the ray
                    && (look.x < (points[j].x - points[i].x) * (look.y - points[i].y)
                            / (points[j].y - points[i].y) + points[i].x))
                ret = !ret;
        }
        return ret;
    }

    public boolean isDrawBorder() {
        return drawBorder;
    }

    public void setDrawBorder(boolean drawBorder) {
        this.drawBorder = drawBorder;
    }

    public boolean isDrawPin() {
        return drawPin;
    }

    public void setDrawPin(boolean drawPin) {
        this.drawPin = drawPin;
    }

    @Override
    public boolean equals(Object o) {
        if(this == o) return true;
        if(o == null || getClass() != o.getClass()) return false;

        ClickableArea that = (ClickableArea) o;

        // Equality uses the id alone, so two areas with the same id but different points count as
        // the same in sets and maps.
        return id.equals(that.id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    public Bitmap getPinBitmap() {
        return pinDrawable;
    }

    public void setPinBitmap(Bitmap pinDrawable) {
        this.pinDrawable = pinDrawable;
    }


    public PinPivot getPinPivot() {
        return pinPivot;
    }

    public void setPinPivot(PinPivot pinPivot) {
        this.pinPivot = pinPivot;
    }

    public float getMaxPinScale() {
        return maxPinScale;
    }

    public void setMaxPinScale(float maxPinScale) {
        this.maxPinScale = maxPinScale;
    }

    public float getMinPinScale() {
        return minPinScale;
    }

    public void setMinPinScale(float minPinScale) {
        this.minPinScale = minPinScale;
    }

    public AnimationType getAnimationType() {
        return animationType;
    }

    public void setAnimationType(AnimationType animationType) {
        this.animationType = animationType;
    }

    public int getBitmapWidth() {
        return bitmapWidth;
    }

    public void setBitmapWidth(int bitmapWidth) {
        this.bitmapWidth = bitmapWidth;
    }

    /**
     * Returns the internal RectF itself, so a caller that changes it changes this area's box.
     */
    public RectF getBoundingBox(){
        return surroundingRect;
    }
}
