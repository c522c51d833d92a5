/*
 * Wraps the app's SQLite database in one shared adapter: newInstance keeps a single instance and
 * stores the Context. open() must run before any other call, since it creates the helper, puts the
 * writable database in a static field and seeds the shared packet counter from the highest
 * packetNumber in NavData. Navigation rows take a fresh number from that counter and sensor rows
 * reuse its current value, which is how addData ties a packet's readings together. Further methods
 * keep photo records, a road-repeat study table, a per-day byte counter and a tile cache, all
 * through the same static database.
 */
package ru.lordera.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.google.android.maps.GeoPoint;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import ru.lordera.SettingBase;
import ru.lordera.Start_layout;
import ru.lordera.StatsActivity;
import ru.lordera.services.PacketData;

public final class DbAdapter 
{
// класс обслуживания базы данных

	public static final String KEY_packetNumber = "packetNumber";
	public static final String KEY_LONGITUDE = "Longidute";
	public static final String KEY_LATITUDE = "Latitude";
	public static final String KEY_ALTITUDE = "Altitude";
	public static final String KEY_SPEED = "Speed";
	public static final String KEY_AZIMUTE = "Azimute";
	public static final String KEY_GPSTIME = "GPSTime";
	public static final String KEY_TIME = "dTime";
	public static final String KEY_xParamA = "xParamA";
	public static final String KEY_yParamA = "yParamA";
	public static final String KEY_zParamA = "zParamA";
	public static final String KEY_xCalcA = "xCalcA";
	public static final String KEY_yCalcA = "yCalcA";
	public static final String KEY_zCalcA = "zCalcA";
	public static final String KEY_xParamO = "xParamO";
	public static final String KEY_yParamO = "yParamO";
	public static final String KEY_zParamO = "zParamO";
	public static final String KEY_PHOTO = "photoUrl";
	public static final String KEY_RW = "RoadWork";

	/**
	 * Static, so the context given by the latest constructor call is the one open() uses.
	 */
	private static Context context;
	private static SQLiteDatabase database;
	// название таблиц
	private static final String DATABASE_TABLE_NavData = "NavData";
	private static final String DATABASE_TABLE_SensorDatas = "SensorDatas";
	private static final String DATABASE_TABLE_PhotoFile = "PhotoFile";
	private static final String DATABASE_TABLE_Study = "Study";
	private static final String DATABASE_TABLE_CACHE = "cache";
	private static final String DATABASE_TABLE_TILES = "tiles";

	private static DataBaseHelper dbHelper;

	/**
	 * Shared packet counter holding the number of the last NavData row created; open() seeds it
	 * and, within this class, getNextPacketNumber advances it.
	 */
	public static long packetNumber = 0;

	private static DbAdapter _instance = null;
	/**
	 * Creates the instance only on the first call and ignores later contexts; getInstance returns
	 * null until this has run.
	 */
	public static void newInstance(Context _context){
		if (_instance == null) _instance = new DbAdapter(_context);
	}
	
	public static DbAdapter getInstance() {
		return _instance;
	}
	
	public DbAdapter(Context _context) 
	{
		this.context = _context;
	}

	public static void open() throws SQLException 
	{
		dbHelper = new DataBaseHelper(context);
		database = dbHelper.getWritableDatabase();
		// max() is an aggregate, so the query yields one row; its value becomes the counter, so
		// new packets continue after the highest stored number.
		Cursor cursorNav = database.query(DATABASE_TABLE_NavData, new String[]{"max("+KEY_packetNumber+")"}, 
				null, null, null, null, null);

		if (cursorNav != null)
			if (cursorNav.moveToNext())
			{
				packetNumber = cursorNav.getLong(0);	
			}

		cursorNav.close();
	}

	/**
	 * Closes the helper's database; open() has to run again before further queries.
	 */
	public void close() 
	{
		dbHelper.close();
	}

	// добавление записи навигационных данных
	public long createNavData(double Longidute, double Latitude, double Altitude, double Speed,
			double Azimute, long GPSTime, long dTime, long RW) {
		// -2 marks that an exception was thrown before insert returned; insert itself yields the
		// new row id, or -1 on failure. endTransaction commits only if setTransactionSuccessful
		// was reached.
		long ret = -2;
		database.beginTransaction();
		try {

			ContentValues initialValues = new ContentValues();
			// Takes the next number, so each call starts a new packet; sensor rows added
			// afterwards pick up this same number.
			initialValues.put(KEY_packetNumber, getNextPacketNumber());
			initialValues.put(KEY_LONGITUDE, Longidute);
			initialValues.put(KEY_LATITUDE, Latitude);
			initialValues.put(KEY_ALTITUDE, 0);
			initialValues.put(KEY_SPEED, Speed);
			initialValues.put(KEY_AZIMUTE, 0);
			initialValues.put(KEY_GPSTIME, GPSTime);
			initialValues.put(KEY_TIME, dTime);
			initialValues.put(KEY_RW, RW);
			ret = database.insert(DATABASE_TABLE_NavData, null, initialValues);
			database.setTransactionSuccessful();
		} catch (Exception ex) {
			return ret;
		} finally {
			database.endTransaction();
		}

		return ret;
	}
	// добавление записи акселерометра
	public long createSensorData(SensorsData sd) {
		long ret = -2;
		database.beginTransaction();
		try {
			ContentValues initialValues = new ContentValues();
			// Uses the counter without advancing it, so the row joins the packet most recently
			// created by createNavData.
			initialValues.put(KEY_packetNumber, packetNumber);
			initialValues.put(KEY_xParamA, sd.getxParamA());
			initialValues.put(KEY_yParamA, sd.getyParamA());
			initialValues.put(KEY_zParamA, sd.getzParamA());
			initialValues.put(KEY_xParamO, sd.getxParamO());
			initialValues.put(KEY_yParamO, sd.getyParamO());
			initialValues.put(KEY_zParamO, sd.getzParamO());
			initialValues.put(KEY_xCalcA, sd.getTrueAccelX());
			initialValues.put(KEY_yCalcA, sd.getTrueAccelY());
			initialValues.put(KEY_zCalcA, sd.getTrueAccelZ());
			initialValues.put(KEY_TIME, sd.getTime());

			ret = database.insert(DATABASE_TABLE_SensorDatas, null, initialValues);
			database.setTransactionSuccessful();
		} catch (Exception ex) {
			return ret;
		} finally {
			database.endTransaction();
		}
		return ret;

	}

	// удаление данных из таблиц по номеру порции
	public boolean deletePacket(long rowId) {
		// && short-circuits: sensor rows are deleted only when at least one NavData row was
		// removed, and true means both tables lost rows.
		return database.delete(DATABASE_TABLE_NavData, KEY_packetNumber
				+ "=" + rowId, null) > 0
				&& database.delete(DATABASE_TABLE_SensorDatas,
						KEY_packetNumber + "=" + rowId, null) > 0;
	}

	// получение данных с таблицы по номеру порции
	public PacketData selectData(long key_num) {
		PacketData ret = null;
		Cursor cursor = database.query(DATABASE_TABLE_NavData, new String[] {
				KEY_packetNumber, KEY_LONGITUDE, KEY_LATITUDE, KEY_ALTITUDE,
				KEY_SPEED, KEY_AZIMUTE, KEY_GPSTIME, KEY_TIME, KEY_RW },
				KEY_packetNumber + " = " + key_num, null, null, null, null);

		// Only the first matching row is read, by column position in the projection; null is
		// returned when none matches.
		if (cursor.moveToNext()) {
			ret = new PacketData(cursor.getDouble(1), cursor.getDouble(2),
					cursor.getDouble(3), cursor.getDouble(4), cursor
							.getDouble(5), cursor.getLong(6), cursor.getLong(7), cursor.getInt(8));
		}

		cursor.close();
		return ret;
	}

	private ContentValues createContentValues(double Longidute, double Latitude,
			double Altitude, double Speed, double Azimute, long GPSTime,
			long dTime, int RW) {
		ContentValues values = new ContentValues();
		values.put(KEY_packetNumber, getNextPacketNumber());
		values.put(KEY_LONGITUDE, Longidute);
		values.put(KEY_LATITUDE, Latitude);
		values.put(KEY_ALTITUDE, Altitude);
		values.put(KEY_SPEED, Speed);
		values.put(KEY_AZIMUTE, Azimute);
		values.put(KEY_GPSTIME, GPSTime);
		values.put(KEY_TIME, dTime);
		values.put(KEY_RW, RW);
		return values;
	}

	// получение номера для новой порции
	public long getNextPacketNumber() {
		// Pre-increments the shared counter, e.g. 41 becomes 42 and 42 is returned; if the
		// increment reaches Long.MAX_VALUE, 0 is returned while the field keeps MAX_VALUE.
		return ++packetNumber < Long.MAX_VALUE ? packetNumber : 0;
	}

	// текущие номера порций
	public long[] getCurrentPacketNumbers() {
		// Sorted ascending by packetNumber and capped at 110 rows, so the lowest stored packet
		// numbers come back.
		Cursor cursorNav = database.query(DATABASE_TABLE_NavData,
				new String[] { KEY_packetNumber }, null, null, null, null,
				KEY_packetNumber, "110");
		// The array is sized from the cursor's row count and filled in query order.
		long ret[] = new long[cursorNav.getCount()];
		for (int i = 0; i < ret.length; ++i) {
			if (cursorNav.moveToNext()) {
				ret[i] = cursorNav.getLong(0);
			}
		}

		cursorNav.close();
		return ret;
	}
	public long[] getCurrentAllPacketNumbers() {
		// Same query as above without the row limit.
		Cursor cursorNav = database.query(DATABASE_TABLE_NavData,
				new String[] { KEY_packetNumber }, null, null, null, null,
				KEY_packetNumber);
		long ret[] = new long[cursorNav.getCount()];
		for (int i = 0; i < ret.length; ++i) {
			if (cursorNav.moveToNext()) {
				ret[i] = cursorNav.getLong(0);
			}
		}

		cursorNav.close();
		return ret;
	}

	// получение данных с таблицы акселерометра по номеру порции
	public ArrayList<SensorsData> selectSData(long packetNum) {
		ArrayList<SensorsData> ar = new ArrayList<SensorsData>();
		// At most 50 rows per packet. The stored calculated columns are not read, because the
		// SensorsData constructor recomputes them from the raw values.
		Cursor cursor = database
				.query(DATABASE_TABLE_SensorDatas, new String[] {
						KEY_packetNumber, KEY_xParamA, KEY_yParamA,
						KEY_zParamA, KEY_xParamO, KEY_yParamO,
						KEY_zParamO, KEY_TIME}, KEY_packetNumber + " = "
						+ packetNum, null, null, null, null, "50");

		while (cursor.moveToNext()) {
			SensorsData sd = new SensorsData(cursor.getFloat(1),
					cursor.getFloat(2), cursor.getFloat(3), 
					cursor.getFloat(4), cursor.getFloat(5), 
					cursor.getFloat(6), cursor.getLong(7));
			ar.add(sd);
		}

		cursor.close();
		return ar;
	}
	// добавляем пакет в базу
	public void addData(PacketData pd) {
		// The NavData row is written first so the counter advances before the sensor rows copy it.
		if (pd != null) {
			createNavData(pd.getLongidute(), pd.getLatitude(),
					pd.getAltitude(), pd.getSpeed(), pd.getAzimute(), pd
							.getGpstime(), pd.getTime(),pd.getRW());
			ArrayList<SensorsData> array_sens_data = pd.getAccelData();
			SensorsData sensD[] = new SensorsData[array_sens_data.size()];
			array_sens_data.toArray(sensD);
			for (SensorsData sd : sensD) {
				createSensorData(sd);
			}
		}

	}
	// проверяем сколько раз нам встречался участок дороги
	final String SQL_STATEMENT = "SELECT * "
            + " FROM study "
            + " WHERE mx=? AND dx=? AND ex=? AND my=? AND dy=? AND ey=? AND dz=? AND ez=?";
	/**
	 * Binds the eight strings in mas to the placeholders of SQL_STATEMENT, so mas needs exactly
	 * eight entries. With two or more matching rows it returns whether the first row's value
	 * column exceeds 2. With zero or one match it inserts another row with those values and speed,
	 * leaves value unset and returns true. A segment seen once is therefore stored twice, and the
	 * next identical call takes the counting branch.
	 */
	public boolean isKnown(String mas[], double speed)
	{
		Cursor cursor = database.rawQuery(SQL_STATEMENT, mas);
		if (cursor.getCount() > 1)
		{
			if (cursor.moveToNext()) 
			{
				// Column 9 is value, the last column of the study table.
				boolean known = cursor.getDouble(9)>2;
				cursor.close();
				return known;
			}
		} else 
		{
			ContentValues values = new ContentValues();
			values.put("mx", mas[0]);
			values.put("dx", mas[1]);
			values.put("ex", mas[2]);
			values.put("my", mas[3]);
			values.put("dy", mas[4]);
			values.put("ey", mas[5]);
			values.put("dz", mas[6]);
			values.put("ez", mas[7]);
			values.put("speed", speed);
			database.insert(DATABASE_TABLE_Study, null, values);
		}
		
		cursor.close();
		return true;
	}
	// добвляем запись о фотке
	public void addPhoto(GeoPoint iMyLocation,String url)
	{
		if ((url != null)&&(iMyLocation != null))
		{
			createPhotoData(iMyLocation,url);
		}

	}
	/**
	 * The row key is url.hashCode(), the number that selectPhoto and deletePhoto expect; equal
	 * URLs give equal keys. E6 coordinates are scaled to degrees, e.g. 55750000 becomes 55.75.
	 */
	public long createPhotoData(GeoPoint iMyLocation,String url) 
	{
		long ret = -2;
		database.beginTransaction();
		try 
		{
			ContentValues values = new ContentValues();
			values.put(KEY_packetNumber,url.hashCode());
			values.put(KEY_LATITUDE, iMyLocation.getLatitudeE6() / 1E6);
			values.put(KEY_LONGITUDE, iMyLocation.getLongitudeE6() / 1E6);
			values.put(KEY_PHOTO, url);
			ret = database.insert(DATABASE_TABLE_PhotoFile, null, values);
			database.setTransactionSuccessful();
		} catch (Exception ex) {
			return ret;
		} finally {
			database.endTransaction();
		}
		return ret;
	}
	// получаем инфо по фото
	public DbPhoto selectPhoto(long key_num)
	{
		// Returns null when no row has this key.
		DbPhoto ar = null;
		Cursor cursor = database.query(DATABASE_TABLE_PhotoFile, new String[] {KEY_packetNumber,
				KEY_LATITUDE,KEY_LONGITUDE,KEY_PHOTO}, KEY_packetNumber +
				" = " + key_num, null, null, null, null);
		if (cursor.moveToNext())
		{
			ar = new DbPhoto(cursor.getString(3));
			ar.setLatitude(cursor.getDouble(1));
			ar.setLongitude(cursor.getDouble(2));
			ar.setId(cursor.getLong(0));
		}
		cursor.close();
		return ar;
	}
	// удаляем запись о фото
	public void deletePhoto(long packetId)
	{
		// Matches the hash-based key stored by createPhotoData; the count of deleted rows is
		// ignored.
		database.delete(DATABASE_TABLE_PhotoFile, KEY_packetNumber + "=" + packetId, null);
	}
	// проверка метки
	public long checkMetka()
	{
		// Returns -1 while no packet number has been issued and -4 if the query gives no cursor.
		// Otherwise it returns the highest packet number, unless that packet's dTime is old: more
		// than 180000 ms before now gives -3, more than 30000 ms gives -2. E.g. a last packet
		// stamped 45 s ago yields -2. dTime is compared with Date().getTime(), so it must be epoch
		// milliseconds.
		long ret = -1;
		if (packetNumber>0)
		{
			ret = packetNumber;
			Cursor cursorNav = database.query(DATABASE_TABLE_NavData, new String[]{"max("+KEY_packetNumber+")"}, 
					null, null, null, null, null);
			if (cursorNav != null)
			{
				if (cursorNav.moveToNext())
				{
					ret = cursorNav.getLong(0);	
				}
				cursorNav.close();
				Cursor cursor = database.query(DATABASE_TABLE_NavData, new String[]{KEY_TIME},
						KEY_packetNumber +
						" = "+ret, null, null, null, null);
				// Stays 0 if the packet has no row, which makes the age huge and the result -3.
				long timel = 0;
				if (cursor != null)
				{
					if (cursor.moveToNext())
					{
						timel = cursor.getLong(0);	
					}
					cursor.close();
				}
				if (((new Date()).getTime()-timel)>180000) ret = -3;
				else if (((new Date()).getTime()-timel)>30000) ret = -2;
			}
			else 
			{
				ret = -4;
			}
			
		}
		
		return ret;
	}
	// устанавливаем метку о том что тут дорожные работы
	public boolean setMetka(long i_key)
	{
		// Sets the RoadWork flag to 1 on the given packet's rows; the result is true when at least
		// one row changed.
		ContentValues values = new ContentValues();
        values.put(KEY_RW, 1);
        return database.update(DATABASE_TABLE_NavData, values, KEY_packetNumber+"="+i_key, null) > 0;
	}
	//записываем в кеш данные
	public static final String CACHE_TIME = "date";
	public static final String CACHE_VALUE = "value";
	
	public void createCache(long byteS) 
	{
		// The outer finally ends the transaction on every path, including the early return from
		// the inner catch, which also skips the statistics update.
		database.beginTransaction();
		try 
		{
			try 
			{
				ContentValues values = new ContentValues();
				values.put(CACHE_TIME, new Date().getTime());
				values.put(CACHE_VALUE, byteS);
				database.insert(DATABASE_TABLE_CACHE, null, values);
				database.setTransactionSuccessful();
			} catch (Exception ex) {
				return;
			}
			try
			{
				// Adds the byte count to the fifth statistics entry kept by SettingBase. Any
				// failure there, such as a missing entry unboxed from null, is swallowed.
				Map<String,Long> sm = SettingBase.getStats(Start_layout.parent,SettingBase.stat_sets);
				long sended_bytes = sm.get(SettingBase.stat_sets[4])+byteS;
				sm.put(SettingBase.stat_sets[4], sended_bytes);
				SettingBase.putStats(Start_layout.parent, (HashMap<String,Long>) sm);
			}
			catch (Exception ex) {}
		}
		finally 
		{
			database.endTransaction();
		}
	}
	//считываем данные из кеша, день задаётся смещением от текущего
	public long getCache(int day) 
	{
		// The bounds are the current time truncated to a multiple of
		// StatsActivity.MILISECONDS_IN_DAY and shifted by day such multiples, so day 0 is the
		// current interval and -1 the one before. BETWEEN includes both ends.
		long dst = (((new Date()).getTime()/StatsActivity.MILISECONDS_IN_DAY+day)*StatsActivity.MILISECONDS_IN_DAY);
		long dfin = (((new Date()).getTime()/StatsActivity.MILISECONDS_IN_DAY+day+1)*StatsActivity.MILISECONDS_IN_DAY);
		
		Cursor cursor = database.rawQuery("SELECT SUM(value) FROM cache where date between "+dst+" AND "+dfin, null);
		// SUM without GROUP BY always yields one row, so ret has length 1 and ret[0] holds that
		// sum.
		long ret[] = new long[cursor.getCount()];
		for (int i = 0; i < ret.length; ++i) {
			if (cursor.moveToNext()) {
				ret[i] = cursor.getLong(0);
			}
		}

		cursor.close();
		return ret[0];
	}
	//записываем в кеш данные
		public void setTestCache(long byteS,long date) 
		{
			// Works like createCache, but with a timestamp given by the caller and no statistics
			// update.
			database.beginTransaction();
			try 
			{
				ContentValues values = new ContentValues();
				values.put(CACHE_TIME, date);
				values.put(CACHE_VALUE, byteS);
				database.insert(DATABASE_TABLE_CACHE, null, values);
				database.setTransactionSuccessful();
			} catch (Exception ex) {
				return;
			}
			finally 
			{
				database.endTransaction();
			}
		}
	//работаем с кешем карт
	private static final String TILES_KEY = "key";
	private static final String TILES_DATA = "data";
	public void deleteTiles()
	{
		// Removes every tile unconditionally.
		database.delete(DATABASE_TABLE_TILES, null, null);
	}
	public void setTile(int key,byte[] object)
	{
		// Inserts only when the key is absent, so an existing tile is never replaced.
		if (getTile(key) == null)
		{
			database.beginTransaction();
			try 
			{
				ContentValues values = new ContentValues();
				values.put(TILES_KEY, key);
				values.put(TILES_DATA, object);
				database.insert(DATABASE_TABLE_TILES, null, values);
				database.setTransactionSuccessful();
			} catch (Exception ex) {
				return;
			} finally 
			{
				database.endTransaction();
			}
		}
	}
	public byte[] getTile(int qKey)
	{
		byte[] ret = null;
		// Returns null when no tile has this key.
		Cursor cursor = database.rawQuery("SELECT data FROM tiles where key = "+qKey, null);
		if (cursor.moveToNext()) 
		{
			ret =  cursor.getBlob(0);
		}
		cursor.close();
		return ret;
	}
	
	public void deleteTiles(int i) 
	{
		long ret = 0;
		Cursor cursor = database.rawQuery("SELECT COUNT(*) FROM tiles", null);
		if (cursor.moveToNext()) 
		{
			ret =  cursor.getLong(0);
		}
		cursor.close();
		// Once the table holds more than 200 tiles it is cleared completely, not trimmed.
		if (ret>200)
		{
			database.delete(DATABASE_TABLE_TILES, null, null);
		}
	}
}
