package de.teldatix.android.kaiserpfalz;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.location.Location;
import android.os.Environment;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.webkit.WebView;


import androidx.fragment.app.Fragment;

import de.teldatix.android.eyeguidemap.lib.graphic.TouchImageView;
import de.teldatix.android.eyeguidemap.lib.location.LocationManager;
import de.teldatix.android.kaiserpfalz.fragments.MapFragment;
import de.teldatix.android.kaiserpfalz.fragments.WebFragment;
import de.teldatix.android.kaiserpfalz.util.SDCard;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

/**
 * What the tests share: the device's storage, the content archive unpacked by the app's own
 * SDCard, waiting for the app's background tasks, and a user's tap on a link of a page.
 */
final class TestSupport {

    private TestSupport() {
    }

    /** Mounted storage and an empty data directory, as on a fresh install. */
    static void freshInstall() {
        // Set explicitly so tests that need mounted storage don't rely on whatever state was set
        // before.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        delete(SDCard.INSTANCE.getDataDir());
    }

    /** A fresh install with the content archive already unpacked. */
    static void installContent() throws Exception {
        freshInstall();
        SDCard.INSTANCE.unzipRawResourceToDir(RuntimeEnvironment.getApplication().getResources(),
                R.raw.files, SDCard.INSTANCE.getDataDir());
    }

    /**
     * Depth first, because File.delete fails on a non-empty directory. listFiles gives null for a
     * plain file or a missing path, so a missing data dir is fine. Failed deletes are ignored.
     */
    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    /** Runs the main looper, and lets background tasks run, until the condition holds. */
    static void waitFor(BooleanSupplier condition) {
        // A 10 second limit makes a condition that never holds fail with "timed out" instead of
        // hanging.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Runs tasks posted to the main thread, then the sleep gives background threads time
            // to post more.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // Drains whatever was posted in the pass where the condition became true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String html(WebView webView) {
        // Null until content is given through loadDataWithBaseURL; pages loaded any other way
        // count as not loaded.
        return shadowOf(webView).getLastLoadDataWithBaseURL() == null ? null
                : shadowOf(webView).getLastLoadDataWithBaseURL().data;
    }

    /** MainActivity on unpacked content, once it shows the start page. */
    static ActivityController<MainActivity> startMain() throws Exception {
        installContent();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        currentPage(main.get());
        return main;
    }

    /** The web view of the page MainActivity shows, once its page is loaded. */
    static WebView currentPage(MainActivity activity) {
        waitFor(() -> {
            Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.content);
            // The content fragment can be replaced while loading, so its type, its view and its
            // loaded html are all checked.
            return fragment instanceof WebFragment && fragment.getView() != null && html((WebView) fragment.getView()) != null;
        });
        return (WebView) activity.getSupportFragmentManager().findFragmentById(R.id.content).getView();
    }

    /** The fragment MainActivity shows, once it has its view. */
    static <T extends Fragment> T current(MainActivity activity, Class<T> type) {
        waitFor(() -> {
            Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.content);
            return type.isInstance(fragment) && fragment.getView() != null;
        });
        return type.cast(activity.getSupportFragmentManager().findFragmentById(R.id.content));
    }

    /** MainActivity showing the map that the link opens, with location allowed, once loaded. */
    static MapFragment openMap(MainActivity main, String link) {
        // Granted before the tap so the map finds location allowed when it starts.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        tap(currentPage(main), link);
        MapFragment map = current(main, MapFragment.class);
        // A tile bitmap means the map image has loaded.
        waitFor(() -> mapView(map).getTileBitmapDrawable() != null);
        return map;
    }

    static TouchImageView mapView(MapFragment map) {
        return map.getView().findViewById(R.id.fragment_map_imageview);
    }

    /**
     * Shared by all tests. Each delivery adds 1000 ms (1001000, 1002000, ...) so every fix is
     * newer than the one before.
     */
    private static long locationTime = 1000000;

    /** The fused location provider reports a position to the map's location manager. */
    static void deliverLocation(TouchImageView mapView, double latitude, double longitude) {
        Location location = new Location("fused");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(5);
        location.setTime(locationTime += 1000);
        // Read by reflection, so the field name must match the one in TouchImageView.
        LocationManager manager = ReflectionHelpers.getField(mapView, "mLocationManager");
        manager.onLocationChanged(location);
        // Lets the map's main-thread reactions to the fix run before the caller checks them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The device's speech engine reports ready; returns it. */
    static TextToSpeech ttsReady() {
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The listener is called here, so the engine counts as ready only after this.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return tts;
    }

    /** The user taps a link of the page shown in the web view. */
    static void tap(WebView webView, String url) {
        // Calls the client as a real tap would, ignoring whether it handled the link.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The absolute address a relative link of a page resolves to. */
    static String page(String name) {
        // Uri.fromFile gives a file: URI, so page("a.html") ends in "/web/a.html" under the data
        // dir.
        return android.net.Uri.fromFile(SDCard.INSTANCE.getWebDir()) + "/" + name;
    }
}
