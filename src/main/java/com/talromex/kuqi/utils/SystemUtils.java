/*
 * Process-level helpers for restarting or ending the app, asking whether an activity is in front,
 * and reading the version code. restart and exit0 both end by killing the current process.
 */
package com.talromex.kuqi.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Process;

import java.util.List;

public class SystemUtils {

	private SystemUtils() {
	}

	/**
	 * Starts the app's launcher again shortly after this process ends, then ends it.
	 */
	public static void restart(Context context) {
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// NEW_TASK lets a non-activity Context start it; CLEAR_TOP drops activities above an
		// existing launcher instance.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// CANCEL_CURRENT replaces any pending intent already made with the same intent and request
		// code 0.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
				PendingIntent.FLAG_CANCEL_CURRENT);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// The alarm is set 500 ms ahead on the wall clock and outlives the process killed next, so
		// the system starts the launcher in a new one.
		alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 500, pendingIntent);
		Process.killProcess(Process.myPid());
	}

	/**
	 * Closes the screen and ends the app's process.
	 */
	public static void exit0(Context context) {
		if (context instanceof Activity) {
			((Activity) context).finish();
		}
		Process.killProcess(Process.myPid());
	}

	/**
	 * Whether the activity is the top one of the foreground task.
	 */
	public static boolean isTopActivity(Activity activity) {
		ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
		// Only the front task is asked for; in tests Host.top sets it.
		List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
		if (tasks == null || tasks.isEmpty()) {
			return false;
		}
		ComponentName top = tasks.get(0).topActivity;
		// Classes are compared by name; no task or no top activity gives false.
		return top != null && top.getClassName().equals(activity.getClass().getName());
	}

	/**
	 * The manifest's versionCode, or 0 when the package can't be read.
	 */
	public static int getAppVersionCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}
}
