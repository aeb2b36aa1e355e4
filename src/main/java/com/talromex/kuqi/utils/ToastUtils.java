/*
 * Shows toasts with the locale-dependent font applied to their view. The text is given either as a
 * resource id or as a string.
 */
package com.talromex.kuqi.utils;

import android.content.Context;
import android.widget.Toast;

public class ToastUtils {

	public static void show(Context context, int resId, int duration) {
		Toast toast = Toast.makeText(context, resId, duration);
		TypefaceUtils.applyFontByLocale(context, toast.getView());
		toast.show();
	}

	public static void show(Context context, String msg, int duration) {
		Toast toast = Toast.makeText(context, msg, duration);
		TypefaceUtils.applyFontByLocale(context, toast.getView());
		toast.show();
	}
}
