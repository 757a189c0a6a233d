/*
 * Detects shakes by counting large jumps in the summed x+y+z sensor reading and calling the
 * listener when three come close together. Each jump must follow the previous one within 300 ms,
 * and the third must land within 400 ms of the first. A slower jump resets all state, and after a
 * reset the baseline sums start again from zero.
 */
package com.cyneto.hide_photo_videos_lock;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

/**
 * Detects a shake gesture (3 rapid large changes in sensor values).
 */
public class ShakeDetector implements SensorEventListener {

    private static final int SHAKE_THRESHOLD = 10;
    private static final int SHAKE_COUNT = 3;
    private static final int SHAKE_INTERVAL_MS = 300;
    private static final int SHAKE_WINDOW_MS = 400;
    private float lastX = 0.0f;
    private float lastY = 0.0f;
    private float lastZ = 0.0f;
    private int shakeCount = 0;
    private long firstShakeTime = 0;
    private long lastEventTime;
    private OnShakeListener listener;

    public void setShakeListener(OnShakeListener listener) {
        this.listener = listener;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];
        // Sums are compared rather than per-axis changes, so opposite changes on two axes can
        // cancel out. Example: baseline 0 and reading (9.8, 0.5, 0.3) give 10.6, which is above
        // the threshold of 10.
        float acceleration = Math.abs(x + y + z - lastX - lastY - lastZ);
        if (acceleration > SHAKE_THRESHOLD) {
            long now = System.currentTimeMillis();
            // The first jump sets both times to now, so its eventDiff is 0 and it always counts.
            if (firstShakeTime == 0) {
                firstShakeTime = now;
                lastEventTime = now;
            }
            long eventDiff = now - lastEventTime;
            if (eventDiff < SHAKE_INTERVAL_MS) {
                lastEventTime = now;
                shakeCount++;
                // The baseline moves only on a counted jump, so readings below the threshold never
                // change it.
                lastX = x;
                lastY = y;
                lastZ = z;
                if (shakeCount >= SHAKE_COUNT) {
                    // The listener must be set before a shake arrives. After three counted jumps
                    // the state always resets, whether or not the window check passed.
                    if (now - firstShakeTime < SHAKE_WINDOW_MS) {
                        listener.onShake();
                    }
                    resetShake();
                }
            } else {
                // A jump 300 ms or more after the last one clears the count and is not itself
                // counted as the start of a new sequence.
                resetShake();
            }
        }
    }

    private void resetShake() {
        firstShakeTime = 0;
        shakeCount = 0;
        lastEventTime = 0;
        lastX = 0.0f;
        lastY = 0.0f;
        lastZ = 0.0f;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    public interface OnShakeListener {
        void onShake();
    }
}
