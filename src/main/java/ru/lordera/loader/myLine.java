/*
 * Holds a line segment between two map points together with its color, as plain public fields.
 */
package ru.lordera.loader;

import com.google.android.maps.GeoPoint;

public class myLine {
	public GeoPoint gp0, gp1;
	public int color;

	public myLine(GeoPoint gp0, GeoPoint gp1, int color) {

		this.gp0 = gp0;
		this.gp1 = gp1;
		this.color = color;
	}

}
