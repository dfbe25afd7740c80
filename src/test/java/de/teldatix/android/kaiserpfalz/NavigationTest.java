/*
 * Robolectric tests of route guidance on the map. They open navigateTo addresses, or tap a
 * hotspot's navigate link, and then feed positions, mostly from WALK. They check the computed node
 * path, the distance text, the spoken instructions, the arrival behaviour and cancelling. The
 * TextToSpeech from TestSupport.ttsReady is checked through its shadow, which keeps every spoken
 * phrase in order. Positions are delivered only after the map is open, since deliverLocation works
 * on the map's TouchImageView.
 */
package de.teldatix.android.kaiserpfalz;

import static de.teldatix.android.kaiserpfalz.TestSupport.currentPage;
import static de.teldatix.android.kaiserpfalz.TestSupport.deliverLocation;
import static de.teldatix.android.kaiserpfalz.TestSupport.html;
import static de.teldatix.android.kaiserpfalz.TestSupport.mapView;
import static de.teldatix.android.kaiserpfalz.TestSupport.openMap;
import static de.teldatix.android.kaiserpfalz.TestSupport.tap;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.TextView;

import de.teldatix.android.eyeguidemap.lib.graphic.TouchImageView;
import de.teldatix.android.kaiserpfalz.fragments.MapFragment;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

    /** The walk from the museum over the fork and the well to the Zuckerbergtor. */
    private static final double[][] WALK = {{49.97455, 8.05657}, {49.97500, 8.05720}, {49.97565, 8.05800},
            {49.97590, 8.05830}, {49.97640, 8.05925}, {49.97660, 8.05960}};

    @Test
    public void routeIsDrawnSpokenAndEndsOnTheStationPage() throws Exception {
        MainActivity main = TestSupport.startMain().get();
        TextToSpeech tts = TestSupport.ttsReady();
        MapFragment map = openMap(main, "eg-kpi://navigateTo?id=1");
        TouchImageView mapView = mapView(map);
        // navigateTo?id=1 opens the map already navigating, with the target's name in tv_ziel.
        assertTrue(mapView.isNavigating());
        assertEquals("Ziel: Zuckerbergtor", ((TextView) map.getView().findViewById(R.id.tv_ziel)).getText().toString());

        // After the first fix, at the museum end of WALK, the node path, the edge path and the
        // info bar with its distance are expected.
        deliverLocation(mapView, WALK[0][0], WALK[0][1]);
        assertEquals(Arrays.asList("2", "3", "10", "5"), mapView.getCurrentPath());
        assertNotNull(mapView.getEdgeNavigationPath());
        assertEquals(View.VISIBLE, map.getView().findViewById(R.id.ll_nav_info).getVisibility());
        assertEquals("Entfernung: 316 m", ((TextView) map.getView().findViewById(R.id.tv_distance)).getText().toString());

        // The remaining five fixes pass the fork and the well; each instruction is spoken once,
        // four phrases in all with the arrival, and then the page of station 1 is shown.
        for (int i = 1; i < WALK.length; i++) {
            deliverLocation(mapView, WALK[i][0], WALK[i][1]);
        }
        assertEquals(Arrays.asList("Geh den Weg hinauf bis zur Gabelung.",
                "Halte dich an der Gabelung links und geh bis zum Brunnen.",
                "Geh am Brunnen vorbei zum Zuckerbergtor.",
                "Du stehst vor dem Zuckerbergtor."), shadowOf(tts).getSpokenTextList());
        assertTrue(html(currentPage(main)).contains("<h1>Zuckerbergtor</h1>"));
    }

    @Test
    public void wellPathLeadsToTheNearerOfItsTwoEnds() throws Exception {
        MainActivity main = TestSupport.startMain().get();
        TextToSpeech tts = TestSupport.ttsReady();
        TouchImageView mapView = mapView(openMap(main, "eg-kpi://map"));
        // near the east end (node 33) of the well path
        deliverLocation(mapView, 49.97530, 8.05860);
        // The popup's navigateTo link has no id, so the target is the hotspot whose popup it is;
        // the path is then only node 33, the end nearer the fix.
        HotSpotTest.tapMarker(mapView, "15");
        tap(HotSpotTest.popupPage(main, "15"), "eg-kpi://navigateTo");
        assertEquals(Arrays.asList("33"), mapView.getCurrentPath());

        // Reaching the well path opens its page and speaks the arrival line.
        deliverLocation(mapView, 49.97600, 8.05920);
        assertTrue(html(currentPage(main)).contains("<h1>Brunnenpfad</h1>"));
        assertEquals("Du bist am Brunnenpfad.", shadowOf(tts).getLastSpokenText());
    }

    @Test
    public void arrivalAtTheMuseumIsSpokenOnTheMap() throws Exception {
        MainActivity main = TestSupport.startMain().get();
        TextToSpeech tts = TestSupport.ttsReady();
        MapFragment map = openMap(main, "eg-kpi://map");
        TouchImageView mapView = mapView(map);
        // Starts at WALK's last point, near the Zuckerbergtor, and navigates to hotspot 21.
        deliverLocation(mapView, WALK[5][0], WALK[5][1]);
        HotSpotTest.tapMarker(mapView, "21");
        tap(HotSpotTest.popupPage(main, "21"), "eg-kpi://navigateTo");
        assertTrue(mapView.isNavigating());

        // Walks WALK backwards from index 4 down to 0.
        for (int i = WALK.length - 2; i >= 0; i--) {
            deliverLocation(mapView, WALK[i][0], WALK[i][1]);
        }
        // at the museum's graph node
        deliverLocation(mapView, 49.97450, 8.05650);
        // Arrival at the museum ends navigation and is spoken, but the same MapFragment stays
        // current, unlike the page shown on arrival at station 1.
        assertFalse(mapView.isNavigating());
        assertEquals("Du stehst vor dem Museum.", shadowOf(tts).getLastSpokenText());
        assertSame(map, TestSupport.current(main, MapFragment.class));
    }

    @Test
    public void cancelStopsNavigation() throws Exception {
        MainActivity main = TestSupport.startMain().get();
        MapFragment map = openMap(main, "eg-kpi://navigateTo?id=1");
        deliverLocation(mapView(map), WALK[0][0], WALK[0][1]);
        // Cancel clears the navigating flag and the edge path, and hides the info bar.
        map.getView().findViewById(R.id.iv_cancel).performClick();
        assertFalse(mapView(map).isNavigating());
        assertNull(mapView(map).getEdgeNavigationPath());
        assertEquals(View.GONE, map.getView().findViewById(R.id.ll_nav_info).getVisibility());
    }

    @Test
    public void instructionInThePageAddressIsSpoken() throws Exception {
        MainActivity main = TestSupport.startMain().get();
        TextToSpeech tts = TestSupport.ttsReady();
        // The instruction query parameter of the page address is turned into a spoken sentence
        // while the page is shown.
        main.loadUrl(Uri.parse("zuckerbergtor.html?instruction=pass_5"), true);
        assertTrue(html(currentPage(main)).contains("<h1>Zuckerbergtor</h1>"));
        assertEquals("Hier ist das Zuckerbergtor.", shadowOf(tts).getLastSpokenText());
    }
}
