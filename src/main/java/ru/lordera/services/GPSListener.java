/*
 * Listens to the GPS provider and forwards each fix, plus changes in provider availability, to the
 * GPSHandler that the constructing Context must implement. startListening asks for updates only if
 * the GPS provider is enabled at that moment, and the provider being disabled triggers
 * stopListening. The last position, speed and fix time are kept so that status reports repeat the
 * latest known values. The running flag, handler and context are static and shared by all
 * instances, and the azimuth passed to the handler is always 0.
 */
package ru.lordera.services;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.GeomagneticField;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;

import ru.lordera.Start_layout;

public class GPSListener implements LocationListener {
	private static boolean running = false;
	private static GPSHandler sensorHandler;
	private LocationManager mLocationSensor = null;
	private double lat = 0;
	private double lon = 0;
	private double alt = 0;
	private double speed = 0;
	private long satTime = 0;
	private static Context CONTEXT;
	/**
	 * Null until the first status change; it lets each OFF or NON transition be reported only
	 * once.
	 */
	private Status GPSStatus;
	private float azimuth, heading;
	double[] prev_coord={0,0};
	GeomagneticField geoField;
	/**
	 * toString gives user-facing labels; ON is sent with every fix, while OFF and NON come only
	 * from onStatusChanged.
	 */
	public enum Status {
		NON {
			@Override
			public String toString() {
				return "Out of Service";
			}
		},

		OFF {
			@Override
			public String toString() {
				return "Temporarily Unavailable";
			}
		},

		ON {
			@Override
			public String toString() {
				return "GPS Avaible";
			}
		}
		
	}
	
	public GPSListener(Context context) {
		CONTEXT = context;
		// Throws ClassCastException if the context does not implement GPSHandler.
		sensorHandler = (GPSHandler) context;
	}

	private static void setRunning(boolean b) {
		running = b;
	}

	public static boolean isRunning() {
		return running;
	}

	public void startListening() {
		// The manager is fetched again on each start, and stopListening does nothing before the
		// first start has set it.
		mLocationSensor = (LocationManager) CONTEXT
				.getSystemService(Context.LOCATION_SERVICE);

		if (mLocationSensor.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			// Asks for updates at least 10 ms apart and after at least 10 m of movement.
			mLocationSensor.requestLocationUpdates(LocationManager.GPS_PROVIDER,
					10, 10, this);
			// running is set only when the provider is enabled; otherwise nothing is registered
			// and isRunning stays false, so a caller can try again later.
			setRunning(true);
			mLocationSensor.addGpsStatusListener(gpsListener);
		}
	}
	
	public void stopListening() {
		if (mLocationSensor!= null && this!=null){
			mLocationSensor.removeUpdates(this);
			mLocationSensor.removeGpsStatusListener(gpsListener);
			setRunning(false);
		}
	}

 
    private final GpsStatus.Listener gpsListener = new  GpsStatus.Listener() {
		
		@Override
		public void onGpsStatusChanged(int event) {
			GpsStatus gpsStatus=mLocationSensor.getGpsStatus(null);
			switch (event) {
            	case GpsStatus.GPS_EVENT_STARTED:
            		break;
            	case GpsStatus.GPS_EVENT_STOPPED:
            		break;
            	case GpsStatus.GPS_EVENT_FIRST_FIX:
            		break;
            	case GpsStatus.GPS_EVENT_SATELLITE_STATUS: 
            		break;
        }
    }
	};


	/**
	 * Shows a dialog offering to open the GPS settings
	 */
	private void createGpsDisabledAlert() {
		AlertDialog.Builder builder = new AlertDialog.Builder(Start_layout.parent);
		builder.setMessage("Для корректной работы необходимо включить GPS?")
				.setCancelable(false).setPositiveButton("Включить GPS",
						new DialogInterface.OnClickListener() {
							public void onClick(
									final DialogInterface dialog,
									@SuppressWarnings("unused") final int id1) {
								showGpsOptions();
							}
						});
		builder.setNegativeButton("Пропустить",
				new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog,
					@SuppressWarnings("unused") final int id) {
				dialog.cancel();
			}
		});
		final AlertDialog alert = builder.create();
		alert.show();
	}

	private void showGpsOptions() {

		Intent gpsOptionsIntent = new Intent(
				android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		gpsOptionsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		Start_layout.parent
		.startActivity(gpsOptionsIntent);
	}

	@Override
	public void onLocationChanged(Location location) {
		// Null locations are ignored; the fields are updated before the callback so later status
		// reports reuse them.
		if (location != null) {    
			lat = location.getLatitude();
			lon = location.getLongitude();
			alt = location.getAltitude();
			speed = location.getSpeed();
			satTime = location.getTime();
			sensorHandler.GPSListenerChanged(lat, lon, alt, speed,0, satTime, Status.ON);			
		}
	}

	@Override
	public void onProviderDisabled(String provider) {
		// Unregisters and clears running; onProviderEnabled does not restart, so a caller must
		// call startListening again.
		stopListening();
	}

	@Override
	public void onProviderEnabled(String provider) {

	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		switch (status) {
        case LocationProvider.AVAILABLE:
        	// AVAILABLE only records the status without notifying; the next fix reports ON.
        	GPSStatus=Status.ON;
            break;
        case LocationProvider.OUT_OF_SERVICE:
        	// Reported once per transition: OFF followed by OUT_OF_SERVICE notifies, and a
        	// repeated OUT_OF_SERVICE does not.
        	if(GPSStatus!=Status.NON){
        		sensorHandler.GPSListenerChanged(lat, lon, alt, speed,0, satTime, Status.NON);
        		GPSStatus=Status.NON;
        	}
            break;
        case LocationProvider.TEMPORARILY_UNAVAILABLE:
        	// As with NON, a repeated TEMPORARILY_UNAVAILABLE is not reported again until another
        	// status occurs in between.
        	if(GPSStatus!=Status.OFF){
            sensorHandler.GPSListenerChanged(lat, lon, alt, speed,0, satTime, Status.OFF);
            GPSStatus=Status.OFF;
        	}
           
            break;
    }
	}
	
	/**
	 * @param azimuth the azimuth to set
	 */
	private void setAzimuth(float azimuth) {
		this.azimuth = azimuth;
	}

	private float getAzimuth(double lat, double lon){
		// Вычисление на сновании теоремы косинусов
		//отрезок с(cos)
		double cos_c = Math.cos(90-prev_coord[0]) * Math.cos(90-lat) + 
	                   Math.sin(90-prev_coord[0]) * Math.sin(90-lat) * 
	                   Math.cos(lon - prev_coord[1]);
 
		double azimuth = Math.asin(Math.sin(90 - prev_coord[0]) * 
                Math.sin(lon - prev_coord[1])/Math.sqrt(1 - Math.pow(cos_c,2)));
		
	    
		return (float) azimuth;
	}
}
