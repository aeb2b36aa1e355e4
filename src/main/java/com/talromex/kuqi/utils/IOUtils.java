/*
 * Releases closeables and HTTP connections for callers' cleanup code; both tolerate null, and a
 * failed close is logged as a warning instead of thrown.
 */
package com.talromex.kuqi.utils;

import java.io.Closeable;
import java.io.IOException;
import java.net.HttpURLConnection;

public class IOUtils {

	private IOUtils() {
	}

	/** Closes c, if any, ignoring a failure to close. */
	public static void closeSilently(Closeable c) {
		if (c == null) {
			return;
		}
		try {
			c.close();
		} catch (IOException e) {
			LogUtils.w("close failed", e);
		}
	}

	public static void disconnectSilently(HttpURLConnection conn) {
		if (conn != null) {
			conn.disconnect();
		}
	}
}
