/*
 * Adapts the system SensorManager to the SensorSource interface, so ShakeDetector can look up,
 * register and unregister sensors through that interface.
 */
package com.syvinor.shake.internal;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

public class SensorProvider {

    private final SensorManager sensorManager;

    public SensorProvider(Context context) {
        this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    public SensorSource createSensorSource() {
        // Each call returns a new SensorSource, but all of them share the one SensorManager
        // fetched at construction. Every method forwards its arguments unchanged.
        return new SensorSource() {
            @Override
            public Sensor getDefaultSensor(int type) {
                return sensorManager.getDefaultSensor(type);
            }

            @Override
            public void unregisterListener(ShakeDetector shakeDetector, Sensor sensor) {
                sensorManager.unregisterListener(shakeDetector, sensor);
            }

            @Override
            public void registerListener(ShakeDetector shakeDetector, Sensor sensor, int delay) {
                sensorManager.registerListener(shakeDetector, sensor, delay);
            }
        };
    }
}
