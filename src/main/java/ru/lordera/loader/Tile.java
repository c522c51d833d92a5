/*
 * Renders one 128-pixel map tile as a transparent bitmap from coloured line segments. The
 * constructor records the centre point and zoom, and derives tile indices through geo.GoogleTile,
 * which also give the tile its x_y_z name. addLine queues segments. generateTile then places each
 * one relative to the centre, draws it and empties the queue.
 */
package ru.lordera.loader;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;

import com.google.android.maps.GeoPoint;

import java.util.Vector;

import ru.lordera.math.geo;

public class Tile {
	String x = "";	
	String y = "";		
	String z = "";	
	double[] gpc_int;
	private int zoom;
	private static final int tileSize = 128;
	private static final int TILE_SIZE = 128; 
	private static final double initialResolution = 2 * 3.1415926 * 6378137 / TILE_SIZE;
	private double w_scale = 1;
	private double h_scale = 1;
	public Bitmap tile = null;
	public Vector<myLine> lines = new Vector<myLine>();
	private GeoPoint gpc;
	public Tile(GeoPoint tgPointC,int z1){
		gpc = tgPointC;
		setZoom(z1);		
		int[] coord = new geo().GoogleTile(tgPointC.getLatitudeE6() / 1E6,tgPointC.getLongitudeE6() / 1E6,z1);
		x = String.valueOf(coord[0]);		
		y = String.valueOf(coord[1]);		
		z = String.valueOf(z1);		
	}
	public GeoPoint getCenter(){
		return gpc;
	}
	public void addLine(GeoPoint gp0,GeoPoint gp1,int color){
		myLine ml = new myLine(gp0,gp1, color);
		lines.add(ml);
	}
	/**
	 * Draws onto a fresh bitmap and then removes the lines, so a second call with no new addLine
	 * calls yields an empty tile. If the bitmap cannot be created, tile keeps its old value and
	 * the queue is kept; other errors are dropped the same way.
	 */
	public void generateTile(){
		try{
			tile = Bitmap.createBitmap(TILE_SIZE, TILE_SIZE, Bitmap.Config.ARGB_4444);
			tile.eraseColor(0);

			Canvas bcanvas = new Canvas(tile);
			Point p;
			Paint paint1 = new Paint();
  			paint1.setStrokeWidth(5);
  			p = new Point();
  			geo g = new geo();
  			gpc_int = g.LatLonToMeters(gpc.getLatitudeE6()/1E6,gpc.getLongitudeE6()/1E6);
  			for(myLine ml:lines){
  				paint1.setColor(ml.color);
  				int [] k1 = g.GoogleTile(ml.gp0.getLatitudeE6()/1E6, ml.gp0.getLongitudeE6()/1E6, zoom);
  				int [] k2 = g.GoogleTile(ml.gp1.getLatitudeE6()/1E6, ml.gp1.getLongitudeE6()/1E6, zoom);
  				
  				// pixel offsets of the line ends from the tile centre
  				double [] p1 = g.LatLonToMeters((ml.gp0.getLatitudeE6() / 1E6),ml.gp0.getLongitudeE6() / 1E6);
  				// Each offset is divided by the resolution and doubled. The y offset is negated,
  				// so a larger second coordinate moves up the bitmap.
  				int x1 = (int) (((p1[0]-gpc_int[0]))/(resolution(zoom))*2);
  				int y1 = (int) (-((p1[1]-gpc_int[1]))/(resolution(zoom))*2);
  				double [] p2 = g.LatLonToMeters((ml.gp1.getLatitudeE6() / 1E6),ml.gp1.getLongitudeE6() / 1E6);
  				int x2 = (int) (((p2[0]-gpc_int[0]))/(resolution(zoom))*2);
  				int y2 = (int) (-((p2[1]-gpc_int[1]))/(resolution(zoom))*2);
  				// Adding TILE_SIZE/2 = 64 puts the centre point at pixel (64, 64). The canvas
  				// clips any part of a segment outside the 128x128 area.
  				bcanvas.drawLine(x1+TILE_SIZE/2,y1+TILE_SIZE/2, x2+TILE_SIZE/2,y2+TILE_SIZE/2,paint1);
  			}
  			lines.removeAllElements();
		}catch(OutOfMemoryError e){
			
		}
		catch(Exception e){
			
		}
	}
	double resolution(int zoom) {
		//# 'Resolution (meters/pixel) for given zoom level (measured at Equator)'
		return initialResolution /  (Math.pow(2, zoom-1));		      
    }
	@Override
	public String toString() {
		// For example, tile x 3, y 5 at zoom 4 gives "3_5_4".
		return new StringBuilder().append(x).append("_").append(y).append("_").append(z).toString();
	}
	public void setTile(Bitmap tile) {
		this.tile = tile;
	}
	public Bitmap getTile() {
		return tile;
	}
	public int getZoom() {
		return zoom;
	}
	public void setZoom(int zoom) {
		this.zoom = zoom;
	}
	public double getW_scale() {
		return w_scale;
	}
	public void setW_scale(double w_scale) {
		this.w_scale = w_scale;
	}
	public double getH_scale() {
		return h_scale;
	}
	public void setH_scale(double h_scale) {
		this.h_scale = h_scale;
	}
}
