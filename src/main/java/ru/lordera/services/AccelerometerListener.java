/*
 * Delivers low-pass-filtered accelerometer readings, at most one per 100 ms or so, to the
 * SensorHandler that the constructing Context must implement. startListening registers a
 * screen-off receiver and, when an accelerometer exists, the sensor listeners; stopListening
 * removes both. The sensor manager, context, handler and the running and supported flags are
 * static, so all instances share them and the last constructed instance sets the context. On
 * screen off the receiver stops and restarts listening, which registers the sensors again.
 */
package ru.lordera.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.List;

public class AccelerometerListener implements SensorEventListener { 
	private static boolean supported;
	private static boolean running;

	private static SensorHandler sensorHandler;
	private static SensorManager mSensorManager=null; 
	private static Context CONTEXT;
	/**
	 * Filtered vector; null until the first accepted accelerometer event, which seeds it with a
	 * copy of that event's values.
	 */
	private float[] gravity;
	/**
	 * -1 means no event was accepted yet, so the first event always passes the throttle.
	 */
	private long lastUpdate=-1;

	static {
		supported = false;
		running = false;
	}

	/**
	 * Sets whether or not the sensor listener is registered.

	 * @param isRunning is the listener registered or not
	 */
	private static void setRunning(boolean isRunning) {
		running = isRunning;
	}

	public static boolean isRunning() {
		return running;
	}

	/**
	 * Returns true if the device has an accelerometer
	 */
	public static boolean isSupported() {
		// Also stores a freshly fetched sensor manager in the shared field, which startListening
		// then uses; with no context it reports false and leaves the manager as it was.
		if(CONTEXT!=null){
			mSensorManager =
				(SensorManager)CONTEXT.getSystemService(Context.SENSOR_SERVICE);
			List<Sensor> sensors = mSensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
			supported = sensors.size() > 0;
		}
		else{
			supported = false;
		}
		return supported;
	}

	public AccelerometerListener(Context context) {
		this.CONTEXT = context;
		// Throws ClassCastException if the context does not implement SensorHandler.
		sensorHandler = (SensorHandler) context;
	}

	public void startListening() {
		try{
			IntentFilter i = new IntentFilter(Intent.ACTION_SCREEN_OFF);
			CONTEXT.registerReceiver(mReceiver, i);
		} catch(IllegalArgumentException e){
			// ignored
		}
		if (isSupported()) {
			// running reflects only the accelerometer registration; the magnetic-field result is
			// ignored, and its events are dropped by the type check in onSensorChanged.
			setRunning(mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
					SensorManager.SENSOR_DELAY_NORMAL));
			mSensorManager.registerListener(this,
					mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
					SensorManager.SENSOR_DELAY_NORMAL);
		}
	}

	// re-registers the sensor listeners when the screen turns off
	protected  BroadcastReceiver mReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {		        	    
			if (intent.getAction().equals(
					Intent.ACTION_SCREEN_OFF)) {
				stopListening();
				startListening();
			} 
		}
	};

	/**
	 * Unregisters listeners
	 */
	public void stopListening() {
		// Does nothing until isSupported has fetched a sensor manager; an IllegalArgumentException
		// from unregistering a receiver that was never registered is swallowed.
		if(mSensorManager!=null && this!=null){
			if(CONTEXT!=null){
				try{
					CONTEXT.unregisterReceiver(mReceiver);
				} catch(IllegalArgumentException e){
					// not registered: stopped already
				}
			}
			mSensorManager.unregisterListener(this);
			setRunning(false);
		}
	}


	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	// low pass filter to process accelerometer data
	private float alpha = 0.8f;

	@Override
	public void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			long curTime = System.currentTimeMillis();

			// Events within 100 ms of the last accepted one are discarded: accepted at 1000 ms,
			// events at 1050 and 1100 are dropped and one at 1101 passes.
			if (lastUpdate == -1 || (curTime - lastUpdate) > 100) {
				lastUpdate = curTime;

				if (gravity == null)
					gravity = event.values.clone();

				// Each axis keeps 80% of the previous filtered value and takes 20% of the sample:
				// previous 9.0 and sample 10.0 give 0.8*9.0 + 0.2*10.0 = 9.2; on the first event
				// the result equals the sample.
				gravity[0] = alpha * gravity[0] + (1 - alpha)
						* event.values[0];
				gravity[1] = alpha * gravity[1] + (1 - alpha)
						* event.values[1];
				gravity[2] = alpha * gravity[2] + (1 - alpha)
						* event.values[2];

				// The handler gets the filtered values, not the raw ones, tagged as an
				// accelerometer reading.
				sensorHandler.SensorListenerChanged(gravity[0], gravity[1],
						gravity[2], Sensor.TYPE_ACCELEROMETER);
			}
		}
	}
}
