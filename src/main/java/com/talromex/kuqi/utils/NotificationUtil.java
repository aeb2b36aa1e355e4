/*
 * Posts and removes the forced-logout notification. notifyForceLogout builds an auto-cancelling
 * notification with sound, vibration and lights, and tapping it fires the
 * ForceLogoutReceiver.ACTION_FORCE_LOGOUT broadcast. cancelForceLogout removes it by the same id,
 * and cancelAll clears every notification this app has posted.
 */
package com.talromex.kuqi.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.talromex.kuqi.receiver.ForceLogoutReceiver;
import com.talromex.xj.koznak.R;

public class NotificationUtil {

	/**
	 * notify and cancel share this id, so posting again replaces the shown notification instead of
	 * adding a second one.
	 */
	private static final int NOTIFICATION_FORCE_LOGOUT = 1;

	public static void notifyForceLogout(Context context) {
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
		mBuilder.setSmallIcon(R.drawable.ic_launcher);
		mBuilder.setContentTitle(context.getString(R.string.tip));
		mBuilder.setContentText(context.getString(R.string.reason_force_logout));
		NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
		// The big text style shows the whole reason when the notification is expanded, where the
		// plain content text may be cut short.
		style = style.bigText(context.getString(R.string.reason_force_logout));
		mBuilder.setStyle(style);
		// Tapping the notification also removes it.
		mBuilder.setAutoCancel(true);
		mBuilder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);

		Intent resultIntent = new Intent(ForceLogoutReceiver.ACTION_FORCE_LOGOUT);
		// With request code 0 and FLAG_UPDATE_CURRENT, a repeated call reuses the existing pending
		// intent and updates it rather than creating another.
		PendingIntent resultPendingIntent = PendingIntent.getBroadcast(context, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		mBuilder.setContentIntent(resultPendingIntent);
		NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotifyMgr.notify(NOTIFICATION_FORCE_LOGOUT, mBuilder.build());
	}
	
	public static void cancelForceLogout(Context context) {
		NotificationManager notificationManager =  (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(NOTIFICATION_FORCE_LOGOUT);
	}
	
	public static void cancelAll(Context context) {
		NotificationManager notificationManager =  (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancelAll();
	}
}
