package ru.lordera.services;

/**
 * Callback that receives throttled sensor readings tagged with their Android sensor type.
 */
public interface SensorHandler {
  public void SensorListenerChanged(float x, float y, float z ,int sensor);
}
