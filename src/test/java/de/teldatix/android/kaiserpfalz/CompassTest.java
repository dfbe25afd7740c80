/*
 * Checks in Robolectric that the map's rotate action turns compass rotation on and off and
 * recolours its icon, and that sensor events become the map's azimuth. Before the map opens, the
 * device is given the compass feature and an accelerometer, a magnetometer and a gyroscope. A
 * gravity reading and a magnetic field reading are then sent, and the heading is read from the map
 * view after a draw.
 */
package de.teldatix.android.kaiserpfalz;

import static de.teldatix.android.kaiserpfalz.TestSupport.mapView;
import static de.teldatix.android.kaiserpfalz.TestSupport.openMap;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.ActionMenuView;
import androidx.core.content.ContextCompat;

import de.teldatix.android.eyeguidemap.lib.graphic.TouchImageView;
import de.teldatix.android.eyeguidemap.lib.location.RotationMode;
import de.teldatix.android.kaiserpfalz.fragments.MapFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CompassTest {

    /**
     * Reads the private tint of the icon's bitmap state by reflection, so the icon has to carry
     * that state. A null result means no tint is set.
     */
    private static ColorStateList tint(MenuItem item) {
        return ReflectionHelpers.getField(ReflectionHelpers.getField(item.getIcon(), "mBitmapState"), "mTint");
    }

    @Test
    public void rotateItemTurnsTheMapWithTheDeviceHeading() throws Exception {
        MainActivity main = TestSupport.startMain().get();
        // the device has a compass
        shadowOf(main.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS, true);
        // The sensors are registered before openMap, so the map is created on a device that
        // already reports them and the rotate item can be enabled.
        ShadowSensorManager sensors = shadowOf((SensorManager) main.getSystemService(Context.SENSOR_SERVICE));
        for (int type : new int[]{Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_GYROSCOPE}) {
            sensors.addSensor(ShadowSensor.newInstance(type));
        }
        MapFragment map = openMap(main, "eg-kpi://map");
        TouchImageView mapView = mapView(map);
        Menu menu = ((ActionMenuView) map.getView().findViewById(R.id.toolbar_bottom)).getMenu();
        MenuItem rotate = menu.findItem(R.id.action_rotate);
        assertTrue(rotate.isEnabled());

        // The first selection switches to rotation by direction only and tints the icon in the
        // secondary colour.
        menu.performIdentifierAction(R.id.action_rotate, 0);
        assertEquals(RotationMode.ONLY_DIRECTION, mapView.getRotationMode());
        assertEquals(ContextCompat.getColor(main, R.color.secondary), tint(rotate).getDefaultColor());

        // held flat, the top of the device facing east: magnetic north lies to its left
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)).setValues(new float[]{0, 0, 9.81f}).build());
        // With gravity along +z only the x and y parts of the field set the heading. An x of -30
        // and a y of 0 put north exactly on the device's -x axis, which gives the 90 degree
        // azimuth checked below to within half a degree; the z part of -40 does not turn it.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD)).setValues(new float[]{-30, 0, -40}).build());
        MapTest.draw(mapView);
        assertEquals(90, mapView.getAzimuth(), 0.5);

        // A second selection turns rotation off and removes the tint.
        menu.performIdentifierAction(R.id.action_rotate, 0);
        assertEquals(RotationMode.NOTHING, mapView.getRotationMode());
        assertNull(tint(rotate));
    }
}
