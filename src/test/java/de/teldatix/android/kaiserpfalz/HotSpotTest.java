/*
 * Tests hotspot popups on the live map in Robolectric. A hotspot is tapped at the screen point of
 * its marker, or reached by a delivered location. The popup is then found as a dialog fragment
 * tagged with the hotspot id, and its WebView is searched out of the dialog's view tree. The links
 * in the popup are followed to open a page, start navigation or close, and the popup's base URL is
 * checked. The test also covers spoken pass text and the popup closing after the user walks away.
 */
package de.teldatix.android.kaiserpfalz;

import static de.teldatix.android.kaiserpfalz.TestSupport.currentPage;
import static de.teldatix.android.kaiserpfalz.TestSupport.html;
import static de.teldatix.android.kaiserpfalz.TestSupport.mapView;
import static de.teldatix.android.kaiserpfalz.TestSupport.openMap;
import static de.teldatix.android.kaiserpfalz.TestSupport.page;
import static de.teldatix.android.kaiserpfalz.TestSupport.tap;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import de.teldatix.android.eyeguidemap.lib.graphic.TouchImageView;
import de.teldatix.android.eyeguidemap.lib.location.HotSpot;
import de.teldatix.android.kaiserpfalz.dialogs.HotSpotDialog;
import de.teldatix.android.kaiserpfalz.fragments.MapFragment;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HotSpotTest {

    /** The user taps the map where the hotspot's marker is drawn. */
    static void tapMarker(TouchImageView mapView, String id) {
        // With several hotspots of the same id, the last one wins.
        HotSpot hotSpot = null;
        for (HotSpot h : mapView.getHotspots()) {
            if (h.getId().equals(id)) {
                hotSpot = h;
            }
        }
        // The display location maps to pixels of the map drawable through its GPS area and then
        // through the image matrix to view coordinates, so the tap lands on the marker at the
        // current zoom and pan.
        Point p = mapView.getTileBitmapDrawable().getGpsArea().calculatePointOnMap(hotSpot.getDisplayLocation(),
                mapView.getTileBitmapDrawable().getIntrinsicWidth(), mapView.getTileBitmapDrawable().getIntrinsicHeight(), 0f);
        float[] screen = {p.x, p.y};
        mapView.getImageMatrix().mapPoints(screen);
        long down = SystemClock.uptimeMillis();
        // A down and an up at the same point 50 ms apart make a tap; idling the main looper for
        // 400 ms then lets posted work run before the popup is looked for.
        mapView.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, screen[0], screen[1], 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, screen[0], screen[1], 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    static HotSpotDialog popup(MainActivity main, String id) {
        // Popups are dialog fragments tagged with the hotspot id; the result is null while none is
        // shown.
        return (HotSpotDialog) main.getSupportFragmentManager().findFragmentByTag(id);
    }

    /**
     * Depth-first search that returns the first WebView in child order, or null.
     */
    static WebView webView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = webView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The web view of the popup for the hotspot, once it is shown. */
    static WebView popupPage(MainActivity main, String id) {
        // Both the fragment and its dialog must exist before the dialog's view tree can be
        // searched.
        TestSupport.waitFor(() -> popup(main, id) != null && popup(main, id).getDialog() != null);
        return webView(popup(main, id).getDialog().getWindow().getDecorView());
    }

    @Test
    public void tappedMarkerOpensPopupWhoseLinksOpenThePageOrNavigateOrClose() throws Exception {
        MainActivity main = TestSupport.startMain().get();
        MapFragment map = openMap(main, "eg-kpi://map");
        TouchImageView mapView = mapView(map);

        tapMarker(mapView, "1");
        WebView popup = popupPage(main, "1");
        // The popup's base URL names the hotspot and the language.
        assertTrue(shadowOf(popup).getLastLoadDataWithBaseURL().baseUrl.endsWith("/web/?name=1&lang=de"));
        assertTrue(html(popup).contains("Mehr erfahren"));
        assertFalse(popup.getSettings().getAllowUniversalAccessFromFileURLs());
        // Following a page link dismisses the popup and shows that page.
        tap(popup, page("zuckerbergtor.html"));
        assertNull(popup(main, "1"));
        assertTrue(html(currentPage(main)).contains("<h1>Zuckerbergtor</h1>"));

        // Back shows the map again; fragment and view are fetched anew, and its hotspots are
        // awaited before the next tap.
        main.onBackPressed();
        map = TestSupport.current(main, MapFragment.class);
        mapView = mapView(map);
        TestSupport.waitFor(() -> mapView(TestSupport.current(main, MapFragment.class)).getHotspots() != null);
        tapMarker(mapView, "1");
        // A navigateTo link without an id navigates to the popup's own hotspot, and the target
        // label names it.
        tap(popupPage(main, "1"), "eg-kpi://navigateTo");
        assertTrue(mapView.isNavigating());
        assertEquals("Ziel: Zuckerbergtor", ((TextView) map.getView().findViewById(R.id.tv_ziel)).getText().toString());

        tapMarker(mapView, "21");
        // The close link only dismisses the popup.
        tap(popupPage(main, "21"), "eg-kpi://close");
        assertNull(popup(main, "21"));
    }

    @Test
    public void popupLinkFromTheCarolingianMapKeepsItsQuery() throws Exception {
        MainActivity main = TestSupport.startMain().get();
        // A page link tapped from the Carolingian map keeps its own lang=en query and gains the
        // map type.
        tapMarker(mapView(openMap(main, "eg-kpi://map?mapType=carolingian")), "2");
        tap(popupPage(main, "2"), page("aula.html?lang=en"));
        WebView shown = currentPage(main);
        assertTrue(shadowOf(shown).getLastLoadDataWithBaseURL().baseUrl.endsWith("/web/?lang=en&mapType=carolingian"));
    }

    @Test
    public void reachedHotspotOpensItsPopupAndSpeaksLeavingClosesIt() throws Exception {
        MainActivity main = TestSupport.startMain().get();
        // Text-to-speech is made ready first, so the pass text can be spoken when the hotspot is
        // reached.
        TextToSpeech tts = TestSupport.ttsReady();
        TouchImageView mapView = mapView(openMap(main, "eg-kpi://map"));

        // A location at hotspot 1 opens its popup, marked in the URL as counted and triggered, and
        // speaks the pass text.
        TestSupport.deliverLocation(mapView, 49.97662, 8.05962);
        WebView popup = popupPage(main, "1");
        assertTrue(shadowOf(popup).getLastLoadDataWithBaseURL().baseUrl.endsWith("?name=1&lang=de&count=true&triggered=true"));
        assertEquals("Hier ist das Zuckerbergtor.", shadowOf(tts).getLastSpokenText());

        // A location roughly 250 m away: the popup is still open after 4 s and gone by 6 s.
        TestSupport.deliverLocation(mapView, 49.97500, 8.05720);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertNotNull(popup(main, "1"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(popup(main, "1"));
    }
}
