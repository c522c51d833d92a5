/*
 * Collects GPS fixes and orientation and accelerometer readings, passes them to a static
 * SensorProcessor running on its own thread, and decides when the GPS controller is started or
 * stopped. onCreate builds the monitors, the processor thread and the battery receiver; onStart
 * begins monitoring; onDestroy stops all of them. Location callbacks forward each position to
 * RoadWarningHelper and the processor, and post messages to the Start_layout handler when one was
 * available at creation. Sensor callbacks drive a stillness counter kept between 0 and 30 and a
 * movement score kept between 0 and 100, which together choose the GPS state and the messages
 * posted.
 */
package ru.lordera.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.google.android.maps.GeoPoint;

import java.util.Date;
import java.util.Map;

import ru.lordera.Preferences;
import ru.lordera.Start_layout;
import ru.lordera.bugreport.BugReportHandler;
import ru.lordera.gvector.alerts.RoadWarningHelper;

public class SensorsService extends Service implements SensorCallback, LocationCallback {
	
	private static SensorProcessor processor;
	public GpsController locationSource;
	private float[] orientation;
	private float[] accelValues;
	private SensorMonitor sensorMonitor;
	private BroadcastReceiver batteryReceiver = new BatteryReceiver(this);
	private PendingTask pending = null;
	private GpsTracker speedTracker;
	private double lastSpeed = 0;
	private boolean running = true;
	private boolean hasMagnetic = false;
	private boolean hasAccel = false;
	private boolean moving = false;
	private boolean stationary = false;
	/**
	 * These counters are static, so their values outlive one service instance within the process.
	 */
	private static int stillCount = 0;
	private static long lastMovement = new Date("30/11/1983").getTime();
	private static int moveScore = 0;
	private Handler handler = null;
	
	public SensorsService() {
		super();
		orientation = new float[] {-1, 0, 0};
	}
	
	// True if a speed above 8 was seen within the last five minutes
	private static boolean recentlyMoved() {
		if ((new Date().getTime() - lastMovement) < 300000 ) return true;
		return false;
	}
	
	
	@Override
	public final void onLocationChanged(double latitude, double longitude, double altitude, double speed, float accuracy, long timestamp, SpeedStatus speedStatus) {
		// A fix with a latitude or longitude of exactly 0.0 is dropped entirely, with no
		// forwarding and no change to moving.
		if (!(latitude == 0.0) && !(longitude == 0.0)) {
			// Scaling by 1e6 and casting truncates to microdegrees, e.g. 55.7512345 becomes
			// 55751234.
			RoadWarningHelper.getInstance().updatePosition(new GeoPoint((int)(1e6 * latitude), (int)(1e6 * longitude)), speed);
			if (speedStatus == SpeedStatus.ON) moving = true;
			else moving = false;
		
			processor.addLocation(latitude, longitude, altitude, speed, accuracy, timestamp, moving);
			
			
			if (moving) {
				if (handler != null) {
					Message msg = new Message();
					msg.arg1 = 2;
					msg.obj = new GeoPoint((int)(1e6 * latitude), (int)(1e6 * longitude));
					handler.sendMessage(msg);
				}
					
				// Only fast fixes while moving renew the five-minute window checked by
				// recentlyMoved.
				if (speed > 8) lastMovement = new Date().getTime();
			
				lastSpeed = speed;
			}
		}
	}

	@Override
	public final void onSensorChanged(float x, float y, float z, int sensor) {
		if (sensor == Sensor.TYPE_ORIENTATION) {
			hasMagnetic = true;
			orientation = new float[] {x, y, z};
		} else if (sensor == Sensor.TYPE_ACCELEROMETER) {
			hasAccel = true;
			accelValues = new float[] {x, y, z};
		} else return;
		
		
		// Pass the readings on once both sensors have reported
		if (hasMagnetic && hasAccel) {
			processor.addSensorData(accelValues[0], accelValues[1], accelValues[2], orientation[0], orientation[1], orientation[2], new Date().getTime());
			// Clearing both flags makes the next forwarded pair wait for a fresh reading of each
			// type.
			hasMagnetic = false;
			hasAccel = false;
		}

		// The GPS logic below runs on every orientation or accelerometer event, whether or not a
		// pair was forwarded.
		stationary = processor.isStationary();
		Map prefs = Preferences.read(getBaseContext(), Preferences.keys);
		if ((Boolean)prefs.get(Preferences.keys[6])) {
		
			// With GPS off and the processor reporting stationary, the counter rises by one per
			// event; from 0, the 31st such event calls start.
			if (!GpsController.isRunning() && stationary) {
				if (running) { 
					if (stillCount >= 30) {
						locationSource.start();
					} else {
						stillCount++;
					}
				}
			} else if (GpsController.isRunning() && !stationary) {
				// With GPS on and not stationary, the counter falls first; at 0, GPS stops unless
				// a recent fast fix was seen or the preference at keys[5] is true.
				if (stillCount <= 0) {
					if (!recentlyMoved() && !(Boolean)prefs.get(Preferences.keys[5])) { 
						locationSource.stop();
					}
				} else {
					stillCount--;
				}
			} else if (GpsController.isRunning() && stationary) {
				if (stillCount < 30) stillCount++;
			} else if (!GpsController.isRunning() && !stationary) {
				if ((Boolean)prefs.get(Preferences.keys[5])) locationSource.start();
				if (stillCount > 0) stillCount--;
			}
		} else {
			// With the preference at keys[6] off, the GPS is started whenever it is found not
			// running.
			if (!GpsController.isRunning()) locationSource.start();
		}
			
		
		// Each event here with lastSpeed above 2 adds 5, so 20 events take the score from 0 to the
		// cap of 100; outside this branch it decays by 1 per event, needing 100 events to return
		// to 0 before message 1 can be posted.
		if (moving && stationary) {
			if (lastSpeed > 2) {
				moveScore += 5;
				if (moveScore >= 100) {
					moveScore = 100;
					if (GpsController.isRunning()) {
						if (handler != null) {
							Message msg = new Message();
							msg.arg1 = 0;
							handler.sendMessage(msg);
						}
					} else {
						moving = false;
					}
				}
			}
			if (!recentlyMoved()) {
				moving = false;
			}
		} else {
			if (moveScore > 0) moveScore--;
			if (!recentlyMoved() && moveScore <= 0) {
				if (handler != null) {
					Message msg = new Message();
					msg.arg1 = 1;
					handler.sendMessage(msg);
				}
			}
		}
		
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Replaces the process-wide default handler, so it applies to every thread that has no
		// handler of its own.
		Thread.setDefaultUncaughtExceptionHandler(new BugReportHandler(Environment.getExternalStorageDirectory().getAbsolutePath(), "http://reports.example/uploadBugReport"));
		sensorMonitor = new SensorMonitor(this);
		speedTracker = new GpsTracker(this);
		locationSource = new GpsController(this);

		
		// The handler is captured only here; if no Start_layout instance exists yet, it stays null
		// and every message is skipped.
		if (Start_layout.instance != null) handler = Start_layout.instance.handler;
	
		registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

		processor = new SensorProcessor();
		new Thread(processor).start();
		
	}
	
	@Override
	public void onDestroy() {
		sensorMonitor.stop();
		speedTracker.stop();
		locationSource.stop();

		SensorProcessor.stop();
		
		// Clearing running stops the stillness counter from rising while GPS is off; onStart sets
		// it true again.
		running = false;
		unregisterReceiver(batteryReceiver);
		
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		sensorMonitor.start();
		speedTracker.start();
		
		running = true;
	}

}
