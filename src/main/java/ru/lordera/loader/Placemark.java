/*
 * Holds a Style and a growing list of GeoPoints for one map feature; getGp returns the live list
 * itself.
 */
package ru.lordera.loader;

import android.graphics.Point;

import com.google.android.maps.GeoPoint;

import java.util.ArrayList;

public class Placemark {
	private  Style style;
	private ArrayList<GeoPoint> gp = new ArrayList<GeoPoint>();
	public Placemark(Style stl){
		this.setStyle(stl);
	}
	public void setStyle(Style stl){
		style = stl;
	}
	public Style getStyle(){
		return style;
	}
	public void addGp(GeoPoint p){
		gp.add(p);
	}
	/**
	 * The point's x becomes the latitude and y the longitude, both read as microdegrees.
	 */
	public void addGp(Point p){
		GeoPoint point = new GeoPoint(p.x,p.y);
		gp.add(point);
	}
	public ArrayList<GeoPoint> getGp(){
		return gp;
	}
}
