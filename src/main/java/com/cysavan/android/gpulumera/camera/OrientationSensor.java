/*
 * Turns accelerometer readings into move events. register subscribes at the normal rate, and the
 * first reading after each registration becomes the reference. A reading whose Euclidean distance
 * from the reference exceeds MOVE_THRESHOLD replaces the reference and fires onMove unless the
 * sensor is locked. Locking only gates the callback; the reference still follows moves.
 */
package com.cysavan.android.gpulumera.camera;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Watches the accelerometer and reports a move when the gravity vector drifts from the one taken
 * at the last calibration. While locked, moves are not reported.
 */
public class OrientationSensor implements SensorEventListener {

    public interface OnMoveListener {
        void onMove();
    }

    // m/s^2 of drift from the calibrated vector that counts as a move
    private static final float MOVE_THRESHOLD = 1.5f;

    private final SensorManager sensorManager;
    private OnMoveListener listener;
    /**
     * Latest reading (x, y, z), overwritten by each event.
     */
    private final float[] current = new float[3];
    private final float[] reference = new float[3];
    /**
     * calibrate does nothing until at least one reading has arrived.
     */
    private boolean hasValues;
    private boolean calibrated;
    private boolean locked;

    public OrientationSensor(SensorManager sensorManager) {
        this.sensorManager = sensorManager;
    }

    public void register() {
        if (sensorManager == null) {
            return;
        }
        // Without an accelerometer no events arrive, so no move is ever reported.
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (sensor != null) {
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    public void unregister() {
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }
        // The next reading after registering again becomes the new reference. hasValues stays set,
        // so calling calibrate first uses the last reading of the old session.
        calibrated = false;
    }

    public void setOnMoveListener(OnMoveListener listener) {
        this.listener = listener;
    }

    public void lock() {
        locked = true;
    }

    public void unlock() {
        locked = false;
    }

    public boolean isLocked() {
        return locked;
    }

    /**
     * Takes the latest reading as the resting position.
     */
    public void calibrate() {
        if (hasValues) {
            System.arraycopy(current, 0, reference, 0, 3);
            calibrated = true;
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Only the first three values are kept.
        System.arraycopy(event.values, 0, current, 0, 3);
        hasValues = true;
        // The first reading only sets the reference and reports nothing.
        if (!calibrated) {
            calibrate();
            return;
        }
        float dx = current[0] - reference[0];
        float dy = current[1] - reference[1];
        float dz = current[2] - reference[2];
        // Example with reference (0, 0, 9.8): current (1.2, 0, 9.0) is about 1.44 away, which is
        // no move; (1.5, 0, 9.0) is about 1.70 away, which is a move.
        if (Math.sqrt(dx * dx + dy * dy + dz * dz) > MOVE_THRESHOLD) {
            // the new position becomes the reference, so one move is reported once
            calibrate();
            // The reference moves even while locked, so unlocking does not report a move made
            // during the lock.
            if (!locked && listener != null) {
                listener.onMove();
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
