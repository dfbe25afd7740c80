/*
 * Runs Robolectric tests that drive the map view the way a user would. Each test starts from a 96
 * x 48 map of two resource tiles, with a listener that records area and space taps as strings in
 * events. The tests check tap hit-testing against clickable areas, marking and flashing, a
 * simulated walk along a pixel graph that crosses onto a second map, and whether the field-of-view
 * cone registers the compass listener, depending on the view's attachment and the cone switch.
 */
package de.teldatix.android.eyeguidemap.lib.graphic;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import de.teldatix.android.eyeguidemap.R;
import de.teldatix.android.eyeguidemap.lib.location.ClickableArea;
import de.teldatix.android.eyeguidemap.lib.location.GpsArea;
import de.teldatix.android.eyeguidemap.lib.location.NavigationAdapter;
import de.teldatix.android.eyeguidemap.lib.navigation.Edge;
import de.teldatix.android.eyeguidemap.lib.navigation.PixelGraph;
import de.teldatix.android.eyeguidemap.lib.navigation.PixelVertex;
import de.teldatix.android.eyeguidemap.lib.navigation.Vertex;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class MapLibraryTest {

    private Activity activity;
    private TouchImageView mapView;
    /**
     * Each callback the tests install appends one string here, so a single assertion compares the
     * whole ordered sequence.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * The simulation test adds a second map to this list after setup has handed it to the view.
     */
    private final List<MapDefinition> maps = new ArrayList<>();

    /** A map of two resource tiles side by side, 96 x 48 pixels, on a screen of its own. */
    @Before
    public void mapFromResourceTiles() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        mapView = new TouchImageView(activity);
        activity.setContentView(mapView);
        // Tiles are given [column][row], so two columns of one row each lie side by side; the GPS
        // area spans 8.0 to 8.002 east and 50.0 to 50.001 north.
        maps.add(new MapDefinition("plan",
                new int[][]{{R.drawable.ic_staufer}, {R.drawable.ic_ottonian}}, new GpsArea(8.0, 50.001, 8.002, 50.0), 0f));
        mapView.setMaps(maps);
        mapView.selectMapById("plan");
        mapView.startLocationUpdate();
        mapView.setHotspots(new ArrayList<>());
        // Lets whatever the setup calls posted to the main looper run before the view is reset to
        // its initial state.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        mapView.resetToInitialState();
        mapView.setMapListener(new MapAdapter() {
            @Override
            public void onAreaClicked(List<ClickableArea> selectedArea) {
                // Records only the first selected area; the tap test defines a single area.
                events.add("area " + selectedArea.get(0).getId());
            }

            @Override
            public void onSpaceClicked() {
                events.add("space");
            }
        });
    }

    private void draw() {
        // Draws into a throwaway bitmap of the view's size, which runs the view's drawing code
        // without a screen.
        mapView.draw(new Canvas(Bitmap.createBitmap(mapView.getWidth(), mapView.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    /** The user taps the screen where the map pixel is shown. */
    private void tap(float x, float y) {
        float[] screen = {x, y};
        // The image matrix maps map pixels to view coordinates, so callers give taps in map pixels
        // whatever the current zoom and pan.
        mapView.getImageMatrix().mapPoints(screen);
        long down = SystemClock.uptimeMillis();
        // A down and an up at the same point, 50 ms apart, make a tap.
        mapView.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, screen[0], screen[1], 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, screen[0], screen[1], 0));
        // Idling 400 ms outlasts the platform's double-tap timeout, so each tap is confirmed as a
        // single tap before the next one starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    @Test
    public void areasReportTapsAndAreMarkedWithPinsOrFlashed() throws Exception {
        // Two 48-pixel tiles side by side give 96 x 48.
        assertEquals(96, mapView.getTileBitmapDrawable().getIntrinsicWidth());
        assertEquals(48, mapView.getTileBitmapDrawable().getIntrinsicHeight());
        // A square that covers the left tile, map x from 0 to 48.
        ClickableArea left = new ClickableArea("left", new PointF[]{new PointF(0, 0), new PointF(48, 0),
                new PointF(48, 48), new PointF(0, 48)});
        mapView.setClickableAreas(new ArrayList<>(Collections.singletonList(left)));
        // (20, 20) lies in the square and reports the area; (70, 20) lies on the right tile,
        // outside every area, and reports space.
        tap(20, 20);
        tap(70, 20);
        assertEquals(Arrays.asList("area left", "space"), events);

        // The animation type and pin pivot are set before marking; the assertion below checks only
        // that the area is in the marked list.
        left.setAnimationType(ClickableArea.AnimationType.ANIMATION_TYPE_BOUNCE);
        left.setPinPivot(PinPivot.CENTER);
        mapView.markClickableArea(left);
        mapView.setFlashAreas(Collections.singletonList(left), Color.RED);
        draw();
        assertEquals(Collections.singletonList(left), mapView.getMarkedAreas());
        // the flash goes by in real time
        Thread.sleep(600);
        // This draw comes after the flash has run out, and the assertion below expects the flash
        // areas to be null by then.
        draw();
        assertNull(mapView.getFlashAreas());
    }

    @Test
    public void simulationWalksThePixelGraph() throws Exception {
        PixelVertex a = new PixelVertex("a", 0, 0);
        PixelVertex b = new PixelVertex("b", 40, 0);
        // the last node lies on another map
        PixelVertex c = new PixelVertex("c", 40, 30) {{ mapId = "ruins"; }};
        // The second map; c's mapId names it, so the walk changes maps on reaching c.
        maps.add(new MapDefinition("ruins", new int[][]{{R.drawable.ic_ottonian}}, new GpsArea(8.0, 50.001, 8.002, 50.0), 0f));
        // Each pair becomes one directed edge of weight 4, a to b and b to c; c has no outgoing
        // edge.
        for (PixelVertex[] pair : new PixelVertex[][]{{a, b}, {b, c}}) {
            Edge edge = new Edge(pair[0].getId(), pair[1].getId());
            edge.setWeight(4);
            pair[0].setAdjacencies(new ArrayList<>(Collections.singletonList(edge)));
        }
        mapView.setSimulationGraph(new PixelGraph(Arrays.<Vertex>asList(a, b, c)));
        mapView.setNavigationListener(new NavigationAdapter() {
            @Override
            public void onNodeReached(List<String> pathLeft, Vertex vertex) {
                events.add(vertex.getId() + " " + pathLeft);
            }

            @Override
            public void onMapChange(Vertex vertex) {
                events.add("map " + mapView.getCurrentMapId());
            }
        });
        // Sets the pace of the walk relative to the edge weights; the position 250 ms in is
        // checked below.
        mapView.setDurationPerMeter(100);
        mapView.startNavigationSimulation("a", "c");
        assertTrue(mapView.isSimulatingNavigation());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        // After 250 ms the walker has moved 30 pixels along the a to b edge, which runs along x
        // from 0 to 40.
        assertEquals(30, mapView.getCurrentSimPos().x);
        assertNotNull(mapView.getSimPath());
        // a pause holds it until it is resumed
        mapView.pauseNavigationSimulation();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(30, mapView.getCurrentSimPos().x);
        mapView.resumeNavigationSimulation();

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Reaching b reports the path still ahead, [c]. The map then changes to ruins, c is
        // reported with a null path left, and the simulation has ended.
        assertEquals(Arrays.asList("b [c]", "map ruins", "c null"), events);
        assertFalse(mapView.isSimulatingNavigation());

        // once more, passing a smoothing node without a word
        events.clear();
        b.setIsSmoothingNode(true);
        mapView.startNavigationSimulation("a", "c");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Only the arrival at c is reported this time: neither b nor a map change.
        assertEquals(Collections.singletonList("c null"), events);
    }

    @Test
    public void fieldOfViewConeListensToTheCompass() {
        // A freshly built view, not the one from setup, starts with no rotation.
        assertEquals(0f, new TouchImageView(activity).getMapRotation(), 0f);
        SensorManager sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager sensors = shadowOf(sensorManager);
        // The shadow sensor manager offers only the sensors added to it, so a magnetometer is
        // added before the cone is switched on.
        Sensor magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        sensors.addSensor(magnetometer);
        Location location = new Location("fused");
        location.setLatitude(50.0005);
        location.setLongitude(8.001);
        // The centre of the map's GPS area.
        mapView.setLocationManually(location);
        mapView.setShowLocationOnMap(true);

        mapView.setShowFOV(true);
        // Switching the cone on registers exactly one sensor listener.
        assertEquals(1, sensors.getListeners().size());
        // Calls the registered listener as the platform would on an accuracy change; the view then
        // reports the same value.
        sensors.getListeners().get(0).onAccuracyChanged(magnetometer, SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM);
        assertEquals(SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM, mapView.getCompassAccuracy());
        draw();
        // a view taken off the screen stops listening until it is back
        ((ViewGroup) mapView.getParent()).removeView(mapView);
        assertTrue(sensors.getListeners().isEmpty());
        activity.setContentView(mapView);
        assertEquals(1, sensors.getListeners().size());
        // Switching the cone off while the view is attached unregisters the listener as well.
        mapView.setShowFOV(false);
        assertTrue(sensors.getListeners().isEmpty());
    }
}
