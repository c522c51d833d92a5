/*
 * Polls a shared location source once a second on the service's worker thread and plays an alert
 * when the latest travel segment crosses a road warning's zone while heading within 45 degrees of
 * the warning's bearing. Position updates come in through onPositionChanged, which stores the
 * point and bearing in LocationSource and starts a WarningTask to reload warnings. The polling
 * loop reads the warnings list under that list's own lock and runs until the static running flag
 * is cleared by stop().
 */
package ru.lordera.gvector;

import android.app.IntentService;
import android.content.Intent;
import android.graphics.Point;
import android.location.Location;
import android.os.Handler;
import android.util.Log;

import com.google.android.maps.GeoPoint;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import ru.lordera.Preferences;
import ru.lordera.Start_layout;
import ru.lordera.tracking.SpeedTracker;
import ru.lordera.gvector.alerts.RoadWarningHelper;
import ru.lordera.gvector.alerts.WarningListener;

public class RoadWarningsService extends IntentService implements WarningListener  {

	private static boolean running = true;
	List warnings = new ArrayList();
	SpeedTracker speedTracker =  new SpeedTracker();
	private long delay;
	private GeoPoint lastPoint = null;
	RoadWarning currentWarning = null;
	final LocationSource locationSource;
	private Handler handler;

	public RoadWarningsService() {
		super(RoadWarningsService.class.getName());
		RoadWarningHelper.setListener(this);
		locationSource = LocationSource.getInstance();
		handler = new Handler();
	}
	
	/**
	 * The flag is static, so this ends the polling loop of every instance at its next pass.
	 */
	public static void stop() {
		running = false;
	}

	@Override
	public final void onPositionChanged(GeoPoint p, double bearing) {
		locationSource.setLocation(p);
		locationSource.setBearing(bearing);
		boolean load = false;
		if (lastPoint == null) {
			load = true;
		} else {
			// GeoPoint holds microdegrees, so dividing by 1e6 gives degrees, e.g. 55750000 becomes
			// 55.75; distanceTo then returns metres.
			Location l1 = new Location("point A");
			l1.setLatitude(((double)lastPoint.getLatitudeE6())/1e6);
			l1.setLongitude(((double)lastPoint.getLongitudeE6())/1e6);
			Location l2 = new Location("point B");
			l2.setLatitude(((double)p.getLatitudeE6())/1e6);
			l2.setLongitude(((double)p.getLongitudeE6())/1e6);
			float distance = l1.distanceTo(l2);
			Log.d("RoadWarningsService", "distance " + distance);
			if (distance > 1000) load = true;
		}
		
		// Reload the warnings once the position has moved more than a kilometre
		if (load) {
			new WarningTask(this).execute(locationSource);
			// lastPoint changes only on a reload, so the 1000 m test measures from where warnings
			// were last loaded, not from the previous update.
			lastPoint = p;
		}
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		GeoPoint myLocation1 = null;
		GeoPoint myLocation2 = null;
		double bearing = 0;
		while (running) {		
			try {		
				delay = 1000;
				if (locationSource.hasFix()) {
					myLocation1 = locationSource.getStartPoint();
					myLocation2 = locationSource.getEndPoint();
					bearing = locationSource.getBearing();
					
					if (myLocation1 != null && myLocation2 != null) {		
						synchronized (warnings) {
							Iterator it = warnings.iterator();
							boolean inZone = false;
							
							while (it.hasNext()) {
								RoadWarning warning = (RoadWarning)it.next();
								if (warning.getZone().intersects(new Point(myLocation1.getLatitudeE6(), myLocation1.getLongitudeE6()), 
																new Point(myLocation2.getLatitudeE6(), myLocation2.getLongitudeE6()))) {
									boolean directionsAgree = false;
									// The second test handles wrap-around: warning bearing 350 and
									// travel bearing 10 differ by 340, which fails here, but 360 -
									// 340 = 20 passes below.
									if (Math.abs(warning.bearing - bearing)<45) directionsAgree = true;
									if (360 - Math.abs(warning.bearing - bearing)<45) directionsAgree = true;
									
									if (directionsAgree) {
										inZone = true;
										// Remembering the played warning stops the same alert
										// repeating on every one-second pass inside its zone.
										if (!warning.equals(currentWarning)) {
											// The alert plays only when the preference at keys[7]
											// is true; otherwise currentWarning is not set, and
											// the check runs again on the next pass.
											Boolean barsPositive = (Boolean)Preferences.read(Start_layout.instance, Preferences.keys).get(Preferences.keys[7]);
											if (barsPositive) {
												currentWarning = warning;
												RoadWarningHelper.getAlert().play();
												delay=1000;
											}
										}
										// Only the first matching warning is considered
										break;
									}
								}
							}
							// Out of every zone, the played warning is forgotten, so it plays
							// again on a later entry.
							if (!inZone) currentWarning = null;
						}
					} else {
						// Segment not complete yet: poll again without waiting
						continue;
					}
				} 
				Thread.sleep(delay);
			} catch (InterruptedException e) {
				// keep polling
			}
		}
	}
	
}
