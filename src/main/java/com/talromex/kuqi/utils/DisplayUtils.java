/*
 * Converts density-independent sizes to pixels.
 */
package com.talromex.kuqi.utils;

import android.content.Context;

public class DisplayUtils {

	private DisplayUtils() {
	}

	/** dip to pixels at the screen's density, rounded. */
	public static int dip2px(Context context, float dipValue) {
		float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncating rounds: 3 dip at density 1.5 is 4.5, giving 5.
		return (int) (dipValue * scale + 0.5f);
	}
}
