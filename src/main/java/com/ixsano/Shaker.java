/*
 * Turns each accelerometer reading into a force in g and tracks a shake through lastShake. A
 * lastShake of 0 means no shake; otherwise it holds the uptime of the last reading above
 * threshold. shakingStarted fires on the first strong reading, and shakingStopped once a weak
 * reading comes more than gapMs after the last strong one.
 */
package com.ixsano;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.SystemClock;

/**
 * Listens to the accelerometer from its construction until close. A reading above threshold (in
 * g) starts a shake; gapMs without such a reading stops it.
 */
public class Shaker implements SensorEventListener {

	public interface Callback {
		void shakingStarted();
		void shakingStopped();
	}

	private SensorManager mSensorManager = null;
	private double threshold = 0d;
	private long gapMs = 0L;
	private Callback callback = null;
	private long lastShake = 0L;

	public Shaker(Context context, double threshold, long gapMs, Callback callback) {
		this.threshold = threshold;
		this.gapMs = gapMs;
		this.callback = callback;
		mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		// Without an accelerometer nothing registers and no callback ever fires; close still
		// unregisters.
		if (accelerometer != null) mSensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
	}

	public void close() {
		mSensorManager.unregisterListener(this);
	}

	public void onSensorChanged(SensorEvent event) {
		float x = event.values[0];
		float y = event.values[1];
		float z = event.values[2];
		// Dividing by GRAVITY_EARTH gives g: a phone at rest reads about 9.81 m/s², so about 1.0.
		// A reading of (0, 0, 19.6) gives about 2.0 and, with threshold 1.5, starts a shake.
		double force = Math.sqrt(x * x + y * y + z * z) / SensorManager.GRAVITY_EARTH;
		long now = SystemClock.uptimeMillis();
		if (force > threshold) {
			if (lastShake == 0L) callback.shakingStarted();
			lastShake = now;
		} else if (lastShake > 0L && now - lastShake > gapMs) {
			lastShake = 0L;
			callback.shakingStopped();
		}
	}

	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
