/*
 * Runs a loop on its own thread that wakes about every 100 ms and adds the latest combined sensor
 * sample to a sliding window of about 200 samples. When the window is large enough it evaluates
 * Criterion on it to set pirsonCr, and while that flag holds it appends the sample to the current
 * GPS packet. LocationChange, called from the service, rotates packets and hands the finished one
 * to the loop, which saves it through DbAdapter if it holds more than two samples. Both packet
 * fields are guarded by the object lock.
 */
package ru.lordera.services;

import java.util.Date;
import java.util.LinkedList;

import ru.lordera.database.DbAdapter;
import ru.lordera.database.SensorsData;
import ru.lordera.math.Criterion;
import ru.lordera.services.interfaces.SensorsHandler;

public class SensorsAgent implements Runnable, SensorsHandler
{
    private static final String TAG = "SensorsAgent";
    /**
     * Volatile so that setRunning from the service thread is seen by the loop.
     */
    private volatile boolean running = true;
    /**
     * Once the window exceeds 200, each pass evaluates it and drops the oldest sample, so
     * Criterion always sees 201 samples.
     */
    private LinkedList<SensorsData> sd = new LinkedList<SensorsData>(); 
    /**
     * Latest sample, replaced by AccelerometerChange; the loop adds it on every pass, so the same
     * object is added again when no new sample arrived.
     */
    private SensorsData sensorsData = null;
    private boolean pirsonCr = false;
    private PacketData packetData = null, prevPacketData = null;
    @Override
    public void run()
    {
        while (running) {
        	try {
				// Interrupts are ignored; the loop ends only through setRunning(false).
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
        	// The packets are swapped by LocationChange on the main thread, hence the lock.
        	synchronized (this) {
        		if (prevPacketData != null){
        			// Packets with two or fewer samples are discarded; the field is cleared either
        			// way, so a packet is saved at most once.
        			if(prevPacketData.getAccelData().size()>2){
        				addData();
        			}
        			prevPacketData = null;
        		}
        	}
            if(sensorsData != null){
            	sd.add(sensorsData);
            }     
            if (sd.size() > 200){
            	setPirsonCr(Criterion.checkDimention(sd, -1.0));
                sd.removeFirst();
            }
            synchronized (this) {
            	if (isPirsonCr() && packetData!=null){
            		// Samples go into the packet only while the criterion holds.
            		packetData.addAccelData(sensorsData);
            	}
            }
        }
    }

    public void setRunning(boolean run) {
        running=run;
    }

    public boolean isRunning(){
        return running;
    }
    
    private void addData() {
    	DbAdapter.getInstance().addData(prevPacketData);
    }

	@Override
	public synchronized void LocationChange(double lat, double lon, double alt,
			double speed, float azimute, long satTime, boolean local) {
		// A report that is not ON drops both packets, including one not yet saved.
		if(!local){
			packetData=null;
			prevPacketData =null;
		} else if (packetData != null){			
			// The old packet is handed off for saving only if the new fix is faster than 2; at
			// speed 1.5 it is replaced and lost.
			if (speed > 2){
				prevPacketData = packetData;
			}
			// The flag is always 0 and the time is the local wall clock, not the fix time.
			packetData = new PacketData(lon, lat, alt, speed, azimute, satTime,(new Date()).getTime(),0);
				
		} else {
			packetData = new PacketData(lon, lat, alt, speed, azimute, satTime,(new Date()).getTime(),0);
		}
	}

	@Override
	public void AccelerometerChange(float ax, float ay, float az, float ox, float oy, float oz, long date) {
		// Only replaces the shared sample; the loop picks it up on its next pass.
		sensorsData = new SensorsData(ax, ay, az, ox, oy, oz, date);
	}

	/**
	 * @param pirsonCr the pirsonCr to set
	 */
	public void setPirsonCr(boolean pirsonCr) {
		this.pirsonCr = pirsonCr;
	}

	/**
	 * @return the pirsonCr
	 */
	public boolean isPirsonCr() {
		return pirsonCr;
	}
}
