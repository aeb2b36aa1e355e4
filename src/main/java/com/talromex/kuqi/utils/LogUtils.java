/*
 * Writes log messages under one fixed tag at levels from verbose to error, but only when LogConfig
 * enabled logging. A null message is written as the text "null".
 */
package com.talromex.kuqi.utils;

import android.util.Log;

import com.talromex.kuqi.config.LogConfig;

public class LogUtils {

	private static final String TAG = "KuQi";
	/**
	 * Read once when the class loads, so later changes in LogConfig do not take effect.
	 */
	public static final boolean IS_DEBUG = LogConfig.isEnable();
	
	public static void v(String msg) {
		if (IS_DEBUG) {
			if (msg == null) {
				Log.v(TAG, "null");
			} else {
				Log.v(TAG, msg);
			}
		}
	}
	
	public static void d(String msg) {
		if (IS_DEBUG) {
			if (msg == null) {
				Log.d(TAG, "null");
			} else {
				Log.d(TAG, msg);
			}
		}
	}
	
	public static void i(String msg) {
		if (IS_DEBUG) {
			if (msg == null) {
				Log.i(TAG, "null");
			} else {
				Log.i(TAG, msg);
			}
		}
	}
	
	public static void w(String msg) {
		if (IS_DEBUG) {
			if (msg == null) {
				Log.w(TAG, "null");
			} else {
				Log.w(TAG, msg);
			}
		}
	}
	
	public static void w(String msg, Throwable t) {
		if (IS_DEBUG) {
			if (msg == null) {
				// The throwable is still passed on when the message is null.
				Log.w(TAG, "null", t);
			} else {
				Log.w(TAG, msg, t);
			}
		}
	}
	
	public static void e(String msg) {
		if (IS_DEBUG) {
			if (msg == null) {
				Log.e(TAG, "null");
			} else {
				Log.e(TAG, msg);
			}
		}
	}
}
