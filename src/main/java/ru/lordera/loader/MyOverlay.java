/*
 * Draws one map item on a MapView overlay, chosen by the mode number: a dot, a line, a text label
 * or a rectangle. The constructors set the point or points, the mode and sometimes a colour. On
 * each call, draw projects the GeoPoints to screen pixels and paints only in the non-shadow pass,
 * then hands on to Overlay.draw.
 */
package ru.lordera.loader;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;

public class MyOverlay extends Overlay{
		private int mRadius = 3;
		private int mode =0;
		private String text = "";
		/**
		 * The value 999 means no colour was given, so draw falls back to the mode's own default.
		 */
		private int defaultColor;
		private GeoPoint gp1,gp2;
		private Bitmap img = null;
		public MyOverlay(GeoPoint gp,int m){
			gp1=gp;
			mode = m;
			defaultColor = 999;
		}
		public MyOverlay(GeoPoint gp1,GeoPoint gp2, int m){
			this.gp1=gp1;
			this.gp2=gp2;
			mode = m;
			defaultColor = 999;
		}
		public MyOverlay(GeoPoint gp1,GeoPoint gp2, int m, int color){
			this.gp1=gp1;
			this.gp2=gp2;
			mode = m;
			defaultColor = color;
		}
		public MyOverlay(String t,int m){
			text = t;
			mode = m;
			defaultColor = 999;
		}
		public void setText(String t){
			text=t;
		}
		public void setBitmap(Bitmap b){
			img=b;
		}
		public int getMode(){
			return mode;
		}
	  	@Override
	  	public boolean draw(Canvas canvas, MapView mapView, 
	  			boolean shadow, long when)
	  	{
	  		Projection projection = mapView.getProjection();
	  		if (shadow==false) {
	  			Paint paint = new Paint();
	  			paint.setAntiAlias(true);
	  			// Mode 1 draws a filled circle of radius mRadius (3 px) around gp1, blue by
	  			// default.
	  			if(mode==1){
	  				Point point = new Point();
	  				projection.toPixels(gp1, point);
	  				if(defaultColor==999)
	  					paint.setColor(Color.BLUE);
	  				else
	  					paint.setColor(defaultColor);
	          	         
	  				RectF oval=new RectF(point.x - mRadius, point.y - mRadius,point.x + mRadius, point.y + mRadius);
	          	 
	  				canvas.drawOval(oval, paint);         
	  			}else if(mode==2){
	  				Paint paint1 = new Paint();
	  				paint1.setStrokeWidth(5);
	  				if(defaultColor==999)
	  					paint1.setColor(Color.RED);
	  				else
	  					paint1.setColor(defaultColor);
	  				Point p0 = new Point();
	  				projection.toPixels(gp1, p0);
	  				Point p1 = new Point();
	  				projection.toPixels(gp2, p1);
	  				canvas.drawLine(p0.x, p0.y, p1.x, p1.y, paint1);
	  			} else if(mode==3){
	  				if(defaultColor==999)
	  					paint.setColor(Color.BLUE);
	  				else
	  					paint.setColor(defaultColor);		        	 		        	 		        	 
	  				canvas.drawText(text, 10, 10, paint);
	  			}else if (mode == 4){
	  				Paint paint1 = new Paint();
	  				paint1.setStrokeWidth(2);
	  				paint1.setColor(Color.RED);
	  				Point p0 = new Point();
	  				projection.toPixels(gp1, p0);
	  				Point p1 = new Point();
	  				projection.toPixels(gp2, p1);
	  				canvas.drawRect(p0.x,p0.y,p1.x,p1.y,paint1);		        	 		        	 		        	 
	  			}
	  		}
	  		return super.draw(canvas, mapView, shadow, when);
	  	}

}
