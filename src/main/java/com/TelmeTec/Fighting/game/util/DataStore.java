/*
 * Persists the raw new and all JSON lists as strings, and a show position as an int, in one
 * private SharedPreferences file named json. Each store method writes with commit, which returns
 * only after saving. Each getter returns an empty string or 0 when its key is absent.
 */
package com.TelmeTec.Fighting.game.util;

import android.content.Context;
import android.content.SharedPreferences;

public class DataStore {

	private static final String NAME = "json";
	/**
	 * Keys inside the json preferences file; the new and all keys each hold a whole JSON array
	 * response.
	 */
	private static final String NEW = "new";
	private static final String ALL = "all";
	private static final String POSITION = "position";

	public static void storeNewJsonString(Context context, String json) {

		SharedPreferences sp = context.getSharedPreferences(NAME,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(NEW, json);
		editor.commit();
	}

	public static String getNewJsonString(Context context) {
		SharedPreferences sp = context.getSharedPreferences(NAME,
				Context.MODE_PRIVATE);
		return sp.getString(NEW, "");
	}

	public static void storeAllJsonString(Context context, String json) {
		SharedPreferences sp = context.getSharedPreferences(NAME,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(ALL, json);
		editor.commit();

	}

	public static String getAllJsonString(Context context) {
		SharedPreferences sp = context.getSharedPreferences(NAME,
				Context.MODE_PRIVATE);
		return sp.getString(ALL, "");
	}

	/**
	 * Returns 0 until storeShowPosition has run.
	 */
	public static int getShowPosition(Context context) {
		SharedPreferences sp = context.getSharedPreferences(NAME,
				Context.MODE_PRIVATE);
		return sp.getInt(POSITION, 0);
	}

	public static void storeShowPosition(Context context, int position) {
		SharedPreferences sp = context.getSharedPreferences(NAME,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putInt(POSITION, position);
		editor.commit();
	}
}
