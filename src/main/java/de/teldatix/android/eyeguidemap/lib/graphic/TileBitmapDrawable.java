/*
 * Draws a large image split into a grid of tiles, decoding each tile region on a background worker
 * at a zoom-dependent level and caching the results, then paints map overlays on top. The
 * constructors open one region decoder per tile from resources or files and sum the first row's
 * widths and the first column's heights into the intrinsic size. Only then do they start the
 * worker and size the cache from that size. draw reads the parent view's image matrix, queues
 * missing tiles on mDecodeQueue and draws whatever cached or preview bitmap is at hand;
 * onImageDone stores decoded bitmaps and triggers a redraw. drawHotSpotText and drawAreaMarker
 * reuse the matrix values saved by the last draw.
 */
package de.teldatix.android.eyeguidemap.lib.graphic;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Handler;
import android.util.TypedValue;

import androidx.core.content.ContextCompat;

import de.teldatix.android.eyeguidemap.R;
import de.teldatix.android.eyeguidemap.lib.location.ClickableArea;
import de.teldatix.android.eyeguidemap.lib.location.GpsArea;
import de.teldatix.android.eyeguidemap.lib.location.HotSpot;
import de.teldatix.android.eyeguidemap.lib.location.RotationMode;
import de.teldatix.android.eyeguidemap.lib.navigation.Edge;
import de.teldatix.android.eyeguidemap.lib.navigation.Graph;
import de.teldatix.android.eyeguidemap.lib.navigation.LocationVertex;
import de.teldatix.android.eyeguidemap.lib.navigation.PixelVertex;
import de.teldatix.android.eyeguidemap.lib.navigation.Vertex;
import de.teldatix.android.eyeguidemap.lib.util.MathUtils;
import de.teldatix.android.eyeguidemap.lib.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class TileBitmapDrawable extends Drawable implements ImageWorker.ImageResizedListener {
	/**
	 * Upper bound of the marker zoom clamp in getScale, and the scale handed to every Tile.
	 */
	private static final float MAX_BITMAP_SCALE = 1f;
	/**
	 * Lower bound of the marker scale clamp; with it getScale never returns more than 2.
	 */
	static final float MIN_BITMAP_SCALE = 0.5f;

	/**
	 * When false, resource previews are still decoded, but draw never falls back to them and file
	 * tiles skip decoding previews.
	 */
	private static boolean DRAW_PREVIEW = false;
	/**
	 * Peak alpha of the area flash, and the fold point of the blink ramp in drawAreaMarker.
	 */
	private static final int MAX_AREA = 204;
	/**
	 * Added to the blink alpha during the rising half, so a blinking pin stays at 51 or above
	 * there.
	 */
	private static final int MIN_ALPHA = 51;
	/**
	 * Period in milliseconds of one bounce cycle; twice this is the blink period.
	 */
	private static final int MOVE_DURATION = 800;
	private static final int FLASH_DURATION_AREA = 500;
	private static final int FLASH_DURATION = MOVE_DURATION * 2;
	/**
	 * Alpha units per millisecond for blinking: 0.255 × 800 ms = 204, so the ramp reaches MAX_AREA
	 * halfway through the 1600 ms period.
	 */
	private static final float MAPPING_FACTOR = 0.255f;
	/**
	 * Alpha units per millisecond for flashing areas: 0.816 × 250 ms = 204, so alpha peaks at half
	 * of FLASH_DURATION_AREA.
	 */
	private static final float MAPPING_FACTOR_AREA = 0.816f;
	private int mIntrinsicWidth;
	private int mIntrinsicHeight;
	/**
	 * Raised to the largest tile side seen while loading and only ever raised.
	 */
	private static int MAX_TILE_SIZE = 1024;
	/**
	 * Indexed [column][row]: the first index advances offsetX and sums into the width, the second
	 * advances offsetY and sums into the height.
	 */
	private final Tile[][] mTiles;
	private final Rect viewPointRect = new Rect();
	private BitmapLruCache mBitmapCache;
	/**
	 * Heavily subsampled previews per tile, used while a tile's full bitmap is not cached; same
	 * [column][row] layout.
	 */
	private Bitmap[][] mScreenNail;
	/**
	 * Guards the puts in onImageDone and the exact-key lookup in draw.
	 */
	private final Object mBitmapCacheLock = new Object();
	private TouchImageView mParentView;
	/**
	 * Tiles waiting for the decoder worker; draw fills it and clears it whenever the image matrix
	 * moves.
	 */
	private final BlockingQueue<Tile> mDecodeQueue = new LinkedBlockingQueue<Tile>();
	private Paint mPaint;
	/**
	 * Scratch copy of the image matrix filled by draw and getViewPoint; drawHotSpotText,
	 * drawAreaMarker and calculateLevel read whatever was stored last.
	 */
	private final float[] mMatrixValues = new float[9];
	private final Rect mVisibleAreaRect = new Rect();
	private ImageWorker mDecoderWorker;
	private final Rect bounds = new Rect();
	private Rect screenNailRect = new Rect();
	private GpsArea mGpsArea;
	/**
	 * -1 means no flash is running; otherwise it holds the wall-clock start of the current flash.
	 */
	private long flashStartTime = -1;
	private Bitmap mPin;
	/**
	 * Matrix from the previous draw, compared to decide whether pending decodes are stale.
	 */
	private float[] mLastMatrixValues = new float[9];
	private RotationMode mRotationMode;
	private PinPivot pinPivot = PinPivot.BOTTOM;
	/**
	 * Overwritten in init with 8 dp converted to pixels for the current display.
	 */
	private static int TEXT_PADDING = 16;

	/**
	 * The outer array must be non-empty, and the first inner array's length fixes the row count
	 * for every column. initTiles must run before init, because init sizes the cache from the
	 * intrinsic size that initTiles sums up.
	 */
	public TileBitmapDrawable(TouchImageView parentView, int[][] resIds) throws IOException {
		super();
		if (parentView == null || resIds.length == 0) {
			throw new IllegalArgumentException("Arguments can not be null or empty");
		}

		mTiles = new Tile[resIds.length][resIds[0].length];
		mParentView = parentView;
		initTiles(resIds);
		init(mParentView);
	}

	/**
	 * Same order as the resource constructor: tiles first, then the worker and the cache.
	 */
	public TileBitmapDrawable(TouchImageView parentView, File[][] files) throws IOException {
		super();
		if (parentView == null || files.length == 0) {
			throw new IllegalArgumentException("Arguments can not be null or empty");
		}

		mTiles = new Tile[files.length][files[0].length];
		mParentView = parentView;
		initTiles(files);
		init(mParentView);
	}

	private void init(TouchImageView parentView) {
		mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
		mPaint.setAntiAlias(true);
		// TEXT_PADDING is static, so every instance shares the last value set here.
		TEXT_PADDING = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, parentView.getResources().getDisplayMetrics());
		// A mutable ARGB copy of the default pin, kept until releaseMemory or setPin recycles it.
		mPin = BitmapFactory.decodeResource(parentView.getResources(), R.drawable.ic_action_place_48dp).copy(Bitmap.Config.ARGB_8888, true);

		final int heapSize = (int) Runtime.getRuntime().maxMemory();
		// Two thirds of the maximum heap. Example: a 256 MiB heap gives 268435456 / 3 × 2 =
		// 178956970 bytes.
		int cacheSize = heapSize / 3 * 2;
		// The full image at 4 bytes per pixel, multiplied in long so large images don't overflow
		// int. An 8192 × 8192 image needs 268435456 bytes, so in the example above the heap bound
		// wins. The min never exceeds cacheSize, so the int cast loses nothing.
		cacheSize = (int) Math.min(cacheSize, (long) mIntrinsicWidth * 4 * mIntrinsicHeight);

		mBitmapCache = new BitmapLruCache(cacheSize);
		// The worker consumes mDecodeQueue and reports each finished bitmap through onImageDone on
		// this listener.
		mDecoderWorker = new ImageWorker(mDecodeQueue);
		mDecoderWorker.setImageResizedListener(this);
		mDecoderWorker.start();
	}

	/**
	 * Opens every tile resource as a region decoder covering the whole tile and always decodes a
	 * 1/32-scale RGB_565 preview of it. Example: a 4096 × 4096 tile yields a 128 × 128 preview.
	 */
	private void initTiles(int[][] resIds) throws IOException {
		final Resources r = mParentView.getResources();
		InputStream is = null;
		mScreenNail = new Bitmap[resIds.length][resIds[0].length];

		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		options.inPreferQualityOverSpeed = true;
		options.inSampleSize = 32;

		for (int i = 0; i < resIds.length; i++) {
			for (int j = 0; j < resIds[i].length; j++) {
				Util.log(mParentView.getLogger(), "loading tile[" + i + "][" + j + "] value: " + resIds[i][j]);
				is = r.openRawResource(resIds[i][j]);
				final BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(is, false);
				mTiles[i][j] = new Tile(decoder, new Rect(0, 0, decoder.getWidth(), decoder.getHeight()), i, j, MAX_BITMAP_SCALE);
				Util.log(mParentView.getLogger(), "created tile[" + i + "][" + j + "] ");
				final Bitmap b = BitmapFactory.decodeResource(r, resIds[i][j], options);
				Util.log(mParentView.getLogger(), "bitmap for tile[" + i + "][" + j + "] loaded");
				mScreenNail[i][j] = b;

				MAX_TILE_SIZE = Math.max(MAX_TILE_SIZE, Math.max(mTiles[i][j].getWidth(), mTiles[i][j].getHeight()));

				// Only the first row's tiles add to the width and only the first column's tiles
				// add to the height, so every column must share one width and every row one
				// height.
				if (j == 0) {
					mIntrinsicWidth += mTiles[i][j].getWidth();
				}
				if (i == 0) {
					mIntrinsicHeight += mTiles[i][j].getHeight();
				}

				is.close();
			}
		}
	}

	/**
	 * Like the resource variant, but previews are ARGB_8888 and decoded only when DRAW_PREVIEW is
	 * set, so mScreenNail otherwise stays all null.
	 */
	private void initTiles(File[][] files) throws IOException {
		InputStream is = null;
		mScreenNail = new Bitmap[files.length][files[0].length];

		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		options.inPreferQualityOverSpeed = true;
		options.inSampleSize = 32;

		for (int i = 0; i < files.length; i++) {
			for (int j = 0; j < files[i].length; j++) {
				Util.log(mParentView.getLogger(), "loading tile[" + i + "][" + j + "] value: " + files[i][j]);
				// One retry on FileNotFoundException; a second failure leaves the constructor as
				// the exception.
				try {
					is = new FileInputStream(files[i][j]);
				} catch (final FileNotFoundException fnfe) {
					Util.log(mParentView.getLogger(), "reopening file: " + files[i][j]);
					is = new FileInputStream(files[i][j]);
				}
				final BitmapRegionDecoder decoder;
				try {
					decoder = BitmapRegionDecoder.newInstance(is, false);
				} catch (final IOException e) {
					// A damaged tile: its stream is closed before the error leaves the constructor.
					is.close();
					throw e;
				}
				mTiles[i][j] = new Tile(decoder, new Rect(0, 0, decoder.getWidth(), decoder.getHeight()), i, j, MAX_BITMAP_SCALE);
				Util.log(mParentView.getLogger(), "created tile[" + i + "][" + j + "] ");
				if (DRAW_PREVIEW) {
					final Bitmap b = BitmapFactory.decodeFile(files[i][j].getAbsolutePath(), options);
					Util.log(mParentView.getLogger(), "bitmap for tile[" + i + "][" + j + "] loaded");
					mScreenNail[i][j] = b;
				}

				MAX_TILE_SIZE = Math.max(MAX_TILE_SIZE, Math.max(mTiles[i][j].getWidth(), mTiles[i][j].getHeight()));

				if (j == 0) {
					mIntrinsicWidth += mTiles[i][j].getWidth();
				}
				if (i == 0) {
					mIntrinsicHeight += mTiles[i][j].getHeight();
				}

				is.close();
			}
		}
	}

	/**
	 * Stores the bitmap under the same lock draw uses, then posts the invalidation to the main
	 * looper, so the redraw runs on the main thread whichever thread delivers the bitmap. A null
	 * bitmap is ignored and causes no redraw.
	 */
	public void onImageDone(String key, Bitmap bitmap) {
		if (bitmap != null) {
			synchronized (mBitmapCacheLock) {
				mBitmapCache.put(key, bitmap);
				new Handler(mParentView.getContext().getMainLooper()).post(new Runnable() {

					@Override
					public void run() {
						invalidateSelf();
					}
				});

			}
		}
	}

	@Override
	public int getAlpha() {
		return mPaint.getAlpha();
	}

	/**
	 * Only a changed alpha triggers a redraw.
	 */
	@Override
	public void setAlpha(int alpha) {
		if (alpha != mPaint.getAlpha()) {
			mPaint.setAlpha(alpha);
			invalidateSelf();
		}
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		mPaint.setColorFilter(cf);
		invalidateSelf();
	}

	/**
	 * Without previews the tiles count as opaque. With previews, a missing preview array, an alpha
	 * channel in preview [0][0] or a paint alpha below 255 makes the result translucent.
	 */
	@Override
	public int getOpacity() {
		if (DRAW_PREVIEW) {
			if (mScreenNail == null || mScreenNail[0][0].hasAlpha() || mPaint.getAlpha() < 255) {
				return PixelFormat.TRANSLUCENT;
			}
		}
		return PixelFormat.OPAQUE;
	}

	@Override
	public int getIntrinsicWidth() {
		return mIntrinsicWidth;
	}

	@Override
	public int getIntrinsicHeight() {
		return mIntrinsicHeight;
	}

	/**
	 * Maps the view bounds back into image pixels using only translation and x scale, stores them
	 * in viewPointRect with right and bottom capped to the image, and returns the centre. Example:
	 * tx = -500, ty = -200, scale 0.5 on a 1080 × 1920 view gives left 1000, top 400, right 3160,
	 * bottom 4240 and centre (2080, 2320) on a large enough image.
	 */
	private Point getViewPoint() {
		mParentView.getImageMatrix().getValues(mMatrixValues);
		final float tx = mMatrixValues[Matrix.MTRANS_X];
		final float ty = mMatrixValues[Matrix.MTRANS_Y];
		final float scale = mMatrixValues[Matrix.MSCALE_X];
		final int subX = Math.max(0, (int) (-tx / scale));
		final int subY = Math.max(0, (int) (-ty / scale));
		final int subW = Math.min(mIntrinsicWidth, Math.round((-tx + mParentView.getWidth()) / scale));
		final int subH = Math.min(mIntrinsicHeight, Math.round((-ty + mParentView.getHeight()) / scale));

		viewPointRect.set(subX, subY, subW, subH);
		return new Point(viewPointRect.centerX(), viewPointRect.centerY());
	}

	@Override
	public void draw(Canvas canvas) {
		// Overlay passes leave their own alpha on the shared paint, so the tiles start again from
		// full opacity.
		mPaint.setAlpha(255);
		mParentView.getImageMatrix().getValues(mMatrixValues);

		final float tx = mMatrixValues[Matrix.MTRANS_X];
		final float ty = mMatrixValues[Matrix.MTRANS_Y];
		final float scale = mMatrixValues[Matrix.MSCALE_X];

		// new rect to draw, clear queue to prevent old rects from being drawn
		if (tx != mLastMatrixValues[Matrix.MTRANS_X] || ty != mLastMatrixValues[Matrix.MTRANS_Y] || scale != mLastMatrixValues[Matrix.MSCALE_X]) {
			mDecodeQueue.clear();
		}

		// Stored as a copy, because mMatrixValues is overwritten on every call.
		mLastMatrixValues = Arrays.copyOf(mMatrixValues, mMatrixValues.length);

		// Visible image rectangle: left and top are floored at 0, while right and bottom may pass
		// the image edge. Example: tx = -2048, scale 0.5 and a 1080-pixel-wide canvas give left
		// 4096 and right 6256.
		final int left = Math.max(0, (int) (-tx / scale));
		final int top = Math.max(0, (int) (-ty / scale));
		final int right = Math.round((-tx + canvas.getWidth()) / scale);
		final int bottom = Math.round((-ty + canvas.getHeight()) / scale);

		mVisibleAreaRect.set(left, top, right, bottom);
		int offsetX = 0;
		int offsetY = 0;
		for (int i = 0; i < mTiles.length; i++) {
			// Each column starts again at the top.
			offsetY = 0;
			for (int j = 0; j < mTiles[i].length; j++) {
				final Tile tile = mTiles[i][j];
				int level = -1;

				Rect tileRect = new Rect(offsetX, offsetY, offsetX + tile.getWidth(), offsetY + tile.getHeight());

				// Without rotation, every tile shares one level taken from the zoom alone: 1/scale
				// goes through floorLog2 and is clamped to 0..5, so scale 0.25 feeds in 4. In any
				// other mode, calculateLevel raises the level with distance from the viewed tile.
				if (mRotationMode == RotationMode.NOTHING) {
					level = MathUtils.clamp(MathUtils.floorLog2(1f / scale), 0, 5);
					tile.setCurrentLevel(level);
				} else {
					level = calculateLevel(i, j);
					tile.setCurrentLevel(level);
				}
				// In rotation modes the visibility test is skipped, so every tile is looked up
				// and, if it is missing, queued.
				if (Rect.intersects(mVisibleAreaRect, tileRect) || mRotationMode != RotationMode.NOTHING) {
					Bitmap b;
					synchronized (mBitmapCacheLock) {
						b = mBitmapCache.get(tile.getKey());
					}
					// While the wanted level waits in the queue, a cached bitmap of a neighbouring
					// level stands in; the preview is the last resort.
					if (b == null) {
						addTileToQueue(tile);
						b = mBitmapCache.get(tile.getLowerKey());
						if (b == null) {
							b = mBitmapCache.get(tile.getUpperKey());
						}
					}
					if (b != null) {
						// A null source rectangle stretches the whole bitmap over the tile's
						// image-space rectangle, so a bitmap of any level fills the same area.
						canvas.drawBitmap(b, null, tileRect, mPaint);
					} else if (DRAW_PREVIEW && mScreenNail[i][j] != null) {
						screenNailRect.set(0, 0, mScreenNail[i][j].getWidth(), mScreenNail[i][j].getHeight());
						canvas.drawBitmap(mScreenNail[i][j], screenNailRect, tileRect, mPaint);

					}
				}

				// offsetX advances only after a column's last row, by that tile's width. Example:
				// with 1024-pixel tiles, tile [1][0] starts at (1024, 0).
				offsetY += tileRect.height();
				if (j == mTiles[i].length - 1) {
					offsetX += tileRect.width();
				}
			}
		}

		// Overlays are drawn in image coordinates in this order, so later ones cover earlier ones,
		// with the flash on top.
		if (mParentView.DEBUG && mParentView.getGraph() != null) {
			drawGraph(canvas);
		}

		if (mParentView.getMarkedAreas() != null) {
			drawAreaPath(canvas);
		}

		if (mParentView.getEdgeNavigationPath() != null) {
			drawNavigation(canvas, scale);
		}

		if (mParentView.getHotspots() != null) {
			drawHotspots(canvas, scale);
		}

		// Simulation suppresses the live location marker, so at most one of the two position
		// markers appears.
		if (mParentView.isShowLocationOnMap() && !mParentView.isSimulatingNavigation()) {
			drawCurrentLocation(canvas, scale);
		}

		if (mParentView.isSimulatingNavigation()) {
			drawSimulation(canvas, scale);
		}

		if (mParentView.getCustomPath() != null) {
			canvas.drawPath(mParentView.getCustomPath(), mParentView.getCustomPaint());
		}

		if (mParentView.getFlashAreas() != null) {
			flashAreas(canvas);
		}
	}

	/**
	 * Fades the flash areas in and out over FLASH_DURATION_AREA, starting from the first frame
	 * that shows them. It then clears them from the view and resets the start time.
	 */
	private void flashAreas(Canvas canvas) {
		if (flashStartTime == -1) {
			flashStartTime = System.currentTimeMillis();
		}

		final long diff = System.currentTimeMillis() - flashStartTime;
		if (diff >= FLASH_DURATION_AREA) {
			mParentView.setFlashAreas(null, -1);
			flashStartTime = -1;
		} else {
			// Alpha climbs 0.816 per ms to 204 at 250 ms, then folds back down: at 400 ms, 326
			// becomes 204 − 122 = 82, and at 499 ms, 407 becomes 1.
			int alpha = (int) (diff * MAPPING_FACTOR_AREA);
			if (alpha > MAX_AREA) {
				alpha = MAX_AREA - (alpha % MAX_AREA);
			}
			mPaint.setStrokeWidth(6f);

			final List<ClickableArea> flashAreas = mParentView.getFlashAreas();

			// Each area gets a stroke in the view's stroke colour and a grey fill at the same
			// alpha. The alpha is set after each setColor because setColor also replaces the
			// paint's alpha.
			for (int i = 0; i < flashAreas.size(); i++) {
				mPaint.setColor(mParentView.getStrokeColor());
				mPaint.setAlpha(alpha);
				mPaint.setStyle(Paint.Style.STROKE);
				canvas.drawPath(flashAreas.get(i).getPath(), mPaint);
				mPaint.setColor(ContextCompat.getColor(mParentView.getContext(), R.color.gray_50));
				mPaint.setAlpha(alpha);
				mPaint.setStyle(Paint.Style.FILL);
				canvas.drawPath(flashAreas.get(i).getPath(), mPaint);
			}
		}
		// Runs on every pass, including the one that ends the flash, so frames keep coming and the
		// final one redraws without the areas.
		invalidateSelf();
	}

	/**
	 * Builds a wedge from the centre: a line out to the arc's start, the arc itself, and back.
	 * Lower compass accuracy widens it: accuracy 3 sweeps 30°, accuracy 0 sweeps 75°.
	 */
	private void drawFOV(Canvas canvas, int radius, Point center, short compassAccuracy) {

		final Path path = new Path();

		final float sweepAngle = 30 + ((3 - compassAccuracy) * 15);
		// Canvas angles start at +x and run clockwise, so subtracting 90 points azimuth 0 up the
		// screen, and subtracting half the sweep centres the wedge. Example: azimuth 0 with a 30°
		// sweep gives an arc from −105° to −75°.
		final float startAngle = mParentView.getAzimuth() - 90 - sweepAngle / 2f;

		final float edgeX = (float) (center.x + radius * Math.cos((float) (startAngle * Math.PI / 180f)));
		final float edgeY = (float) (center.y + radius
				* Math.sin((float) (startAngle * Math.PI / 180f)));

		path.moveTo(center.x, center.y);
		path.lineTo(edgeX, edgeY);
		path.addArc(new RectF(center.x - radius, center.y - radius, center.x + radius, center.y + radius), startAngle, sweepAngle);
		path.lineTo(center.x, center.y);
		path.close();

		mPaint.setColor(mParentView.getFOVColor());
		mPaint.setStyle(Paint.Style.FILL);
		canvas.drawPath(path, mPaint);
		mPaint.setColor(mParentView.getFOVStrokeColor());
		// The outline width follows the wedge size: 2% of the radius.
		mPaint.setStrokeWidth(radius * 0.02f);
		mPaint.setStyle(Paint.Style.STROKE);
		canvas.drawPath(path, mPaint);

	}

	/**
	 * Needs mGpsArea set, because its width in metres converts the accuracy into image pixels.
	 */
	private void drawSimulation(Canvas canvas, float scale) {
		mPaint.setStrokeWidth(mParentView.getNavigationPathWidth() / scale);
		mPaint.setColor(mParentView.getAreaRectColor());
		mPaint.setStyle(Paint.Style.STROKE);
		canvas.drawPath(mParentView.getSimPath(), mPaint);
		final Point local = mParentView.getCurrentSimPos();
		final Location location = mParentView.getLocation();

		final Bitmap positionBitmap = mParentView.getPositionBitmap();
		// Both the marker and its size are divided by 2 × scale, so on screen the marker keeps
		// half its bitmap size at any zoom.
		final int bitmapSize = (int) (positionBitmap.getWidth() / (2f * scale));
		final int bitmapSizeY = (int) (positionBitmap.getHeight() / (2f * scale));
		final Matrix matrix = new Matrix();
		matrix.preScale(1f / (2f * scale), 1f / (2f * scale));
		if (mParentView.getArrowDirection() != null) {
			// Turns the scaled bitmap about its centre.
			matrix.postRotate(mParentView.getArrowDirection(), bitmapSize / 2, bitmapSizeY / 2);
		}
		// Centres the scaled and possibly rotated marker on the simulated point.
		matrix.postTranslate((local.x - bitmapSize / 2), (local.y - bitmapSizeY / 2));

		float mapAccuracy;
		// A missing location or a zero accuracy falls back to 10 metres.
		if (location == null || location.getAccuracy() == 0) {
			mapAccuracy = 10;
		} else {
			mapAccuracy = location.getAccuracy();
		}

		final float meterWidth = mGpsArea.getWidthInMeters();

		final int maxCircleRadius = 300;
		// Converts metres to image pixels: with a 4000-pixel image spanning 200 m, 10 m of
		// accuracy gives a radius of 200, capped at 300.
		final int radius = (int) MathUtils.clamp(mIntrinsicWidth * mapAccuracy / meterWidth, 0, maxCircleRadius);

		// The accuracy circle is drawn only when radius × scale × 2 exceeds the larger marker
		// side.
		if (radius * scale * 2 > Math.max(bitmapSizeY, bitmapSize)) {
			mPaint.setColor(mParentView.getLocationCircleStrokeColor());
			mPaint.setStrokeWidth(radius * 0.05f);
			mPaint.setStyle(Paint.Style.STROKE);
			canvas.drawCircle(local.x, local.y, radius, mPaint);
			mPaint.setColor(mParentView.getLocationCircleColor());
			mPaint.setStyle(Paint.Style.FILL);
			canvas.drawCircle(local.x, local.y, radius, mPaint);
		}
		if (mParentView.isShowFOV()) {
			drawFOV(canvas, Math.max(radius, Math.max(bitmapSizeY, bitmapSize)), local, mParentView.getCompassAccuracy());
		}
		// The circles and the wedge changed the paint colour, so full alpha is restored before the
		// marker bitmap is drawn.
		mPaint.setAlpha(255);
		canvas.drawBitmap(positionBitmap, matrix, mPaint);
	}

	/**
	 * Strokes the edge path and fills the node path in one colour; dividing the width by scale
	 * keeps it constant on screen.
	 */
	private void drawNavigation(Canvas canvas, float scale) {
		mPaint.setStrokeWidth(mParentView.getNavigationPathWidth() / scale);
		mPaint.setColor(mParentView.getAreaRectColor());
		mPaint.setStyle(Paint.Style.STROKE);
		canvas.drawPath(mParentView.getEdgeNavigationPath(), mPaint);
		mPaint.setStyle(Paint.Style.FILL);
		canvas.drawPath(mParentView.getNodeNavigationPath(), mPaint);
	}

	/**
	 * Debug view of the navigation graph. Pixel vertices are used as they are; every other vertex
	 * is cast to a location vertex and projected through mGpsArea, so mGpsArea must be set when
	 * such vertices exist. Edge endpoints are looked up by id, and an edge is drawn once for each
	 * vertex that lists it.
	 */
	private void drawGraph(Canvas canvas) {
		final Graph graph = mParentView.getGraph();
		mPaint.setColor(ContextCompat.getColor(mParentView.getContext(), R.color.graph_color));

		for (final Vertex vertex : graph.getVertexes()) {
			final Point node;
			if (vertex instanceof PixelVertex) {
				final PixelVertex pixelVertex = (PixelVertex) vertex;
				node = new Point(pixelVertex.getX(), pixelVertex.getY());
			} else {
				final LocationVertex locationVertex = (LocationVertex) vertex;
				node = mGpsArea.calculatePointOnMap(locationVertex.getLocation(), getIntrinsicWidth(), getIntrinsicHeight(),
						mParentView.getMapRotation());
			}
			// Smoothing nodes and their edges use the dark colour. The text step below switches
			// the paint to white, so the colour is set again for each vertex.
			if (vertex.isSmoothingNode()) {
				mPaint.setColor(ContextCompat.getColor(mParentView.getContext(), R.color.graph_color_dark));
			} else {
				mPaint.setColor(ContextCompat.getColor(mParentView.getContext(), R.color.graph_color));
			}
			for (final Edge edge : vertex.getAdjacencies()) {

				final Vertex v1 = graph.findNode(edge.getSource());
				final Vertex v2 = graph.findNode(edge.getDestination());

				final Point p1;
				final Point p2;

				if (v1 instanceof PixelVertex) {
					final PixelVertex pixelVertex = (PixelVertex) v1;
					p1 = new Point(pixelVertex.getX(), pixelVertex.getY());
				} else {
					final LocationVertex locationVertex = (LocationVertex) v1;
					p1 = mGpsArea.calculatePointOnMap(locationVertex.getLocation(), getIntrinsicWidth(), getIntrinsicHeight(),
							mParentView.getMapRotation());
				}
				if (v2 instanceof PixelVertex) {
					final PixelVertex pixelVertex = (PixelVertex) v2;
					p2 = new Point(pixelVertex.getX(), pixelVertex.getY());
				} else {
					final LocationVertex locationVertex = (LocationVertex) v2;
					p2 = mGpsArea.calculatePointOnMap(locationVertex.getLocation(), getIntrinsicWidth(), getIntrinsicHeight(),
							mParentView.getMapRotation());
				}
				canvas.drawLine(p1.x, p1.y, p2.x, p2.y, mPaint);

			}
			mPaint.setStyle(Paint.Style.FILL);
			canvas.drawCircle(node.x, node.y, mParentView.getHotSpotSize(), mPaint);
			mPaint.setColor(ContextCompat.getColor(mParentView.getContext(), R.color.white));

			final String id = vertex.getId();
			// Centres the id on the node using its measured text bounds; fake bold then stays set
			// on the shared paint.
			mPaint.getTextBounds(id, 0, id.length(), bounds);
			final int x = node.x - ((bounds.width() / 2));
			final int y = node.y + ((bounds.height() / 2));
			mPaint.setFakeBoldText(true);
			canvas.drawText(id, x, y, mPaint);

		}

	}

	/**
	 * Draws each hotspot that should be drawn and has a map position, either as its marker bitmap
	 * or, when requested, as a numbered circle.
	 */
	private void drawHotspots(Canvas canvas, float scale) {
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setFakeBoldText(true);
		final float base = mParentView.getHotSpotSize();
		// The circle grows as the map zooms out but stays between base and 2 × base: scale 1 keeps
		// base, 0.25 gives 2 × base, and 2 gives base.
		final float hotSpotSize = MathUtils.clamp(base / scale, base, 2 * base);

		for (final HotSpot hotSpot : mParentView.getHotspots()) {
			if (hotSpot.shouldDraw()) {
				final Point spotPosition = hotSpot.getPointOnMap(mParentView.getCurrentMapId(), mGpsArea, getIntrinsicWidth(), getIntrinsicHeight(),
						mParentView.getMapRotation());

				if (spotPosition != null) {
					if (hotSpot.getMarkerBitmap() != null) {
						mPaint.setAlpha(255);
						final float markerScale = getScale(scale);
						// preScale acts first on the bitmap. The pre-translate then centres the
						// scaled bitmap on the origin, the camera rotates it about its own centre,
						// and the post-translate moves it to the spot. Without rotation, scaling
						// and the centring translation give the same placement, unrotated.
						final Matrix matrix = new Matrix();
						if (mParentView.getRotationMode() != RotationMode.NOTHING) {
							final Camera camera = new Camera();
							switch (mParentView.getRotationMode()) {
							case ALL:
								camera.rotateX(mParentView.getPitch());
								camera.rotateY(mParentView.getRoll());
								// azimuth CW +, Camera Z CW -
								camera.rotateZ(-mParentView.getAzimuth());
								break;
							case ONLY_DIRECTION:
								// azimuth CW +, Camera Z CW -
								camera.rotateZ(-mParentView.getAzimuth());
								break;
							case ONLY_PITCH:
								camera.rotateX(mParentView.getPitch());
								break;
							case DIRECTION_AND_PITCH:
								camera.rotateX(mParentView.getPitch());
								// azimuth CW +, Camera Z CW -
								camera.rotateZ(-mParentView.getAzimuth());
								break;
							default:
								break;
							}
							camera.getMatrix(matrix);
							matrix.preTranslate(-(hotSpot.getMarkerBitmap().getWidth() * 0.5f * markerScale),
									(-hotSpot.getMarkerBitmap().getHeight() * 0.5f * markerScale));
							matrix.postTranslate(spotPosition.x, spotPosition.y);
						} else {
							matrix.postTranslate(spotPosition.x - (hotSpot.getMarkerBitmap().getWidth() * 0.5f * markerScale),
									spotPosition.y - (hotSpot.getMarkerBitmap().getHeight() * 0.5f * markerScale));
						}

						// Must stay after the translations: as a pre-concatenation it still acts
						// first on the bitmap's pixels.
						matrix.preScale(markerScale, markerScale);
						canvas.drawBitmap(hotSpot.getMarkerBitmap(), matrix, mPaint);
					} else if (hotSpot.isDrawMarker()) {
						mPaint.setColor(mParentView.getHotSpotColor());
						mPaint.setAlpha(180);
						canvas.drawCircle(spotPosition.x, spotPosition.y, hotSpotSize, mPaint);
						// The digit offsets are fixed pixels: one digit shifts the text 7 left and
						// longer numbers 12 left, both 7 down.
						final String number = "" + hotSpot.getNumber();
						mPaint.setColor(mParentView.getHotSpotTextColor());

						if (number.length() == 1) {
							canvas.drawText(number, spotPosition.x - 7, spotPosition.y + 7, mPaint);
						} else {
							canvas.drawText(number, spotPosition.x - 12, spotPosition.y + 7, mPaint);
						}
					}
				}
			}
		}

	}

	/**
	 * Draws hotspot names in screen space through translateMapPoint, using the matrix values
	 * stored by the last draw, so it must be called after draw. Text size follows the zoom within
	 * 0.5× to 1.5×. Names are split on <br/>, and each line moves down by the font's ascent plus
	 * descent.
	 */
	void drawHotSpotText(Canvas canvas) {
		final List<HotSpot> hotspots = mParentView.getHotspots();
		// only adapt in range [0.5,1.5]
		final float mapScale = mMatrixValues[Matrix.MSCALE_X];
		final float scale = MathUtils.clamp(mapScale, 0.5f, 1.5f);

		mPaint.setTextSize(mParentView.getHotSpotTextSize() * scale);
		for (final HotSpot hotSpot : hotspots) {
			final float markerSize = hotSpot.getMarkerBitmap() != null ? hotSpot.getMarkerBitmap().getWidth() : 30;
			// Moves the text past half the marker's on-screen width plus TEXT_PADDING; a hotspot
			// without a bitmap counts as 30 pixels wide. Example: a 60-pixel marker at scale 2
			// gives 60 + TEXT_PADDING.
			final float padding = (markerSize / 2f * mapScale) + TEXT_PADDING;
			if (hotSpot.shouldDraw()) {
				final Point spotPosition = hotSpot.getPointOnMap(mParentView.getCurrentMapId(), mGpsArea, getIntrinsicWidth(), getIntrinsicHeight(),
						mParentView.getMapRotation());
				final Point imagePosition = mParentView.translateMapPoint(spotPosition.x, spotPosition.y);
				if (imagePosition != null && hotSpot.getName() != null) {
					mPaint.setColor(Color.BLACK);
					int offsety = imagePosition.y;
					final String[] split = hotSpot.getName().split("<br/>");
					for (final String line : split) {
						// Hotspot id "8" also shifts its lines down by the padding.
						if (hotSpot.getId().equals("8")) {
							canvas.drawText(line, imagePosition.x + padding, offsety + padding, mPaint);
						} else {
							canvas.drawText(line, imagePosition.x + padding, offsety, mPaint);
						}
						offsety += (-mPaint.ascent() + mPaint.descent());
					}

				}
			}
		}
	}

	/**
	 * Inverse of the zoom held within [0.5, 1]: scale 0.25 gives 2, 0.8 gives 1.25 and 2 gives 1.
	 */
	private float getScale(float scale) {
		final float markerScale = MathUtils.clamp(scale, MIN_BITMAP_SCALE, MAX_BITMAP_SCALE);
		return 1f / markerScale;
	}

	/**
	 * Draws the live location only when mGpsArea is set and the fix lies inside it, or when
	 * off-map locations are allowed. A null point from calculatePointOnMap skips drawing.
	 */
	private void drawCurrentLocation(Canvas canvas, float scale) {
		final Location location = mParentView.getLocation();
		if (location != null) {
			final double latitude = location.getLatitude();
			final double longitude = location.getLongitude();

			final Bitmap positionBitmap = mParentView.getPositionBitmap();
			// Scales the bitmap to the configured size. Example: a 96-pixel bitmap with size 48
			// gives 0.5 before the zoom correction.
			final float bitmapScale = mParentView.getLocationBitmapSize() / (float) positionBitmap.getWidth();
			if (mGpsArea != null
					&& (mGpsArea.containsCoordinate(latitude, longitude, mParentView.getMapRotation()) || mParentView.isShowOffMapLocation())) {
				final Point local = mGpsArea.calculatePointOnMap(location, getIntrinsicWidth(), getIntrinsicHeight(), mParentView.getMapRotation());
				if (local != null) {
					float markerScale = bitmapScale;
					// The clamp bounds always contain scale, so this divides by scale, which cancels
					// the map zoom.
					markerScale /= MathUtils.clamp(scale, scale * 0.5f, scale * 1.5f);

					final int bitmapSize = (int) (positionBitmap.getWidth() * markerScale);
					final int bitmapSizeY = (int) (positionBitmap.getHeight() * markerScale);
					final Matrix matrix = new Matrix();
					matrix.preScale(markerScale, markerScale);
					// An explicit arrow direction wins; otherwise the azimuth turns the marker
					// only in direction rotation modes.
					if (mParentView.getArrowDirection() != null) {
						matrix.postRotate(mParentView.getArrowDirection(), bitmapSize / 2, bitmapSizeY / 2);
					} else if (RotationMode.isDirectionRotation(mRotationMode)) {
						matrix.postRotate(mParentView.getAzimuth(), bitmapSize / 2, bitmapSizeY / 2);
					}
					matrix.postTranslate((local.x - bitmapSize / 2), (local.y - bitmapSizeY / 2));

					final float mapAccuracy;
					if (location.getAccuracy() == 0) {
						mapAccuracy = 10;
					} else {
						mapAccuracy = location.getAccuracy();
					}

					final float meterWidth = mGpsArea.getWidthInMeters();

					final int maxCircleRadius = 300;
					final int radius = (int) MathUtils.clamp(mIntrinsicWidth * mapAccuracy / meterWidth, 0, maxCircleRadius);
					// A circle is drawn when the accuracy radius exceeds the marker, or always
					// when the view asks for it. In that case a smaller radius is replaced by 1.2
					// × the marker side. Example: marker side 50 and radius 20 give a 60-pixel
					// circle.
					if (radius > Math.max(bitmapSizeY, bitmapSize) || mParentView.isAlwaysShowLocationCircle()) {
						final int locationSize = radius < Math.max(bitmapSizeY, bitmapSize) ? (int) (Math.max(bitmapSizeY, bitmapSize) + (Math.max(
								bitmapSizeY, bitmapSize) * 0.2)) : radius;

						mPaint.setColor(mParentView.getLocationCircleStrokeColor());
						mPaint.setStrokeWidth(locationSize * 0.05f);
						mPaint.setStyle(Paint.Style.STROKE);
						canvas.drawCircle(local.x, local.y, locationSize, mPaint);
						mPaint.setColor(mParentView.getLocationCircleColor());
						mPaint.setStyle(Paint.Style.FILL);
						canvas.drawCircle(local.x, local.y, locationSize, mPaint);
					}
					if (mParentView.isShowFOV()) {
						// The wedge reaches at least 1.5 × the marker side.
						drawFOV(canvas, (int) Math.max(radius, Math.max(bitmapSizeY, bitmapSize) * 1.5f), local, mParentView.getCompassAccuracy());
					}
					mPaint.setAlpha(255);
					canvas.drawBitmap(positionBitmap, matrix, mPaint);
				}
			}

		}
	}

	/**
	 * Strokes the border of each marked area that asks for one, at that area's own stroke width.
	 */
	private void drawAreaPath(Canvas canvas) {
		mPaint.setColor(mParentView.getAreaRectColor());
		mPaint.setStyle(Paint.Style.STROKE);
		for (final ClickableArea area : mParentView.getMarkedAreas()) {
			if (area.isDrawBorder()) {
				mPaint.setStrokeWidth(area.getStrokeWidth());
				canvas.drawPath(area.getPath(), mPaint);
			}
		}
	}

	/**
	 * Draws area pins in screen coordinates. Each area centre is mapped with the scale and
	 * translation stored by the last draw, so this must be called after draw. Animated pins keep
	 * requesting redraws.
	 */
	void drawAreaMarker(Canvas canvas) {
		float tx = mMatrixValues[Matrix.MTRANS_X];
		float ty = mMatrixValues[Matrix.MTRANS_Y];
		float scale = mMatrixValues[Matrix.MSCALE_X];
		long now = System.currentTimeMillis();
		// Both phases come from the wall clock, so all animated pins stay in step.
		long modulus = now % FLASH_DURATION;
		long modulus2 = now % MOVE_DURATION;

		// Blink alpha over the 1600 ms period. The rising half adds MIN_ALPHA: 400 ms gives 102 +
		// 51 = 153. Past 204 it folds down: 1000 ms gives 255 − 51 = 204, and 1599 ms gives 255 −
		// 203 = 52.
		int alpha = (int) (MAPPING_FACTOR * modulus);
		if (alpha > MAX_AREA) {
			alpha = 255 - (alpha % MAX_AREA);
		} else {
			alpha += MIN_ALPHA;
		}

		Bitmap pin;
		float offset = 0;
		boolean update = false;

		for (final ClickableArea area : mParentView.getMarkedAreas()) {
			if (area.isDrawPin()) {
				PointF center = area.getCenter();
				float[] src = { (center.x * scale) + tx, (center.y * scale) + ty };
				// Pins grow as the map zooms out, within the area's own pin scale bounds.
				float pinScale = MathUtils.clamp(1 / scale, area.getMinPinScale(), area.getMaxPinScale());

				if (area.getPinBitmap() != null) {
					pin = area.getPinBitmap();
				} else {
					pin = mPin;
				}

				PinPivot pivot = pinPivot;
				if (area.getPinPivot() != null) {
					pivot = area.getPinPivot();
				}

				// Height follows the pin bitmap's aspect ratio, while the width comes from the
				// area.
				float ratio = pin.getHeight() / (float) pin.getWidth();
				float pinWidth = area.getBitmapWidth() * pinScale;
				float pinHeight = ratio * pinWidth;

				mPaint.setAlpha(255);
				switch (area.getAnimationType()) {
				case ANIMATION_TYPE_BLINK:
					mPaint.setAlpha(alpha);
					update = true;
					offset = 0;
					break;
				case ANIMATION_TYPE_BOUNCE:
					update = true;
					// value runs from 0 to 2 × max over 800 ms, so the lift falls from max to 0
					// and climbs back. Example: a box 40 pixels high gives max 20, and at 200 ms
					// the lift is 10 × the view scale.
					float max = area.getBoundingBox().height() / 2f;
					float value = (modulus2 * 2 * max) / (float) MOVE_DURATION;
					offset = Math.abs(value - max) * mParentView.getScale();
					break;
				default:
					offset = 0;
					break;
				}

				// Rotation modes move only the anchor point, turning it about the canvas centre;
				// the pin bitmap itself stays upright.
				if (mParentView.getRotationMode() != RotationMode.NOTHING) {
					Matrix matrix = new Matrix();
					final Camera camera = new Camera();
					switch (mParentView.getRotationMode()) {
					case ALL:
						camera.rotateX(mParentView.getPitch());
						camera.rotateY(mParentView.getRoll());
						camera.rotateZ(mParentView.getAzimuth());
						break;
					case ONLY_DIRECTION:
						camera.rotateZ(mParentView.getAzimuth());
						break;
					case ONLY_PITCH:
						camera.rotateX(mParentView.getPitch());
						break;
					case DIRECTION_AND_PITCH:
						camera.rotateX(mParentView.getPitch());
						camera.rotateZ(mParentView.getAzimuth());
						break;
					default:
						break;
					}
					camera.getMatrix(matrix);
					matrix.preTranslate(-0.5f * canvas.getWidth(), -0.5f * canvas.getHeight());
					matrix.postTranslate(0.5f * canvas.getWidth(), 0.5f * canvas.getHeight());
					matrix.mapPoints(src);
				}

				// CENTER centres the pin on the point and BOTTOM puts its bottom edge there; the
				// bounce offset lifts either one.
				switch (pivot) {
				case CENTER:
					float half = pinWidth / 2f;
					float halfY = pinHeight / 2f;
					RectF rect = new RectF(src[0] - half, src[1] - halfY, src[0] + half, src[1] + halfY);
					rect.offset(0, -offset);
					canvas.drawBitmap(pin, null, rect, mPaint);
					break;
				case BOTTOM:
					half = pinWidth / 2f;
					rect = new RectF(src[0] - half, src[1] - pinHeight, src[0] + half, src[1]);
					rect.offset(0, -offset);
					canvas.drawBitmap(pin, null, rect, mPaint);
					break;
				default:
					break;
				}
			}
		}
		// update stays true once any pin animates, so one invalidation serves all of them.
		if (update) {
			invalidateSelf();
		}
	}

	/**
	 * Skips tiles that are already waiting, so repeated draws of a missing tile don't pile up
	 * entries; put on this unbounded queue does not wait for space.
	 */
	private void addTileToQueue(Tile tile) {
		try {
			if (!mDecodeQueue.contains(tile)) {
				mDecodeQueue.put(tile);
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Finds the tile column and row nearest an image point. The loop stops at the first tile
	 * starting after the point and steps back when the point lies in the first half of the
	 * previous tile. Example with 1024-pixel columns: x = 1500 gives column 1 and x = 1800 gives
	 * column 2. A point past the last edge yields the tile count.
	 */
	private Point calculateTilePosition(Point point) {
		int x = 0;
		int y = 0;
		int offsetX = 0;
		int offsetY = 0;
		for (x = 0; x < mTiles.length; x++) {
			if (offsetX <= point.x) {
				offsetX += mTiles[x][0].getWidth();
			} else {
				if (x > 0 && (point.x - (offsetX - mTiles[x - 1][0].getWidth()) < mTiles[x - 1][0].getWidth() / 2)) {
					x--;
				}
				break;
			}
		}
		for (y = 0; y < mTiles[0].length; y++) {
			if (offsetY <= point.y) {
				offsetY += mTiles[0][y].getHeight();
			} else {
				if (y > 0 && (point.y - (offsetY - mTiles[0][y - 1].getHeight()) < mTiles[0][y - 1].getHeight() / 2)) {
					y--;
				}
				break;
			}
		}
		return new Point(x, y);
	}

	/**
	 * Raises the decode level with the distance, scaled by zoom, from the tile under the view
	 * centre. Grids under 20 tiles use the zoom level alone, capped at 5; larger grids are capped
	 * at 9, and grids of 40 or more weigh distance by 1.8 × 0.75 = 1.35. Example: a 6 × 8 grid, a
	 * tile 3 columns and 4 rows away, scale 0.5 and base level 1 give 1 + 5 × 1.35 × 0.5 = 4.375,
	 * so level 4.
	 */
	private int calculateLevel(int tileX, int tileY) {
		// getViewPoint refreshes mMatrixValues from the view before the scale is read.
		Point viewPoint = calculateTilePosition(getViewPoint());
		float mapScale = mMatrixValues[Matrix.MSCALE_X];
		// lowest at current tile level
		int dx = tileX < viewPoint.x ? viewPoint.x - tileX : tileX - viewPoint.x;
		int dy = tileY < viewPoint.y ? viewPoint.y - tileY : tileY - viewPoint.y;
		int lowestlevel = MathUtils.floorLog2(1f / mapScale);

		double distance = 0;
		int total = mTiles.length * mTiles[0].length;
		if (total < 20) {
			return MathUtils.clamp(lowestlevel, 0, 5);
		} else if (total < 40) {
			distance = Math.sqrt(Math.pow(dx, 2) + Math.pow(dy, 2)) * mapScale;
			return MathUtils.clamp((int) (lowestlevel + distance), 0, 9);
		} else {
			distance = 1.8f * 0.75f * Math.sqrt(Math.pow(dx, 2) + Math.pow(dy, 2)) * mapScale;
			return MathUtils.clamp((int) (lowestlevel + distance), 0, 9);
		}
	}

	/**
	 * Read by draw for level choice and visibility, and by drawCurrentLocation. Until it is set it
	 * is null, which draw treats like a rotation mode.
	 */
	public void setRotationMode(RotationMode mode) {
		mRotationMode = mode;
	}

	/**
	 * Stops the worker and frees cached and preview bitmaps. mPin becomes null, so pins must not
	 * be drawn and setPin must not be called afterwards.
	 */
	public void releaseMemory() {
		mDecoderWorker.quit();
		mDecodeQueue.clear();
		mBitmapCache.evictAll();
		mPin.recycle();
		mPin = null;
		if (mScreenNail != null) {
			for (int i = 0; i < mScreenNail.length; i++) {
				for (int j = 0; j < mScreenNail[i].length; j++) {
					if (mScreenNail[i][j] != null) {
						mScreenNail[i][j].recycle();
						mScreenNail[i][j] = null;
					}
				}
			}
		}
		mScreenNail = null;
	}

	public GpsArea getGpsArea() {
		return mGpsArea;
	}

	/**
	 * The simulation, current location, hotspot and graph overlays read this, so set it before
	 * they are shown.
	 */
	public void setGpsArea(GpsArea area) {
		mGpsArea = area;
	}

	/**
	 * Recycles the current pin first, so the caller must not pass that same bitmap or keep using
	 * the old one; the new bitmap stays here until releaseMemory.
	 */
	public void setPin(Bitmap bitmap) {
		mPin.recycle();
		mPin = bitmap;
	}

	/**
	 * Default pivot for areas that set none; starts as BOTTOM.
	 */
	public void setPinPivot(PinPivot pivot) {
		pinPivot = pivot;
	}
}
