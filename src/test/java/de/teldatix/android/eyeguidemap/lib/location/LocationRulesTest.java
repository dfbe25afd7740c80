/*
 * Runs Robolectric tests of the location rules. They cover GpsArea containment and its pixel
 * mapping and inverse for either corner order, and hotspot trigger ranges. They check the reach
 * and leave events of LocationManager and the choice between two fixes in Util.getBetterLocation.
 * They also test the MathUtils helpers for log2 levels, turned geo points and long distances, and
 * polygon hit tests with ClickableArea.
 */
package de.teldatix.android.eyeguidemap.lib.location;

import static org.junit.Assert.*;

import android.graphics.Point;
import android.graphics.PointF;
import android.location.Location;

import de.teldatix.android.eyeguidemap.lib.util.MathUtils;
import de.teldatix.android.eyeguidemap.lib.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocationRulesTest {

    /**
     * Builds a fix from a provider, a position, a time in milliseconds and an accuracy in metres.
     */
    private static Location location(String provider, double latitude, double longitude, long time, float accuracy) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(time);
        location.setAccuracy(accuracy);
        return location;
    }

    private static Location location(double latitude, double longitude) {
        // A gps fix with time and accuracy 0, for tests that read only the position.
        return location("gps", latitude, longitude, 0, 0);
    }

    @Test
    public void gpsAreaContainsAndPlacesPointsInEitherOrder() {
        // The same box of 8.0 to 8.5 east by 50.0 to 50.5 north, given once with 50.5 first and
        // once with 50.0 first.
        GpsArea northFirst = new GpsArea(8.0, 50.5, 8.5, 50.0);
        GpsArea southFirst = new GpsArea(8.0, 50.0, 8.5, 50.5);
        for (GpsArea area : new GpsArea[]{northFirst, southFirst}) {
            // The centre lies inside with a null rotation; 50.6 lies north of the box.
            assertTrue(area.containsCoordinate(50.25, 8.25, null));
            assertFalse(area.containsCoordinate(50.6, 8.25, 0f));
        }
        // a corner point turned with the map falls outside, the centre stays inside
        assertTrue(northFirst.containsCoordinate(50.49, 8.49, 0f));
        assertFalse(northFirst.containsCoordinate(50.49, 8.49, 30f));
        assertTrue(northFirst.containsCoordinate(50.25, 8.25, 30f));

        // y grows downwards: towards the north on a map whose north is up
        assertEquals(new Point(200, 300), northFirst.calculatePointOnMap(location(50.125, 8.25), 400, 400, null));
        // With 50.0 given first, y counts from that edge instead: 100.
        assertEquals(new Point(200, 100), southFirst.calculatePointOnMap(location(50.125, 8.25), 400, 400, null));
        // A null location gives no point.
        assertNull(northFirst.calculatePointOnMap(null, 400, 400, null));
        // and from the pixel back to the position
        for (GpsArea area : new GpsArea[]{northFirst, southFirst}) {
            Point pixel = area.calculatePointOnMap(location(50.125, 8.375), 400, 400, null);
            // The round trip returns the position within 1e-9 degrees. 8.375 maps to x 300 and
            // 50.125 to y 300 or 100, all whole pixels, so no rounding is involved.
            Location back = area.convertPixelLocationToGpsLocation(pixel.x, pixel.y, 400, 400);
            assertEquals(50.125, back.getLatitude(), 1e-9);
            assertEquals(8.375, back.getLongitude(), 1e-9);
        }
    }

    @Test
    public void hotspotIsNearWithinTheRangeOfAnyTriggerPosition() {
        HotSpot hotSpot = new HotSpot(1, "1", 50.0, 8.0);
        // Without trigger positions a hotspot is near nothing, not even its own coordinates.
        assertFalse(hotSpot.isNearTo(location(50.0, 8.0)));
        hotSpot.addTriggerPosition(50.0, 8.0, 10);
        hotSpot.addTriggerPosition(50.001, 8.0, 20);
        // 50.00005 is about 5.6 m from the first trigger, inside its 10 m; 50.00115 is about 16.7
        // m from the second, inside its 20 m.
        assertTrue(hotSpot.isNearTo(location(50.00005, 8.0)));
        assertTrue(hotSpot.isNearTo(location(50.00115, 8.0)));
        // 50.0005 is about 56 m from both triggers, outside both ranges.
        assertFalse(hotSpot.isNearTo(location(50.0005, 8.0)));
        // A null location is never near.
        assertFalse(hotSpot.isNearTo(null));
    }

    @Test
    public void locationManagerReportsEachReachAndLeaveOnce() {
        LocationManager manager = new LocationManager(RuntimeEnvironment.getApplication());
        HotSpot hotSpot = new HotSpot(1, "1", 50.0, 8.0);
        hotSpot.addTriggerPosition(50.0, 8.0, 10);
        manager.setHotspots(Arrays.asList(hotSpot));
        List<String> events = new ArrayList<>();
        manager.setLocationListener(new LocationManager.LocationListener() {
            @Override
            public void onLocationUpdated(Location location) {
                events.add("at " + location.getLatitude());
            }

            @Override
            public void onHotspotReached(List<HotSpot> hotSpots) {
                // Guarded because a call may bring an empty list.
                if (!hotSpots.isEmpty()) {
                    events.add("reached " + hotSpots.get(0).getId());
                }
            }

            @Override
            public void onHotspotLeft(List<HotSpot> hotSpots) {
                if (!hotSpots.isEmpty()) {
                    events.add("left " + hotSpots.get(0).getId());
                }
            }
        });
        // The first fix lies on the trigger, and its reach is recorded before its location update.
        manager.onLocationChanged(location("fused", 50.0, 8.0, 1000, 5));
        manager.onLocationChanged(location("fused", 50.00001, 8.0, 2000, 5));
        // the same position again is no news
        manager.onLocationChanged(location("fused", 50.00001, 8.0, 3000, 5));
        // About 111 m north, outside the 10 m range, so the leave is recorded before that update.
        manager.onLocationChanged(location("fused", 50.001, 8.0, 4000, 5));
        // Reach and leave come once each, although the second fix is still in range, and the
        // repeated position gives no update.
        assertEquals(Arrays.asList("reached 1", "at 50.0", "at 50.00001", "left 1", "at 50.001"), events);
    }

    @Test
    public void betterLocationByAgeAccuracyAndProvider() {
        Location current = location("gps", 50, 8, 1000000, 20);
        // With one side null, the other is returned unchanged.
        assertSame(current, Util.getBetterLocation(current, null));
        assertSame(current, Util.getBetterLocation(null, current));
        // Just over two minutes newer wins even at 500 m accuracy.
        Location muchNewer = location("network", 50, 8, 1000000 + 121000, 500);
        assertSame(muchNewer, Util.getBetterLocation(muchNewer, current));
        // Just over two minutes older loses even at 1 m accuracy.
        Location muchOlder = location("gps", 50, 8, 1000000 - 121000, 1);
        assertSame(current, Util.getBetterLocation(muchOlder, current));
        // One second older but more accurate, 10 m against 20 m, wins.
        Location moreAccurate = location("network", 50, 8, 999000, 10);
        assertSame(moreAccurate, Util.getBetterLocation(moreAccurate, current));
        Location newerAsAccurate = location("network", 50, 8, 1001000, 20);
        assertSame(newerAsAccurate, Util.getBetterLocation(newerAsAccurate, current));
        // Newer and less accurate, 200 m against 20 m, wins from the same provider but loses from
        // another.
        Location newerLessAccurateSameProvider = location("gps", 50, 8, 1001000, 200);
        assertSame(newerLessAccurateSameProvider, Util.getBetterLocation(newerLessAccurateSameProvider, current));
        Location newerLessAccurateOtherProvider = location("network", 50, 8, 1001000, 200);
        assertSame(current, Util.getBetterLocation(newerLessAccurateOtherProvider, current));
        // At 260 m the fix loses even from the same provider, where 200 m still won.
        Location newerFarLessAccurate = location("gps", 50, 8, 1001000, 260);
        assertSame(current, Util.getBetterLocation(newerFarLessAccurate, current));
    }

    @Test
    public void mathOfLevelsAndTurnedPoints() {
        // floorLog2 rounds down (0.5 gives -1, 5 gives 2) and ceilLog2 rounds up (5 gives 3); an
        // exact power gives its exponent either way.
        assertEquals(-1, MathUtils.floorLog2(0.5f));
        assertEquals(2, MathUtils.floorLog2(5));
        assertEquals(3, MathUtils.floorLog2(8));
        assertEquals(0, MathUtils.ceilLog2(1));
        assertEquals(3, MathUtils.ceilLog2(5));
        assertEquals(3, MathUtils.ceilLog2(8));

        double[] center = {50.0, 8.0};
        double[] point = {50.001, 8.0};
        // Turning a point 0.001° north of the centre by 90 degrees brings it level with the centre
        // on its east. At 50° latitude, 0.001° of latitude spans about 0.001 / cos 50° ≈ 0.00156°
        // of longitude, hence the bounds 8.0014 to 8.0016.
        MathUtils.rotateGeoPoint(point, center, 90);
        assertEquals(50.0, point[0], 1e-5);
        assertTrue(point[1] > 8.0014 && point[1] < 8.0016);
        double[] unturned = {50.001, 8.0};
        // A zero angle leaves the point exactly as it was.
        MathUtils.rotateGeoPoint(unturned, center, 0);
        assertArrayEquals(new double[]{50.001, 8.0}, unturned, 0);

        // a long way measures as the platform measures it
        double[] distanceAndAzimuth = new double[2];
        // A long way, from 50 N 8 E to 40 N 3 W, must match Location.distanceBetween within half a
        // metre.
        MathUtils.calcDistanceAndAzimuth(new double[]{50.0, 8.0}, new double[]{40.0, -3.0}, distanceAndAzimuth);
        float[] expected = new float[1];
        Location.distanceBetween(50.0, 8.0, 40.0, -3.0, expected);
        assertEquals(expected[0], distanceAndAzimuth[0], 0.5);
    }

    @Test
    public void clickableAreaContainsPointsInsideItsPolygon() {
        // A right triangle with legs of 100 along both axes. (60, 60) lies beyond the hypotenuse x
        // + y = 100, and (-1, 50) lies left of the y axis.
        ClickableArea triangle = new ClickableArea("t", new PointF[]{new PointF(0, 0), new PointF(100, 0), new PointF(0, 100)});
        assertTrue(triangle.contains(new PointF(20, 20)));
        assertFalse(triangle.contains(new PointF(60, 60)));
        assertFalse(triangle.contains(new PointF(-1, 50)));
        // The expected centre (50, 50) is the middle of the 0 to 100 bounding box on both axes.
        assertEquals(new PointF(50, 50), triangle.getCenter());
    }
}
