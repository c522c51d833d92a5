/*
 * Holds a map view's center and zoom and, through its inner loader, renders the 3×3 block of tiles
 * around that center into cached bitmaps, redrawing the map after each one. iterp lists tile
 * offsets ordered by distance from the center, and the loader uses the first nine. The type field
 * records which constructor built the object.
 */
package ru.lordera.sender.wt;

import android.graphics.Bitmap;
import android.net.ConnectivityManager;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Iterator;

import ru.lordera.Start_layout;
import ru.lordera.database.DbAdapter;
import ru.lordera.grMainActivity;
import ru.lordera.loader.Loader;
import ru.lordera.loader.Tile;
import ru.lordera.loader.ZoomOverlay;
import ru.lordera.loader.myLine;
import ru.lordera.math.geo;

public class HttpSender implements RunnableTask {

	private static final String TAG = "HttpSender";

	public static final int iterp[][] = new int[][] {
		{
			0, 0
		},
		{
			0, 1
		},
		{
			0, -1
		},
		{
			1, 0
		},
		{
			-1, 0
		},
		{
			1, 1
		},
		{
			-1, 1
		},
		{
			1, -1
		},
		{
			-1, -1
		},
		{
			2, 0
		},
		{
			0, 2
		},
		{
			-2, 0
		},
		{
			0, -2
		},
		{
			2, 1
		},
		{
			2, -1
		},
		{
			-2, 1
		},
		{
			-2, -1
		},
		{
			1, 2
		},
		{
			-1, 2
		},
		{
			1, -2
		},
		{
			-1, -2
		},
		{
			2, 2
		},
		{
			2, -2
		},
		{
			-2, 2
		},
		{
			-2, -2
		}
	};

	private ZoomOverlay zoomOverlay;

	private int zoom;

	private byte type = 0;

	public byte getType() {
		return type;
	}

	private GeoPoint point;

	private static final int MAX_ZOOM = 18;

	private static final int MIN_ZOOM = 5;

	public HttpSender() {
		type = 1;
	}

	public HttpSender(MapView mapView, ZoomOverlay zoomOverlay) {
		type = 2;

		// Zoom and center are captured once, so later map moves do not change what the loader
		// draws.
		zoom = mapView.getZoomLevel();
		this.zoomOverlay = zoomOverlay;
		point = mapView.getMapCenter();

	}

	/**
	 * This inner class reads the outer point and zoom. ConcreteQueue builds the package-level
	 * LoaderMapDraw instead, which takes both as arguments.
	 */
	class LoaderMapDraw implements Runnable {

		private static final String TAG = "LoaderMapDraw";

		@Override
		public void run() {
			geo geom = new geo();

			// p holds the center tile's indices, and the iterp offsets are added to them.
			int[] p = geom.GoogleTile(
					point.getLatitudeE6() / 1e6,
					point.getLongitudeE6() / 1e6,
					zoom);

			// The first nine offsets cover -1 to 1 on both axes: the center and its eight
			// neighbours.
			for (int q = 0; q < 9; q++) {
				try {
					// tiles are only loaded while a mobile or wifi connection is up
					if(Start_layout.parent==null||
					   Start_layout.connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isConnected()||
					   Start_layout.connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected()){

						double c[] = geom.TileLatLonCenter(
								p[0] + iterp[q][0],
								p[1] + iterp[q][1],
								zoom);

						// The latitude from TileLatLonCenter is negated, and both values are
						// scaled to microdegrees.
						GeoPoint tg_pointC = new GeoPoint(-(int)(c[0] * 1e6),
								(int)(c[1] * 1e6));

						Loader httpLoader = new Loader();
						ArrayList<myLine> overlays = httpLoader.DrawPath(tg_pointC, zoom);

						if (overlays.size() > 0) {
							Tile tzoo = new Tile(tg_pointC, zoom);
							Iterator<myLine> iter = overlays.iterator();
							myLine _line = null;

							while (iter.hasNext()) {
								_line = iter.next();
								tzoo
								.addLine(_line.gp0, _line.gp1, _line.color);
							}

							tzoo.generateTile();
							ByteArrayOutputStream bos = new ByteArrayOutputStream();
							// PNG is lossless, so Android ignores the quality value of 10.
							tzoo.getTile().compress(Bitmap.CompressFormat.PNG, 10, bos);
							byte[] bitmapdata = bos.toByteArray();

							// Tiles are cached under the hash of the tile's string form. recycle
							// then frees the bitmap, whose bytes are already in bitmapdata.
							DbAdapter.getInstance().setTile(
									tzoo.toString().hashCode(),
									bitmapdata);

							tzoo.tile.recycle();
						}
						try {
							if(grMainActivity.parent!=null){
								// postInvalidate may be called from this worker thread, so the map
								// redraws as each tile arrives.
								grMainActivity.parent.mapView.postInvalidate();
							}
						} catch (NullPointerException npe) {
							break;
						}
					}
				}  catch (Exception e) {
					// Any failure stops the remaining tiles of this block.
					break;
				}
			}
		}
	}

	@Override
	public void execute() {
		if (type == 1) {
		} else if (type == 2) {
			if ((zoom < MAX_ZOOM) && (zoom <= MIN_ZOOM)) {
			}
		}
	}

}
