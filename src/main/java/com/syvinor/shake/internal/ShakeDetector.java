/*
 * Detects shakes from accelerometer samples. Each sample is active when its acceleration magnitude
 * exceeds the threshold derived from sensitivity, and is appended to a sliding time window kept as
 * a linked list of pooled nodes. A shake fires when the window spans at least 250 ms and at least
 * three quarters of its samples are active, but not all of them; the window is then cleared and
 * the listener called. start registers at the fastest sensor rate, and stop unregisters and
 * empties the window. Recycled nodes are reused, so samples after warm-up need no new allocations.
 */
package com.syvinor.shake.internal;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.syvinor.shake.internal.utils.Logger;

public class ShakeDetector implements SensorEventListener {

    private final ShakeListener listener;
    private final ShakeWindow window = new ShakeWindow();
    private Sensor sensor;

    /**
     * Stays 0 until setSensitivity runs, so before that any sample with nonzero acceleration
     * counts as active.
     */
    private double threshold = 0.0D;

    private SensorSource sensorSource;

    public ShakeDetector(ShakeListener listener) {
        this.listener = listener;
    }

    public boolean start(SensorSource sensorSource) {
        // A second start while running returns true without registering again, even with a
        // different source.
        if (sensor != null) {
            return true;
        }

        // If the device has no accelerometer, sensor stays null, nothing is registered and start
        // returns false.
        sensor = sensorSource.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (sensor != null) {
            this.sensorSource = sensorSource;
            sensorSource.registerListener(this, sensor, SensorManager.SENSOR_DELAY_FASTEST);
        }
        return sensor != null;
    }

    public void stop() {
        if (sensor != null) {
            sensorSource.unregisterListener(this, sensor);
            sensorSource = null;
            sensor = null;
            window.clear();
        }
    }

    public void setSensitivity(double value) {
        // Clamp to [1, 1000] and map linearly onto a threshold between 12.5 and 25.
        if (value > 1000.0D)
            value = 1000.0D;

        if (value < 1.0D)
            value = 1.0D;

        threshold = toThreshold(value);
    }

    private double toThreshold(double raw) {
        double minInput = 1.0D;
        double maxInput = 1000.0D;
        double minOutput = 12.5D;
        double maxOutput = 25.0D;
        // Example: raw 500 gives 499 * 12.5 / 999 + 12.5 ≈ 18.74, so the magnitude must exceed
        // about 18.74 m/s².
        return (raw - minInput) * (maxOutput - minOutput) / (maxInput - minInput) + minOutput;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        boolean active = force(event);
        // The event timestamp is in nanoseconds, the unit of the window constants.
        window.add(event.timestamp, active);
        if (window.isShake()) {
            Logger.log("Shake detected (" + window.activeCount + "/" + window.size + ")");
            window.clear();
            listener.onShake();
        }
    }

    private boolean force(SensorEvent event) {
        float x = event.values[0], y = event.values[1], z = event.values[2];
        double sq = x * x + y * y + z * z;
        // Compares squared values to avoid a square root; e.g. threshold 12.5 needs x²+y²+z² >
        // 156.25.
        return sq > threshold * threshold;
    }

    public interface ShakeListener {
        void onShake();
    }

    /**
     * Keeps samples in arrival order with head as the oldest. size and activeCount must change
     * together with every link and unlink.
     */
    public static class ShakeWindow {

        private static final long WINDOW_LENGTH = 500_000_000L;//ns
        private static final long STREAK_MIN = 250_000_000L;//ns
        private static final int SIZE_MIN = 4;

        private final BlackBoxPool pool = new BlackBoxPool();

        private SampleNode head;
        private SampleNode tail;

        private int size;
        private int activeCount;

        void clear() {
            while (head != null) {
                SampleNode n = head;
                // head must advance before recycle, because recycle overwrites n.next.
                head = n.next;
                pool.recycle(n);
            }
            tail = null;
            size = 0;
            activeCount = 0;
        }

        boolean isShake() {
            // (size >> 1) + (size >> 2) rounds each part down; e.g. size 10 needs 5 + 2 = 7
            // active. The size != activeCount test means a window where every sample is active
            // never fires.
            return tail != null
                    && head != null
                    && size != activeCount
                    && tail.timestamp - head.timestamp >= STREAK_MIN
                    && activeCount >= (size >> 1) + (size >> 2);
        }

        void evictBefore(long cutoff) {
            // Stops once three samples remain, so a sparse stream keeps old samples past the
            // cutoff. The subtraction compare keeps ordering correct even if the nanosecond values
            // wrap.
            while (size >= SIZE_MIN
                    && head != null
                    && cutoff - head.timestamp > 0) {
                SampleNode n = head;
                if (n.isActive)
                    activeCount--;
                size--;
                head = n.next;
                if (head == null)
                    tail = null;
                pool.recycle(n);
            }
        }

        void add(long ts, boolean isActive) {
            // Evicts before appending, so the new sample always stays. Once four samples have
            // arrived, the window holds at least four after each add.
            evictBefore(ts - WINDOW_LENGTH);
            SampleNode n = pool.obtain();
            n.timestamp = ts;
            n.isActive = isActive;
            n.next = null;
            if (tail != null)
                tail.next = n;
            tail = n;
            if (head == null)
                head = n;
            size++;
            if (isActive)
                activeCount++;
        }
    }

    public static class BlackBoxPool {
        private SampleNode head;

        /**
         * Takes the most recently recycled node if there is one. Its old fields remain, so add
         * sets all three.
         */
        SampleNode obtain() {
            SampleNode n = head;
            if (n == null) {
                n = new SampleNode();
            } else {
                head = n.next;
            }
            return n;
        }

        /**
         * Pushes the node onto the free list by overwriting next, so the node must already be
         * unlinked from the window.
         */
        void recycle(SampleNode n) {
            n.next = head;
            head = n;
        }
    }

    public static class SampleNode {
        long timestamp;
        boolean isActive;
        SampleNode next;
    }
}
