/*
 * A bound Android service that owns one MusicControl, created in onCreate, and exposes it through
 * the MyMediaService stub. Nearly every stub call passes straight to MusicControl and returns its
 * result. The service also posts an ongoing notification whose previous, pause and next buttons
 * are PendingIntents that start this same service with an action. Those taps therefore arrive in
 * onStartCommand and reach the same MusicControl as bound callers. exit stops playback, removes
 * the notification and stops the service.
 */
package com.talromex.kuqi.media;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.talromex.kuqi.aidl.MyMediaService;
import com.talromex.kuqi.controller.model.LocalSong;
import com.talromex.kuqi.ui.activity.LrcShowActivity;
import com.talromex.xj.koznak.R;

import java.util.List;

/**
 * 播放服务: runs in the app's process; every call of the bound interface goes to MusicControl.
 * The notification's buttons come back here as start commands.
 */
public class MediaService extends Service {

	/**
	 * One notification id, so each update replaces the shown notification and cancelNotification
	 * removes that same one.
	 */
	private static final int NOTIFICATION_PLAYING = 2;
	/**
	 * These actions are matched only in onStartCommand; any other or missing action does nothing
	 * there.
	 */
	private static final String ACTION_PREVIOUS = "com.talromex.kuqi.media.PREVIOUS";
	private static final String ACTION_PAUSE = "com.talromex.kuqi.media.PAUSE";
	private static final String ACTION_NEXT = "com.talromex.kuqi.media.NEXT";

	private MusicControl mMusicControl;

	@Override
	public void onCreate() {
		super.onCreate();
		// onCreate runs before the first onBind or onStartCommand, so the binder and the
		// notification commands always find this set.
		mMusicControl = new MusicControl(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent yields a null action, which matches no command.
		String action = intent == null ? null : intent.getAction();
		if (ACTION_PREVIOUS.equals(action)) {
			mMusicControl.prev();
		} else if (ACTION_PAUSE.equals(action)) {
			mMusicControl.pause();
		} else if (ACTION_NEXT.equals(action)) {
			mMusicControl.next();
		}
		// After killing the process, the system does not recreate the service unless new start
		// intents are pending.
		return START_NOT_STICKY;
	}

	private PendingIntent command(String action, int requestCode) {
		Intent intent = new Intent(this, MediaService.class).setAction(action);
		// Each button gets its own action and request code, so the three PendingIntents stay
		// distinct; FLAG_UPDATE_CURRENT reuses a matching one and replaces its extras.
		return PendingIntent.getService(this, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	private void updateNotification(Bitmap art, String name, String artist) {
		RemoteViews views = new RemoteViews(getPackageName(), R.layout.notification);
		// Without art, the image from the layout stays.
		if (art != null) {
			views.setImageViewBitmap(R.id.image, art);
		}
		// Shown as, e.g., "Song - Artist"; a null part prints as "null".
		views.setTextViewText(R.id.text, name + " - " + artist);
		views.setOnClickPendingIntent(R.id.iv_previous, command(ACTION_PREVIOUS, 1));
		views.setOnClickPendingIntent(R.id.iv_pause, command(ACTION_PAUSE, 2));
		views.setOnClickPendingIntent(R.id.iv_next, command(ACTION_NEXT, 3));
		// The notification starts the activity from outside any activity task, which needs
		// FLAG_ACTIVITY_NEW_TASK.
		Intent open = new Intent(this, LrcShowActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Ongoing, so the user can't swipe it away; it stays until cancelNotification or exit
		// removes it.
		Notification notification = new NotificationCompat.Builder(this)
				.setSmallIcon(R.drawable.ic_launcher)
				.setContent(views)
				.setOngoing(true)
				.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT))
				.build();
		notificationManager().notify(NOTIFICATION_PLAYING, notification);
	}

	private NotificationManager notificationManager() {
		return (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * Each method forwards to the matching MusicControl call, though names differ in places:
	 * playById goes to playLocalSong and playByPath to playRemoteSong.
	 */
	private final MyMediaService.Stub mBinder = new MyMediaService.Stub() {
		@Override
		public void refreshMusicList(List<LocalSong> musicList) {
			mMusicControl.setPlaylist(musicList);
		}

		@Override
		public void getMusicList(List<LocalSong> musicList) {
			// Fills the caller's list rather than returning one, adding to whatever that list
			// already holds.
			musicList.addAll(mMusicControl.getMusicList());
		}

		@Override
		public boolean play(int position) {
			return mMusicControl.play(position);
		}

		@Override
		public boolean playById(String id) {
			return mMusicControl.playLocalSong(id);
		}

		@Override
		public boolean playByPath(String path) {
			return mMusicControl.playRemoteSong(path);
		}

		@Override
		public boolean endListen() {
			return mMusicControl.endListen();
		}

		@Override
		public boolean rePlay() {
			return mMusicControl.replay();
		}

		@SuppressWarnings("deprecation")
		@Override
		public boolean prepareTo(int position) {
			return mMusicControl.prepareTo(position);
		}

		@Override
		public boolean pause() {
			return mMusicControl.pause();
		}

		@Override
		public boolean justPause() {
			return mMusicControl.justPause();
		}

		@Override
		public boolean prev() {
			return mMusicControl.prev();
		}

		@Override
		public boolean next() {
			return mMusicControl.next();
		}

		@Override
		public boolean seekTo(int progress) {
			return mMusicControl.seekTo(progress);
		}

		@Override
		public int position() {
			return mMusicControl.position();
		}

		@Override
		public int duration() {
			return mMusicControl.duration();
		}

		@Override
		public void clearSongList() {
			mMusicControl.clearSongList();
		}

		@Override
		public int getPlayState() {
			return mMusicControl.getPlayState();
		}

		@Override
		public void setPlayMode(int mode) {
			mMusicControl.setPlayMode(mode);
		}

		@Override
		public int getPlayMode() {
			return mMusicControl.getPlayMode();
		}

		@Override
		public void initialise() {
			mMusicControl.initialise();
		}

		@Override
		public String getCurMusicId() {
			return mMusicControl.getCurMusicId();
		}

		@Override
		public LocalSong getCurMusic() {
			return mMusicControl.getCurMusic();
		}

		@Override
		public void setCurMusic(String id) {
			mMusicControl.setCurMusic(id);
		}

		@Override
		public void setCurMusicData(String data) {
			mMusicControl.setCurMusicData(data);
		}

		@Override
		public void sendPlayStateBrocast() {
			mMusicControl.sendBroadCast();
		}

		@Override
		public void exit() {
			// Playback stops first, then the notification goes, then the service asks to stop.
			mMusicControl.exit();
			cancelNotification();
			stopSelf();
		}

		@Override
		public void updateNotification(Bitmap art, String name, String artist) {
			// The outer-class qualifier is needed; a bare call would reach this stub method and
			// call itself again.
			MediaService.this.updateNotification(art, name, artist);
		}

		@Override
		public void cancelNotification() {
			notificationManager().cancel(NOTIFICATION_PLAYING);
		}

		@Override
		public void activeUpdate() {
			mMusicControl.activeUpdate();
		}
	};
}
