/*
 * Passes raw orientation-sensor readings, at most one per 100 ms or so, to the SensorHandler that
 * the constructing Context must implement. startListening registers a screen-off receiver and,
 * when an orientation sensor exists, the sensor listener; stopListening removes both, and the
 * receiver restarts listening when the screen turns off. The manager, context, handler and flags
 * are static and shared by all instances.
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

public class OrientationListener implements SensorEventListener { 
	private static boolean supported;
	private static boolean running;
	private static SensorHandler sensorHandler;
	private static SensorManager mSensorManager=null;
	private static Context CONTEXT;
	/**
	 * Last accepted values; zeroed by the constructor.
	 */
	private float x,y,z;
	private long lastUpdate=-1;

	static {
		supported = false;
		running = false;
	}

	/**
	 * Sets whether or not the sensor listener is registered.
	 * 
	 * @param isRunning
	 *            is the listener registered or not
	 */
	private static void setRunning(boolean isRunning) {
		running = isRunning;
	}

	public static boolean isRunning() {
		return running;
	}

	/**
	 * Returns true if the device has an orientation sensor
	 */
	public static boolean isSupported() {
		if(CONTEXT!=null){
			// Also stores a freshly fetched sensor manager in the shared field, which
			// startListening depends on.
			mSensorManager =
				(SensorManager)CONTEXT.getSystemService(Context.SENSOR_SERVICE);
			List<Sensor> sensors = mSensorManager.getSensorList(Sensor.TYPE_ORIENTATION);
			supported = sensors.size() > 0;
		}
		else{
			supported = false;
		}
		return supported;
	}

	public OrientationListener(Context context) {
		CONTEXT = context;
		x=0;
		y=0;
		z=0;
		// Throws ClassCastException if the context does not implement SensorHandler.
		this.sensorHandler = (SensorHandler) context;
	}

	public void startListening() {
		try{
			IntentFilter i = new IntentFilter(Intent.ACTION_SCREEN_OFF);
			CONTEXT.registerReceiver(mReceiver, i);
		} catch(IllegalArgumentException e){
			// ignored
		}
		if (isSupported()) {
			// running mirrors whether the registration succeeded.
			setRunning(mSensorManager.registerListener(this,mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION),
							SensorManager.SENSOR_DELAY_NORMAL));
		}
	}

	// re-registers the sensor listener when the screen turns off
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
		// Does nothing until a sensor manager has been fetched; a missing receiver registration is
		// swallowed.
		if (mSensorManager!=null && this!=null){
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
		// Not used
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType() == Sensor.TYPE_ORIENTATION) {
			long curTime = System.currentTimeMillis();
			
			// An event is accepted only if more than 100 ms have passed since the last accepted
			// one; the first event always passes.
			if (lastUpdate == -1 || (curTime - lastUpdate) > 100) {
				lastUpdate = curTime;
				// Forwarded unfiltered: azimuth, pitch and roll in degrees, as the orientation
				// sensor reports them.
				x = event.values[0];
				y = event.values[1];
				z = event.values[2];
				sensorHandler.SensorListenerChanged(x, y, z,
						Sensor.TYPE_ORIENTATION);
			}
		}
	}
}
