/*
 * Adapts ShakeDetector to the Callback interface the camera manager uses. The constructor looks up
 * the default accelerometer and registers a shake listener that forwards each onShake to callback.
 */
package com.netease.LSMediaRecord;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.netease.vcloud.video.capture.focus.ShakeDetector;

/**
 * The accelerometer shake detector with the camera manager's names: callback.onTrigger runs once
 * the device settles after a shake.
 */
public class SensorHelper extends ShakeDetector {
    public interface Callback {
        void onTrigger();
    }

    /**
     * Read on every shake, so it can be set or replaced after construction; while it is null,
     * shakes are ignored.
     */
    Callback callback;
    boolean active;
    SensorManager sensorManager;
    Sensor sensor;

    public SensorHelper(Context context) {
        super(context);
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        setListener(new ShakeListener() {
            @Override
            public void onShake() {
                if (callback != null) {
                    callback.onTrigger();
                }
            }
        });
    }
}
