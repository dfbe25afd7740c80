/*
 * Shows a tiled map drawable in an ImageView whose zoom and pan live in one matrix holding a
 * uniform scale and a translation. Tap, double tap, scroll and pinch gestures rewrite that matrix,
 * either directly or through animations that tween it. Orientation sensor readings become a camera
 * rotation applied in onDraw, and taps are mapped back to drawable pixels through the same camera
 * matrix. Location updates select the map whose GPS area holds the position, recentre the view and
 * rerun Dijkstra routing over a location graph; the results are reported to MapListener and
 * NavigationListener. A Handler-driven runnable can move a simulated position step by step along a
 * pixel-graph route.
 */
package de.teldatix.android.eyeguidemap.lib.graphic;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Display;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import de.teldatix.android.eyeguidemap.R;
import de.teldatix.android.eyeguidemap.lib.location.ClickableArea;
import de.teldatix.android.eyeguidemap.lib.location.HotSpot;
import de.teldatix.android.eyeguidemap.lib.location.LocationManager;
import de.teldatix.android.eyeguidemap.lib.location.RotationMode;
import de.teldatix.android.eyeguidemap.lib.navigation.Dijkstra;
import de.teldatix.android.eyeguidemap.lib.navigation.Edge;
import de.teldatix.android.eyeguidemap.lib.navigation.LocationGraph;
import de.teldatix.android.eyeguidemap.lib.navigation.LocationVertex;
import de.teldatix.android.eyeguidemap.lib.navigation.PixelGraph;
import de.teldatix.android.eyeguidemap.lib.navigation.PixelVertex;
import de.teldatix.android.eyeguidemap.lib.navigation.Vertex;
import de.teldatix.android.eyeguidemap.lib.util.EyeGuideMapLogger;
import de.teldatix.android.eyeguidemap.lib.util.InitialScaleType;
import de.teldatix.android.eyeguidemap.lib.util.InitialTranslation;
import de.teldatix.android.eyeguidemap.lib.util.MathUtils;
import de.teldatix.android.eyeguidemap.lib.util.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Implements the orientation callback, so the SensorListener built in initSensor delivers fused
 * angles to updateOrientation.
 */
public class TouchImageView extends ImageView implements SensorListener.OrientationListener {

    /**
     * Animation lengths in milliseconds, the unit Animation.setDuration uses: 300 for double tap
     * and the zoom buttons, 200 for the snap-back after a pinch.
     */
    private static final int DOUBLE_TAP_ANIMATION_DURATION = 300;
    private static final int SCALE_END_ANIMATION_DURATION = 200;
    /**
     * Caps applied by limitPitch and limitRoll in onDraw, so the camera never tilts further than
     * 60 degrees on X or 45 degrees on Y.
     */
    private static final float MAX_PITCH_DEGREES = 60.0F;
    private static final float MAX_ROLL_DEGREES = 45.0F;

    /**
     * The single source of zoom and pan state. Only its X scale and its two translation entries
     * are read back, so every write scales uniformly and never rotates or skews; the sensor
     * rotation is kept apart in mCameraMatrix.
     */
    private final Matrix mMatrix = new Matrix();
    /**
     * Scratch array filled by loadMatrixValues and reused by TouchAnimation, so no array is
     * allocated per frame.
     */
    private final float[] mMatrixValues = new float[9];
    private final FlingScroller mFlingScroller = new FlingScroller();
    /**
     * mCameraMatrix is rebuilt in each onDraw, and translateClickPoint and translateMapPoint reuse
     * it, so hit tests follow the rotation of the last drawn frame.
     */
    private final Camera mCamera;
    private final Matrix mCameraMatrix = new Matrix();
    private final List<ClickableArea> markedAreas = new ArrayList<>();
    private final TouchGestureDetector mTouchGestureDetector;
    private final Display mDisplay;
    /**
     * Ten dp in pixels. It enlarges the hit rectangle of hotspot marker bitmaps on every side.
     */
    private final int TOUCH_SLOP;
    public boolean DEBUG = false;
    private TileBitmapDrawable mDrawable;
    private float mMaxScale;
    /**
     * Last accepted sensor angles in degrees. Each changes only when a reading differs by more
     * than 0.1 degree, and the azimuth already includes the map rotation.
     */
    private float mLastAzimuth = 0;
    private float mLastPitch = 0;
    private float mLastRoll = 0;
    /**
     * The angles last applied in onDraw, after display rotation remapping and pitch or roll
     * clamping; these values are what getAzimuth, getPitch and getRoll return.
     */
    private float cleanAzimuth = 0;
    private float cleanPitch = 0;
    private float cleanRoll = 0;
    /**
     * Cached intrinsic size of the drawable, reset to zero when the drawable is removed.
     * getMinScale and every bounds computation divide or multiply by these.
     */
    private int mDrawableIntrinsicWidth;
    private int mDrawableIntrinsicHeight;
    /**
     * Copies of the matrix entries. They are valid only right after loadMatrixValues, which is why
     * nearly every method calls it first.
     */
    private float mScale;
    private float mTranslationX;
    private float mTranslationY;
    /**
     * Set when onScaleEnd starts its snap-back animation. While it is set, onScroll ignores drags,
     * and it stays set until clearAnimation runs.
     */
    private boolean mIsAnimatingBack;
    /**
     * Pinch focus from the previous onScale step. Both are null at scale begin, so the first step
     * of a pinch only scales and does not pan.
     */
    private Float mLastFocusX;
    private Float mLastFocusY;
    private SensorManager mSensorManager;
    private SensorListener mSensorListener;
    private Location currentLocation;
    /**
     * While true, location updates from the LocationManager no longer overwrite currentLocation.
     * They are still forwarded to followers, navigation and the listener.
     */
    private boolean isManualLocation;
    private MapListener mapListener;
    private List<HotSpot> hotSpots;
    private boolean showLocationOnMap = false;
    private boolean followLocation = false;
    private LocationManager mLocationManager;
    private short compassAccuracy;
    private RotationMode rotationMode = RotationMode.NOTHING;
    private LocationGraph graph;
    private Path nodeNavigationPath;
    private Path edgeNavigationPath;
    /**
     * Surface rotation constant read in onDraw. onScroll and restoreViewStatus reuse the last
     * value read to turn azimuth into screen rotation.
     */
    private int mDisplayRotation;
    private List<ClickableArea> clickableAreas;
    private boolean showOffMapLocation = false;
    private Float arrowDirection;
    private boolean alwaysShowLocationCircle;
    private List<MapDefinition> maps;
    private String currentMapId;
    /**
     * Route as node ids from the nearest edge to the goal. nearestEdges keeps the edge set of the
     * last recalculation so that an unchanged set can skip Dijkstra, and nearestEdge is the edge
     * that gave the shortest route.
     */
    private List<String> currentPath;
    private List<Edge> nearestEdges;
    private Edge nearestEdge;
    private NavigationListener navigationListener;
    private boolean isNavigating;
    /**
     * Kept so that each location update can recompute the route to the same goal.
     */
    private String currentGoalNodeId;
    private PixelGraph simulationGraph;
    private Bitmap positionBitmap;
    private List<ClickableArea> flashAreas;
    private int strokeColor = Color.BLUE;
    private boolean simulatingNavigation = false;
    /**
     * Simulated position in drawable pixels, and the remaining route drawn from it.
     * MovementRunnable updates both on every tick.
     */
    private int simCurrentX;
    private int simCurrentY;
    private Path simPath;
    /**
     * Delay in milliseconds between simulation ticks. Each tick advances one unit of edge weight.
     */
    private int DURATION_PER_METER = 1500;
    /**
     * A no-argument Handler binds to the looper of the constructing thread, so simulation ticks
     * run on that thread. stopNavigationSimulation sets it to null, and simulateMovement recreates
     * it.
     */
    private Handler movementHandler = new Handler();
    private MovementRunnable movementRunnable;
    private int NAVIGATION_PATH_WIDTH = 3;
    private int LOCATION_CIRCLE_COLOR = Color.BLUE;
    private int LOCATION_CIRCLE_STROKE_COLOR = Color.BLUE;
    private int AREA_RECT_COLOR = Color.BLUE;
    private int HOTSPOT_COLOR = Color.CYAN;
    private int HOTSPOT_SIZE = 30;
    private int HOTSPOT_TEXT_SIZE = 20;
    private int HOTSPOT_TEXT_COLOR = Color.WHITE;
    private boolean showFOV;
    private int FOV_COLOR = Color.CYAN;
    private int FOV_STROKE_COLOR = Color.CYAN;
    private Bundle restoreBundle;
    /**
     * Static, so all instances share one value. Each constructor resets it to 15 dp, and
     * setLocationBitmapSize changes it for every view.
     */
    private static int LOCATION_BITMAP_SIZE;
    /**
     * Updated only by onConfigurationChanged and stays 0 until then. getDrawableStateBundle saves
     * it so a restore can detect an orientation change.
     */
    private int orientation;
    private Path customPath;
    private Paint customPaint;
    /**
     * A null value means the map is not rotated. It is passed to every GPS-to-pixel conversion and
     * added to the sensor azimuth.
     */
    private Float mMapRotation;
    private EyeGuideMapLogger logger;
    private InitialScaleType initialScaleType = InitialScaleType.SEE_ALL;
    private InitialTranslation initialTranslation = InitialTranslation.CENTER;

    /**
     * Sets up the sensors, the camera, the pin bitmap and the dp-based sizes, then builds the
     * gesture listener whose callbacks all work on mMatrix. It ends by forcing the MATRIX scale
     * type so that the ImageView draws with that matrix.
     */
    public TouchImageView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        mMaxScale = 3;
        initSensor();

        mCamera = new Camera();
        positionBitmap = Util.drawableToBitmap(ContextCompat.getDrawable(getContext(), R.drawable.position_pin));
        // For example, on a display with density 2 this is 30 px.
        LOCATION_BITMAP_SIZE = Util.convertDpToPx(15, getResources().getDisplayMetrics());
        TOUCH_SLOP = Util.convertDpToPx(10, getResources().getDisplayMetrics());

        WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        mDisplay = windowManager.getDefaultDisplay();

        TouchGestureDetector.OnTouchGestureListener listener = new TouchGestureDetector.OnTouchGestureListener() {

            // Maps the tap into drawable pixels, then hit tests hotspots and stops at the first
            // hit. It next collects every clickable area that contains the point. A single tap can
            // therefore report a hotspot and areas together, and onSpaceClicked fires only when
            // neither matched. Hotspots are tested only when a listener is set.
            @Override
            public boolean onSingleTapConfirmed(final MotionEvent e) {

                // mapping to drawables coordinates
                PointF point = translateClickPoint(e.getX(), e.getY());

                //check for selected hotspots
                List<ClickableArea> clickedAreas = new ArrayList<>();
                boolean areaClicked = false;
                boolean hotspotClicked = false;
                if (hotSpots != null && mapListener != null) {
                    // Marker hit boxes scale inversely to zoom within limits. At mScale 2 the
                    // factor is 0.5, so a 40 px bitmap covers 20 drawable pixels; at mScale 0.25
                    // the raw value 4 is clamped to 1.5.
                    final float scaleFactor = MathUtils.clamp(1 / mScale, 0.5f, 1.5f);
                    for (HotSpot h : hotSpots) {
                        Point p = mDrawable.getGpsArea().calculatePointOnMap(h.getDisplayLocation(),
                                mDrawable.getIntrinsicWidth(), mDrawable.getIntrinsicHeight(), mMapRotation);
                        if (h.getMarkerBitmap() != null) {
                            final float scaledBitmapWidth = h.getMarkerBitmap().getWidth() * scaleFactor;
                            final float scaledBitmapHeight = h.getMarkerBitmap().getHeight() * scaleFactor;

                            final float bitmapHalfWidth = scaledBitmapWidth / 2;
                            final float bitmapHalfHeight = scaledBitmapHeight / 2;
                            final RectF bitmapRect = new RectF(p.x - bitmapHalfWidth, p.y - bitmapHalfHeight, p.x + bitmapHalfWidth, p.y + bitmapHalfHeight);
                            // A negative inset grows the rectangle by TOUCH_SLOP on each side,
                            // which makes small markers easier to hit.
                            bitmapRect.inset(-TOUCH_SLOP, -TOUCH_SLOP);
                            if (bitmapRect.contains(point.x, point.y)) {
                                mapListener.onHotspotClicked(h);
                                mDrawable.invalidateSelf();
                                hotspotClicked = true;
                                break;
                            }
                        } else {
                            // Half-width of the square hit box around a marker without a bitmap.
                            // With size 30, mScale 0.5 gives 60 and mScale 2 gives 15, which the
                            // clamp raises to 30.
                            float size = MathUtils.clamp(
                                    getHotSpotSize() / mScale,
                                    getHotSpotSize(),
                                    getHotSpotSize() * 2);
                            if (p != null && Math.abs(p.x - point.x) < size && Math.abs(p.y - point.y) < size) {
                                mapListener.onHotspotClicked(h);
                                mDrawable.invalidateSelf();
                                hotspotClicked = true;
                                break;
                            }
                        }
                    }
                }
                if (clickableAreas != null && mapListener != null) {
                    for (ClickableArea a : clickableAreas) {
                        // Collection does not stop at the first hit: overlapping areas all end up
                        // in the list passed to onAreaClicked.
                        if (a.contains(point)) {
                            clickedAreas.add(a);
                            areaClicked = true;
                        }
                    }
                }
                if (areaClicked) {
                    mapListener.onAreaClicked(clickedAreas);
                }
                if (mapListener != null && !hotspotClicked && !areaClicked) {
                    mapListener.onSpaceClicked();
                }
                return true;
            }

            @Override
            public void onLongPress(final MotionEvent e) {
                performLongClick();
            }

            // Toggles between the fit scale and three times the fit scale while keeping the tapped
            // point fixed on screen, then animates to the bounded target.
            @Override
            public boolean onDoubleTap(final MotionEvent e) {
                loadMatrixValues();
                final float scale;
                if (mScale > getMinScale()) {
                    scale = getMinScale();
                } else {
                    scale = getMinScale() * 3;
                }

                // Despite its name, focusX is the new translation that keeps the tapped point
                // still. With tap x 500, translation 100 and a scale going from 1 to 3, it is 500
                // - 400 * 3 = -700.
                float focusX = e.getX() - ((e.getX() - mTranslationX) * (scale / mScale));
                float focusY = e.getY() - ((e.getY() - mTranslationY) * (scale / mScale));
                // computeTranslation with a zero delta returns the correction that centres an
                // image narrower than the view or pulls its edges back to the view bounds. Adding
                // it gives the absolute target translation that TouchAnimation expects.
                float translationX = focusX + computeTranslation(getMeasuredWidth(),
                        mDrawableIntrinsicWidth * scale, focusX, 0.0f);
                float translationY = focusY + computeTranslation(getMeasuredHeight(),
                        mDrawableIntrinsicHeight * scale, focusY, 0.0f);

                clearAnimation();
                Animation animation = new TouchAnimation(scale, translationX, translationY);
                animation.setDuration(DOUBLE_TAP_ANIMATION_DURATION);
                startAnimation(animation);
                return true;
            }

            // Pans by the drag distance. When the map turns with the compass, the drag vector is
            // rotated by the same angle, and the bounds use the bounding box of the rotated image
            // so that the drag follows the finger.
            @Override
            public boolean onScroll(final MotionEvent e1, final MotionEvent e2, final float distanceX, final float distanceY) {
                // Drags are dropped during the snap-back animation started in onScaleEnd;
                // otherwise the two would fight over the translation.
                if (mIsAnimatingBack) {
                    return false;
                }
                loadMatrixValues();
                final float scaledImageWidth = mDrawableIntrinsicWidth * mScale;
                final float scaledImageHeight = mDrawableIntrinsicHeight * mScale;

                double rotation = 0;
                if (RotationMode.isDirectionRotation(rotationMode)) {
                    // Each quarter turn of the display adds 90 degrees, because Surface rotation
                    // constants run from 0 to 3.
                    rotation = mLastAzimuth + 90f * mDisplayRotation;
                }
                float[] distances = new float[]{distanceX, distanceY};
                Matrix rotationMatrix = new Matrix();
                rotationMatrix.postRotate((float) rotation);
                // Rotates the drag distance into the map's frame. For example, a 10 px horizontal
                // drag under a rotation of 90 degrees becomes a vertical movement.
                rotationMatrix.mapPoints(distances);

                RectF r = new RectF(0, 0, scaledImageWidth, scaledImageHeight);
                Matrix mx = new Matrix();
                mx.postRotate((float) rotation, r.centerX(), r.centerY());
                // Turning the scaled image rectangle about its centre gives the bounding box that
                // the rotated map occupies on screen.
                mx.mapRect(r);

                float rotatedWidth = r.width();
                float rotatedHeight = r.height();

                // Shifts the start from the unrotated edge to the edge of the rotated bounding
                // box. A 1000×500 image turned 90 degrees has a 500×1000 box, giving offsets of
                // +250 in X and -250 in Y.
                final float translationOffsetX = (scaledImageWidth - rotatedWidth) / 2;
                final float translationOffsetY = (scaledImageHeight - rotatedHeight) / 2;

                // Scroll distances are old position minus new, so they are negated to get the
                // translation delta. computeTranslation then returns the part of that delta the
                // bounds allow, or a centring offset if the box is smaller than the view.
                final float translationX = computeTranslation(getMeasuredWidth(),
                        rotatedWidth, mTranslationX + translationOffsetX, -distances[0]);
                final float translationY = computeTranslation(getMeasuredHeight(),
                        rotatedHeight, mTranslationY + translationOffsetY, -distances[1]);
                mMatrix.postTranslate(translationX, translationY);
                clearAnimation();
                ViewCompat.postInvalidateOnAnimation(TouchImageView.this);
                if (mapListener != null) {
                    mapListener.onMapChanged();
                }
                return true;
            }

            @Override
            public boolean onFling(final MotionEvent e1, final MotionEvent e2, final float velocityX, final float velocityY) {
                return true;
            }

            @Override
            public boolean onScaleBegin(final ScaleGestureDetector detector) {
                mLastFocusX = null;
                mLastFocusY = null;
                return true;
            }

            // Scales about the pinch focus, clamped to the image edges, and pans by how far the
            // focus moved since the last step, within the allowed translation range. The scale
            // factor is limited so that the scale stays between the fit scale and mMaxScale.
            @Override
            public boolean onScale(final ScaleGestureDetector detector) {
                loadMatrixValues();
                final float scaledImageWidth = mDrawableIntrinsicWidth * mScale;
                final float scaledImageHeight = mDrawableIntrinsicHeight * mScale;

                // When the image does not reach a view edge, a focus in the empty space is moved
                // onto the image edge. Scaling about a point outside the image would otherwise
                // push the image away.
                final float focusX = computeFocus(getMeasuredWidth(), scaledImageWidth,
                        mTranslationX, detector.getFocusX());
                final float focusY = computeFocus(getMeasuredHeight(), scaledImageHeight,
                        mTranslationY, detector.getFocusY());

                if (mLastFocusX != null && mLastFocusY != null) {
                    final float focusTranslationX = computeScaleTranslation(getMeasuredWidth(),
                            scaledImageWidth, mTranslationX, focusX - mLastFocusX);
                    final float focusTranslationY = computeScaleTranslation(getMeasuredHeight(),
                            scaledImageHeight, mTranslationY, focusY - mLastFocusY);
                    if (focusTranslationX != 0 || focusTranslationY != 0) {
                        mMatrix.postTranslate(focusTranslationX, focusTranslationY);
                    }
                }
                // For example, with a minimum of 0.5, a current scale of 0.6 and a detector factor
                // of 0.5, the product 0.3 is too small, so the factor becomes 0.5 / 0.6, about
                // 0.833.
                final float scaleFactor = computeScale(getMinScale(), mMaxScale, mScale,
                        detector.getScaleFactor());
                mMatrix.postScale(scaleFactor, scaleFactor, focusX, focusY);
                mLastFocusX = focusX;
                mLastFocusY = focusY;

                clearAnimation();
                ViewCompat.postInvalidateOnAnimation(TouchImageView.this);
                return true;
            }

            // After a pinch, checks whether the image left its bounds. If either correction is at
            // least 1 px, it animates back at the current scale and blocks scrolling until the
            // animation is cleared.
            @Override
            public void onScaleEnd(final ScaleGestureDetector detector) {
                loadMatrixValues();
                final float scaledImageWidth = mDrawableIntrinsicWidth * mScale;
                final float scaledImageHeight = mDrawableIntrinsicHeight * mScale;

                final float translationX = computeTranslation(getMeasuredWidth(),
                        scaledImageWidth, mTranslationX, 0);
                final float translationY = computeTranslation(getMeasuredHeight(),
                        scaledImageHeight, mTranslationY, 0);

                if (Math.abs(translationX) < 1 && Math.abs(translationY) < 1) {
                    return;
                }

                final float finalX = mTranslationX + translationX;
                final float finalY = mTranslationY + translationY;

                // clearAnimation resets mIsAnimatingBack, so it has to run before the flag is set
                // below and not after.
                clearAnimation();

                Animation animation = new TouchAnimation(mScale, finalX, finalY);
                animation.setDuration(SCALE_END_ANIMATION_DURATION);
                startAnimation(animation);
                mIsAnimatingBack = true;
                if (mapListener != null) {
                    mapListener.onMapChanged();
                }
            }
        };
        mTouchGestureDetector = new TouchGestureDetector(context, listener);
        super.setScaleType(ScaleType.MATRIX);
    }

    public TouchImageView(final Context context) {
        this(context, null);
    }

    public TouchImageView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * A positive direction is scrollable while the rounded translation is negative, and a negative
     * direction while it stays above view size minus scaled size; zero is never scrollable. For
     * example, with a 1000 px view, a 1500 px image and a translation of -200, both directions are
     * true.
     */
    private static boolean canScroll(final float size, final float scaledImageSize,
                                     final float translation, final int direction) {
        if (direction > 0) {
            return Math.round(translation) < 0;
        } else if (direction < 0) {
            return Math.round(translation) > size - Math.round(scaledImageSize);
        }
        return false;
    }

    /**
     * Pulls a pinch focus that lies outside the image onto its nearer edge, but only on a side
     * where the image leaves empty space. For example, with start 100 and a focus at 50, the focus
     * becomes 100.
     */
    private static float computeFocus(final float viewSize, final float imageSize,
                                      final float start,
                                      final float focus) {
        if (start > 0 && focus < start) {
            return start;
        } else if (start < viewSize - imageSize && focus > (start + imageSize)) {
            return start + imageSize;
        }
        return focus;
    }

    private static float computeScale(final float minScale, final float maxScale,
                                      final float currentScale, final float scaleFactor) {
        if (currentScale * scaleFactor < minScale) {
            return minScale / currentScale;
        } else if (currentScale * scaleFactor > maxScale) {
            return maxScale / currentScale;
        }
        return scaleFactor;
    }

    /**
     * Limits a focus pan so that the translation moves toward, or stays inside, the allowed range.
     * That range is [0, view - image] when the image is smaller and [view - image, 0] otherwise.
     * The comparisons are strict, so a start exactly on a bound returns 0 and the pan does not
     * move.
     */
    private static float computeScaleTranslation(final float viewSize, final float imageSize,
                                                 final float start,
                                                 final float delta) {
        final float minTranslation = viewSize > imageSize ? 0 : viewSize - imageSize;
        final float maxTranslation = viewSize > imageSize ? viewSize - imageSize : 0;

        if (start < minTranslation && delta > 0) {
            if (start + delta > maxTranslation) {
                return maxTranslation - start;
            }
            return delta;
        } else if (start > maxTranslation && delta < 0) {
            if (start + delta < minTranslation) {
                return minTranslation - start;
            }
            return delta;
        } else if (start > minTranslation && start < maxTranslation) {
            if (start + delta < minTranslation) {
                return minTranslation - start;
            } else if (start + delta > maxTranslation) {
                return maxTranslation - start;
            }
            return delta;
        } else {
            return 0;
        }
    }

    /**
     * Returns the translation delta to apply, not the new position. For a 1000 px view and a 600
     * px image it returns 200 - start, which centres the image whatever the delta. For a 1500 px
     * image with start -100 and delta +300 the result would be 200, so it returns 100 to put the
     * left edge at 0; with start -400 and delta -200 the result would be -600, so it returns -100
     * to stop at -500.
     */
    private static float computeTranslation(final float viewSize, final float imageSize,
                                            final float start,
                                            final float delta) {
        final float emptySpace = viewSize - imageSize;
        final float emptySpaceBisect = emptySpace / 2;

        if (emptySpaceBisect > 0) {
            return emptySpaceBisect - start;
        } else if (start + delta > 0) {
            return -start;
        } else if (start + delta < emptySpace) {
            return emptySpace - start;
        }
        return delta;
    }

    /**
     * Creates the manager and installs the callback that drives location display, follow mode,
     * navigation updates and listener forwarding. This method does not call startLocationUpdates
     * itself.
     */
    private void initLocationManager() {
        mLocationManager = new LocationManager(getContext());
        mLocationManager.setLocationListener(new LocationManager.LocationListener() {
            @Override
            public void onLocationUpdated(final Location location) {
                if (!isManualLocation) {
                    currentLocation = location;
                    invalidate();
                }
                // Follow mode recentres on each update. A position outside every map raises
                // IllegalStateException, which is ignored here so that the rest of the update
                // still runs.
                if (followLocation && showLocationOnMap) {
                    try {
                        translateToLocation(location);
                    } catch (IllegalStateException e) {
                        //location not found in map
                    }
                }

                // Recomputes the route on every position update. If the graph or the goal is
                // unavailable, navigation stops.
                if (isNavigating) {
                    try {
                        calculateNavigationPath(currentGoalNodeId);
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                        // Without the graph or the goal there is no route to follow.
                        stopNavigation();
                    }
                }
                if (mapListener != null) {
                    mapListener.onLocationChanged(location);
                }
            }

            @Override
            public void onHotspotReached(final List<HotSpot> hotspots) {
                if (mapListener != null) {
                    mapListener.onHotspotReached(hotspots);
                }
            }

            @Override
            public void onHotspotLeft(final List<HotSpot> hotspots) {
                if (mapListener != null) {
                    mapListener.onHotspotsLeft(hotspots);
                }
            }
        });
    }

    /**
     * Measured sizes are read before and after measuring, so a redraw is requested only when the
     * size actually changed.
     */
    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        int w = getMeasuredWidth();
        int h = getMeasuredHeight();
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (w != getMeasuredWidth() || h != getMeasuredHeight()) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    /**
     * Applies the sensor rotation as a camera transform about the view centre, then draws the
     * image through mMatrix. Area markers and hotspot texts are drawn after the canvas is
     * restored, so the camera transform does not apply to them. The camera save and restore
     * bracket leave the Camera unrotated for the next frame.
     */
    @Override
    protected void onDraw(final Canvas canvas) {
        if (mDrawable == null) {
            return;
        }

        mCamera.save();
        canvas.save();

        // With FOV display on but no map rotation, the azimuth is still computed for getAzimuth,
        // but the camera stays untouched.
        if (rotationMode != RotationMode.NOTHING || showFOV) {
            mDisplayRotation = mDisplay.getRotation();
            float azimuth = mLastAzimuth;
            if (RotationMode.isDirectionRotation(rotationMode)) {
                azimuth = mLastAzimuth + 90f * mDisplayRotation;
            }
            cleanAzimuth = azimuth;
            if (rotationMode != RotationMode.NOTHING) {
                float pitch;
                float roll;
                // Device pitch and roll are remapped to screen axes for each display rotation,
                // with signs flipped as needed, so that camera X and Y rotation follow the screen
                // and not the device.
                if (mDisplayRotation == Surface.ROTATION_90) {
                    pitch = -mLastRoll;
                    roll = +mLastPitch;
                } else if (mDisplayRotation == Surface.ROTATION_270) {
                    pitch = +mLastRoll;
                    roll = -mLastPitch;
                } else if (mDisplayRotation == Surface.ROTATION_180) {
                    pitch = +mLastPitch;
                    roll = +mLastRoll;
                } else {
                    pitch = -mLastPitch;
                    roll = -mLastRoll;
                }
                // For example, a pitch of 75 becomes 60 and a roll of -50 becomes -45.
                pitch = limitPitch(pitch);
                roll = limitRoll(roll);
                cleanPitch = pitch;
                cleanRoll = roll;

                // Any mode not listed here leaves the camera unrotated, although cleanPitch and
                // cleanRoll are still updated.
                switch (rotationMode) {
                    case ALL:
                        mCamera.rotateX(pitch);
                        mCamera.rotateY(roll);
                        mCamera.rotateZ(azimuth);
                        break;
                    case ONLY_DIRECTION:
                        mCamera.rotateZ(azimuth);
                        break;
                    case ONLY_PITCH:
                        mCamera.rotateX(pitch);
                        break;
                    case DIRECTION_AND_PITCH:
                        mCamera.rotateX(pitch);
                        mCamera.rotateZ(azimuth);
                        break;
                }

                // Camera matrices rotate about the origin. Moving back by half the view size first
                // and forward after rotates about the centre instead, for example about (540, 960)
                // on a 1080×1920 view.
                mCamera.getMatrix(mCameraMatrix);
                mCameraMatrix.preTranslate(-0.5f * getWidth(), -0.5f * getHeight());
                mCameraMatrix.postTranslate(+0.5f * getWidth(), +0.5f * getHeight());
                canvas.concat(mCameraMatrix);
            }
        }

        // Calls super directly, which skips the equality check of this class, so ImageView draws
        // with the current mMatrix on every frame.
        super.setImageMatrix(mMatrix);
        super.onDraw(canvas);
        canvas.restore();

        mDrawable.drawAreaMarker(canvas);
        mDrawable.drawHotSpotText(canvas);
        mCamera.restore();
    }

    @Override
    public Matrix getImageMatrix() {
        return mMatrix;
    }

    @Override
    public void setImageMatrix(final Matrix matrix) {
        Matrix newMatrix = matrix;
        if (newMatrix == null) {
            newMatrix = new Matrix();
        }
        if (!mMatrix.equals(newMatrix)) {
            mMatrix.set(newMatrix);
            invalidate();
        }
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        mTouchGestureDetector.onTouchEvent(event);
        return true;
    }

    @Override
    public void clearAnimation() {
        super.clearAnimation();
        mIsAnimatingBack = false;
    }

    public void setImageDrawable(final TileBitmapDrawable drawable) {
        // Frees the memory of a replaced drawable, caches the new intrinsic size and then either
        // restores the saved zoom and pan or resets to the initial view. The size has to be cached
        // first, because both paths compute with it. Setting the same drawable again does none of
        // this.
        super.setImageDrawable(drawable);
        if (mDrawable != drawable) {
            if (mDrawable != null) {
                mDrawable.releaseMemory();
            }
            mDrawable = drawable;
            if (drawable != null) {
                mDrawableIntrinsicWidth = mDrawable.getIntrinsicWidth();
                mDrawableIntrinsicHeight = mDrawable.getIntrinsicHeight();
                // A restore is used only if the bundle has all three keys written by
                // getDrawableStateBundle; otherwise the view starts from the initial scale and
                // translation.
                if (restoreBundle != null && restoreBundle.containsKey("scale") && restoreBundle.containsKey("transX") && restoreBundle.containsKey("transY")) {
                    restoreViewStatus();
                } else {
                    resetToInitialState();
                }
            } else {
                mDrawableIntrinsicWidth = mDrawableIntrinsicHeight = 0;
            }
        }
    }

    public TileBitmapDrawable getTileBitmapDrawable() {
        return mDrawable;
    }

    @Override
    public void setScaleType(final ScaleType scaleType) {
        // Any other scale type would make ImageView ignore mMatrix, so it is rejected with
        // IllegalArgumentException.
        if (scaleType != ScaleType.MATRIX) {
            throw new IllegalArgumentException("Unsupported scaleType. Only ScaleType.MATRIX is allowed.");
        }
        super.setScaleType(scaleType);
    }

    @Override
    public boolean canScrollHorizontally(final int direction) {
        // The bounds use the unrotated scaled image, even when the map is shown turned.
        loadMatrixValues();
        return canScroll(getMeasuredWidth(), mDrawableIntrinsicWidth * mScale, mTranslationX, direction);
    }

    @Override
    public boolean canScrollVertically(final int direction) {
        loadMatrixValues();
        return canScroll(getMeasuredHeight(), mDrawableIntrinsicHeight * mScale, mTranslationY, direction);
    }

    /**
     * @param maxScale The maximum scaling factor. 1 is no upscaling. Defaults to 3.
     */
    public void setMaxScale(final float maxScale) {
        mMaxScale = maxScale;
    }

    /**
     * Rebuilds the matrix from scratch. SEE_ALL fits the whole image; any other type uses the fill
     * scale, which covers the view. Both are capped at mMaxScale. It needs a measured view: with a
     * 1000×2000 view and a 2000×1000 image, SEE_ALL gives 0.5, and CENTER then gives transY =
     * (2000 - 500) / 2 = 750.
     */
    public void resetToInitialState() {
        mMatrix.reset();
        float scale;
        if (initialScaleType == InitialScaleType.SEE_ALL) {
            scale = getMinScale();
        } else {
            scale = getInitialScale();
        }
        mMatrix.postScale(scale, scale);
        float[] values = new float[9];
        mMatrix.getValues(values);

        float transX = 0f;
        float transY = 0f;
        // CENTER centres the image and BOTTOM_RIGHT aligns its right and bottom edges with the
        // view; any other value keeps the top-left corner at the origin.
        switch (initialTranslation) {
            default:
                transX = 0f;
                transY = 0f;
                break;
            case CENTER:
                transX = (getMeasuredWidth() - mDrawableIntrinsicWidth * scale) / 2;
                transY = (getMeasuredHeight() - mDrawableIntrinsicHeight * scale) / 2;
                break;
            case BOTTOM_RIGHT:
                transX = getMeasuredWidth() - mDrawableIntrinsicWidth * scale;
                transY = getMeasuredHeight() - mDrawableIntrinsicHeight * scale;
                break;
        }
        mMatrix.postTranslate(transX, transY);
        invalidate();
    }

    /**
     * Only the X scale is read, which is correct because every write to mMatrix scales X and Y
     * equally.
     */
    private void loadMatrixValues() {
        mMatrix.getValues(mMatrixValues);
        mScale = mMatrixValues[Matrix.MSCALE_X];
        mTranslationX = mMatrixValues[Matrix.MTRANS_X];
        mTranslationY = mMatrixValues[Matrix.MTRANS_Y];
    }

    /**
     * The largest scale at which the whole image fits, capped at mMaxScale. The division is in
     * float, so a zero intrinsic size gives Infinity or NaN instead of throwing.
     */
    private float getMinScale() {
        float scale = Math.min(getMeasuredWidth() / (float) mDrawableIntrinsicWidth,
                getMeasuredHeight() / (float) mDrawableIntrinsicHeight);
        return scale > mMaxScale ? mMaxScale : scale;
    }

    /**
     * The smallest scale at which the image covers the whole view, for example max(0.5, 2) = 2 for
     * a 1000×2000 view and a 2000×1000 image, then capped at mMaxScale.
     */
    private float getInitialScale() {
        float scale = Math.max(getMeasuredWidth() / (float) mDrawableIntrinsicWidth,
                getMeasuredHeight() / (float) mDrawableIntrinsicHeight);
        return scale > mMaxScale ? mMaxScale : scale;
    }

    public Location getLocation() {
        return currentLocation;
    }

    public boolean isShowLocationOnMap() {
        return showLocationOnMap;
    }

    public void setShowLocationOnMap(boolean showLocationOnMap) {
        this.showLocationOnMap = showLocationOnMap;
    }

    public LocationGraph getGraph() {
        return graph;
    }

    public void setGraph(LocationGraph graph) {
        this.graph = graph;
    }

    public Path getEdgeNavigationPath() {
        return edgeNavigationPath;
    }

    public Path getNodeNavigationPath() {
        return nodeNavigationPath;
    }

    /**
     * Writes the keys read by restoreViewStatus. The old size and orientation let a restore in a
     * different orientation shift the translation to keep the same centre.
     */
    public Bundle getDrawableStateBundle() {
        loadMatrixValues();
        Bundle bundle = new Bundle();
        bundle.putFloat("transX", mTranslationX);
        bundle.putFloat("transY", mTranslationY);
        bundle.putFloat("scale", mScale);
        bundle.putInt("orientation", orientation);
        bundle.putInt("oldWidth", getMeasuredWidth());
        bundle.putInt("oldHeight", getMeasuredHeight());
        return bundle;
    }

    public void setRestoreBundle(Bundle bundle) {
        restoreBundle = bundle;
    }

    /**
     * Scales the current matrix toward the saved scale and moves it toward the saved translation,
     * keeping within the bounds used for scrolling. When the orientation changed, half the
     * difference in view size is added to the saved translation; a width going from 1080 to 1920
     * adds 420 to transX.
     */
    private void restoreViewStatus() {
        loadMatrixValues();
        float scale = restoreBundle.getFloat("scale");
        float transX = restoreBundle.getFloat("transX");
        float transY = restoreBundle.getFloat("transY");
        int orientation = restoreBundle.getInt("orientation");
        int oldWidth = restoreBundle.getInt("oldWidth");
        int oldHeight = restoreBundle.getInt("oldHeight");
        if (scale > 0) {
            int orientationNow = getResources().getConfiguration().orientation;
            if (orientationNow != orientation) {
                int offsetWidth = (getMeasuredWidth() - oldWidth) / 2;
                int offsetHeight = (getMeasuredHeight() - oldHeight) / 2;
                transX += offsetWidth;
                transY += offsetHeight;
            }
            // The saved scale is turned into a factor relative to the current matrix, because
            // postScale multiplies.
            float scaleFactor = scale / mScale;
            if (scaleFactor < getMinScale()) {
                scaleFactor = getMinScale();
            }
            loadMatrixValues();
            final float scaledImageWidth = mDrawableIntrinsicWidth * scaleFactor;
            final float scaledImageHeight = mDrawableIntrinsicHeight * scaleFactor;

            double rotation = 0;
            if (RotationMode.isDirectionRotation(rotationMode)) {
                rotation = mLastAzimuth + 90f * mDisplayRotation;
            }
            // The distance to the saved translation is written as a scroll distance so that it can
            // pass through the same rotation and bound steps as onScroll.
            float[] distances = new float[]{-(transX - mTranslationX),
                    -(transY - mTranslationY)};
            Matrix rotationMatrix = new Matrix();
            rotationMatrix.postRotate((float) rotation);
            rotationMatrix.mapPoints(distances);

            RectF r = new RectF(0, 0, scaledImageWidth, scaledImageHeight);
            Matrix mx = new Matrix();
            mx.postRotate((float) rotation, r.centerX(), r.centerY());
            mx.mapRect(r);

            float rotatedWidth = r.width();
            float rotatedHeight = r.height();

            final float translationOffsetX = (scaledImageWidth - rotatedWidth) / 2;
            final float translationOffsetY = (scaledImageHeight - rotatedHeight) / 2;

            final float translationX = computeTranslation(getMeasuredWidth(),
                    rotatedWidth, mTranslationX + translationOffsetX, -distances[0]);
            final float translationY = computeTranslation(getMeasuredHeight(),
                    rotatedHeight, mTranslationY + translationOffsetY, -distances[1]);

            mMatrix.postScale(scaleFactor, scaleFactor);
            mMatrix.postTranslate(translationX, translationY);
            clearAnimation();
            ViewCompat.postInvalidateOnAnimation(TouchImageView.this);
        }
    }

    /**
     * Before a map sets its rotation, the map counts as unturned.
     */
    public float getMapRotation() {
        return mMapRotation == null ? 0 : mMapRotation;
    }

    public void setMapRotation(Float mapRotation) {
        this.mMapRotation = mapRotation;
    }

    public boolean isShowFOV() {
        return showFOV;
    }

    /**
     * Sensors are started or stopped here only when no rotation mode is active; an active rotation
     * mode already keeps them running.
     */
    public void setShowFOV(boolean showFOV) {
        this.showFOV = showFOV;
        if (rotationMode == RotationMode.NOTHING) {
            if (showFOV) {
                startRotationListening();
            } else {
                stopRotationListening();
            }
        }
    }

    public short getCompassAccuracy() {
        return compassAccuracy;
    }

    public float getAzimuth() {
        return cleanAzimuth;
    }

    public float getRoll() {
        return cleanRoll;
    }

    public float getPitch() {
        return cleanPitch;
    }

    public String getCurrentMapId() {
        return currentMapId;
    }

    public RotationMode getRotationMode() {
        return rotationMode;
    }

    public void setRotationMode(RotationMode rotationMode) throws IllegalAccessException {

        // Requires a drawable, because the mode is also passed to it; without one an
        // IllegalAccessException is thrown.
        if (mDrawable == null) {
            throw new IllegalAccessException("No bitmap attached. Add bitmap before setting rotation");
        }

        // Resets the stored angles, so a newly chosen mode starts unrotated until the next sensor
        // reading changes them.
        clearRotation();
        this.rotationMode = rotationMode;
        mDrawable.setRotationMode(rotationMode);

        // With FOV display on, the sensors must keep running even under NOTHING, so they are left
        // alone.
        if (!showFOV) {
            if (rotationMode != RotationMode.NOTHING) {
                startRotationListening();
            } else {
                stopRotationListening();
            }
        }
    }

    public Bitmap getPositionBitmap() {
        return positionBitmap;
    }

    public void setLocationBitmap(Bitmap positionBitmap) {
        this.positionBitmap = positionBitmap;
    }

    public void setLocationBitmap(int resourceId){
        this.positionBitmap = Util.drawableToBitmap(ContextCompat.getDrawable(getContext(), resourceId));
    }
    public boolean isAlwaysShowLocationCircle() {
        return alwaysShowLocationCircle;
    }

    public void setAlwaysShowLocationCircle(boolean alwaysShowLocationCircle) {
        this.alwaysShowLocationCircle = alwaysShowLocationCircle;
    }

    /**
     * postInvalidate queues a redraw and may be called from any thread.
     */
    public void setFlashAreas(List<ClickableArea> flashAreas, int strokeColor) {
        this.flashAreas = flashAreas;
        this.strokeColor = strokeColor;
        postInvalidate();
    }

    public List<ClickableArea> getFlashAreas() {
        return flashAreas;
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public float getScale() {
        loadMatrixValues();
        return mScale;
    }

    public float getmTranslationX() {
        loadMatrixValues();
        return mTranslationX;
    }

    public float getmTranslationY() {
        loadMatrixValues();
        return mTranslationY;
    }

    public void zoomToLocation() {
        try {
            translateToLocation(currentLocation);
        } catch (IllegalStateException e) {
            //location not found on map
        }
    }

    /**
     * Zooms in by 1.5 about the view centre and animates to the bounded result, within the fit
     * scale and mMaxScale. With width 1000, translation 0 and scale 1, the new scale is 1.5 and
     * the translation is 500 - 500 * 1.5 = -250 before bounds are applied.
     */
    public void zoomPlus() {
        loadMatrixValues();
        final float minScale = getMinScale();
        final float scaleNow = MathUtils.clamp(mScale * 1.5f, minScale, mMaxScale);

        // getWidth() / 2 is integer division, so an odd width rounds the centre down by half a
        // pixel.
        float focusX = getWidth() / 2 - ((getWidth() / 2 - mTranslationX) * (scaleNow / mScale));
        float focusY = getHeight() / 2 - ((getHeight() / 2 - mTranslationY) * (scaleNow / mScale));
        float translationX = focusX + computeTranslation(getMeasuredWidth(),
                mDrawableIntrinsicWidth * scaleNow, focusX, 0.0f);
        float translationY = focusY + computeTranslation(getMeasuredHeight(),
                mDrawableIntrinsicHeight * scaleNow, focusY, 0.0f);

        clearAnimation();
        Animation animation = new TouchAnimation(scaleNow, translationX, translationY);
        animation.setDuration(DOUBLE_TAP_ANIMATION_DURATION);
        startAnimation(animation);
    }

    /**
     * Zooms out by 1.5 about the view centre, stopping at the fit scale. For example, a scale of
     * 0.6 with a minimum of 0.5 goes to 0.5 and not to 0.4.
     */
    public void zoomMinus() {
        loadMatrixValues();
        final float minScale = getMinScale();
        final float scaleNow = MathUtils.clamp(mScale / 1.5f, minScale, mMaxScale);

        float focusX = getWidth() / 2 - ((getWidth() / 2 - mTranslationX) * (scaleNow / mScale));
        float focusY = getHeight() / 2 - ((getHeight() / 2 - mTranslationY) * (scaleNow / mScale));
        float translationX = focusX + computeTranslation(getMeasuredWidth(),
                mDrawableIntrinsicWidth * scaleNow, focusX, 0.0f);
        float translationY = focusY + computeTranslation(getMeasuredHeight(),
                mDrawableIntrinsicHeight * scaleNow, focusY, 0.0f);

        clearAnimation();
        Animation animation = new TouchAnimation(scaleNow, translationX, translationY);
        animation.setDuration(DOUBLE_TAP_ANIMATION_DURATION);
        startAnimation(animation);
    }

    private void setDrawableRotation(Float rotation) {
        this.mMapRotation = rotation;
    }

    /**
     * Rebuilds the screen transform from scale, translation and, under a rotation mode, the camera
     * matrix of the last frame, then inverts it to map a screen point to drawable pixels. With
     * scale 2, translation (100, 50) and no rotation, a tap at (300, 250) maps to (100, 100). If
     * the matrix is not invertible, inverted stays identity and the point comes back unchanged.
     */
    private PointF translateClickPoint(float x, float y) {
        loadMatrixValues();
        float[] clickedPoints = new float[]{x, y};
        float oldX = mMatrixValues[Matrix.MTRANS_X];
        float oldY = mMatrixValues[Matrix.MTRANS_Y];
        float oldScale = mMatrixValues[Matrix.MSCALE_X];

        Matrix clickMatrix = new Matrix();
        clickMatrix.postScale(oldScale, oldScale);
        clickMatrix.postTranslate(oldX, oldY);

        if (rotationMode != RotationMode.NOTHING) {
            clickMatrix.postConcat(mCameraMatrix);
        }
        Matrix inverted = new Matrix();
        clickMatrix.invert(inverted);
        inverted.mapPoints(clickedPoints);
        return new PointF(clickedPoints[0], clickedPoints[1]);
    }

    /**
     * The forward counterpart of translateClickPoint: it maps drawable pixels to screen pixels and
     * truncates them to ints.
     */
    Point translateMapPoint(float x, float y) {
        loadMatrixValues();
        float[] clickedPoints = new float[]{x, y};
        float oldX = mMatrixValues[Matrix.MTRANS_X];
        float oldY = mMatrixValues[Matrix.MTRANS_Y];
        float oldScale = mMatrixValues[Matrix.MSCALE_X];

        Matrix clickMatrix = new Matrix();
        clickMatrix.postScale(oldScale, oldScale);
        clickMatrix.postTranslate(oldX, oldY);

        if (rotationMode != RotationMode.NOTHING) {
            clickMatrix.postConcat(mCameraMatrix);
        }

        clickMatrix.mapPoints(clickedPoints);
        return new Point((int) clickedPoints[0], (int) clickedPoints[1]);
    }

    public List<HotSpot> getHotspots() {
        return hotSpots;
    }

    /**
     * The LocationManager must already exist, which means startLocationUpdate has been called.
     */
    public void setHotspots(List<HotSpot> hotspots) {
        this.hotSpots = hotspots;
        mLocationManager.setHotspots(hotspots);
    }

    public void startLocationUpdate() {
        // When no manager exists yet, this call only creates it and registers the listener; this
        // call itself does not invoke startLocationUpdates.
        if (mLocationManager != null) {
            mLocationManager.startLocationUpdates();
        } else {
            initLocationManager();
        }
    }

    public void stopLocationUpdates() {
        mLocationManager.stopLocationUpdates();
    }

    public void setClickableAreas(List<ClickableArea> areas) {
        this.clickableAreas = areas;
    }

    /**
     * Requires setClickableAreas to have been given a modifiable list first.
     */
    public void addClickableArea(ClickableArea area) {
        clickableAreas.add(area);
    }

    public boolean isShowOffMapLocation() {
        return showOffMapLocation;
    }

    public void setShowOffMapLocation(boolean showOffMapLocation) {
        this.showOffMapLocation = showOffMapLocation;
    }

    /**
     * Enabling follow mode recentres at once. A missing or off-map location is ignored.
     */
    public void setFollowLocation(boolean followLocation) {
        this.followLocation = followLocation;
        if (this.followLocation) {
            try {
                translateToLocation(currentLocation);
            } catch (IllegalStateException e) {
                //location not found on map
            }
        }
    }

    public void translateToCurrentLocation() throws IllegalStateException {
        translateToLocation(currentLocation);
    }

    /**
     * Selects the map whose GPS area holds the location, checks that the location is shown, then
     * pans so the location's pixel sits at the view centre, as far as the bounds allow. It throws
     * IllegalStateException when no drawable or area is set, or when the location is off the map
     * and off-map display is disabled.
     */
    private void translateToLocation(Location location) throws IllegalStateException {
        findAndSelectMapForLocation(location);
        if (mDrawable == null || mDrawable.getGpsArea() == null || !(mDrawable.getGpsArea().containsCoordinateLocation(location, mMapRotation) || showOffMapLocation)) {
            throw new IllegalStateException("Location not found in Maps (mDrawable=" + (mDrawable != null ? "set" : "null") +
                    ",gpsArea=" + ((mDrawable == null || mDrawable.getGpsArea() == null) ? "null" : "set") +
                    ",showOffMapLocation=" + Boolean.toString(showOffMapLocation) + ")");
        }

        Point p = mDrawable.getGpsArea().calculatePointOnMap(location, mDrawableIntrinsicWidth, mDrawableIntrinsicHeight, mMapRotation);

        loadMatrixValues();
        // The screen offset of the point from the view centre. With p.x 400, scale 2, translation
        // -100 and width 1000, this is 800 - 500 - 100 = 200, so a delta of -200 is requested.
        float dX = p.x * mScale - this.getWidth() / 2 + mTranslationX;
        float dY = p.y * mScale - this.getHeight() / 2 + mTranslationY;
        float w = mDrawableIntrinsicWidth * mScale;
        float h = mDrawableIntrinsicHeight * mScale;
        final float translationX = computeTranslation(getMeasuredWidth(),
                w, mTranslationX, -dX);
        final float translationY = computeTranslation(getMeasuredHeight(),
                h, mTranslationY, -dY);
        mMatrix.postTranslate(translationX, translationY);
        clearAnimation();
        ViewCompat.postInvalidateOnAnimation(TouchImageView.this);
    }

    /**
     * currentLocation is set before any follow translation, so it stays set even when
     * translateToLocation then throws.
     */
    public void setLocationManually(Location location) throws IllegalStateException {
        currentLocation = location;
        isManualLocation = true;
        if (followLocation) {
            translateToLocation(location);
        }
        ViewCompat.postInvalidateOnAnimation(TouchImageView.this);
    }

    public Float getArrowDirection() {
        return arrowDirection;
    }

    public void setArrowDirection(Float arrowDirection) {
        this.arrowDirection = arrowDirection;
    }

    /**
     * Only a manual location is cleared. A location from updates remains, and the next update
     * fills currentLocation again.
     */
    public void clearManualLocation() {
        if (isManualLocation) {
            currentLocation = null;
            isManualLocation = false;
        }
    }

    public void setMaps(List<MapDefinition> maps) {
        this.maps = maps;
    }

    /**
     * Only IOException is caught. An unknown id makes findMapById return null, and selectMap then
     * throws a NullPointerException that reaches the caller.
     */
    public void selectMapById(String mapId) {
        try {
            selectMap(findMapById(mapId));
        } catch (IOException e) {
            Util.log(logger, Util.getStringFromException(e));
        }
    }

    /**
     * Requires setMaps to have been called. It returns the first definition with an equal id, or
     * null.
     */
    private MapDefinition findMapById(String mapId) {
        for (MapDefinition def : maps) {
            if (def.getId().equals(mapId)) {
                return def;
            }
        }
        return null;
    }

    /**
     * Every map whose area holds the location is selected in turn, so the last match in list order
     * wins. selectMap returns early when the id is already current.
     */
    private void findAndSelectMapForLocation(Location location) {
        for (MapDefinition def : maps) {
            if (def.getGpsArea() != null && def.getGpsArea().containsCoordinateLocation(location, mMapRotation)) {
                try {
                    selectMap(def);
                } catch (IOException e) {
                    Util.log(logger, Util.getStringFromException(e));
                }
            }
        }
    }

    /**
     * Builds a new drawable only when the id differs from the current one. setImageDrawable resets
     * or restores the view, and afterwards the map rotation and GPS area are taken from the
     * definition.
     */
    private void selectMap(MapDefinition def) throws IOException {
        if (def != null) {
            if (currentMapId == null || !currentMapId.equals(def.getId())) {
                // Definitions carry either tile resources or tile files. The array form is used
                // when present, and the files are the fallback.
                if (def.getTiles() != null) {
                    Util.log(logger, "Select Map for Tiles" + Arrays.toString(def.getTiles()));
                    setImageDrawable(new TileBitmapDrawable(this, def.getTiles()));
                } else {
                    Util.log(logger, "Select Map for Tiles" + Arrays.toString(def.getTilesFiles()));
                    setImageDrawable(new TileBitmapDrawable(this, def.getTilesFiles()));
                }
                setDrawableRotation(def.getRotation());
                mDrawable.setGpsArea(def.getGpsArea());
                currentMapId = def.getId();
            }
        } else {
            throw new NullPointerException("map definition cannot be null");
        }
    }

    private void initSensor() {
        mSensorManager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
        mSensorListener = new SensorListener(this);
        mSensorListener.setAccuracyListener(new SensorListener.AccuracyListener() {
            @Override
            public void onAccuracyChanged(short accuracy) {
                compassAccuracy = accuracy;
                ViewCompat.postInvalidateOnAnimation(TouchImageView.this);
            }
        });
    }

    /**
     * Converts the fused angles from radians to degrees and keeps each one only if it moved more
     * than 0.1 degree. A redraw is queued when something changed and there is either a rotation to
     * show or a location to draw.
     */
    @Override
    public void updateOrientation(final float[] rotationMatrix, final float[] geomagnetic, final float[] orientationAngles) {
        float azimuth = (float) (orientationAngles[0] * 180 / Math.PI);
        float pitch = (float) (orientationAngles[1] * 180 / Math.PI);
        float roll = (float) (orientationAngles[2] * 180 / Math.PI);
        boolean needsInvalidate = addAzimuth(azimuth);
        if (addPitch(pitch)) {
            needsInvalidate = true;
        }
        if (addRoll(roll)) {
            needsInvalidate = true;
        }
        if (needsInvalidate && (rotationMode != RotationMode.NOTHING || currentLocation != null)) {
            postInvalidate();
        }
    }

    private void stopRotationListening() {
        mSensorManager.unregisterListener(mSensorListener);
        mSensorListener.stopFusedOrientation();
    }

    /**
     * Registers the accelerometer, gyroscope and magnetometer at the fastest rate; their readings
     * feed the fused orientation, which calls updateOrientation.
     */
    private void startRotationListening() {
        mSensorManager.registerListener(mSensorListener, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_FASTEST);
        mSensorManager.registerListener(mSensorListener, mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE), SensorManager.SENSOR_DELAY_FASTEST);
        mSensorManager.registerListener(mSensorListener, mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_FASTEST);
        mSensorListener.startFusedOrientation();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Listening that stopped when the view left the window starts again on its return.
        if (rotationMode != RotationMode.NOTHING || showFOV) {
            startRotationListening();
        }
    }

    /**
     * The sensor listeners hold this view and run at the fastest rate, so they are released when
     * it leaves the window.
     */
    @Override
    protected void onDetachedFromWindow() {
        stopRotationListening();
        super.onDetachedFromWindow();
    }

    /**
     * Readings within 0.1 degree of the stored value are dropped, which avoids redrawing on sensor
     * noise.
     */
    private boolean addRoll(final float roll) {
        if (Math.abs(roll - mLastRoll) > 0.1f) {
            mLastRoll = roll;
            return true;
        }
        return false;
    }

    private boolean addPitch(final float pitch) {
        if (Math.abs(pitch - mLastPitch) > 0.1f) {
            mLastPitch = pitch;
            return true;
        }
        return false;
    }

    /**
     * The map rotation is added before comparing, so the stored azimuth is relative to the map. A
     * sensor reading of 30 with a map rotation of 15 stores 45.
     */
    private boolean addAzimuth(final float azimuth) {
        float newAzimuth = azimuth;
        if (mMapRotation != null) {
            newAzimuth += mMapRotation;
        }
        if (Math.abs(newAzimuth - mLastAzimuth) > 0.1f) {
            mLastAzimuth = newAzimuth;
            return true;
        }
        return false;
    }

    private float limitPitch(float pitch) {
        if (pitch > MAX_PITCH_DEGREES) {
            pitch = MAX_PITCH_DEGREES;
        }
        if (pitch < -MAX_PITCH_DEGREES) {
            pitch = -MAX_PITCH_DEGREES;
        }
        return pitch;
    }

    private float limitRoll(float roll) {
        if (roll > MAX_ROLL_DEGREES) {
            roll = MAX_ROLL_DEGREES;
        }
        if (roll < -MAX_ROLL_DEGREES) {
            roll = -MAX_ROLL_DEGREES;
        }
        return roll;
    }

    private void clearRotation() {
        mLastRoll = 0;
        mLastPitch = 0;
        mLastAzimuth = 0;
        ViewCompat.postInvalidateOnAnimation(TouchImageView.this);
    }

    public void markClickableArea(ClickableArea area) {
        // The list accepts duplicates, and remove drops only one occurrence.
        markedAreas.add(area);
        postInvalidate();
    }

    public void markClickableAreas(List<ClickableArea> areas) {
        markedAreas.addAll(areas);
        postInvalidate();
    }

    public void removeMarker(ClickableArea area) {
        markedAreas.remove(area);
        postInvalidate();
    }

    public void removeMarker(List<ClickableArea> areas) {
        markedAreas.removeAll(areas);
        postInvalidate();
    }

    /**
     * No redraw is requested here, so cleared markers stay visible until something else
     * invalidates the view.
     */
    public void clearMarker() {
        markedAreas.clear();
    }

    public List<ClickableArea> getMarkedAreas() {
        return markedAreas;
    }

    public void setMapListener(MapListener mapListener) {
        this.mapListener = mapListener;
    }

    public List<String> getCurrentPath() {
        return currentPath;
    }

    public void setNavigationListener(NavigationListener navigationListener) {
        this.navigationListener = navigationListener;
    }

    /**
     * Stops any running route, then clears the nearest-edge cache so that calculateNavigationPath
     * runs Dijkstra again rather than reusing the old route.
     */
    public void navigateToNode(String goalId) throws IllegalAccessException {
        if (isNavigating()) {
            stopNavigation();
        }
        nearestEdge = null;
        nearestEdges = null;
        isNavigating = true;
        currentGoalNodeId = goalId;
        calculateNavigationPath(goalId);
    }

    public void navigateToHotspot(String spotId) throws IllegalAccessException {
        // These two ids go to navigateToBrunnenPfad. Any other id is looked up among the hotspots
        // and routed to its related graph node.
        if (spotId.equals("15") || spotId.equals("152")) {
            navigateToBrunnenPfad();
        } else {
            isNavigating = true;
            for (HotSpot h : hotSpots) {
                if (h.getId().equals(spotId)) {
                    navigateToNode(h.getRelatedGraphNodeId());
                    return;
                }
            }
            // If no hotspot matches, the isNavigating flag set above is cleared before the
            // exception is thrown.
            stopNavigation();
            throw new IllegalAccessException("Hotspot not found");
        }
    }

    // navigates to whichever of the nodes 10 and 33 has the shorter route
    public void navigateToBrunnenPfad() throws IllegalAccessException {
        // Runs Dijkstra from each nearest edge to both nodes and keeps the shortest length for
        // each. The route to "10" is chosen only when it is strictly shorter, so a tie goes to
        // "33". Only the case where both nodes are missing is rejected.
        if (graph == null) {
            throw new IllegalAccessException("Graph not set");
        }
        if (graph.findNode("33") == null && graph.findNode("10") == null) {
            throw new IllegalAccessException("Node not found in graph");
        }

        List<Edge> nearestEdges = graph.getNearestEdges(currentLocation);
        if (currentLocation == null) {
            if (navigationListener != null) {
                navigationListener.onLocationLost();
            }
        } else if (nearestEdges == null || nearestEdges.isEmpty()) {
            if (navigationListener != null) {
                navigationListener.onTrailLeft();
            }
        } else {
            Dijkstra dijkstra = new Dijkstra(graph);
            double bestLength10 = Double.MAX_VALUE;
            double bestLength33 = Double.MAX_VALUE;
            for (Edge e : nearestEdges) {
                List<String> route = dijkstra.findRoute(currentLocation, e, "10");
                double length = calculateDistance(route, e);
                if (length < bestLength10) {
                    bestLength10 = length;
                }
            }
            for (Edge e : nearestEdges) {
                List<String> route = dijkstra.findRoute(currentLocation, e, "33");
                double length = calculateDistance(route, e);
                if (length < bestLength33) {
                    bestLength33 = length;
                }
            }

            if (bestLength10 < bestLength33) {
                navigateToNode("10");
            } else {
                navigateToNode("33");
            }
        }
    }

    /**
     * Requires the graph and the goal node, otherwise it throws IllegalAccessException. Without a
     * location it reports onLocationLost, and with no nearby edge onTrailLeft. The same
     * nearest-edge set as before only checks node arrival, while a new set runs Dijkstra from each
     * edge and keeps the shortest route. The drawn path is rebuilt in both cases.
     */
    private void calculateNavigationPath(final String goalId) throws IllegalAccessException {
        if (graph == null) {
            throw new IllegalAccessException("Graph not set");
        }
        if (graph.findNode(goalId) == null) {
            throw new IllegalAccessException("Node not found in graph");
        }

        List<Edge> nearestEdges = graph.getNearestEdges(currentLocation);
        if (currentLocation == null) {
            if (navigationListener != null) {
                navigationListener.onLocationLost();
            }
        } else if (nearestEdges == null || nearestEdges.isEmpty()) {
            if (navigationListener != null) {
                navigationListener.onTrailLeft();
            }
        } else {
            // Equal edge sets mean the user is still near the same part of the trail, so the
            // previous route is reused and Dijkstra is skipped.
            if (this.nearestEdges != null && this.nearestEdges.equals(nearestEdges)) {
                checkNodeReached(currentPath, false);
            } else {
                Dijkstra dijkstra = new Dijkstra(graph);
                double bestLength = Double.MAX_VALUE;
                Edge bestEdge = null;
                for (Edge e : nearestEdges) {
                    List<String> route = dijkstra.findRoute(currentLocation, e, goalId);
                    double length = calculateDistance(route, e);
                    if (length < bestLength) {
                        bestEdge = e;
                        bestLength = length;
                        currentPath = route;
                    }
                }
                this.nearestEdges = nearestEdges;
                // onNodeReached may be reported when the best edge changes, even without reaching
                // a node's buffer; see checkNodeReached.
                if (nearestEdge != bestEdge) {
                    // edge has changed
                    nearestEdge = bestEdge;
                    checkNodeReached(currentPath, true);
                }
            }
            if (currentPath != null) {
                calculateDrawPath(nearestEdge);
            }
        }
    }

    public void setDrawPaths(Path nodePath, Path edgePath) {
        edgeNavigationPath = edgePath;
        nodeNavigationPath = nodePath;
        postInvalidate();
    }

    /**
     * Sums route length in metres. Nodes before the first endpoint of the nearest edge are
     * skipped. At that endpoint it adds the distance from the location to its projection on the
     * edge, plus the projection to the endpoint, and then node-to-node distances. It stops at the
     * first node on another map and returns 0 when the current map is unknown. For example, 5 m to
     * the edge, 20 m to the node and 30 m to the next node give 55.
     */
    private double calculateDistance(List<String> path, Edge nearestEdge) {
        MapDefinition map = findMapById(currentMapId);
        float[] distance = new float[1];
        double length = 0;
        if (map != null) {
            boolean firstDone = false;
            Location last = null;
            for (String nodeId : path) {
                LocationVertex v = (LocationVertex) graph.findNode(nodeId);
                if (v.getMapId() != null && !v.getMapId().equals(currentMapId)) {
                    break;
                }
                Location current = new Location("");
                current.setLongitude(v.getLongitude());
                current.setLatitude(v.getLatitude());
                if (!firstDone) {
                    if (nodeId.equals(nearestEdge.getDestination()) || nodeId.equals(nearestEdge.getSource())) {
                        firstDone = true;
                        Location p = graph.getPointOnEdge(
                                (LocationVertex) graph.findNode(nearestEdge.getSource()),
                                (LocationVertex) graph.findNode(nearestEdge.getDestination()),
                                currentLocation);
                        Location.distanceBetween(currentLocation.getLatitude(), currentLocation.getLongitude(),
                                p.getLatitude(), p.getLongitude(), distance);
                        length += distance[0];
                        Location.distanceBetween(p.getLatitude(), p.getLongitude(),
                                current.getLatitude(), current.getLongitude(), distance);
                        length += distance[0];
                    }
                } else {
                    Location.distanceBetween(last.getLatitude(), last.getLongitude(),
                            current.getLatitude(), current.getLongitude(), distance);
                    length += distance[0];
                }
                last = current;
            }
        }
        return length;
    }

    /**
     * Walks the route as calculateDistance does, but builds drawable-pixel Paths. The edge path
     * runs from the projection on the nearest edge through each node, while the node path gets a
     * circle of radius 10 at each node that is not a smoothing node. It stops at the first node on
     * another map.
     */
    private void calculateDrawPath(Edge nearestEdge) {
        Path p = new Path();
        Path q = new Path();
        MapDefinition map = findMapById(currentMapId);
        if (map != null) {
            boolean firstDone = false;
            for (String nodeId : currentPath) {
                LocationVertex v = (LocationVertex) graph.findNode(nodeId);
                if (v.getMapId() != null && !v.getMapId().equals(currentMapId)) {
                    break;
                }
                Location current = new Location("");
                current.setLongitude(v.getLongitude());
                current.setLatitude(v.getLatitude());
                Point newPoint = map.getGpsArea().calculatePointOnMap(current, mDrawable.getIntrinsicWidth(), mDrawable.getIntrinsicHeight(), mMapRotation);
                if (!firstDone) {
                    if (nodeId.equals(nearestEdge.getDestination()) || nodeId.equals(nearestEdge.getSource())) {
                        firstDone = true;
                        Location p1 = graph.getPointOnEdge(
                                (LocationVertex) graph.findNode(nearestEdge.getSource()),
                                (LocationVertex) graph.findNode(nearestEdge.getDestination()),
                                currentLocation);
                        Point p0 = map.getGpsArea().calculatePointOnMap(p1, mDrawable.getIntrinsicWidth(), mDrawable.getIntrinsicHeight(), mMapRotation);
                        p.moveTo(p0.x, p0.y);
                        p.lineTo(newPoint.x, newPoint.y);
                        if (!v.isSmoothingNode()) {
                            q.addCircle(newPoint.x, newPoint.y, 10, Path.Direction.CCW);
                        }
                    }
                } else {
                    p.lineTo(newPoint.x, newPoint.y);
                    p.moveTo(newPoint.x, newPoint.y);
                    if (!v.isSmoothingNode()) {
                        q.addCircle(newPoint.x, newPoint.y, 10, Path.Direction.CCW);
                    }
                }
            }
            edgeNavigationPath = p;
            nodeNavigationPath = q;
            postInvalidate();
        }
    }

    /**
     * Reports arrival when the location lies within the buffer, in metres, of the nearest node on
     * the current edge; on the edge between "8" and "42" the limit is 1.5 buffers. Arrival
     * switches maps when the node belongs to another one, and it ends navigation when the node is
     * the only entry left in the route. When the edge changed without an arrival, an endpoint of
     * the new edge is reported instead.
     */
    private void checkNodeReached(List<String> path, boolean edgeChanged) {
        if (navigationListener != null && path != null) {
            LocationVertex v = (LocationVertex) graph.findNode(graph.getNearestNode(currentLocation, nearestEdge));
            float[] distance = new float[3];
            if (v != null && currentLocation != null) {
                Location.distanceBetween(v.getLatitude(), v.getLongitude(), currentLocation.getLatitude(), currentLocation.getLongitude(), distance);
                if (distance[0] < v.getBuffer() ||
                        (((nearestEdge.getDestination().equals("8") && nearestEdge.getSource().equals("42")) || (nearestEdge.getDestination().equals("42") && nearestEdge.getSource().equals("8")))
                                && distance[0] < 1.5 * v.getBuffer())) {
                    // On that particular edge the reported node is always "8", whichever endpoint
                    // is nearest, and the smoothing check is skipped.
                    if (((nearestEdge.getDestination().equals("8") && nearestEdge.getSource().equals("42")) || (nearestEdge.getDestination().equals("42") && nearestEdge.getSource().equals("8")))) {
                        navigationListener.onNodeReached(path, graph.findNode("8"));
                    } else if (!v.isSmoothingNode()) {
                        navigationListener.onNodeReached(path, v);
                    }
                    // Requires currentMapId to be set, because equals is called on it.
                    if (v.getMapId() != null && !currentMapId.equals(v.getMapId())) {
                        selectMapById(v.getMapId());
                        navigationListener.onMapChange(v);
                    }
                    if (path.size() == 1 && v.getId().equals(path.get(0))) {
                        stopNavigation();
                    }
                } else if (edgeChanged) {
                    // The endpoint order given to findNodeWithoutSmoothing depends on whether the
                    // route contains the edge's destination.
                    if (currentPath.contains(nearestEdge.getDestination())) {
                        navigationListener.onNodeReached(currentPath,
                                graph.findNodeWithoutSmoothing(nearestEdge.getSource(), nearestEdge.getDestination()));
                    } else {
                        navigationListener.onNodeReached(currentPath,
                                graph.findNodeWithoutSmoothing(nearestEdge.getDestination(), nearestEdge.getSource()));
                    }
                }
            }
        }
    }

    public boolean isNavigating() {
        return isNavigating;
    }

    /**
     * Clears every piece of route state, including the drawn paths, so the next navigateToNode
     * starts fresh and the overlay disappears on the next frame.
     */
    public void stopNavigation() {
        currentPath = null;
        nearestEdge = null;
        nearestEdges = null;
        currentGoalNodeId = null;
        edgeNavigationPath = null;
        nodeNavigationPath = null;
        isNavigating = false;
        postInvalidate();
    }

    /**
     * The runnable is only queued by post, so setting the flag afterwards still comes before its
     * first run when this is called on the handler's thread; run does nothing while the flag is
     * false.
     */
    public void startNavigationSimulation(String fromId, String toId) throws IllegalAccessException {
        if (simulationGraph == null) {
            throw new IllegalAccessException("No simulation graph set");
        }
        Dijkstra dijkstra = new Dijkstra(simulationGraph);
        List<String> simulatePath = dijkstra.findRoute(fromId, toId);
        simulateMovement(simulatePath);
        simulatingNavigation = true;
    }

    private void simulateMovement(List<String> path) {
        // stopNavigationSimulation sets the handler to null, so a new simulation needs a new one.
        if (movementHandler == null) {
            movementHandler = new Handler();
        }
        movementRunnable = new MovementRunnable(path);
        movementHandler.post(movementRunnable);
    }

    /**
     * Resumes a paused simulation; a pending tick is dropped first, so a running one does not
     * tick twice.
     */
    public void resumeNavigationSimulation() {
        if (simulatingNavigation && movementHandler != null && movementRunnable != null) {
            movementHandler.removeCallbacks(movementRunnable);
            movementHandler.post(movementRunnable);
            simulatingNavigation = true;
        }
    }

    public void pauseNavigationSimulation() {
        // The flag stays true, so resumeNavigationSimulation can queue the same runnable again
        // from where it stopped.
        if (simulatingNavigation) {
            movementHandler.removeCallbacks(movementRunnable);
        }
    }

    public void nextStep() {
        // Drops the pending delayed tick and runs one at once, so the jump shows without waiting
        // DURATION_PER_METER.
        if (simulatingNavigation) {
            movementHandler.removeCallbacks(movementRunnable);
            movementRunnable.nextStep();
            movementHandler.post(movementRunnable);
        }
    }

    public void previousStep() {
        if (simulatingNavigation) {
            movementHandler.removeCallbacks(movementRunnable);
            movementRunnable.previousStep();
            movementHandler.post(movementRunnable);
        }
    }

    /**
     * Requires a drawable. movementHandler becomes null until the next simulation makes a new one;
     * pause, step and resume do nothing meanwhile.
     */
    private void stopNavigationSimulation() {
        if (mDrawable != null && simulatingNavigation) {
            movementHandler.removeCallbacks(movementRunnable);
            movementRunnable = null;
            movementHandler = null;
            simPath = null;
            simulatingNavigation = false;
            mDrawable.invalidateSelf();
        }
    }

    public void setSimulationGraph(PixelGraph graph) {
        simulationGraph = graph;
    }

    public void setDurationPerMeter(int duration) {
        DURATION_PER_METER = duration;
    }

    /**
     * Draws from the simulated position through the remaining vertices in pixel coordinates,
     * stopping at the first vertex on another map.
     */
    private Path calculateSimPath(int currentX, int currentY, List<String> path) {
        Path p = new Path();
        p.moveTo(currentX, currentY);
        for (int i = 0; i < path.size(); i++) {
            PixelVertex v = simulationGraph.findNode(path.get(i));
            if (v.getMapId() != null && !v.getMapId().equals(currentMapId)) {
                break;
            }
            p.lineTo(v.getX(), v.getY());
        }
        return p;
    }

    public boolean isSimulatingNavigation() {
        return simulatingNavigation;
    }

    public Path getSimPath() {
        return simPath;
    }

    public Point getCurrentSimPos() {
        return new Point(simCurrentX, simCurrentY);
    }


    public int getNavigationPathWidth() {
        return NAVIGATION_PATH_WIDTH;
    }

    public void setNavigationPathWidth(int NAVIGATION_PATH_WIDTH) {
        this.NAVIGATION_PATH_WIDTH = NAVIGATION_PATH_WIDTH;
    }

    public int getLocationCircleColor() {
        return LOCATION_CIRCLE_COLOR;
    }

    public void setLocationCircleColor(int LOCATION_CIRCLE_COLOR) {
        this.LOCATION_CIRCLE_COLOR = LOCATION_CIRCLE_COLOR;
    }

    public int getLocationCircleStrokeColor() {
        return LOCATION_CIRCLE_STROKE_COLOR;
    }

    public void setLocationCircleStrokeColor(int LOCATION_CIRCLE_STROKE_COLOR) {
        this.LOCATION_CIRCLE_STROKE_COLOR = LOCATION_CIRCLE_STROKE_COLOR;
    }

    public int getAreaRectColor() {
        return AREA_RECT_COLOR;
    }

    public void setAreaRectColor(int AREA_RECT_COLOR) {
        this.AREA_RECT_COLOR = AREA_RECT_COLOR;
    }

    public int getHotSpotColor() {
        return HOTSPOT_COLOR;
    }

    public void setHotSpotColor(int HOTSPOT_COLOR) {
        this.HOTSPOT_COLOR = HOTSPOT_COLOR;
    }

    public int getHotSpotSize() {
        return HOTSPOT_SIZE;
    }

    public void setHotSpotSize(int HOTSPOT_SIZE) {
        this.HOTSPOT_SIZE = HOTSPOT_SIZE;
    }

    public int getHotSpotTextSize() {
        return HOTSPOT_TEXT_SIZE;
    }

    public void setHotSpotTextSize(int HOTSPOT_TEXT_SIZE) {
        this.HOTSPOT_TEXT_SIZE = HOTSPOT_TEXT_SIZE;
    }

    public int getHotSpotTextColor() {
        return HOTSPOT_TEXT_COLOR;
    }

    public void setHotSpotTextColor(int HOTSPOT_TEXT_COLOR) {
        this.HOTSPOT_TEXT_COLOR = HOTSPOT_TEXT_COLOR;
    }

    public int getFOVColor() {
        return FOV_COLOR;
    }

    public void setFOVColor(int FOV_COLOR) {
        this.FOV_COLOR = FOV_COLOR;
    }

    public int getFOVStrokeColor() {
        return FOV_STROKE_COLOR;
    }

    public void setFOVStrokeColor(int FOV_STROKE_COLOR) {
        this.FOV_STROKE_COLOR = FOV_STROKE_COLOR;
    }

    public void setPinBitmap(int resource) {
        // Requires a drawable, because the pin is stored there.
        mDrawable.setPin(BitmapFactory.decodeResource(getResources(), resource));
    }

    public void setPinBitmap(Bitmap bitmap) {
        mDrawable.setPin(bitmap);
    }

    public void setPinPivot(PinPivot pivot) {
        mDrawable.setPinPivot(pivot);
    }

    public void setDebug(boolean debug) {
        this.DEBUG = debug;
        postInvalidate();
    }

    public int getLocationBitmapSize() {
        return LOCATION_BITMAP_SIZE;
    }

    public void setLocationBitmapSize(int sizeDp) {
        // The value is static, so this resizes the location bitmap of every instance.
        LOCATION_BITMAP_SIZE = Util.convertDpToPx(sizeDp, getResources().getDisplayMetrics());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        this.orientation = newConfig.orientation;
    }

    public void setCustomPath(Path path, Paint paint) {
        this.customPath = path;
        this.customPaint = paint;
    }

    public Path getCustomPath() {
        return this.customPath;
    }

    public Paint getCustomPaint() {
        return this.customPaint;
    }

    public EyeGuideMapLogger getLogger() {
        return logger;
    }

    public void setLogger(EyeGuideMapLogger logger) {
        this.logger = logger;
    }

    public void setInitialScaleType(InitialScaleType initialScaleType) {
        this.initialScaleType = initialScaleType;
    }

    public void setInitialTranslation(InitialTranslation initialTranslation) {
        this.initialTranslation = initialTranslation;
    }

    public interface MapListener {
        void onHotspotClicked(HotSpot hotSpot);

        void onHotspotReached(List<HotSpot> hotspots);

        void onHotspotsLeft(List<HotSpot> hotspots);

        void onLocationChanged(Location location);

        void onMapChanged();

        void onAreaClicked(List<ClickableArea> selectedArea);

        void onSpaceClicked();
    }

    public interface NavigationListener {
        /**
         * In simulation, pathLeft is null when the final node is reached.
         */
        void onNodeReached(List<String> pathLeft, Vertex reachedNode);

        void onTrailLeft();

        void onLocationLost();

        void onMapChange(Vertex node);
    }

    /**
     * Tweens mMatrix from the state at construction to a target scale and absolute translation.
     * Each frame sets the matrix to the interpolated values instead of adding steps, so user
     * changes made in between are overwritten.
     */
    private class TouchAnimation extends Animation {

        private final float initialScale;
        private final float targetScale;
        private final float initialTranslationX;
        private final float initialTranslationY;
        private final float targetTranslationX;
        private final float targetTranslationY;

        TouchAnimation(final float targetScale, final float targetTranslationX,
                       final float targetTranslationY) {
            loadMatrixValues();
            initialScale = mScale;
            initialTranslationX = mTranslationX;
            initialTranslationY = mTranslationY;

            this.targetScale = targetScale;
            this.targetTranslationX = targetTranslationX;
            this.targetTranslationY = targetTranslationY;
        }

        @Override
        protected void applyTransformation(final float interpolatedTime, final Transformation t) {
            loadMatrixValues();
            // At the end the target values are written directly, so rounding from earlier frames
            // does not remain.
            if (interpolatedTime >= 1.0f) {
                mMatrix.getValues(mMatrixValues);
                mMatrixValues[Matrix.MSCALE_X] = targetScale;
                mMatrixValues[Matrix.MSCALE_Y] = targetScale;
                mMatrixValues[Matrix.MTRANS_X] = targetTranslationX;
                mMatrixValues[Matrix.MTRANS_Y] = targetTranslationY;
                mMatrix.setValues(mMatrixValues);
            } else {
                // A ratio to the current scale, because postScale multiplies. Going from 1 to 3 at
                // time 0.5, the wanted scale is 2, and with a current scale of 1.5 the factor is
                // about 1.333.
                final float scale = (initialScale + (targetScale - initialScale) * interpolatedTime) / mScale;
                mMatrix.postScale(scale, scale);

                // postScale about the origin also scales the translation, so the values are read
                // again before correcting it.
                mMatrix.getValues(mMatrixValues);
                final float currentTranslationX = mMatrixValues[Matrix.MTRANS_X];
                final float currentTranslationY = mMatrixValues[Matrix.MTRANS_Y];

                final float deltaTranslationX = (initialTranslationX + (targetTranslationX
                        - initialTranslationX) * interpolatedTime) - currentTranslationX;
                final float deltaTranslationY = (initialTranslationY + (targetTranslationY
                        - initialTranslationY) * interpolatedTime) - currentTranslationY;
                mMatrix.postTranslate(deltaTranslationX, deltaTranslationY);
            }
            ViewCompat.postInvalidateOnAnimation(TouchImageView.this);
        }
    }

    /**
     * Moves the translation each frame to where the scroller says it should be at that
     * interpolated time.
     */
    private class FlingAnimation extends Animation {

        @Override
        protected void applyTransformation(final float interpolatedTime, final Transformation t) {
            mFlingScroller.computeScrollOffset(interpolatedTime);
            loadMatrixValues();
            float deltaTranslationX = mFlingScroller.getCurrX() - mTranslationX;
            float deltaTranslationY = mFlingScroller.getCurrY() - mTranslationY;
            mMatrix.postTranslate(deltaTranslationX, deltaTranslationY);
            ViewCompat.postInvalidateOnAnimation(TouchImageView.this);
        }
    }

    /**
     * Advances the simulated position one unit of edge weight per tick along consecutive route
     * nodes. An edge of weight 4 shows fractions 0.25, 0.5, 0.75 and 1.0; the fifth tick passes 1,
     * moves on to the next node, reports it and continues at once without a delay.
     */
    private class MovementRunnable implements Runnable {

        private int currentDistanceInMeter;

        private int currentListPos;

        private final List<String> path;

        public MovementRunnable(List<String> path) {
            this.path = path;
        }

        @Override
        public void run() {
            // Does nothing at the last node or once the simulation has stopped, and then it does
            // not queue itself again.
            if (currentListPos < path.size() - 1 && simulatingNavigation) {
                PixelVertex v0 = simulationGraph.findNode(path.get(currentListPos));
                PixelVertex v1 = simulationGraph.findNode(path.get(currentListPos + 1));
                float length = simulationGraph.findEdge(v0.getId(),
                        v1.getId())
                        .getWeight();
                int diffX = v1.getX() - v0.getX();
                int diffY = v1.getY() - v0.getY();
                currentDistanceInMeter++;
                float lengthPart = currentDistanceInMeter / length;
                if (lengthPart > 1) {
                    currentListPos++;
                    if (navigationListener != null) {
                        if (v1.getMapId() != null) {
                            // Requires currentMapId to be set, because equals is called on it.
                            if (!currentMapId.equals(v1.getMapId())) {
                                selectMapById(v1.getMapId());
                                navigationListener.onMapChange(v1);
                            }
                        }
                        if (!v1.isSmoothingNode()) {
                            if (currentListPos < path.size() - 1) {
                                // The remaining route starts after the reached node.
                                navigationListener.onNodeReached(path.subList(currentListPos + 1, path.size()), simulationGraph.findNode(path.get(currentListPos)));
                            } else {
                                navigationListener.onNodeReached(null, simulationGraph.findNode(path.get(currentListPos)));
                            }
                        }
                    }
                    currentDistanceInMeter = 0;
                    // Moving to the next edge is queued without a delay; reaching the last node
                    // ends the simulation.
                    if (currentListPos < path.size() - 1) {
                        movementHandler.post(this);
                    } else {
                        stopNavigationSimulation();
                    }
                } else {
                    // Linear interpolation in pixels, truncated to ints. Halfway along from (100,
                    // 100) to (200, 300), it gives (150, 200).
                    simCurrentX = v0.getX() + (int) (diffX * lengthPart);
                    simCurrentY = v0.getY() + (int) (diffY * lengthPart);
                    simPath = calculateSimPath(simCurrentX, simCurrentY, path.subList(currentListPos + 1, path.size()));
                    mDrawable.invalidateSelf();
                    movementHandler.postDelayed(this, DURATION_PER_METER);
                }
            }
        }

        /**
         * Goes back one node and restarts that edge from its start; at the first node it only
         * restarts.
         */
        public void previousStep() {
            if (currentListPos > 0) {
                currentListPos--;
            }
            currentDistanceInMeter = 0;
        }

        /**
         * Stops at the second-to-last index so an edge always lies ahead. The distance counter is
         * reset only when the position actually moved.
         */
        public void nextStep() {
            if (currentListPos < path.size() - 2) {
                currentListPos++;
                currentDistanceInMeter = 0;
            }
        }
    }
}
