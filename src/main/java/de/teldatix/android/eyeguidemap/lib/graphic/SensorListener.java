package de.teldatix.android.eyeguidemap.lib.graphic;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Works out the device's azimuth, pitch and roll (radians, as {@link SensorManager#getOrientation}
 * gives them) while started. Accelerometer and magnetometer give the absolute orientation; between
 * their readings the gyroscope turns it on, and each new reading pulls the result back towards
 * the absolute one, so it stays smooth without drifting.
 */
public class SensorListener implements SensorEventListener {

    public interface OrientationListener {
        void updateOrientation(float[] rotationMatrix, float[] geomagnetic, float[] orientationAngles);
    }

    public interface AccuracyListener {
        void onAccuracyChanged(short accuracy);
    }

    /**
     * Share of the gyroscope-turned orientation when a new absolute reading comes in; without a
     * gyroscope each reading is taken as it is.
     */
    private static final float FILTER_COEFFICIENT = 0.98f;
    /**
     * Sensor event timestamps are in nanoseconds.
     */
    private static final float NS_TO_S = 1.0f / 1000000000.0f;

    private final OrientationListener orientationListener;
    private AccuracyListener accuracyListener;

    private final float[] gravity = new float[3];
    private final float[] geomagnetic = new float[3];
    private final float[] rotationMatrix = new float[9];
    private final float[] absoluteOrientation = new float[3];
    private final float[] fusedOrientation = new float[3];
    private boolean hasGravity;
    private boolean hasGeomagnetic;
    private boolean hasOrientation;
    private boolean hasGyroscope;
    private long lastGyroscopeTimestamp;
    private boolean started;

    public SensorListener(OrientationListener orientationListener) {
        this.orientationListener = orientationListener;
    }

    public void setAccuracyListener(AccuracyListener accuracyListener) {
        this.accuracyListener = accuracyListener;
    }

    public void startFusedOrientation() {
        started = true;
    }

    /**
     * Stops reporting and forgets the orientation, so a restart begins from fresh readings.
     */
    public void stopFusedOrientation() {
        started = false;
        hasGravity = false;
        hasGeomagnetic = false;
        hasOrientation = false;
        hasGyroscope = false;
        lastGyroscopeTimestamp = 0;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Events before startFusedOrientation or after a stop are dropped, so no stale reading is
        // kept.
        if (!started) {
            return;
        }
        switch (event.sensor.getType()) {
            case Sensor.TYPE_ACCELEROMETER:
                // Copied because the platform may reuse event.values for later events.
                System.arraycopy(event.values, 0, gravity, 0, 3);
                hasGravity = true;
                updateAbsoluteOrientation();
                break;
            case Sensor.TYPE_MAGNETIC_FIELD:
                System.arraycopy(event.values, 0, geomagnetic, 0, 3);
                hasGeomagnetic = true;
                updateAbsoluteOrientation();
                break;
            case Sensor.TYPE_GYROSCOPE:
                turnByGyroscope(event);
                break;
            default:
                return;
        }
        // Nothing is reported until accelerometer and magnetometer together have yielded a
        // rotation matrix.
        if (hasOrientation) {
            orientationListener.updateOrientation(rotationMatrix, geomagnetic, fusedOrientation);
        }
    }

    private void updateAbsoluteOrientation() {
        // getRotationMatrix returns false when the readings give no rotation, for example in free
        // fall. The last orientation then stands.
        if (!hasGravity || !hasGeomagnetic
                || !SensorManager.getRotationMatrix(rotationMatrix, null, gravity, geomagnetic)) {
            return;
        }
        SensorManager.getOrientation(rotationMatrix, absoluteOrientation);
        for (int i = 0; i < 3; i++) {
            if (hasOrientation && hasGyroscope) {
                // Blended only once the gyroscope has turned the orientation. The difference is
                // wrapped so the pull takes the short way: fused 3.1, absolute -3.1 gives +0.083,
                // not -6.2. With fused π/2 and absolute 0, the result is 0.98·π/2.
                fusedOrientation[i] = wrap(fusedOrientation[i]
                        + (1 - FILTER_COEFFICIENT) * wrap(absoluteOrientation[i] - fusedOrientation[i]));
            } else {
                fusedOrientation[i] = absoluteOrientation[i];
            }
        }
        hasOrientation = true;
    }

    /**
     * Angular speeds are counter-clockwise about the device axes; azimuth turns about -z, pitch
     * about x and roll about y, which holds for a device held near flat.
     */
    private void turnByGyroscope(SensorEvent event) {
        // The first gyroscope event only records its timestamp, since there is no dt yet. A
        // timestamp of 0 reads as no previous event.
        if (hasOrientation && lastGyroscopeTimestamp != 0) {
            final float dt = (event.timestamp - lastGyroscopeTimestamp) * NS_TO_S;
            fusedOrientation[0] = wrap(fusedOrientation[0] - event.values[2] * dt);
            fusedOrientation[1] = wrap(fusedOrientation[1] + event.values[0] * dt);
            fusedOrientation[2] = wrap(fusedOrientation[2] + event.values[1] * dt);
            hasGyroscope = true;
        }
        // Kept even before an orientation exists, so the first turn spans only from the previous
        // gyroscope event.
        lastGyroscopeTimestamp = event.timestamp;
    }

    private static float wrap(float angle) {
        // Brings the angle into (-π, π].
        while (angle > Math.PI) {
            angle -= 2 * Math.PI;
        }
        while (angle <= -Math.PI) {
            angle += 2 * Math.PI;
        }
        return angle;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        if (sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD && accuracyListener != null) {
            // Only the magnetometer's accuracy is passed on. The platform's status constants fit
            // in a short.
            accuracyListener.onAccuracyChanged((short) accuracy);
        }
    }
}
