package de.teldatix.android.eyeguidemap.lib.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import java.io.IOException;
import java.util.logging.Level;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

public class Util
{
    /**
     * Two minutes in milliseconds (1000 * 60 * 2 = 120000), compared against differences of
     * Location.getTime() values.
     */
    private static final int TWO_MINUTES = 1000 * 60 * 2;

    /**
     * Cache for getMaxTextureSize; -1 means not yet computed, so the EGL query runs at most once
     * per process.
     */
    private static int _maxTextureSize = -1;

    public static int getMaxTextureSize()
    {
        if (_maxTextureSize < 0) {
            // Largest pbuffer width over all EGL configs, at least 2048
            EGL10 egl = (EGL10) EGLContext.getEGL();
            EGLDisplay display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);

            int vers[] = new int[2];
            egl.eglInitialize(display, vers);

            int[] configsCount = new int[1];
            // First call passes no array and only reads the number of configs, so the array below
            // can be sized exactly.
            egl.eglGetConfigs(display, null, 0, configsCount);

            EGLConfig[] configs = new EGLConfig[configsCount[0]];
            egl.eglGetConfigs(display, configs, configsCount[0], configsCount);

            int[] textureSize = new int[1];
            int maximumTextureSize = 0;

            for (int i = 0; i < configsCount[0]; i++) {
                egl.eglGetConfigAttrib(display, configs[i], EGL10.EGL_MAX_PBUFFER_WIDTH, textureSize);
                if (maximumTextureSize < textureSize[0]) {
                    maximumTextureSize = textureSize[0];
                }
            }

            // The display is released again after the query, since no context or surface is
            // created here.
            egl.eglTerminate(display);

            // Values below 2048 are raised to 2048, so a device reporting 0 configs still yields
            // 2048.
            _maxTextureSize = maximumTextureSize >= 2048 ? maximumTextureSize : 2048;
        }
        return _maxTextureSize;
    }

    /**
     * Determines whether one Location reading is better than the current Location fix.
     *
     * @param location the new Location that you want to evaluate
     * @param currentBestLocation the current Location fix, to which you want to compare the new one
     * @return The more accurate and/or timely Location
     */
    public static Location getBetterLocation(Location location, Location currentBestLocation) {
        // A null new reading is rejected when a fix exists, which stays; if both are null, the
        // next check returns null.
        if (location == null && currentBestLocation != null) {
            return currentBestLocation;
        }

        if (currentBestLocation == null) {
            // A new location is always better than no location
            return location;
        }

        // Check whether the new location fix is newer or older
        long timeDelta = location.getTime() - currentBestLocation.getTime();
        boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
        boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
        boolean isNewer = timeDelta > 0;

        // If it's been more than two minutes since the current location, use the new location
        // because the user has likely moved
        if (isSignificantlyNewer) {
            return location;
            // If the new location is more than two minutes older, it must be worse
        }
        else if (isSignificantlyOlder) {
            return currentBestLocation;
        }

        // Check whether the new location fix is more or less accurate
        int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isMoreAccurate = accuracyDelta < 0;
        // With a new accuracy of 260 and a current one of 50, the delta is 210, which exceeds 200,
        // so a newer reading from the same provider is still rejected.
        boolean isSignificantlyLessAccurate = accuracyDelta > 200;

        // Check if the old and new location are from the same provider
        boolean isFromSameProvider = isSameProvider(location.getProvider(), currentBestLocation.getProvider());

        // Determine location quality using a combination of timeliness and accuracy
        if (isMoreAccurate) {
            return location;
        }
        else if (isNewer && !isLessAccurate) {
            return location;
        }
        else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
            return location;
        }
        return currentBestLocation;
    }

    /**
     * Checks whether two providers are the same
     */
    private static boolean isSameProvider(String provider1, String provider2)
    {
        // Two null providers count as the same provider.
        return (provider1 == null) ? (provider2 == null) : provider1.equals(provider2);
    }

    public static Bitmap drawableToBitmap(Drawable drawable)
    {
        // The existing bitmap is returned as is, not copied, so callers modifying it also change
        // the drawable's bitmap.
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }

        // Drawables without intrinsic size report -1 here, which Bitmap.createBitmap rejects.
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    public static int convertDpToPx(int dp, DisplayMetrics displayMetrics)
    {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics);
    }

    public static String getStringFromException(IOException e)
    {
        Throwable ex = e;
        StringBuilder sb = new StringBuilder();

        // Output holds at most two throwables: the exception and its first cause.
        int causeCounter = 2;
        while (ex != null && causeCounter > 0) {
            sb.append("\r\n").append(ex.toString()).append("\r\n");
            sb.append(getStackTrace(ex));
            Throwable cause = ex.getCause();
            // A throwable that is its own cause ends the loop, avoiding an endless repeat.
            if (cause != null && cause != ex) {
                causeCounter--;
                ex = cause;
            }
            else {
                ex = null;
            }
        }

        return sb.toString();
    }

    private static String getStackTrace(StackTraceElement[] stackElement, int stackCount)
    {
        StringBuilder sb = new StringBuilder();
        int counter = 0;
        for (StackTraceElement line : stackElement) {
            // A stackCount of zero or less means no limit.
            if (stackCount > 0 && counter >= stackCount)
                break;
            sb.append("       at ").append(line.toString()).append("\r\n");
            counter++;
        }
        return sb.toString();
    }

    private static String getStackTrace(Throwable ex)
    {
        StackTraceElement[] stackElement = ex.getStackTrace();
        return getStackTrace(stackElement, -1);
    }

    public static void log(EyeGuideMapLogger logger, String msg)
    {
        // Null logger or message is silently ignored.
        if (logger == null || msg == null)
            return;
        logger.log(Level.INFO, msg);
    }
}
