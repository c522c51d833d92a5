package ru.lordera.loader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;

import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import ru.lordera.database.DbAdapter;
import ru.lordera.math.geo;
import ru.lordera.sender.wt.ConcreteQueue;

/**
 * Слой для показа тайлов из кеша. <br>
 * Если тайл имеется в кеше, то он отображается.
 * 
 */
public class ZoomOverlay extends Overlay {

	private static final String TAG = "ZoomOverlay";
	private static final int TILE_SIZE = 128;
	/**
	 * Shared by every instance because it is static. Pool threads write it and the UI thread reads
	 * it, hence the concurrent map. The key is String.hashCode() of "x_y_zoom", not the string
	 * itself.
	 */
	private static ConcurrentHashMap<Integer, Bitmap> stack = new ConcurrentHashMap<Integer, Bitmap>();
	private static final ConcreteQueue _concreteQueue = ConcreteQueue.getInstance();
	/**
	 * Defaults to 9. The sizing constructor sets it to length * 2, and since it is static, the
	 * last overlay built sets it for all of them.
	 */
	private static int MAX_STACK_SIZE = 9;
	static HashMap<String, Bitmap> lines_gag = new HashMap<String, Bitmap>();
	static HashMap<String, Bitmap> fast = new HashMap<String, Bitmap>();
	static geo geom = new geo();
	private GeoPoint myPos = new GeoPoint(0, 0);
	private int zoomLevel;
	Bitmap b_tile;
	Paint transparent = new Paint();
	private Bitmap centerBall;
	/**
	 * Offsets from the centre tile: the first 9 entries cover the 3x3 block and all 25 cover the
	 * 5x5 block. draw reads the first length entries, so length must stay at or below 25.
	 */
	private int[][] iterp = new int[][] { 
			{ 0, 0 }, 
			{ 0, 1 }, { 0, -1 }, { 1, 0 }, { -1, 0 }, { 1, 1 }, { -1, 1 },
			{ 1, -1 }, { -1, -1 },
			{ 2, 0 }, { 0, 2 }, { -2, 0 }, { 0, -2 }, { 2, 1 }, { 2, -1 }, { -2, 1 },
			{ -2, -1 }, { 1, 2 }, { -1, 2 }, { 1, -2 }, { -1, -2 }, { 2, 2 },
			{ 2, -2 }, { -2, 2 }, { -2, -2 } };
	/**
	 * Keys in the order this instance cached them. Eviction takes from the front, oldest first.
	 * Pool threads add and take keys at once, hence the concurrent deque.
	 */
	private ConcurrentLinkedDeque<Integer> firstKey = new ConcurrentLinkedDeque<Integer>();
	private ExecutorService executorService;

	Bitmap bitmapTile = null;
	public int length = 9;

	/**
	 * Конструктор отображения тайлов
	 * 
	 * @param tgPointC
	 *            центр текущих координат
	 */
	public ZoomOverlay(GeoPoint tgPointC) {
		// Alpha 90 of 255 draws tiles about 35% opaque over the map.
		transparent.setARGB(90, 255, 255, 255);
	}

	/**
	 * Конструктор отображения тайлов
	 * 
	 * @param b
	 *            bitmap центра координат текущего положения
	 * @param height
	 *            высота MapView
	 * @param width
	 *            ширина MapView
	 */
	public ZoomOverlay(Bitmap b, int height, int width) {
		centerBall = b;
		if (height > width) {
			// Example: height 800, width 480 gives 800 / 128 = 6 and (6 + 2)^2 = 64, capped to 25.
			// That makes MAX_STACK_SIZE 50 and a pool of 50 threads. Height 200 gives (1 + 2)^2 =
			// 9.
			length = ((height / TILE_SIZE) + 2) * ((height / TILE_SIZE) + 2);
		} else {
			length = ((width / TILE_SIZE) + 2) * ((width / TILE_SIZE) + 2);
		}
		if (length > 25) {
			length = 25;
		}
		MAX_STACK_SIZE = length * 2;
		transparent.setARGB(90, 255, 255, 255);
		// Idle pool threads end after a minute, so overlays of closed maps leave none behind.
		ThreadPoolExecutor pool = new ThreadPoolExecutor(MAX_STACK_SIZE, MAX_STACK_SIZE, 60, TimeUnit.SECONDS,
				new LinkedBlockingQueue<Runnable>());
		pool.allowCoreThreadTimeOut(true);
		executorService = pool;
	}

	/**
	 * Производит отрисовку слоя
	 * 
	 * @param canvas
	 * @param mapView
	 * @param shadow
	 * @param when
	 */
	@Override
	public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when) {
		// Only the non-shadow pass draws tiles and the marker.
		if (!shadow) {
			// Any exception ends this frame's remaining tiles and the marker, but super.draw still
			// runs.
			try {
				Projection projection = mapView.getProjection();

				GeoPoint gp_mapCenter = mapView.getMapCenter();
				int zoom = mapView.getZoomLevel();
				// Tile containing the map centre. Neighbours are reached through iterp offsets.
				int[] p = geom.GoogleTile(gp_mapCenter.getLatitudeE6() / 1E6,
						gp_mapCenter.getLongitudeE6() / 1E6, zoom);
				double[] c = null;
				int[] coord = null;
				for (int q = 0; q < length; q++) {
					bitmapTile = null;
					c = geom.TileLatLonCenter(p[0] + iterp[q][0],
							p[1] + iterp[q][1], zoom);
					GeoPoint tgPointC = new GeoPoint(-(int) (c[0] * 1E6),
							(int) (c[1] * 1E6));
					coord = geom.GoogleTile(tgPointC.getLatitudeE6() / 1E6,
							tgPointC.getLongitudeE6() / 1E6, zoom);
					int key = (String.valueOf(coord[0]) + "_"
							+ String.valueOf(coord[1]) + "_"
							+ String.valueOf(zoom)).hashCode();
					b_tile = stack.get(key);

					// A missing tile is loaded in the background and shows up on a later draw.
					// Several draws may queue the same key before it lands.
					if (b_tile == null) {
						// Generated a new tiles
						executorService.execute(new GenerateTile(key,
								tgPointC, zoom));
					} else {
						// Use old
						Point cen = new Point();
						mapView.getProjection().toPixels(tgPointC, cen);
						// Centres the 128-pixel tile on the projected tile centre.
						canvas.drawBitmap(b_tile, (cen.x - (TILE_SIZE / 2)),
								(cen.y - (TILE_SIZE / 2)), transparent);
					}
				}

				/*
				 * Centered ball
				 */
				Point center = new Point();
				// getMyPos() is (0, 0) until setMyPos receives a point.
				projection.toPixels(getMyPos(), center);
				canvas.drawBitmap(centerBall,
						(center.x - (centerBall.getWidth() / 2)),
						(center.y - (centerBall.getHeight() / 2)), new Paint());
			} catch (Exception ex) {
			}
		}
		return super.draw(canvas, mapView, shadow, when);
	}

	/**
	 * Setup Zoom Level
	 * 
	 * @param zoomLevel
	 */
	public void setZoomLevel(int zoomLevel) {
		this.zoomLevel = zoomLevel;

	}

	/**
	 * Get Zoom Level
	 * 
	 * @return value zoom
	 */
	public int getZoomLevel() {
		return zoomLevel;
	}

	/**
	 * Установка текущего положения
	 * 
	 * @param geoPoint
	 *            текущие координаты
	 */
	public void setMyPos(GeoPoint geoPoint) {
		// null is ignored and the previous position is kept.
		if (geoPoint != null) {
			myPos = geoPoint;
		}
	}

	/**
	 * Получение текущего положения
	 * 
	 * @return
	 */
	public GeoPoint getMyPos() {
		return myPos;
	}

	/**
	 * Although it extends Thread, it is passed to the executor, which calls run() on a pool
	 * thread. Only the no-argument constructor starts it itself.
	 */
	class GenerateTile extends Thread {
		private byte[] bmap_arr = null;
		private int key = 0;
		GeoPoint tg_pointC;
		int zoom;

		/**
		 * Constructor
		 */
		public GenerateTile() {
			// key stays 0 here, so run does nothing.
			this.start();
		}

		/**
		 * Constructor
		 * 
		 * @param key
		 *            identification of the TILE
		 * @param tgPointC
		 *            GeoPoint of center map
		 * @param zoom
		 *            Zoom Level of the map
		 */
		public GenerateTile(int key, GeoPoint tgPointC, int zoom) {
			this.key = key;
			this.tg_pointC = tgPointC;
			this.zoom = zoom;
		}

		/**
		 * if not start run, run generated but with a new tile
		 * 
		 * @param bmap_arr
		 *            массив байтов
		 * @param key
		 *            identification of the TILE
		 */
		public void newGenerateTile(byte[] bmap_arr, int key) {
			this.bmap_arr = bmap_arr;
			this.key = key;
		}

		@Override
		public void run() {
			// Key 0 means no tile to fetch.
			if (key != 0) {
				byte[] bc =  DB().getTile(key);
				if (bc == null) {
					// Not in the database, so the point and zoom go to the shared queue.
					_concreteQueue.put(tg_pointC, zoom);
				} else {
					// Over capacity, the fetched bytes are not decoded. This run only frees space,
					// and the tile is requested again on a later draw.
					if (stack.size() > MAX_STACK_SIZE) {
						if (!firstKey.isEmpty()) {
							try {
								// recycle() frees pixel memory, so an evicted bitmap must not be
								// drawn afterwards.
								Bitmap b_x = stack.remove(firstKey.removeFirst());
								b_x.recycle();
								System.gc();
							} catch (NullPointerException e) {
							} catch (Exception e) {
							}
						} else {
							// The cache is full, but this instance has no keys of its own (the
							// static map was filled elsewhere), so everything is dropped.
							stack.clear();
							System.gc();
						}
					} else {
						Bitmap b_tile = BitmapFactory.decodeByteArray(bc, 0, bc.length);
						// putIfAbsent keeps the first bitmap when duplicate tasks for one key
						// race.
						stack.putIfAbsent(key, b_tile);
						
						firstKey.add(key);
					}
				}
			}
		}
		
	}

	/**
	 * Экземпляр адаптера базы данных
	 * @return
	 */
	private DbAdapter DB() {
		return DbAdapter.getInstance();
	}

	/**
	 * Очистить хранилище по требованию
	 */
	public void clearLines() {
		// Clears the static cache for every instance. firstKey is left as is.
		stack.clear();
	}
}
