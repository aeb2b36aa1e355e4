/*
 * Forwards screen resume and pause events to MobclickAgent analytics. This happens only when
 * UmengConfig was enabled at class load, and otherwise both methods do nothing.
 */
package com.talromex.kuqi.utils;

import android.content.Context;

import com.talromex.kuqi.config.UmengConfig;
import com.umeng.analytics.MobclickAgent;

public class UmengUtils {
	
	private static boolean isEnabled = UmengConfig.isEnable();

	public static void onResume(Context context) {
		if (isEnabled) {
			MobclickAgent.onResume(context);
		}
	}

	public static void onPause(Context context) {
		if (isEnabled) {
			MobclickAgent.onPause(context);
		}
	}
}
