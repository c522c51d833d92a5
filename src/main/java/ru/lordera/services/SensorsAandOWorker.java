/*
 * Android service that owns the accelerometer, orientation and GPS listeners and acts as their
 * handler. Each sensor callback stores the latest vector, and once both an orientation and an
 * accelerometer reading have arrived since the last pair, it hands the pair to a SensorsAgent
 * running on its own thread. It then uses the agent's criterion flag, stored settings and a
 * hysteresis counter to start or stop GPS, and posts arg1 codes 0, 1 or 2 to the start screen's
 * status handler when one exists. GPS reports go to the agent and update the current speed and the
 * last fast-fix time, and a battery receiver writes the charging state into settings.
 */
package ru.lordera.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.google.android.maps.GeoPoint;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import ru.lordera.SettingBase;
import ru.lordera.Start_layout;

public class SensorsAandOWorker extends Service implements SensorHandler,
        GPSHandler {
    private AccelerometerListener aListener;
    private OrientationListener oListener;
    public GPSListener lListener;
    /**
     * accel_arr is null until the first accelerometer reading and orient_arr starts at a default
     * vector; both are read only after the flags show a fresh pair.
     */
    private float[] accel_arr, orient_arr = {-1.0f, 0.0f, 0.0f};
    private Handler mRefreshPoint = null;
    /**
     * Static, so service instances share it; it is replaced on each onCreate.
     */
    private static SensorsAgent sensorsAgent;
    private boolean started = true;
    /**
     * orient and accel mark a reading received since the last pair; local is true while the last
     * GPS report was ON; pirsonCr caches the agent's flag.
     */
    private boolean orient = false, accel = false, local = false, pirsonCr = false;
    /**
     * Hysteresis counter kept between MIN and MAX: GPS starts only after the counter reaches MAX
     * while the criterion holds, and stops only once it is back at MIN.
     */
    private static int currentForRodion = 0;
    private static final int MAX = 30;
    private static final int MIN = 0;

    // time delta for GPS agent off
    private static final long DELTA_TIME_SPEED = 5 * 60 * 1000;

    /**
     * Time of the last fix faster than 8 m/s, which checkForSpeed compares with the current time.
     */
    @SuppressWarnings("deprecation")
	private static long lastSpeedTime = new Date("30/11/1983").getTime();

    public SensorsAandOWorker() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        aListener = new AccelerometerListener(this);
        oListener = new OrientationListener(this);
        lListener = new GPSListener(this);
        // Without that screen, mRefreshPoint stays null and no status messages are posted.
        if (Start_layout.parent != null){
        	mRefreshPoint = Start_layout.parent.mStatusHandler;
        }
        // ACTION_BATTERY_CHANGED is sticky, so the receiver gets the current battery state right
        // after registering.
        registerReceiver(this.batteryReceiver, new IntentFilter(
                Intent.ACTION_BATTERY_CHANGED));
        sensorsAgent = new SensorsAgent();
        // The agent thread runs until onDestroy calls setRunning(false).
        new Thread(sensorsAgent).start();
    }

    @Override
    public void onDestroy() {
        aListener.stopListening();
        oListener.stopListening();
        lListener.stopListening();
        sensorsAgent.setRunning(false);
        started=false;
        unregisterReceiver(this.batteryReceiver);
    }

    @Override
    public void onStart(Intent intent, int startid) {

        // Only the motion sensors start here; GPS is started later from SensorListenerChanged.
        aListener.startListening();
        oListener.startListening();
        started=true;
    }
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    
    
    private boolean checkForSpeed(long delta) {
		// True while the last fast fix lies within delta: last at T with a 5-minute delta, T+4 min
		// gives true and T+6 min gives false.
		return ((new Date().getTime() - lastSpeedTime) < delta);
	}

	@Override
    public void SensorListenerChanged(float x, float y, float z, int sensor) {

        switch (sensor) {
        case Sensor.TYPE_ORIENTATION:
            orient = true;
            orient_arr = new float[]{x,y,z};
            break;
        case Sensor.TYPE_ACCELEROMETER:
            accel = true;
            accel_arr = new float[]{x,y,z};
            break;
        default:
            // Other sensor types return early and skip the GPS logic.
            return;
        }

        // A pair is sent only when both have arrived since the last one: accel, accel, orient
        // gives one pair using the second accelerometer reading.
        if (orient && accel) {
            sensorsAgent.AccelerometerChange(accel_arr[0], accel_arr[1],
                    accel_arr[2], orient_arr[0], orient_arr[1], orient_arr[2], (new Date()).getTime());
            orient = false;
            accel = false;
        }
        pirsonCr = sensorsAgent.isPirsonCr();
        // Settings are read on every accepted reading; sets[6] turns on the adaptive GPS control
        // and sets[5] holds the charging state written by batteryReceiver.
        Map<String, Boolean> m = SettingBase.get(this.getBaseContext(), SettingBase.sets);
        if(m.get(SettingBase.sets[6])){
            // GPS off and criterion true: the counter climbs each reading, so from 28 it goes to
            // 29, then 30, and the next reading starts GPS.
            if(!(GPSListener.isRunning()) && pirsonCr){             
                // PirsonCR change => GPS
                if (started){
                    if (currentForRodion >= MAX) {
                        lListener.startListening();
                    } else {
                        currentForRodion++;
                    }

                }
            } else if(GPSListener.isRunning() && !pirsonCr){       
                // PirsonCR change => GPS
                if (currentForRodion <= MIN) {
                    if(!checkForSpeed(DELTA_TIME_SPEED)&& !m.get(SettingBase.sets[5])){
                    	lListener.stopListening();
                    }
                } else {                
                    currentForRodion--;
                }
            	
            } else if(GPSListener.isRunning() && pirsonCr){     
                // PirsonCR change => GPS
                if (currentForRodion < MAX) {
                    currentForRodion++;
                }                
            } else if(!GPSListener.isRunning() && !pirsonCr ){  
	            // PirsonCR change => GPS
	            if(m.get(SettingBase.sets[5])){
	            	lListener.startListening();
	            } 
	            if (currentForRodion > MIN) {
	            	currentForRodion--;
	            }                              
            } 
        } else {
        	// With adaptive control off, GPS is started whenever it is not running.
        	if(!GPSListener.isRunning()){
        		lListener.startListening();
        	}
        }

        // Posts arg1 0 when the criterion holds, the last report was ON, the speed is above 2 and
        // GPS runs; otherwise it posts arg1 1 once no fast fix has occurred for 5 minutes.
        if(local && pirsonCr){
            if(currSpeed>2 && GPSListener.isRunning()){
            	if(mRefreshPoint != null){
            		Message msg_on=new Message();
                    msg_on.arg1=0;
                    mRefreshPoint.sendMessage(msg_on); 
            	}
                
            }
             // GPS = ON
        }else {
            // GPS = OFF
        	if (!checkForSpeed(DELTA_TIME_SPEED)){
        		if(mRefreshPoint != null){
	        		Message msg_off=new Message();
	        		msg_off.arg1=1;
	        		mRefreshPoint.sendMessage(msg_off);    		
        		}
        	}
        }
    }


    /**
     * Speed of the last ON report; 0 until one arrives.
     */
    private double currSpeed=0;
    @Override
    public void GPSListenerChanged(double lat, double lon, double alt,
            double speed, float azimuth,
            long satTime,GPSListener.Status GPSStatus) {
        // Any status other than ON clears local, and the agent then drops its packets.
        if(GPSStatus==GPSListener.Status.ON){
            local = true;
        }else{
            local = false;
        }
              
        // Every report is forwarded, including OFF and NON, which carry the previous position.
        sensorsAgent.LocationChange(lat, lon, alt, speed,azimuth, satTime, local);
        if (local) {
        	if(mRefreshPoint != null){
        		Message msg = new Message();
                msg.arg1=2;
                // GeoPoint takes microdegrees: latitude 55.75 becomes 55750000.
                msg.obj=new GeoPoint((int)(lat * 1E6), (int)(lon * 1E6));
                mRefreshPoint.sendMessage(msg);    		
        	}
            // A speed above 8 m/s refreshes lastSpeedTime, which keeps GPS from being stopped for
            // the next 5 minutes.
            if(speed>8){
 
                setLastSpeedTime((new Date()).getTime());
            }
            currSpeed=speed;
        }
    }
        
    private BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            // A missing extra yields 0, which matches no case, so an empty map is written.
            int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, 0);

            // Only charging and full count as charging.
            HashMap<String, Boolean> m= new HashMap<String, Boolean>();
            switch (status) {
            case BatteryManager.BATTERY_STATUS_UNKNOWN:
                m.put(SettingBase.sets[5] ,false);
                break;
            case BatteryManager.BATTERY_STATUS_CHARGING:
                m.put(SettingBase.sets[5] ,true);
                break;
            case BatteryManager.BATTERY_STATUS_DISCHARGING:
                m.put(SettingBase.sets[5] ,false);
                break;
            case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
                m.put(SettingBase.sets[5] ,false);
                break;
            case BatteryManager.BATTERY_STATUS_FULL:
                m.put(SettingBase.sets[5] ,true);
                break;
            default:
                break;
            }
            
            SettingBase.put(SensorsAandOWorker.this,m);
        }
    };
  
    

    /**
     * Appends a timestamped line to a file in external storage, creating the file if it is absent;
     * IO errors are printed and not rethrown.
     */
    public static void _appendLog(String text) {
        File logFile = new File(Environment.getExternalStorageDirectory() + "/curr4Rod.txt");
        if (!logFile.exists()) {
            try {
                logFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        try {
            BufferedWriter buf = new BufferedWriter(new FileWriter(logFile,
            true));
            buf.append((new Date()).toLocaleString() + ":" + text);
            buf.newLine();
            buf.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * @return the lastSpeedTime
     */
    public static long getLastSpeedTime() {
        return lastSpeedTime;
    }

    /**
     * @param lastSpeedTime the lastSpeedTime to set
     */
    public static void setLastSpeedTime(long lastSpeedTime) {
        SensorsAandOWorker.lastSpeedTime = lastSpeedTime;
    }
}
