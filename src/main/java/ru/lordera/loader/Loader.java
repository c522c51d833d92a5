/*
 * Fetches coloured road segments around a map point from an HTTP service that answers in CSV, and
 * turns each row that parses into a myLine. DrawPath builds the request URL, reads the reply line
 * by line and returns the list held in the ret field. That list is cleared at the start of every
 * call, so a caller still holding an earlier result sees it emptied and refilled.
 */
package ru.lordera.loader;

import android.graphics.Color;

import com.google.android.maps.GeoPoint;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

public class Loader {
	private ArrayList<myLine> ret = new ArrayList<myLine>();
	private InputStream is;
	private InputStreamReader isreader;
	private BufferedReader dis;
	private static final String TAG ="Loader";
	
	/**
	 * The centre goes into the URL in decimal degrees, so a latitude of 55750000 E6 becomes 55.75.
	 * The zoom and the fixed 256/256 pair follow, then the csv format.
	 */
	public ArrayList<myLine> DrawPath(GeoPoint gp,int zoom){
		StringBuilder urlString = new StringBuilder();
	
		urlString.append("http://tiles.example/getRoads/");
		urlString.append( Double.toString(gp.getLatitudeE6() / 1.0E6 ));
		urlString.append("/");
		urlString.append( Double.toString(gp.getLongitudeE6() / 1.0E6 ));
		urlString.append("/");
		urlString.append( zoom );
		urlString.append( "/" );
		urlString.append(256);
		urlString.append( "/" );
		urlString.append(256);
		urlString.append("/csv");	
		
    	String lines;
        
        ret.clear();
    	
    		try 
    		{
    			
                URL url = new URL(urlString.toString());
                is = url.openStream();
                isreader = new InputStreamReader(is);
                dis = new BufferedReader(isreader);
                
                // each line: lon0;lat0;lon1;lat1;hex colour
                while ((lines = dis.readLine()) != null) {      
                		                     	
                		String[] line_dec = lines.split(";");
						// A line that does not parse is skipped; the others are kept.
						try{
							// Index 1 becomes the latitude and index 0 the longitude, because
							// GeoPoint takes latitude first; degrees times 1e6 are truncated to
							// int. A row with too few fields or a bad number throws and is
							// skipped.
							GeoPoint gp0  = new GeoPoint((int )( Double.parseDouble(line_dec[1])*1e6),(int )(Double.parseDouble(line_dec[0])*1e6));
							GeoPoint gp1  = new GeoPoint((int )( Double.parseDouble(line_dec[3])*1e6),(int )(Double.parseDouble(line_dec[2])*1e6));
							@SuppressWarnings("unused")
							int col = Integer.parseInt(line_dec[4],16);
							
							// Color.parseColor needs a leading '#', so a field of ff0000 is passed
							// as #ff0000.
							ret.add(new myLine(gp0,gp1,Color.parseColor("#"+line_dec[4])));
						}catch(Exception nfe){
							
						}
						
                }
                
            }catch (MalformedURLException e) 
        	{
        		e.printStackTrace();     		
        	} catch (IOException e)
        	{
        		e.printStackTrace();
    	    }
    		finally{
    			// Each close has its own try, so one failure does not stop the others, including a
    			// stream that was never opened because the request failed. On any read error, the
    			// rows parsed so far are still returned.
    			try { dis.close();} catch (Exception e) { e.printStackTrace(); }
    			try { isreader.close();} catch (Exception e) { e.printStackTrace(); }
    			try { is.close();} catch (Exception e) { e.printStackTrace(); }
    		}
       	
        return ret; 
	}


}
