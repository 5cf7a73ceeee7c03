/*
 * Detects a shake from accelerometer samples and calls the ShakeListener. Samples are ignored
 * unless active is true. Each sample updates a per-axis moving average, and the largest gap
 * between a raw value and its average counts as a jolt when it is above 10. The second jolt in a
 * window fires onShake once.
 */
package unnamed;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class ShakeDetector implements SensorEventListener {

    private static final String LOGTAG = ShakeDetector.class.getCanonicalName();

    final SensorManager sensorManager;
    final Sensor accelerometer;

    boolean active = false;

    private ShakeListener listener;

    private long shakeStartMillis = 0;
    private int shakeCount = 0;

    private float[] smoothedValues = {0, 0, 0};
    private float[] deltaValues = {0, 0, 0};

    public ShakeDetector(Context context, ShakeListener listener) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        this.listener = listener;
    }

    public interface ShakeListener {
        void onShake();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {

        if (!active) {
            return;
        }

        if (event.sensor == accelerometer) {
            // This low-pass filter weights the old average by 0.8 and the new value by 0.2. For
            // example, from an average of 0, a value of 15 gives 3, so the gap is 12 and counts as
            // a jolt.
            smoothedValues[0] = smoothedValues[0] * 0.80f + event.values[0] * (1.0f - 0.80f);
            smoothedValues[1] = smoothedValues[1] * 0.80f + event.values[1] * (1.0f - 0.80f);
            smoothedValues[2] = smoothedValues[2] * 0.80f + event.values[2] * (1.0f - 0.80f);

            deltaValues[0] = Math.abs(event.values[0] - smoothedValues[0]);
            deltaValues[1] = Math.abs(event.values[1] - smoothedValues[1]);
            deltaValues[2] = Math.abs(event.values[2] - smoothedValues[2]);

            float delta = Math.max(Math.max(deltaValues[0], deltaValues[1]), deltaValues[2]);
            long now = System.currentTimeMillis();
            if (delta > 10) {
                if (shakeStartMillis == 0) {
                    shakeStartMillis = now;
                    shakeCount = 0;
                } else {
                    shakeCount++;
                }
                // The first jolt starts the window with a count of 0. The second raises the count
                // to 1 and fires, and later jolts push it past 1 without firing.
                if (shakeCount == 1) {
                    listener.onShake();
                }
            }
            // The window closes on the first sample more than 2000 ms after it began, so the next
            // jolt starts a fresh window.
            if (shakeStartMillis != 0 && (now - shakeStartMillis) > 2000) {
                shakeStartMillis = 0;
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
