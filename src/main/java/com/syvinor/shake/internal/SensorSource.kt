/*
 * Lets ShakeDetector find a sensor and register or unregister itself for its events.
 */
package com.syvinor.shake.internal

import android.hardware.Sensor

interface SensorSource {
    fun getDefaultSensor(type: Int): Sensor?
    fun registerListener(shakeDetector: ShakeDetector, sensor: Sensor, delay: Int)
    fun unregisterListener(shakeDetector: ShakeDetector, sensor: Sensor)
}
