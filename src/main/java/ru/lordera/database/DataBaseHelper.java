/*
 * Creates the app's SQLite schema of six tables through Android's SQLiteOpenHelper. The
 * constructor passes the file name and version to the helper, and the helper calls onCreate the
 * first time the database is opened. onCreate first runs the checkDatabase probe and issues the
 * CREATE TABLE statements only when that probe fails to open a database. onUpgrade is empty, so a
 * change of version runs no migration.
 */
package ru.lordera.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

public class DataBaseHelper extends SQLiteOpenHelper {
// класс по работе с базой данных
	private static final String DATABASE_NAME = "russianroads.sqlite";

	/**
	 * Passed to SQLiteOpenHelper, which compares it with the version stored in the file to choose
	 * between onCreate and onUpgrade.
	 */
	private static final int DATABASE_VERSION = 0x10000000;
	
	private static final String DATABASE_CREATE_NavData = "create table NavData (packetNumber\tLong,Longidute double,Latitude\tdouble,Altitude\tdouble,Speed\tdouble,Azimute\tdouble,GPSTime\tLong,dTime\tLong,RoadWork Long);";

	private static final String DATABASE_CREATE_SensorDatas = "create table SensorDatas (packetNumber\tLong,xParamA\tFloat,yParamA\tFloat,zParamA\tFloat,xParamO\tFloat,yParamO\tFloat,zParamO\tFloat,xCalcA\tFloat,yCalcA\tFloat,zCalcA\tFloat,dTime\tLong);";

	private static final String DATABASE_CREATE_PhotoFile = "create table PhotoFile (packetNumber\tLong,Longidute\tdouble,Latitude\tdouble,photoUrl\tString);";
	private static final String DATABASE_CREATE_Study = "create table study (mx Float,dx Float,ex Float,my Float,dy Float,ey Float,dz Float,ez Float,speed Float,value int);";
	private static final String DATABASE_CREATE_CACHE = "create table cache (date Long,value Long);";
	private static final String DATABASE_CREATE_TILES = "create table tiles (key int,data blob);";
	/**
	 * Tries to open the database read-only by its bare file name; any SQLiteException leaves
	 * checkDB null. The result is true only when that open succeeded, and the handle is closed at
	 * once.
	 */
	public boolean checkDatabase(){
    	SQLiteDatabase checkDB = null;
    	try{
    		checkDB = SQLiteDatabase.openDatabase(DATABASE_NAME, null, SQLiteDatabase.OPEN_READONLY);
    	}catch(SQLiteException e){
    	}
    	if(checkDB != null){
    		checkDB.close();
    	}
    	return checkDB != null;
    }
	public DataBaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		boolean db_status = checkDatabase();
		// When the probe manages to open a database, none of the statements below run on db.
		if(!db_status){
			db.execSQL(DATABASE_CREATE_NavData);
			db.execSQL(DATABASE_CREATE_SensorDatas);
			db.execSQL(DATABASE_CREATE_PhotoFile);
			db.execSQL(DATABASE_CREATE_Study);
			db.execSQL(DATABASE_CREATE_CACHE);
			db.execSQL(DATABASE_CREATE_TILES);
		}
		
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

}
