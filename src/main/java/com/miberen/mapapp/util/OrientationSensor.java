package com.miberen.mapapp.util;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.miberen.mapapp.TextFormatter;
import de.miberen.tilemapview.R;

/**
 * Combines calls to the sensors and gets the current orientation in degrees.
 */
public class OrientationSensor implements SensorEventListener {

    private SensorManager sensorManager;
    private Sensor accelerometer;
    private Sensor magnetometer;
    private Display display;

    /**
     * 3x3 matrices stored as 9 floats, the layout SensorManager.getRotationMatrix fills.
     */
    private float[] rotationMatrix = new float[9];
    private float[] inclinationMatrix = new float[9];

    private float[] orientationAngles = new float[3];
    /**
     * Filtered vectors start at zero and grow slowly, so getRotationMatrix can fail for the first
     * events and no orientation is reported until they build up.
     */
    private float[] gravity = new float[3];
    private float[] geomagnetic = new float[3];

    /**
     * Low-pass weight of the previous value: each new sample contributes 3%, e.g. one reading of
     * 9.81 from zero gives about 0.29.
     */
    private final float filterAlpha = 0.97f;

    private final int sensorDelay;

    /**
     * -1 is no accuracy level, so the first accuracy change is always reported.
     */
    private int lastAccuracy = -1;
    /**
     * 0 equals SENSOR_STATUS_UNRELIABLE; the combined level stays there until both sensors have
     * reported.
     */
    private int accelAccuracy = 0;
    private int magAccuracy = 0;

    private OrientationListener listener;

    public interface OrientationListener {
        void onOrientationChanged(float degrees, int accuracy);

        void onAccuracyLevelChanged(int level);
    }

    public enum StartResult {
        OK, NO_SENSOR
    }

    public OrientationSensor(Context ctx) {
        this(ctx, SensorManager.SENSOR_DELAY_UI);
    }

    /**
     * sensorDelay is handed to registerListener, either a SENSOR_DELAY_* constant or a period in
     * microseconds.
     */
    public OrientationSensor(Context ctx, int sensorDelay) {
        this.sensorDelay = sensorDelay;
        sensorManager = (SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE);
        // Either may be null when the device lacks that sensor; startListening checks both.
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

        WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        display = wm.getDefaultDisplay();
    }

    /**
     * Adds the display rotation so the heading follows the screen, e.g. 300 + 90 = 390 gives 30.
     * If the rotation cannot be read, 0 is returned.
     */
    private float correctAzimuth(float azimuth) {
        int screenRot;

        try {
            screenRot = displayRotationDegrees(display.getRotation());
        } catch (Exception e) {
            AppLog.logException(e);
            return 0f;
        }

        return (azimuth + screenRot) % 360;
    }

    /**
     * Convenience function to convert screen rotation to degrees.
     */
    private static int displayRotationDegrees(int displayRotation) {
        switch (displayRotation) {
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            default:
                return 0;
        }
    }

    /**
     * The weakest sensor decides the overall level; with no arguments the result is
     * Integer.MAX_VALUE.
     */
    private int minAccuracy(int... accuracies) {
        int result = Integer.MAX_VALUE;

        for (int accuracy : accuracies) {
            if (accuracy < result) {
                result = accuracy;
            }
        }

        return result;
    }

    public static final String getAccuracyString(Context ctx, int accuracyLevel) {
        int stringId;

        switch (accuracyLevel) {
            case SensorManager.SENSOR_STATUS_UNRELIABLE:
                stringId = R.string.acc_unreliable;
                break;

            case SensorManager.SENSOR_STATUS_ACCURACY_LOW:
                stringId = R.string.acc_low;
                break;

            case SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM:
                stringId = R.string.acc_medium;
                break;

            case SensorManager.SENSOR_STATUS_ACCURACY_HIGH:
                stringId = R.string.acc_high;
                break;

            default:
                stringId = R.string.unknown;
                break;
        }

        return TextFormatter.concatWithAppString(ctx, stringId);
    }

    /**
     * Registers nothing and keeps the previous listener when either sensor is missing.
     */
    public StartResult startListening(OrientationListener listener) {
        if (accelerometer == null || magnetometer == null) {
            return StartResult.NO_SENSOR;
        }

        this.listener = listener;
        sensorManager.registerListener(this, accelerometer, sensorDelay);
        sensorManager.registerListener(this, magnetometer, sensorDelay);

        return StartResult.OK;
    }

    public void stopListening(OrientationListener listener) {
        if (this.listener != null) {
            this.listener = null;
            sensorManager.unregisterListener(this);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int sensorAccuracy) {
        switch (sensor.getType()) {
            case Sensor.TYPE_ACCELEROMETER:
                accelAccuracy = sensorAccuracy;
                break;

            case Sensor.TYPE_MAGNETIC_FIELD:
                magAccuracy = sensorAccuracy;
                break;
        }

        if (listener != null) {
            int accuracy = minAccuracy(accelAccuracy, magAccuracy);

            // Only changes are forwarded, not every repeated report.
            if (accuracy != lastAccuracy) {
                listener.onAccuracyLevelChanged(accuracy);
                lastAccuracy = accuracy;
            }
        }
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        if (sensorEvent.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            gravity[0] = filterAlpha * gravity[0] + (1 - filterAlpha) * sensorEvent.values[0];
            gravity[1] = filterAlpha * gravity[1] + (1 - filterAlpha) * sensorEvent.values[1];
            gravity[2] = filterAlpha * gravity[2] + (1 - filterAlpha) * sensorEvent.values[2];
        }

        if (sensorEvent.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            geomagnetic[0] = filterAlpha * geomagnetic[0] + (1 - filterAlpha) * sensorEvent.values[0];
            geomagnetic[1] = filterAlpha * geomagnetic[1] + (1 - filterAlpha) * sensorEvent.values[1];
            geomagnetic[2] = filterAlpha * geomagnetic[2] + (1 - filterAlpha) * sensorEvent.values[2];
        }

        if (gravity != null && geomagnetic != null) {
            boolean ok = SensorManager.getRotationMatrix(rotationMatrix, inclinationMatrix, gravity, geomagnetic);
            if (ok) {
                SensorManager.getOrientation(rotationMatrix, orientationAngles);

                if (listener != null) {
                    float azimuth = (float) Math.toDegrees(orientationAngles[0]);
                    // azimuth can be in the range of -180 to 180
                    azimuth = (azimuth + 360) % 360;
                    azimuth = correctAzimuth(azimuth);
                    // The accuracy passed is that of the sensor behind this event, not the
                    // combined minimum.
                    listener.onOrientationChanged(azimuth, sensorEvent.accuracy);
                }
            }
        }
    }
}
