/*
 * Callback contract for receiving location fixes and accelerometer readings, each with a
 * timestamp.
 */
package ru.lordera.services.interfaces;

public interface SensorsHandler {
    public void LocationChange(double latitude, double longitude, double altitude, double speed, float azimuth, long date, boolean is_valid);
    public void AccelerometerChange(float ax, float ay, float az, float ox, float oy, float oz, long date);
}
