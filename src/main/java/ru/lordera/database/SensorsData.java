/*
 * Holds one accelerometer and orientation sample. At construction it rotates the acceleration
 * vector by the three orientation angles and stores the result alongside the raw values and the
 * timestamp. DbAdapter writes both sets to SensorDatas, and when reading it rebuilds samples from
 * the raw columns through this constructor, so the rotated values are recomputed rather than read
 * back.
 */
package ru.lordera.database;

/* Класс позволяющий получить правильный угла поворота и ускорение с акселерометра.
 * Задавая при создании SensorData параметры с трех осей ускорения, получаем с помощью
 * функций get* значения, скорректированные с поправкой на угол поворота телефона
 */
public class SensorsData {

	private float xParamA, yParamA, zParamA;
	private float xParamO, yParamO, zParamO;
	/**
	 * Rotated acceleration set by the constructor; it is kept as double but computed in float
	 * precision because each result is cast to float.
	 */
	private double trueAccelX, trueAccelY, trueAccelZ;
	private long time;

	// конструктор принимает параметры ускорения, угла поворота и время
	public SensorsData(float x, float y, float z, float xP, float yP,
			float zP, long time) {		
		setxParamA(x);
		setxParamO(xP);
		setyParamA(y);
		setyParamO(yP);
		setzParamA(z);
		setzParamO(zP);

		double trueacceleration[] = { 0, 0, 0 };

		// Orientation angles arrive in degrees and are converted to radians, e.g. 90 becomes about
		// 1.5708.
		float orient_arr[] = { (float) (xP * Math.PI / 180),
				(float) (yP * Math.PI / 180), (float) (zP * Math.PI / 180) };
		float accel_arr[] = { x, y, z };
		
		// Each component is the dot product of the raw vector with one row of a rotation matrix
		// built from the three angles. With all angles 0, every cos is 1 and every sin 0, so the
		// result equals (x, y, z).
		trueacceleration[0] = (float) (
		accel_arr[0] * (Math.cos(orient_arr[2]) * Math.cos(orient_arr[0]) + Math.sin(orient_arr[2]) *
		Math.sin(orient_arr[1]) * Math.sin(orient_arr[0])) + accel_arr[1] * (Math.cos(orient_arr[1])*Math.sin(orient_arr[0]))
		+ accel_arr[2] *(-Math.sin(orient_arr[2])*Math.cos(orient_arr[0]) + Math.cos(orient_arr[2])*Math.sin(orient_arr[1])*
				Math.sin(orient_arr[0])));
		
		
		trueacceleration[1] = (float) (accel_arr[0]* (-Math.cos(orient_arr[2])*Math.sin(orient_arr[0]) + Math.sin(orient_arr[2])*
		Math.sin(orient_arr[1])*Math.cos(orient_arr[0])) + accel_arr[1] * (Math.cos(orient_arr[1])*Math.cos(orient_arr[0])) +
		accel_arr[2]*(Math.sin(orient_arr[2])*Math.sin(orient_arr[0])+Math.cos(orient_arr[2])*Math.sin(orient_arr[1])*Math.cos(orient_arr[0])));
		
		// The Z component uses only the second and third angles, so a rotation about the first
		// axis leaves it unchanged.
		trueacceleration[2] = (float) (accel_arr[0] * (Math.sin(orient_arr[2])*Math.cos(orient_arr[1])) + accel_arr[1] *
		(-Math.sin(orient_arr[1])) + accel_arr[2] * (Math.cos(orient_arr[2])*Math.cos(orient_arr[1])));

		setTrueAccelX(trueacceleration[0]);
		setTrueAccelY(trueacceleration[1]);
		setTrueAccelZ(trueacceleration[2]);
		setTime(time);
	}
	

	// установка параметров

	public void setxParamA(float x) {
		xParamA = x;
	}

	public float getxParamA() {
		return xParamA;
	}

	public void setyParamA(float y) {
		yParamA = y;
	}

	public float getyParamA() {
		return yParamA;
	}

	public void setzParamA(float z) {
		zParamA = z;
	}
	
	public float getzParamA() {
		return zParamA;
	}

	public void setxParamO(float x) {
		xParamO = x;
	}

	public float getxParamO() {
		return xParamO;
	}

	public void setyParamO(float y) {
		yParamO = y;
	}

	public float getyParamO() {
		return yParamO;
	}

	public void setzParamO(float z) {
		zParamO = z;
	}

	public float getzParamO() {
		return zParamO;
	}

	public void setTime(long i) {
		time = i;
	}

	public long getTime() {
		return time;
	}

	public void setTrueAccelX(double d) {
		trueAccelX = d;
	}

	public double getTrueAccelX() {
		return trueAccelX;
	}

	public void setTrueAccelY(double d) {
		trueAccelY = d;
	}

	public double getTrueAccelY() {
		return trueAccelY;
	}

	public void setTrueAccelZ(double d) {
		trueAccelZ = d;
	}

	public double getTrueAccelZ() {
		return trueAccelZ;
	}

}
