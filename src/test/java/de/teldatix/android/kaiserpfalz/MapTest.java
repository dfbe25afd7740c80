/*
 * Robolectric tests of the map screen, opened through app addresses: they check its header, map
 * id, tile cache, hotspot markers, location, zoom buttons, tutorial overlays, station drawer and
 * back handling, and the two other map types. Some of this code only runs when a view is drawn or
 * after a delay. The static helpers therefore move the main looper's clock forward and draw views
 * onto off-screen bitmaps. Each test starts its own MainActivity. Some state set earlier in a test
 * is checked again later in that same test, such as the tutorial having been seen.
 */
package de.teldatix.android.kaiserpfalz;

import static de.teldatix.android.kaiserpfalz.TestSupport.currentPage;
import static de.teldatix.android.kaiserpfalz.TestSupport.html;
import static de.teldatix.android.kaiserpfalz.TestSupport.mapView;
import static de.teldatix.android.kaiserpfalz.TestSupport.openMap;
import static de.teldatix.android.kaiserpfalz.TestSupport.tap;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.widget.ActionMenuView;
import androidx.drawerlayout.widget.DrawerLayout;

import de.teldatix.android.eyeguidemap.lib.graphic.BitmapLruCache;
import de.teldatix.android.eyeguidemap.lib.graphic.TouchImageView;
import de.teldatix.android.eyeguidemap.lib.location.HotSpot;
import de.teldatix.android.kaiserpfalz.fragments.MapFragment;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MapTest {

    /**
     * Renders the view into a bitmap of its own size, so that work done only while drawing gets to
     * run; a view whose width or height is still 0 would make createBitmap throw.
     */
    static void draw(View view) {
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    /**
     * Moves Robolectric's paused main looper clock forward by the given milliseconds, running
     * every message and frame that falls due in that span.
     */
    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Frames go by, so that animated views such as the drawer come to rest. */
    static void settle(MainActivity main) {
        // Twenty rounds of 50 ms make one second of simulated time, with a full draw of the window
        // after each round.
        for (int i = 0; i < 20; i++) {
            idleFor(50);
            draw(main.getWindow().getDecorView());
        }
    }

    /**
     * Linear search by id; an unknown id fails the test with the id as its message instead of
     * returning null.
     */
    private static HotSpot hotSpot(TouchImageView mapView, String id) {
        for (HotSpot hotSpot : mapView.getHotspots()) {
            if (hotSpot.getId().equals(id)) {
                return hotSpot;
            }
        }
        throw new AssertionError(id);
    }

    @Test
    public void mapShowsItsTilesMarkersLocationAndControls() throws Exception {
        MainActivity main = TestSupport.startMain().get();
        MapFragment map = openMap(main, "eg-kpi://map");
        TouchImageView mapView = mapView(map);
        View view = map.getView();
        assertEquals("Rundgang zu allen Denkmälern", ((TextView) view.findViewById(R.id.header)).getText().toString());
        assertEquals("kaiser", mapView.getCurrentMapId());
        assertEquals(400, mapView.getTileBitmapDrawable().getIntrinsicWidth());

        // drawing queues the visible tiles; the worker decodes them into the cache
        draw(mapView);
        // The cache is read by reflection from the private field mBitmapCache, so renaming that
        // field breaks this test at run time, not at compile time.
        BitmapLruCache cache = ReflectionHelpers.getField(mapView.getTileBitmapDrawable(), "mBitmapCache");
        // The tiles are decoded off the main thread, so the test waits for the cache entry instead
        // of idling the looper.
        TestSupport.waitFor(() -> cache.get("1_1_0") != null);
        // A single decoded tile is 200 px wide, half the 400 px asserted for the whole drawable
        // above.
        assertEquals(200, cache.get("1_1_0").getWidth());
        // Reads the pixel at (24, 24) of each marker bitmap; hotspots 1 and 21 are expected to
        // have different colours there.
        assertEquals(0xFF4CAF50, hotSpot(mapView, "1").getMarkerBitmap().getPixel(24, 24));
        assertEquals(0xFF212121, hotSpot(mapView, "21").getMarkerBitmap().getPixel(24, 24));

        TestSupport.deliverLocation(mapView, 49.9750, 8.0580);
        // Only the longitude is compared, to within 1e-9.
        assertEquals(8.0580, mapView.getLocation().getLongitude(), 1e-9);

        float scale = mapView.getScale();
        view.findViewById(R.id.zoom_plus).performClick();
        // The scale is read only after 400 ms of looper time, so a delayed or animated zoom has
        // finished.
        idleFor(400);
        // Plus multiplies the scale by 1.5 and minus undoes it: from 2.0 to 3.0 and back to 2.0,
        // each within 1e-3.
        assertEquals(scale * 1.5f, mapView.getScale(), 1e-3);
        view.findViewById(R.id.zoom_minus).performClick();
        idleFor(400);
        assertEquals(scale, mapView.getScale(), 1e-3);

        // the tutorial, once
        View overlay = view.findViewById(R.id.overlay);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        // Tapping the first overlay hides it and shows the second, which is expected to hide
        // itself within 2100 ms.
        overlay.performClick();
        assertEquals(View.GONE, overlay.getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.overlay_2).getVisibility());
        idleFor(2100);
        assertEquals(View.GONE, view.findViewById(R.id.overlay_2).getVisibility());

        // the station drawer; back closes it before it leaves the map
        ActionMenuView menu = view.findViewById(R.id.toolbar_bottom);
        // this device has no compass
        assertFalse(menu.getMenu().findItem(R.id.action_rotate).isEnabled());
        // Opens the drawer through the bottom menu; settle lets the drawer slide in before
        // isDrawerOpen is asked.
        menu.getMenu().performIdentifierAction(R.id.drawer, 0);
        settle(main);
        DrawerLayout drawer = view.findViewById(R.id.drawer_layout);
        assertTrue(drawer.isDrawerOpen(Gravity.START));
        // The drawer is a WebView; its HTML must hold the museum address.
        assertTrue(html(view.findViewById(R.id.left_drawer)).contains("eg-kpi://museum"));
        // The first back only closes the drawer, and the same MapFragment stays current.
        main.onBackPressed();
        settle(main);
        assertFalse(drawer.isDrawerOpen(Gravity.START));
        assertSame(map, TestSupport.current(main, MapFragment.class));
        // The second back leaves the map, and currentPage expects a web page to be shown again.
        main.onBackPressed();
        currentPage(main);

        // The map is opened again in the same activity, and the overlay stays gone, so the
        // tutorial appears only once.
        MapFragment again = openMap(main, "eg-kpi://map");
        assertEquals(View.GONE, again.getView().findViewById(R.id.overlay).getVisibility());
    }

    /**
     * Fails unless the newest dialog is showing, then reads its title through the AppCompat
     * alertTitle id.
     */
    private static String latestDialogTitle() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
    }

    @Test
    public void phasesAndMuseumStationFromDrawerAndMenu() throws Exception {
        MainActivity main = TestSupport.startMain().get();
        MapFragment map = openMap(main, "eg-kpi://map");
        WebView drawer = map.getView().findViewById(R.id.left_drawer);

        tap(drawer, "eg-kpi://phases");
        assertEquals("Bauphasen", latestDialogTitle());
        // Dismissed, so that the next latestDialogTitle call sees the dialog opened by the menu
        // and not this one.
        ShadowDialog.getLatestDialog().dismiss();

        ActionMenuView menu = map.getView().findViewById(R.id.toolbar_bottom);
        menu.getMenu().performIdentifierAction(R.id.phases1, 0);
        assertEquals("Bauphasen", latestDialogTitle());

        // The drawer's museum link opens the popup of hotspot 21, whose page is loaded with name
        // and language in its base URL.
        tap(drawer, "eg-kpi://museum");
        WebView popup = HotSpotTest.popupPage(main, "21");
        assertTrue(shadowOf(popup).getLastLoadDataWithBaseURL().baseUrl.endsWith("?name=21&lang=de"));
    }

    @Test
    public void otherMapTypesTakeTheCarolingianMapWithTheirOwnHotspots() throws Exception {
        // With mapType=carolingian the karolinger map is shown with its own first hotspot, without
        // the phases1 menu item, and with a drawer linking aula.html.
        MainActivity main = TestSupport.startMain().get();
        MapFragment map = openMap(main, "eg-kpi://map?mapType=carolingian");
        TouchImageView mapView = mapView(map);
        assertEquals("Karolingerroute", ((TextView) map.getView().findViewById(R.id.header)).getText().toString());
        assertEquals("karolinger", mapView.getCurrentMapId());
        assertEquals("2", mapView.getHotspots().get(0).getId());
        assertNull(((ActionMenuView) map.getView().findViewById(R.id.toolbar_bottom)).getMenu().findItem(R.id.phases1));
        assertTrue(html(map.getView().findViewById(R.id.left_drawer)).contains("aula.html"));

        // Back returns to a page before the second map type is opened in the same activity.
        main.onBackPressed();
        currentPage(main);
        map = openMap(main, "eg-kpi://map?mapType=pop");
        assertEquals("Orte der Macht", ((TextView) map.getView().findViewById(R.id.header)).getText().toString());
        HotSpotTest.tapMarker(mapView(map), "3");
        WebView popup = HotSpotTest.popupPage(main, "3");
        // For the pop type the popup's base URL also carries file=hotspots_pop after name and
        // lang.
        assertTrue(shadowOf(popup).getLastLoadDataWithBaseURL().baseUrl.endsWith("?name=3&lang=de&file=hotspots_pop"));
    }
}
