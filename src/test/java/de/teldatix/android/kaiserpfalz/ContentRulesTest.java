/*
 * Checks the app's content-driven rules without a running screen: which fragment each link opens,
 * placeholder translation, navigation and pass instruction keys, and the navigation graph built
 * from the installed content. It also covers map definitions, hotspots loaded from JSON files and
 * the slideshow's image choice by play time. Before each test, the content is installed and both
 * the configuration locale and MainActivity.LANG are set to German. Several tests write their own
 * JSON into the content folders first and then load it through MapUtils.
 */
package de.teldatix.android.kaiserpfalz;

import static org.junit.Assert.*;

import android.content.Context;
import android.location.Location;
import android.net.Uri;

import de.teldatix.android.eyeguidemap.lib.graphic.MapDefinition;
import de.teldatix.android.eyeguidemap.lib.location.HotSpot;
import de.teldatix.android.eyeguidemap.lib.navigation.Edge;
import de.teldatix.android.eyeguidemap.lib.navigation.LocationGraph;
import de.teldatix.android.eyeguidemap.lib.navigation.LocationVertex;
import de.teldatix.android.kaiserpfalz.fragments.BlendFragment;
import de.teldatix.android.kaiserpfalz.fragments.ImageViewPagerFragment;
import de.teldatix.android.kaiserpfalz.fragments.MapFragment;
import de.teldatix.android.kaiserpfalz.fragments.MediaFragment;
import de.teldatix.android.kaiserpfalz.fragments.WebFragment;
import de.teldatix.android.kaiserpfalz.util.Cache;
import de.teldatix.android.kaiserpfalz.util.FragmentUtil;
import de.teldatix.android.kaiserpfalz.util.MapUtils;
import de.teldatix.android.kaiserpfalz.util.SDCard;
import de.teldatix.android.kaiserpfalz.util.Util;

import java.io.FileWriter;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ContentRulesTest {

    /**
     * The application context whose configuration locale the set-up method switches to German.
     */
    private Context context;

    @Before
    public void germanContent() throws Exception {
        TestSupport.installContent();
        context = RuntimeEnvironment.getApplication();
        context.getResources().getConfiguration().locale = Locale.GERMAN;
        MainActivity.LANG = "de";
    }

    private static float distance(LocationVertex a, LocationVertex b) {
        // Metres, from Location.distanceBetween; this is the reference against which edge weights
        // and route distances are compared.
        float[] result = new float[1];
        Location.distanceBetween(a.getLatitude(), a.getLongitude(), b.getLatitude(), b.getLongitude(), result);
        return result[0];
    }

    @Test
    public void fragmentForEachKindOfLink() {
        // Each link host selects a fragment type, and a relative html link opens a web fragment;
        // the close link and a file link give null.
        assertTrue(FragmentUtil.getFragmentForUri(Uri.parse("eg-kpi://play?format=mp3&stationId=1")) instanceof MediaFragment);
        assertTrue(FragmentUtil.getFragmentForUri(Uri.parse("eg-kpi://map?mapType=pop")) instanceof MapFragment);
        // The id of a navigateTo link reaches the new fragment as its "navigateTo" string
        // argument.
        assertEquals("15", FragmentUtil.getFragmentForUri(Uri.parse("eg-kpi://navigateTo?id=15")).getArguments().getString("navigateTo"));
        assertTrue(FragmentUtil.getFragmentForUri(Uri.parse("eg-kpi://blend?id=aula")) instanceof BlendFragment);
        assertTrue(FragmentUtil.getFragmentForUri(Uri.parse("eg-kpi://gallery?id=pfalz&index=0")) instanceof ImageViewPagerFragment);
        assertTrue(FragmentUtil.getFragmentForUri(Uri.parse("museum.html?lang=en")) instanceof WebFragment);
        assertNull(FragmentUtil.getFragmentForUri(Uri.parse("eg-kpi://close")));
        assertNull(FragmentUtil.getFragmentForUri(Uri.parse("file:///sdcard/plan.pdf")));
    }

    @Test
    public void placeholdersTakeTheLanguagesStringOrTheirKey() {
        // Every {{key}} is replaced wherever it occurs, here welcome twice, and a key with no
        // string is replaced by the bare key text.
        assertEquals("<h1>Willkommen in der Kaiserpfalz</h1><p>unbekannt</p><i>Willkommen in der Kaiserpfalz</i>",
                Util.translateHtml(context, "<h1>{{welcome}}</h1><p>{{unbekannt}}</p><i>{{welcome}}</i>"));
        // Only LANG changes here while the context's locale stays German, yet the English string
        // is used.
        MainActivity.LANG = "en";
        assertEquals("Welcome to the Imperial Palace", Util.translateHtml(context, "{{welcome}}"));
        // An unknown key comes back as itself from getString as well.
        assertEquals("unbekannt", Util.getString(context, "unbekannt", 5));
    }

    @Test
    public void instructionKeysAlongARoute() {
        // Builds the cached navigation graph before any instruction is asked for.
        Cache.INSTANCE.getGraph();
        // the goal, with the places-of-power and reconstruction variant where there is one
        assertEquals("goal_5", MapUtils.getNavigationInstruction(context, "5", Arrays.asList("5"), MapFragment.MapType.DEFAULT));
        assertEquals("goal_4", MapUtils.getNavigationInstruction(context, "4", Arrays.asList("4"), MapFragment.MapType.CAROLINGIAN));
        assertEquals("goal_4_2", MapUtils.getNavigationInstruction(context, "4", Arrays.asList("4"), MapFragment.MapType.RECO));
        // Node 33 has no goal text, so no instruction is found.
        assertNull(MapUtils.getNavigationInstruction(context, "33", Arrays.asList("33"), MapFragment.MapType.DEFAULT));
        // the next two nodes that are not smoothing nodes, or the next one alone
        assertEquals("2_10_5", MapUtils.getNavigationInstruction(context, "2", Arrays.asList("2", "3", "10", "5"), MapFragment.MapType.DEFAULT));
        // After 10 only the goal remains, so the key has two parts.
        assertEquals("10_5", MapUtils.getNavigationInstruction(context, "10", Arrays.asList("10", "5"), MapFragment.MapType.DEFAULT));

        // The same node gives a different pass text per map type: the places-of-power map names
        // the throne hall, the default map the Aula regia.
        assertEquals("Hier stand der Thronsaal.", MapUtils.getPassInstruction(context, "4", MapFragment.MapType.POP));
        assertEquals("Hier stand die Aula regia.", MapUtils.getPassInstruction(context, "4", MapFragment.MapType.DEFAULT));
        assertEquals("Hier ist das Zuckerbergtor.", MapUtils.getPassInstruction(context, "5", MapFragment.MapType.RECO));
    }

    @Test
    public void instructionsBeforeTheGraphIsBuiltAndInALanguageWithoutThem() {
        // no map has built the graph yet
        ReflectionHelpers.setField(Cache.INSTANCE, "graph", null);
        // With no cached graph the same key comes back, smoothing node 3 still skipped.
        assertEquals("2_10_5", MapUtils.getNavigationInstruction(context, "2", Arrays.asList("2", "3", "10", "5"), MapFragment.MapType.DEFAULT));
        // LANG is still "de" and only the configuration locale turns French, yet the pass text is
        // missing, so that lookup follows the locale.
        context.getResources().getConfiguration().locale = Locale.FRENCH;
        assertNull(MapUtils.getPassInstruction(context, "4", MapFragment.MapType.DEFAULT));
    }

    @Test
    public void graphEdgeToAnUnknownNodeIsLeftOut() throws Exception {
        // Replaces the content's graph definition; node 1 lists node 99, which no entry defines.
        try (FileWriter writer = new FileWriter(SDCard.INSTANCE.getDefFile("graphDef.json"))) {
            writer.write("{\"1\": {\"longitude\": 8.057, \"latitude\": 49.975, \"adjacentNodes\": [\"2\", \"99\"]},"
                    + " \"2\": {\"longitude\": 8.058, \"latitude\": 49.975, \"adjacentNodes\": [\"1\"]}}");
        }
        LocationGraph graph = MapUtils.buildNavigationGraph();
        // Only the edge to node 2 is kept.
        assertEquals(1, graph.findNode("1").getAdjacencies().size());
        // 0.001 degrees of longitude at 49.975 degrees north is about 111 km × cos 49.975° × 0.001
        // ≈ 72 m, so a weight above 70 shows that weights are distances in metres.
        assertTrue(graph.findEdge("1", "2").getWeight() > 70);
    }

    @Test
    public void navigationGraphFromTheContent() {
        LocationGraph graph = MapUtils.buildNavigationGraph();
        assertEquals(7, graph.getVertexes().size());
        LocationVertex one = (LocationVertex) graph.findNode("1");
        LocationVertex two = (LocationVertex) graph.findNode("2");
        Edge edge = graph.findEdge("1", "2");
        // The edge weight equals the geodesic distance between its ends to within a millimetre.
        assertEquals(distance(one, two), edge.getWeight(), 1e-3);
        assertTrue(edge.getWeight() > 70 && edge.getWeight() < 80);
        assertEquals(6, one.getBuffer());
        assertEquals(8, ((LocationVertex) graph.findNode("10")).getBuffer());
        assertTrue(graph.findNode("3").isSmoothingNode());
        assertFalse(graph.findNode("2").isSmoothingNode());

        Location atOne = one.getLocation();
        // Starting at node 1's own location with a route of just node 1 gives 0.
        assertEquals(0, MapUtils.calculateDistance(atOne, Arrays.asList("1")));
        // The expected value is the distance from the location to the first route node plus the
        // distance to each following node, truncated to whole metres.
        assertEquals((int) (distance(one, two) + distance(two, (LocationVertex) graph.findNode("3"))),
                MapUtils.calculateDistance(atOne, Arrays.asList("2", "3")));
        // Without a location the distance is 0.
        assertEquals(0, MapUtils.calculateDistance(null, Arrays.asList("2", "3")));
    }

    @Test
    public void mapsFromTheContent() {
        List<MapDefinition> maps = MapUtils.loadMaps();
        assertEquals(2, maps.size());
        // The test takes the map with id kaiser whichever of the two positions it holds.
        MapDefinition kaiser = maps.get(0).getId().equals("kaiser") ? maps.get(0) : maps.get(1);
        // The tile file name carries the two array indices in the same order, so kaiser_1_0 sits
        // at [1][0].
        assertEquals(SDCard.INSTANCE.getImageFile("maps/kaiser_1_0.png"), kaiser.getTilesFiles()[1][0]);
        assertEquals(2, kaiser.getTilesFiles()[0].length);
        // loadMaps names the tile files but leaves the tile bitmaps unloaded.
        assertNull(kaiser.getTiles());
        // The GPS area includes longitude 8.0580 at that latitude but not 8.0610.
        assertTrue(kaiser.getGpsArea().containsCoordinate(49.9755, 8.0580, 0f));
        assertFalse(kaiser.getGpsArea().containsCoordinate(49.9755, 8.0610, 0f));
    }

    @Test
    public void hotspotsWithMarkersByCategory() throws Exception {
        // Writes an extra hotspot file into the German content folder, with a category given under
        // "time".
        try (FileWriter writer = new FileWriter(SDCard.INSTANCE.getDefFile("de/hotspots_test.json"))) {
            writer.write("{\"7\": {\"title\": \"Römerweg\", \"displayPoint\": [49.975, 8.058],"
                    + " \"coordinates\": [[49.975, 8.058, 10], [49.976, 8.059, 5]], \"time\": \"roman\"}}");
        }
        // The file is loaded by its bare name and found in the folder of the current language, de.
        HotSpot roman = MapUtils.loadHotspots(context, "hotspots_test.json").get(0);
        // This hotspot draws no marker, has no marker bitmap and is tied to no graph node.
        assertFalse(roman.isDrawMarker());
        assertNull(roman.getMarkerBitmap());
        assertNull(roman.getRelatedGraphNodeId());
        // The point is 0.00002 degrees of latitude and 0.00001 of longitude from the second
        // coordinate, about 2.3 m, and counts as near.
        assertTrue(roman.isNearTo(location(49.97602, 8.05901)));

        List<HotSpot> hotSpots = MapUtils.loadHotspots(context, "hotspots.json");
        assertEquals(3, hotSpots.size());
        for (HotSpot hotSpot : hotSpots) {
            assertTrue(hotSpot.isDrawMarker());
        }
        // The content's hotspot 1 on the default map is the Zuckerbergtor, tied to graph node 5
        // and drawn with a marker bitmap.
        HotSpot gate = MapUtils.findHotSpotForId(context, "1", MapFragment.MapType.DEFAULT);
        assertEquals("Zuckerbergtor", gate.getName());
        assertEquals("5", gate.getRelatedGraphNodeId());
        assertEquals(0xFF4CAF50, gate.getMarkerBitmap().getPixel(24, 24));
        // For vertex 4 on the places-of-power map the hotspot found is a UrlHotSpot whose URL
        // carries mapType=pop.
        assertEquals("aula.html?mapType=pop",
                ((UrlHotSpot) MapUtils.findHotSpotForVertex(context, "4", MapFragment.MapType.POP)).getUrl());
    }

    static Location location(double latitude, double longitude) {
        Location location = new Location("fused");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    @Test
    public void slideshowImageForThePlayTime() throws Exception {
        MediaFragment media = new MediaFragment();
        // The images are set by reflection, so no media needs to be loaded; their start times are
        // 0, 2 and 5.
        ReflectionHelpers.setField(media, "imageFiles",
                new JSONArray("[{\"time\": 0}, {\"time\": 2}, {\"time\": 5}]"));
        // The expected index is the last image whose start time has been reached. At 0 with no
        // current image (-1) that is image 0, at 2.5 it is image 1, and at 9, past every start, it
        // is the last image, 2.
        assertEquals(0, media.findNextImage(0f, -1));
        assertEquals(1, media.findNextImage(2.5f, 0));
        assertEquals(2, media.findNextImage(9f, 1));
        // seeking back searches again from the first image
        assertEquals(1, media.findNextImage(3f, 2));
    }
}
