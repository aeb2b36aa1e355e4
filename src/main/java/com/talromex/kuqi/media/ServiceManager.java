/*
 * Wraps the AIDL MyMediaService binder so the rest of the app can drive playback without handling
 * binding or remote errors. The constructor prepares one ServiceConnection. connectService binds
 * with it, and when binding completes the proxy is stored in mService and passed to the listener
 * set through setOnServiceConnectComplete. Almost every method forwards one call to the proxy and
 * returns false, 0, an empty string or null when the service is not bound or the call throws. The
 * listen methods push a play list to the service, choose between a local file and a stream URL,
 * and use lastPlaySongId to turn a repeated pick of the same song into a pause/resume toggle.
 */
package com.talromex.kuqi.media;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.widget.Toast;

import com.talromex.kuqi.IConstants;
import com.talromex.kuqi.KuQiApp;
import com.talromex.kuqi.aidl.MyMediaService;
import com.talromex.kuqi.controller.TaskController;
import com.talromex.kuqi.controller.model.LocalSong;
import com.talromex.kuqi.controller.model.Song;
import com.talromex.kuqi.database.DownloadedSongDao;
import com.talromex.kuqi.lrc.IOnServiceConnectComplete;
import com.talromex.kuqi.media.middleware.MediaManager;
import com.talromex.kuqi.utils.LogUtils;
import com.talromex.kuqi.utils.ToastUtils;
import com.talromex.xj.koznak.R;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class ServiceManager implements IConstants {
	/**
	 * Binder proxy set in onServiceConnected. It stays null until the first bind completes, which
	 * is why nearly every wrapper checks it first.
	 */
	public MyMediaService mService;
	private Context mContext;
	private DownloadedSongDao downloadedSongDao;
	private ServiceConnection mConn;
	private IOnServiceConnectComplete mIOnServiceConnectComplete;
	/**
	 * Id of the song last started by listenSong or listenLocalSong; a match on the next pick
	 * toggles pause/resume instead of restarting. It starts empty and clearSongList sets it to
	 * null, so after either, every id counts as new.
	 */
	private String lastPlaySongId = "";
	private String downloadSerialId;

	public ServiceManager(Context context) {
		mContext = context;
		if (downloadedSongDao == null)
			downloadedSongDao = new DownloadedSongDao(mContext);
		initConn();
	}

	private void initConn() {
		// Created once in the constructor, so the same ServiceConnection object reaches both
		// bindService and unbindService, as Android requires for the unbind to match the binding.
		mConn = new ServiceConnection() {
			// Leaves mService holding the old proxy; later calls through it fail with a
			// RemoteException, which each wrapper logs and turns into its default result.
			@Override
			public void onServiceDisconnected(ComponentName name) {
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				mService = MyMediaService.Stub.asInterface(service);
				// The listener is called without a null check, so setOnServiceConnectComplete must
				// be called before the binding started by connectService completes.
				if (mService != null)
					mIOnServiceConnectComplete
							.onServiceConnectComplete(mService);
			}
		};
	}

	public void connectService() {
		Intent intent = new Intent("com.talromex.mway.kuqi.service.MediaService");
		// BIND_AUTO_CREATE creates the service if needed, but the proxy arrives asynchronously in
		// mConn, so mService is still null right after this returns.
		mContext.bindService(intent, mConn, Context.BIND_AUTO_CREATE);
	}

	public void disConnectService() {
		// Needs a prior connectService on this instance; Android throws IllegalArgumentException
		// when asked to unbind a connection that was never bound.
		mContext.unbindService(mConn);
		Intent intent = new Intent(
				"com.talromex.xjmusicplatform.service.MediaService");
		mContext.stopService(intent);
	}

	public void refreshMusicList(List<LocalSong> musicList) {
		if (mService != null) {
			try {
				mService.refreshMusicList(musicList);
			} catch (RemoteException e) {
				LogUtils.w("", e);
			}
		}
	}

	public ArrayList<LocalSong> getMusicList() {
		// The AIDL call fills this list in place and the same list is returned, so callers get an
		// empty list when the service is not bound or the call fails.
		ArrayList<LocalSong> musicList = new ArrayList<LocalSong>();
		try {
			if (mService != null)
				mService.getMusicList(musicList);
		} catch (RemoteException e) {
			LogUtils.w("", e);
		}
		return musicList;
	}

	public boolean play(int position) {
		if (mService != null) {
			try {
				// Failures are only logged, so a false result cannot be told apart from the
				// service itself declining to play; the wrappers below follow the same pattern.
				return mService.play(position);
			} catch (RemoteException e) {
				LogUtils.w("", e);
			}
		}
		return false;
	}

	public boolean playById(String id) {
		if (mService != null) {
			try {
				return mService.playById(id);
			} catch (RemoteException e) {
				LogUtils.w("", e);
			}
		}
		return false;
	}

	public boolean playByPath(String path) {
		if (mService != null) {
			try {
				return mService.playByPath(path);
			} catch (RemoteException e) {
				LogUtils.w("", e);
			}
		}
		return false;
	}

	public boolean endListen() {
		if (mService != null) {
			try {
				return mService.endListen();
			} catch (RemoteException e) {
				LogUtils.w("", e);
			}
		}
		return false;
	}

	public boolean rePlay() {
		if (mService != null) {
			try {
				return mService.rePlay();
			} catch (RemoteException e) {
				LogUtils.w("", e);
			}
		}
		return false;
	}

	public boolean prepareTo(int position) {
		if (mService != null) {
			try {
				return mService.prepareTo(position);
			} catch (RemoteException e) {
				LogUtils.w("", e);
			}
		}
		return false;
	}

	public boolean pause() {
		if (mService != null) {
			try {
				return mService.pause();
			} catch (RemoteException e) {
				LogUtils.w("", e);
			}
		}
		return false;
	}

	public boolean justPause() {
		if (mService != null) {
			try {
				return mService.justPause();
			} catch (RemoteException e) {
				LogUtils.w("", e);
			}
		}
		return false;
	}

	public boolean prev() {
		if (mService != null) {
			try {
				return mService.prev();
			} catch (RemoteException e) {
				LogUtils.w("", e);
			}
		}
		return false;
	}

	public boolean next() {
		if (mService != null) {
			try {
				return mService.next();
			} catch (RemoteException e) {
				LogUtils.w("", e);
			}
		}
		return false;
	}

	public boolean seekTo(int curPosition) {
		LogUtils.d("curPosition" + curPosition);
		if (mService != null) {
			try {
				return mService.seekTo(curPosition);
			} catch (RemoteException e) {
				LogUtils.w("", e);
			}
		}
		return false;
	}

	public int position() {
		if (mService != null) {
			try {
				return mService.position();
			} catch (RemoteException e) {
				LogUtils.w("", e);
			}
		}
		return 0;
	}

	public int duration() {
		if (mService != null) {
			try {
				return mService.duration();
			} catch (RemoteException e) {
				LogUtils.w("", e);
			}
		}
		return 0;
	}

	public void clearSongList() {
		if (mService != null) {
			try {
				// Both ids are reset before the service list is cleared, so the next listen call
				// starts playback even for the song that was last playing. When the service is not
				// bound, the resets are skipped too.
				lastPlaySongId = null;
				downloadSerialId = null;
				mService.clearSongList();
			} catch (RemoteException e) {
				LogUtils.w("", e);
			}
		}
	}

	public int getPlayState() {
		if (mService != null) {
			try {
				return mService.getPlayState();
			} catch (RemoteException e) {
				LogUtils.w("", e);
			}
		}
		// Zero is returned when unbound, which matches neither state tested by the listen methods,
		// so their toggle then does nothing.
		return 0;
	}

	public void setPlayMode(int mode) {
		if (mService != null) {
			try {
				mService.setPlayMode(mode);
			} catch (RemoteException e) {
				LogUtils.w("", e);
			}
		}
	}

	public int getPlayMode() {
		if (mService != null) {
			try {
				return mService.getPlayMode();
			} catch (RemoteException e) {
				LogUtils.w("", e);
			}
		}
		return 0;
	}

	public void initialise() {
		if (mService != null) {
			try {
				mService.initialise();
			} catch (RemoteException e) {
				LogUtils.w("", e);
			}
		}
	}

	public String getCurMusicId() {
		if (mService != null) {
			try {
				return mService.getCurMusicId();
			} catch (Exception e) {
				LogUtils.w("", e);
			}
		}
		return "";
	}

	public LocalSong getCurMusic() {
		if (mService != null) {
			try {
				return mService.getCurMusic();
			} catch (Exception e) {
				LogUtils.w("", e);
			}
		}
		return null;
	}

	public void setCurMusic(String id) {
		if (mService != null) {
			try {
				mService.setCurMusic(id);
			} catch (Exception e) {
				LogUtils.w("", e);
			}
		}
	}

	public void setCurMusicData(String data) {
		if (mService != null) {
			try {
				mService.setCurMusicData(data);
			} catch (Exception e) {
				LogUtils.w("", e);
			}
		}
	}

	public void sendBroadcast() {
		if (mService != null) {
			try {
				mService.sendPlayStateBrocast();
			} catch (RemoteException e) {
				LogUtils.w("", e);
			}
		}
	}

	public void exit() {
		// Asks the service to exit first; the unbind and stop below run even when mService is
		// null.
		if (mService != null) {
			try {
				mService.exit();
			} catch (RemoteException e) {
				LogUtils.w("", e);
			}
		}
		mContext.unbindService(mConn);
		Intent intent = new Intent(
				"com.talromex.xjmusicplatform.service.MediaService");
		mContext.stopService(intent);
	}

	/**
	 * Unlike most wrappers, this one and the two after it use mService without a null check, so
	 * they must only be called once the service is connected.
	 */
	public void updateNotification(Bitmap art, String name, String artist) {
		try {
			mService.updateNotification(art, name, artist);
		} catch (RemoteException e) {
			LogUtils.w("", e);
		}
	}

	public void cancelNotification() {
		try {
			mService.cancelNotification();
		} catch (RemoteException e) {
			LogUtils.w("", e);
		}
	}

	public void activeUpdate() {
		try {
			mService.activeUpdate();
		} catch (RemoteException e) {
			LogUtils.w("", e);
		}
	}

	/**
	 * 设置服务连接完成的回调
	 * 
	 * @param listener
	 */

	public void setOnServiceConnectComplete(
			IOnServiceConnectComplete listener) {
		// Only one listener is kept; a later call replaces the earlier one.
		this.mIOnServiceConnectComplete = listener;
	}

	public void listenIndex(LocalSong ls) {
		// Pauses the current track, marks ls as current in the service and plays the URL
		// MediaManager builds from the song's id, name and artist. Nothing plays if no URL is
		// built, and lastPlaySongId is left unchanged.
		pause();
		setCurMusic(ls.songId);
		Song song = new Song();
		song.setsId(ls.songId);
		song.setsName(ls.musicName);
		song.setSingerName(ls.artist);
		String url = null;
		try {
			url = MediaManager.getInstance(mContext).getLocalHTTPURL(song);
		} catch (UnsupportedEncodingException e) {
			LogUtils.w("", e);
		}
		if (!TextUtils.isEmpty(url))
			playByPath(url);
	}

	public void listenSong(ArrayList<Song> songList, int index) {
		// A null list, or an index at or beyond the list size, returns before any tip or playback.
		if (songList == null || songList.size() <= index) {
			return;
		}
		Song song = songList.get(index);
		// Runs before the same-song check, so the purchase tip can also appear on a toggle. It
		// appears at most once per song, tracked through the app's tips list.
		toastBuyMusicTip(song);
		if (!song.getsId().equals(lastPlaySongId)) {
			pause();
			ArrayList<LocalSong> localSongList = new ArrayList<LocalSong>();
			TaskController controller = TaskController.getInstance();
			String username = controller.getUsername();
			// Each song is converted and given the downloaded file path the DAO holds for the
			// current user, so the list sent to the service mirrors songList in order, not just
			// the picked song.
			for (Song s : songList) {
				LocalSong ls = s.convertToLocalSong();
				ls.data = downloadedSongDao.getData(username, s.getsId());
				localSongList.add(ls);
			}
			String data = downloadedSongDao.getData(username, song.getsId());
			// A stored path counts only if the file still exists. Otherwise setCurMusic marks the
			// song and playback goes through the local HTTP URL instead of the file.
			if (!TextUtils.isEmpty(data) && new File(data).exists()) {
				refreshMusicList(localSongList);
				playById(song.getsId());
			} else {
				refreshMusicList(localSongList);
				setCurMusic(song.getsId());
				String url = null;
				try {
					url = MediaManager.getInstance(mContext).getLocalHTTPURL(
							song);
				} catch (UnsupportedEncodingException e) {
					LogUtils.w("", e);
				}
				if (!TextUtils.isEmpty(url))
					playByPath(url);
			}
			// Recorded even when no URL could be built, so a second pick of the same song then
			// toggles instead of retrying.
			lastPlaySongId = song.getsId();
		} else {
			// same song again: toggle between playing (2) and paused (3)
			if (KuQiApp.mServiceManager.getPlayState() == 2)
				KuQiApp.mServiceManager.pause();
			else if (KuQiApp.mServiceManager.getPlayState() == 3)
				KuQiApp.mServiceManager.rePlay();
		}
	}

	/**
	 * Unlike listenSong, this refreshes the service list on every call, including the toggle case,
	 * and starts a new song only through playById.
	 */
	public void listenLocalSong(ArrayList<LocalSong> localSongList, int position) {
		if (localSongList == null || localSongList.size() <= position) {
			return;
		}
		refreshMusicList(localSongList);
		LocalSong song = localSongList.get(position);
		String songId = song.songId;
		if (songId.equals(lastPlaySongId)) {
			if (KuQiApp.mServiceManager.getPlayState() == 2)
				KuQiApp.mServiceManager.pause();
			else if (KuQiApp.mServiceManager.getPlayState() == 3)
				KuQiApp.mServiceManager.rePlay();
		} else {
			playById(songId);
			lastPlaySongId = songId;
		}
	}

	private void toastBuyMusicTip(Song song) {
		// Returns without a tip when the song was already tipped, is in the user's list, or is
		// free. Otherwise it shows the tip once and records the song.
		if (KuQiApp.isInHasToastTipsList(song.getsId()))
			return;
		if (song.isInUserSongList())
			return;
		if (song.isSongFree())
			return;
		ToastUtils.show(mContext, R.string.tip_should_buy_music,
				Toast.LENGTH_LONG);
		KuQiApp.putSongToHasToastTipsList(song);
	}

	public void setLastPlaySongId(String lastPlaySongId) {
		// Lets callers preset the toggle reference; for example, null makes the next pick of any
		// song start playback.
		this.lastPlaySongId = lastPlaySongId;
	}
}
