/*
 * Typed get and set pairs over a single private preferences file named "setting", fetched through
 * the Context on every call, so callers hold no state.
 */
package com.talromex.kuqi.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings, kept in one SharedPreferences file.
 */
public class Setting {

	private static final String PREFERENCES_NAME = "setting";

	private Setting() {
	}

	private static SharedPreferences preferences(Context context) {
		return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	public static String get(Context context, String key, String defValue) {
		// Reading a key that was stored as another type throws ClassCastException, so each key
		// must keep one type across these overloads.
		return preferences(context).getString(key, defValue);
	}

	public static int get(Context context, String key, int defValue) {
		return preferences(context).getInt(key, defValue);
	}

	public static boolean get(Context context, String key, boolean defValue) {
		return preferences(context).getBoolean(key, defValue);
	}

	public static void set(Context context, String key, String value) {
		// commit writes synchronously before returning, so a get right after sees the new value.
		preferences(context).edit().putString(key, value).commit();
	}

	public static void set(Context context, String key, int value) {
		preferences(context).edit().putInt(key, value).commit();
	}

	public static void set(Context context, String key, boolean value) {
		preferences(context).edit().putBoolean(key, value).commit();
	}
}
