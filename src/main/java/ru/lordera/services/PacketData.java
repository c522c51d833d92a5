/*
 * Holds one GPS fix (position, altitude, speed, azimuth and satellite time), the local time it was
 * created and an int flag, together with the sensor samples gathered while that fix was current
 * and an optional photo. Position, altitude, speed and satellite time are set only through the
 * constructor, since their setters are private, while time, azimuth, the flag, the samples and the
 * photo can change afterwards.
 */
package ru.lordera.services;

import android.graphics.Bitmap;

import java.util.ArrayList;

import ru.lordera.database.SensorsData;

public class PacketData {
	private double longidute, latitude, altitude, speed, azimute;
	private long gpstime;
	private int rw;
	private long time;
	/**
	 * Starts empty, and getAccelData returns this same list, so changes made by callers affect the
	 * packet; setAccelData replaces the reference.
	 */
	private ArrayList<SensorsData> accelData= new ArrayList<SensorsData>();
	private Bitmap photo=null;

	/**
	 * Longitude comes before latitude; SensorsAgent passes lon, lat in that order.
	 */
	public PacketData(double longidute, double latitude, double altitude,
			double speed, double azimute, long gpstime, long time, int rw) {
		super();
		this.setLongidute(longidute);
		this.setLatitude(latitude);
		this.setAltitude(altitude);
		this.setSpeed(speed);
		this.setAzimute(azimute);
		this.setGpstime(gpstime);
		this.setTime(time);
		this.setRw(rw);
	}
	private void setLongidute(double longidute) {
		this.longidute = longidute;
	}
	public double getLongidute() {
		return longidute;
	}
	private void setLatitude(double latitude) {
		this.latitude = latitude;
	}
	public double getLatitude() {
		return latitude;
	}
	private void setAltitude(double altitude) {
		this.altitude = altitude;
	}
	public double getAltitude() {
		return altitude;
	}
	private void setSpeed(double speed) {
		this.speed = speed;
	}
	public double getSpeed() {
		return speed;
	}
	
	private void setGpstime(long gpstime) {
		this.gpstime = gpstime;
	}
	public long getGpstime() {
		return gpstime;
	}
	/**
	 * Appends without checking for null or duplicates.
	 */
	public void addAccelData(SensorsData accelData) {
		this.accelData.add(accelData);
	}
	public ArrayList<SensorsData> getAccelData() {
		return accelData;
	}
	public void setAccelData(ArrayList<SensorsData> accelData) {
		this.accelData = accelData;
	}
	
	/**
	 * @param time the time to set
	 */
	public void setTime(long time) {
		this.time = time;
	}
	/**
	 * @return the time
	 */
	public long getTime() {
		return time;
	}
	/**
	 * @param azimute the azimute to set
	 */
	public void setAzimute(double azimute) {
		this.azimute = azimute;
	}
	/**
	 * @return the azimute
	 */
	public double getAzimute() {
		return azimute;
	}
	
	/**
	 * Null until set; getPhoto returns null for packets without a photo.
	 */
	public void setPhoto(Bitmap photo) {
		this.photo = photo;
	}
	
	
	public Bitmap getPhoto() {
		return photo;
	}
	
	
	/**
	 * @param rw the rw to set
	 */
	public void setRw(int rw) {
		this.rw = rw;
	}
	/**
	 * @return the rw
	 */
	public int getRW() {
		return rw;
	}
}
