/*
 * Keeps the app's settings in one private SharedPreferences file named grConfig: boolean switches
 * under the key names in sets, long counters, and integer zoom levels. Each getter reads the
 * requested keys with a fixed default, and each putter writes every map entry through one editor
 * and commits it. All three value kinds share a single file and key namespace, so a key must be
 * read with the same type it was written with, or SharedPreferences throws a ClassCastException.
 */
package ru.lordera;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

public class SettingBase {
	private static final String SP_NAME = "grConfig"; // имя внутреннего файла
														// хранения настроек
														// приложения
	public static String zoom = new String("ZOOM"); // ключ масштаба
	/**
	 * Callers address these keys by index (sets[0], sets[3], sets[4] and so on), so reordering or
	 * inserting entries changes what those indexes mean.
	 */
	public static String[] sets = new String[] { "GPRS_WIFI" // настройки
																// хранятся и
																// сохраняются по
																// ключу
			, "ROUMING",
			"DB_STATE", // состояние БД
			"GPRS_WIFI_PHOTO", "AUTORUN"
			, "ONCHARGE" ,
			"ALLWAYS_GPS" // постоянное включение GPS
	};
	
	public static String[] stat_sets = new String[] {
	"POINTS", "PHOTOS", "WORKS", "PHOTOSLENGTH", "POINTSBYTES" };

	/**
	 * On a fresh file, get(ctx, sets) returns GPRS_WIFI_PHOTO and AUTORUN as true and the other
	 * five keys as false; a key outside sets also defaults to false. Every key in q ends up in the
	 * map, so callers can unbox without a null check, and a duplicate key just overwrites its own
	 * entry.
	 */
	public static Map<String, Boolean> get(Context ctx, String[] q) { // возвращает
																		// набор
																		// переменных
																		// boolean
		Map<String, Boolean> ret = new HashMap<String, Boolean>();
		SharedPreferences sp = ctx.getSharedPreferences(SP_NAME, ctx.MODE_PRIVATE);

		for (String key : q)
			if(key.equals(sets[3])) ret.put(key, Boolean.valueOf(sp.getBoolean(key, true)));
			else if (key.equals(sets[4])) ret.put(key, Boolean.valueOf(sp.getBoolean(key, true)));
			else ret.put(key, Boolean.valueOf(sp.getBoolean(key, false)));
		return ret;
	}

	/**
	 * Only the given keys are written and the rest of the file stays as it is. commit writes
	 * synchronously on the calling thread, and a null value throws while unboxing, before commit
	 * runs, so none of the edits are saved.
	 */
	public static void put(Context ctx, HashMap<String, Boolean> dataSets) {// внесение
																			// новых
																			// значений
																			// в
																			// файл
																			// конфигурации
		SharedPreferences sp = ctx.getSharedPreferences(SP_NAME,
				ctx.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		for (String o : dataSets.keySet())
			editor.putBoolean(o, dataSets.get(o));
		editor.commit();
	}

	/**
	 * Counters that were never stored read as 0.
	 */
	public static Map<String, Long> getStats(Context ctx, String[] q) {// чтение
																		// статистики
		Map<String, Long> ret = new HashMap<String, Long>();
		SharedPreferences sp = ctx.getSharedPreferences(SP_NAME,
				ctx.MODE_PRIVATE);
		for (String key : q)
			ret.put(key, Long.valueOf(sp.getLong(key, 0L)));
		return ret;
	}

	public static void putStats(Context ctx, HashMap<String, Long> dataSets) {// то
																				// же
																				// самое,
																				// что
																				// и
																				// выше,
																				// только
																				// перевод
																				// обратный.
		SharedPreferences sp = ctx.getSharedPreferences(SP_NAME,
				ctx.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();// редактирование.
		for (String o : dataSets.keySet())
			editor.putLong(o, dataSets.get(o));
		editor.commit();
	}

	/**
	 * A key that was never stored reads as 14, so a fresh install starts at zoom 14.
	 */
	public static int getZoom(Context ctx, String key) { // возвращает масштаб
													// по ключу, по
													// умолчанию 14
		SharedPreferences sp = ctx.getSharedPreferences(SP_NAME, ctx.MODE_PRIVATE);
		return sp.getInt(key, 14);
	}

	/**
	 * Same write-then-commit pattern as put, storing int values.
	 */
	public static void putZoom(Context ctx, HashMap<String, Integer> dataSets) {
		// putInt - метод сохраниения целых данных.
		SharedPreferences sp = ctx.getSharedPreferences(SP_NAME, ctx.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		for (String o : dataSets.keySet())
			editor.putInt(o, dataSets.get(o));
		editor.commit();
	}

}
