package ru.lordera.services.interfaces;

/**
 * Receives location fixes and accelerometer samples, each stamped with its own date.
 */
public interface SensorsHandler {
    public void LocationChange(double latitude, double longitude, double altitude, double speed, float accuracy, long date, boolean is_valid);
    public void AccelerometerChange(float value_one, float value_two, float value_three, float lat, float lon , float gps_speed, long date);
}
