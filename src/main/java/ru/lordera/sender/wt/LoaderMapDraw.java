/*
 * Job that draws the lines loaded for one tile position and zoom into a bitmap and caches it as
 * PNG bytes in the database. Its string key lets ConcreteQueue spot duplicates.
 */
package ru.lordera.sender.wt;

import android.graphics.Bitmap;

import com.google.android.maps.GeoPoint;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Iterator;

import ru.lordera.database.DbAdapter;
import ru.lordera.loader.Loader;
import ru.lordera.loader.Tile;
import ru.lordera.loader.myLine;

class LoaderMapDraw implements Runnable {

	private static final String TAG = "LoaderMapDraw";

	private GeoPoint tg_pointC;
	private int zoom;

	public LoaderMapDraw(GeoPoint tg_pointC, int zoom) {
		this.tg_pointC = tg_pointC;
		this.zoom = zoom;
	}

	@Override
	public String toString() {
		// This key must stay in step with the one ConcreteQueue.put builds from the same three
		// values.
		return String.valueOf(tg_pointC.getLatitudeE6()) +
				String.valueOf(tg_pointC.getLongitudeE6()) +
				String.valueOf(zoom);
	}

	@Override
	public void run() {
		Loader httpLoader = new Loader();

		try {
			ArrayList<myLine> overlays = httpLoader.DrawPath(tg_pointC, zoom);

			// When no lines are loaded, no tile is stored.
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
				tzoo.getTile().compress(Bitmap.CompressFormat.PNG, 10, bos);
				byte[] bitmapdata = bos.toByteArray();

				DbAdapter.getInstance().setTile(
						tzoo.toString().hashCode(),
						bitmapdata);

				tzoo.tile.recycle();
			}
		} catch (Exception e1) {
		}
	}

}
