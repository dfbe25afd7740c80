/*
 * Feeds SensorListener with built sensor events and records the azimuth it reports. The azimuth
 * starts as NaN so that a missing report shows. The single test checks three things: nothing is
 * reported before start or after stop, the gyroscope turns the heading, and each absolute reading
 * pulls it back.
 */
package de.teldatix.android.eyeguidemap.lib.graphic;

import static org.junit.Assert.*;

import android.hardware.Sensor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class SensorListenerTest {

    private final float[] azimuth = {Float.NaN};
    private final SensorListener listener = new SensorListener((rotation, geomagnetic, angles) -> azimuth[0] = angles[0]);

    private void event(int type, long timestamp, float... values) {
        listener.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(ShadowSensor.newInstance(type))
                .setTimestamp(timestamp).setValues(values).build());
    }

    /** Held flat, top to the north. */
    private void headingNorth() {
        // Gravity along +z and a field along +y pointing down give the rotation of a flat device
        // facing north, azimuth 0.
        event(Sensor.TYPE_ACCELEROMETER, 0, 0, 0, 9.81f);
        event(Sensor.TYPE_MAGNETIC_FIELD, 0, 0, 30, -40);
    }

    @Test
    public void gyroscopeTurnsTheHeadingAndTheCompassPullsItBack() {
        headingNorth();
        // The listener has not been started, so both readings are ignored.
        assertTrue(Float.isNaN(azimuth[0]));

        listener.startFusedOrientation();
        headingNorth();
        assertEquals(0, azimuth[0], 1e-4);
        // turning clockwise, seen from above, at a quarter turn per second for a second
        event(Sensor.TYPE_GYROSCOPE, 1000000000L, 0, 0, (float) -Math.PI / 2);
        event(Sensor.TYPE_GYROSCOPE, 2000000000L, 0, 0, (float) -Math.PI / 2);
        assertEquals(Math.PI / 2, azimuth[0], 1e-4);
        headingNorth();
        // Both the accelerometer and the magnetometer reading refresh the absolute orientation,
        // and each keeps 0.98 of the gap to north: π/2 × 0.98 × 0.98.
        assertEquals(0.98 * 0.98 * Math.PI / 2, azimuth[0], 1e-4);

        listener.stopFusedOrientation();
        azimuth[0] = Float.NaN;
        // After the stop, readings are ignored again and the stored readings are forgotten.
        headingNorth();
        assertTrue(Float.isNaN(azimuth[0]));
    }
}
