/*
 * Callback that receives each GPS fix or status change from GPSListener.
 */
package ru.lordera.services;

public interface GPSHandler {
  public void GPSListenerChanged(double lat, double lon, double alt, double speed, float azimuth, long satTime, GPSListener.Status GPSStatus);
}
