/*
 * Plays an in-memory playlist of LocalSong entries through one Android MediaPlayer, keeps an
 * integer play state and announces changes with a local broadcast intent. Songs with local data
 * are played from a URL built by MediaManager that carries the file path in its query. Songs
 * without data are handed to KuQiApp.mServiceManager instead. Preparation is asynchronous: a
 * prepare method recreates the player, sets state 6 and returns, and the prepared listener later
 * goes through state 1 and replay() to playing (2), while onCompletion picks the next track from
 * mPlayMode.
 */
package com.talromex.kuqi.media;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnInfoListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.talromex.kuqi.IConstants;
import com.talromex.kuqi.KuQiApp;
import com.talromex.kuqi.controller.TaskController;
import com.talromex.kuqi.controller.model.LocalSong;
import com.talromex.kuqi.database.AnalysisDao;
import com.talromex.kuqi.media.middleware.MediaManager;
import com.talromex.kuqi.utils.IOUtils;
import com.talromex.kuqi.utils.LogUtils;
import com.talromex.kuqi.utils.MusicUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

@SuppressWarnings("deprecation")
public class MusicControl implements MediaPlayer.OnCompletionListener, IConstants {
	/**
	 * Used for the broadcast manager, MediaManager, the analysis DAO and the network lookups.
	 */
	private Context mContext;
	/**
	 * Picks indexes in random mode (2); the constructor seeds it with the current time.
	 */
	private Random mRandom;
	/**
	 * Replaced by resetMediaPlayer before each track; exit() releases it without making a new one.
	 */
	private MediaPlayer player;
	/**
	 * 歌曲列表
	 */
	private ArrayList<LocalSong> playlist = new ArrayList<LocalSong>();
	/**
	 * 播放状态
	 */
	private int mPlayState;
	/**
	 * 当前播放的音乐序号,初始为-1
	 */
	private int mCurPlayIndex;
	/**
	 * 播放模式 0列表循环 1单曲循环 2随机播放
	 */
	private int mPlayMode;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set from playlist by sendBroadCast and setCurMusic, so it is the list's own object;
	 * clearSongList sets it to null.
	 */
	private LocalSong mCurMusic;

	private OnInfoListener onInfoListener = new OnInfoListener() {
		
		@Override
		public boolean onInfo(MediaPlayer mp, int what, int extra) {
			LogUtils.i(getInfoString(mp, what, extra));
			// Only logs; returning false tells MediaPlayer the event was not handled.
			return false;
		}
		
	};
	
	/** 当前 mediaplayer buffer 数据与所选曲目总时间的比例 **/
	private int bufferedPercent = 0;
	
	private OnBufferingUpdateListener onBufferingUpdateListener = new OnBufferingUpdateListener() {
		
		@Override
		public void onBufferingUpdate(MediaPlayer mp, int percent) {
			LogUtils.d("onBufferingUpdate: " + percent + " %");
			// Not reset when the player is recreated, so it keeps the last reported value until
			// the new player reports one.
			bufferedPercent = percent;
		}
		
	};
	
	public MusicControl(Context context) {
		// Runs first so player is never null and the state starts at -1, meaning no data.
		resetMediaPlayer();
		mPlayMode = 0;
		mCurPlayIndex = -1;
		
		mContext = context;
		broadcastManager = LocalBroadcastManager.getInstance(context);
		
		mRandom=new Random();
		mRandom.setSeed(System.currentTimeMillis());
	}

	private void resetMediaPlayer() {
		// The old native player is reset and released before the new one is made, so only one is
		// held at a time.
		if (player != null) {
			player.reset();
			player.release();
			player = null;
		}
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		// Completion drives the play-mode logic in onCompletion.
		player.setOnCompletionListener(this);
		player.setOnBufferingUpdateListener(onBufferingUpdateListener);
		player.setOnInfoListener(onInfoListener);
		
		/**
		 * 无效状态,还未设置数据
		 */
		mPlayState = -1;
	}
	
	/**
	 * Builds the log line for onInfo; codes with no case print as their number, e.g. what=42 gives
	 * "onInfo: [what=42, extra=0]".
	 */
	private static String getInfoString(MediaPlayer mp, int what, int extra) {
		String whatString;
		
		switch (what) {
		case MediaPlayer.MEDIA_INFO_UNKNOWN: // 0x1
			whatString = "MEDIA_INFO_UNKNOWN";
			break;
		case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START: // 0x3
			whatString = "MEDIA_INFO_VIDEO_RENDERING_START";
			break;
		case MediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING: // 0x2bc
			whatString = "MEDIA_INFO_VIDEO_TRACK_LAGGING";
			break;
		case MediaPlayer.MEDIA_INFO_BUFFERING_START: // 0x2bd
			whatString = "MEDIA_INFO_BUFFERING_START";
			break;
		case MediaPlayer.MEDIA_INFO_BUFFERING_END: // 0x2be
			whatString = "MEDIA_INFO_BUFFERING_END";
			break;
		case 703: // MEDIA_INFO_NETWORK_BANDWIDTH, 0x2bf
			whatString = "MEDIA_INFO_NETWORK_BANDWIDTH";
			break;
		case MediaPlayer.MEDIA_INFO_BAD_INTERLEAVING: // 0x320
			whatString = "MEDIA_INFO_BAD_INTERLEAVING";
			break;
		case MediaPlayer.MEDIA_INFO_NOT_SEEKABLE: // 0x321
			whatString = "MEDIA_INFO_NOT_SEEKABLE";
			break;
		case MediaPlayer.MEDIA_INFO_METADATA_UPDATE: // 0x322
			whatString = "MEDIA_INFO_METADATA_UPDATE";
			break;
		default:
			whatString = String.valueOf(what);
			break;
		}
		
		return "onInfo: [what=" + whatString + ", extra=" + extra + "]";
	}

	/**
	 * 播放指定歌曲
	 * 
	 * @param pos
	 *            指定歌曲的索引
	 * @return 是否播放成功
	 */
	public boolean play(int pos) {
		boolean result;
		// The same index toggles: a stopped or paused player starts and broadcasts state 2, and a
		// playing one is paused through pause(). Any other index is loaded afresh, and the result
		// then only says that preparation began.
		if (mCurPlayIndex == pos) {
			if (!player.isPlaying()) {
				player.start();
				mPlayState = 2;
				sendBroadCast();
			} else {
				pause();
			}
			result = true;
		} else {
			result = prepareLocalSong(pos);
		}
		return result;
	}

	/**
	 * 播放网络上的音乐,右键播放
	 * 
	 * @param url
	 * @return 是否播放成功
	 */
	public boolean playRemoteSong(String url) {
		// True once asynchronous preparation has begun; playback starts later in
		// RemotePrepareListener.
		return prepareRemoteSong(url);
	}

	/**
	 * 无音乐源,直接去下一首
	 * 
	 * @return 是否播放成功
	 */
	public boolean endListen() {
		return next();
	}

	/**
	 * 播放指定歌曲
	 * @param songId 歌曲编号
	 * @return 是否播放成功
	 */
	public boolean playLocalSong(String songId) {
		// The index is stored before the check, and the check uses mCurMusic, which only
		// sendBroadCast and setCurMusic keep in step.
		mCurPlayIndex = MusicUtils.seekPosInListById(playlist, songId);
		boolean result;
		if (mCurMusic != null && mCurMusic.songId != null && mCurMusic.songId.equals(songId)) {
			if (!player.isPlaying()) {
				player.start();
				mPlayState = 2;
				sendBroadCast();
			} else {
				pause();
			}
			result = true;
		} else {
			result = prepareLocalSong(mCurPlayIndex);
		}
		return result;
	}
	
	/**
	 * replay the current music
	 */
	public boolean replay() {
		boolean result;
		// States -1, 0, 4 and 5 cannot start. Any other state, including 1 from the prepared
		// listeners, starts the player and broadcasts state 2.
		switch (mPlayState) {
		case -1:
		case 0:
		case 4:
		case 5:
			result = false;
			break;
		default:
			player.start();
			mPlayState = 2;
			sendBroadCast();
			result = true;
			break;
		}
		return result;
	}

	/**
	 * 暂停音乐
	 * 
	 * @return 是否暂停成功
	 */
	public boolean pause() {
		boolean result;
		if (mPlayState != 2) {
			result = false;
		} else {
			player.pause();
			mPlayState = 3;
			sendBroadCast();
			result = true;
		}
		return result;
	}
	
	/**
	 * 暂停音乐
	 * 
	 * @return 是否暂停成功
	 */
	public boolean justPause() {
		boolean result;
		// Pauses but leaves mPlayState at 2 and sends nothing, so listeners and position() still
		// treat the track as playing.
		if (mPlayState != 2) {
			result = false;
		} else {
			player.pause();
			result = true;
		}
		return result;
	}

	/**
	 * 上一首
	 * 
	 * @return 是否播放成功
	 */
	public boolean prev() {
		boolean result = false; // 默认否

		if (mPlayState == -1 || playlist.size() == 0) {
			result = false;
		} else {
			// Outside random mode the index steps back and wraps, e.g. from 0 in a 5-song list to
			// 4.
			if (mPlayMode != 2) {
				mCurPlayIndex--;
				mCurPlayIndex = reviseIndex(mCurPlayIndex);
			} else {
				mCurPlayIndex = getRandomIndex();
			}
			
			LocalSong song = playlist.get(mCurPlayIndex);
			// As next() does: a later tap on the song left then plays it rather than pausing this one.
			KuQiApp.mServiceManager.setLastPlaySongId(song.songId);
			// A song with empty data is handed to the service manager, and the result stays false.
			if (song.data == null || song.data.equals("")) {
				KuQiApp.mServiceManager.listenIndex(song);
			} else {
				result = prepareLocalSong(mCurPlayIndex);
			}
		}

		return result;
	}

	/**
	 * 下一首
	 * 
	 * @return 是否播放成功
	 */
	public boolean next() {
		boolean result;

		if (mPlayState == -1) {
			result = false;
		} else if (playlist.size() == 0) {
			result = false;
		} else {
			// Random mode may pick the current index again; otherwise the index steps forward and
			// wraps, e.g. from 4 in a 5-song list to 0.
			if (mPlayMode == 2) {
				mCurPlayIndex = getRandomIndex();
			} else {
				mCurPlayIndex++;
				mCurPlayIndex = reviseIndex(mCurPlayIndex);
			}

			LocalSong song = playlist.get(mCurPlayIndex);
			
			LogUtils.e("next: song.data=" + song.data);
			
			// A song handed on this way returns false. For a local song, the last-played id is
			// recorded only if preparation began.
			if (song.data == null || song.data.equals("")) {
				KuQiApp.mServiceManager.setLastPlaySongId(song.songId);
				KuQiApp.mServiceManager.listenIndex(song);
				result = false;
			} else {
				result = prepareLocalSong(mCurPlayIndex);
				if (!result) {
					result = false;
				} else {
					KuQiApp.mServiceManager.setLastPlaySongId(song.songId);
				}
			}
		}

		return result;
	}

	/**
	 * 检修序号
	 * 
	 * @param index
	 *            序号
	 * @return 修正后的序号
	 */
	private int reviseIndex(int index) {
		// Only wraps to the ends: -1 becomes size-1 and size becomes 0, which fits the single
		// steps that prev() and next() take.
		int result = index;
		int size = playlist.size();
		if (result < 0) {
			result = size - 1;
		} else if (result >= size) {
			result = 0;
		}
		return result;
	}

	/**
	 * 获取当前音乐播放的进度，毫秒数 拖动进度条时需要毫秒数
	 * 
	 * @return 毫秒数
	 */
	public int position() {
		int position;
		// The player is read only when playing or paused; other states give 0.
		if (mPlayState != 2 && mPlayState != 3) {
			position = 0;
		} else {
			position = player.getCurrentPosition();
		}
		return position;
	}

	/**
	 * 获取当前音乐的总时长，毫秒数 拖动进度条时需要毫秒数
	 * 
	 * @return 毫秒数
	 */
	public int duration() {
		int duration;

		// State 6 is included because the player is still preparing and has no duration yet.
		switch (mPlayState) {
		case -1:
		case 0:
		case 4:
		case 5:
		case 6:
			duration = 0;
			break;

		default:
			duration = player.getDuration();
			break;
		}
		return duration;
	}

	/**
	 * 拖动进度条，获取到毫秒数之后才能拖动
	 * 
	 * @param progress
	 *            毫秒数或百分比
	 * @return 是否拖动成功
	 */
	public boolean seekTo(int progress) {
		boolean result;
		switch (mPlayState) {
		case -1:
		case 0:
		case 4:
		case 5:
			result = false;
			break;

		default:
			// Values above 1000 are milliseconds. Values of 1000 or less are a percentage clamped
			// to 0..100, e.g. 50 on a 200000 ms track seeks to 100000 ms, while 500 is clamped to
			// 100, the end.
			if (progress > 1000) {
				// 跳转到毫秒值
				player.seekTo(progress);
			} else {
				// 跳转到百分比值
				progress = reviseSeekValue(progress);
				int totalDuration = player.getDuration();
				int curTime = (int) (((float) progress / 100) * totalDuration);
				player.seekTo(curTime);
			}

			result = true;
			break;
		}
		return result;
	}

	/**
	 * 修正进度条拖动数值
	 * 
	 * @param progress
	 * @return
	 */
	private int reviseSeekValue(int progress) {
		int result = progress;
		if (result < 0) {
			result = 0;
		} else if (result > 100) {
			result = 100;
		}
		return result;
	}

	/**
	 * 给播放器设置新的歌曲列表
	 * 
	 * @param musicList
	 *            歌曲列表
	 */
	public void setPlaylist(List<LocalSong> musicList) {
		// The list is cleared before copying, so a null or empty argument leaves it empty, with
		// the state and index set to -1.
		playlist.clear();

		if (musicList == null) {
			mPlayState = -1;
			mCurPlayIndex = -1;
		} else {
			playlist.addAll(musicList);
			if (playlist.size() == 0) {
				mPlayState = -1;
				mCurPlayIndex = -1;
			} else {
				// 判断 源
				LocalSong song = musicList.get(0);
				// Only the first song is checked, and only for null; otherwise the state and index
				// keep their previous values.
				if (song.data == null) {
					mPlayState = -1;
					mCurPlayIndex = -1;
				}
			}
		}
	}

	/**
	 * 设置指定序号的歌曲作为新的资源
	 * 
	 * @param index
	 *            指定序号
	 */
	public boolean prepareLocalSong(int index) {
		boolean result = false;
		// The index is stored and the player recreated (state -1) before any check. An index at or
		// past the end returns false with no broadcast, and a negative index throws inside the try
		// and ends in state 0.
		mCurPlayIndex = index;
		resetMediaPlayer();
		int size = playlist.size();
		if (index < size) {
			try {
				LocalSong song = playlist.get(index);
				// A song without local data streams, as next() and prev() hand it on.
				if (song.data == null || song.data.equals("")) {
					KuQiApp.mServiceManager.setLastPlaySongId(song.songId);
					KuQiApp.mServiceManager.listenIndex(song);
					return false;
				}
				LogUtils.e("<<<data" + song.data);
				String source = MediaManager.getInstance(mContext).getLocalHTTPURL(song);
				// The path is URL-encoded as UTF-8 so separators and spaces survive in the query
				// string.
				source = source + "?source=local&filePath=" + URLEncoder.encode(song.data, "UTF-8");
				LogUtils.e("111 setDataSource: " + source);

				// Set before prepareAsync; this listener starts playback when preparation
				// completes.
				player.setOnPreparedListener(new LocalPrepareListener());
				player.setDataSource(source);
				player.prepareAsync();
				mPlayState = 6;
				sendBroadCast();
				result = true;
			} catch (Exception ex) {
				LogUtils.w("", ex);
				mPlayState = 0;
				sendBroadCast();
			}
		}
		return result;
	}
	
	public boolean prepareRemoteSong(String url) {
		boolean result = false;
		resetMediaPlayer();
		try {
			// The id is the text after the last slash, e.g. ".../songs/8812" gives "8812"; with no
			// slash the whole URL is used. The query is appended only after the id has been taken.
			String songId = url.substring(url.lastIndexOf("/") + 1);
			url += "?source=remote";
			
			LogUtils.e("222 setDataSource: " + url);
			// Records the start time so the listener can measure how long preparation took.
			player.setOnPreparedListener(new RemotePrepareListener(songId, System.currentTimeMillis()));
			player.setDataSource(url);
			player.prepareAsync();
			mPlayState = 6;
			sendBroadCast();
			result = true;
		} catch (Exception ex) {
			LogUtils.w("exception while preparing mediaplayer", ex);
			// Unlike prepareLocalSong, this failure is not broadcast, and mCurPlayIndex is never
			// changed here.
			mPlayState = 0;
		}
		
		return result;
	}

	public static boolean isOnline(Context context) {
        // Needs the network-state permission; true only for an active network that reports
        // connected.
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            return true;
        }
        return false;
    }

	/**
	 * 播放指定位置的音乐资源
	 * 
	 * @param position
	 *            播放开始的位置
	 * @return 是否准备成功
	 */
	@Deprecated
	public boolean prepareTo(int position) {
		boolean success = true;
		// Prepares synchronously from the file in mCurMusic.data, so mCurMusic must be set. The
		// new player has only an error listener, none of the listeners that resetMediaPlayer
		// attaches.
		String source = mCurMusic.data;
		try {
			File mediaFile = new File(source);
			player = createMediaPlayer(mediaFile);

			player.seekTo(position);
			mPlayState = 3;
			// A later position leaves state 3 (paused); position 0 leaves state 1 (prepared).
			if (position == 0) {
				mPlayState = 1;
			}
		} catch (Exception ex) {
			LogUtils.w("", ex);
			mPlayState = 0;
			sendBroadCast();
			return false;
		}
		sendBroadCast();
		return success;
	}

	@Deprecated
	private MediaPlayer createMediaPlayer(File mediaFile) throws IOException {
		MediaPlayer mPlayer = new MediaPlayer();
		mPlayer.setOnErrorListener(new OnErrorListener() {

			@Override
			public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
				LogUtils.w("Error in MediaPlayer: (" + what + ") with extra (" + extra + ")");
				return false;
			}
		});

		FileInputStream fis = null;
		try {
			fis = new FileInputStream(mediaFile);
			mPlayer.setDataSource(fis.getFD());
			mPlayer.prepare();
			fis.close();
		} catch (Exception ex) {
			// On failure the half-built player is released and the error goes to prepareTo's
			// catch, which sets state 0 and keeps the old player.
			IOUtils.closeSilently(fis);
			mPlayer.release();
			throw ex;
		}
		return mPlayer;
	}

	/**
	 * 发送广播
	 */
	public void sendBroadCast() {
		// Every intent carries the state, index, buffered percent and list size; receivers must
		// treat the "music" bundle as optional.
		Intent intent = new Intent("com.talromex.xjmusicplatform.broadcast");
		intent.putExtra("PLAY_STATE_NAME", mPlayState);
		intent.putExtra("PLAY_MUSIC_INDEX", mCurPlayIndex);
		intent.putExtra("PLAY_BUFFERED_PERCENT", bufferedPercent);
		intent.putExtra("music_num", playlist.size());
		if (mPlayState != -1 && mCurPlayIndex >= 0 && mCurPlayIndex < playlist.size()) {
			Bundle bundle = new Bundle();
			// This is the only place mCurMusic follows mCurPlayIndex, so getCurMusic() and
			// getCurMusicId() reflect a new index only after a broadcast has gone out. It is
			// skipped in state -1 or with an index outside the list.
			mCurMusic = playlist.get(mCurPlayIndex);
			LogUtils.d("<<<<songinfo:   " + mCurMusic.musicName + "  " + mCurMusic.artist + "   " + mCurPlayIndex);
			bundle.putParcelable("music", mCurMusic);
			intent.putExtra("music", bundle);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * 获取当前资源文件编号
	 * 
	 * @return 文件编号
	 */
	public String getCurMusicId() {
		// An empty string stands for no current song, so callers need no null check.
		return mCurMusic == null ? "" : mCurMusic.songId;
	}

	public LocalSong getCurMusic() {
		return mCurMusic;
	}

	/**
	 * 左键点播 切换播放资源，歌曲不在列表中时不做任何处理
	 * 
	 * @param songId
	 *            歌曲编号
	 */
	public void setCurMusic(String songId) {
		// Changes the selection and broadcasts without touching the player; an unknown id changes
		// nothing.
		int position = MusicUtils.seekPosInListById(playlist, songId);
		if (position >= 0) {
			mCurMusic = playlist.get(position);
			mCurPlayIndex = position;

			sendBroadCast();
		}
	}

	public void setCurMusicData(String data) {
		// Needs a current song. Because mCurMusic is the playlist's own object, next() and
		// prepareLocalSong also see the new data.
		mCurMusic.data = data;
	}

	/**
	 * 获取播放状态
	 * 
	 * @return 状态
	 */
	public int getPlayState() {
		return mPlayState;
	}

	/**
	 * 获取当前播放模式
	 * 
	 * @return 播放模式
	 */
	public int getPlayMode() {
		return mPlayMode;
	}

	/**
	 * 设置当前播放模式
	 * 
	 * @param mode
	 *            播放模式
	 */
	public void setPlayMode(int mode) {
		// Mode 3 is accepted besides the three in the field comment; onCompletion handles it in
		// its own case.
		switch (mode) {
		case 0:
		case 1:
		case 2:
		case 3:
			mPlayMode = mode;
			break;
		default:
			// 何也不做
			break;
		}
	}

	/**
	 * 播放器主动通知变化发生
	 */
	public void activeUpdate() {
		sendBroadCast();
	}

	/**
	 * 清空播放列表
	 */
	public void clearSongList() {
		// The player is reset but kept, and mCurPlayIndex is left as it is. The broadcast carries
		// no song because the list is now empty.
		player.reset();
		playlist.clear();
		mCurMusic = null;
		mPlayState = 5;
		sendBroadCast();
	}

	/**
	 * 初始化
	 */
	public void initialise() {
		// In state 4, replay(), seekTo() and duration() refuse to act.
		mPlayState = 4;
		sendBroadCast();
	}

	/**
	 * 获取当前播放列表
	 * 
	 * @return 播放列表
	 */
	public List<LocalSong> getMusicList() {
		// Returns the live list, so any change the caller makes changes what is played.
		return playlist;
	}

	/**
	 * Mode 0 moves on with next(). Mode 1 also moves on, except at the last index, where the same
	 * song is prepared again. Mode 2 prepares a random index. Mode 3 calls play() on the same
	 * index, which restarts the finished track without preparing it again.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		if (playlist == null || playlist.size() == 0) {
			return;
		}
		switch (mPlayMode) {
		case 0:
			next();
			break;
		case 1:
			if (mCurPlayIndex != playlist.size() - 1) {
				next();
			} else {
				prepareLocalSong(mCurPlayIndex);
			}
			break;
		case 2:
			int index = getRandomIndex();
			if (index != -1) {
				mCurPlayIndex = index;
			} else {
				mCurPlayIndex = 0;
			}
			prepareLocalSong(mCurPlayIndex);
			break;
		case 3:
			play(mCurPlayIndex);
			break;

		default:
			break;
		}
	}

	/**
	 * 获取随机播放的下标
	 * 
	 * @return
	 */
	private int getRandomIndex() {
		// 从一个动态的数组里随机取出角标
		int size = playlist.size();
		// The remainder's size is below size, so its absolute value lies in 0..size-1, e.g.
		// nextInt() of -7 with size 3 gives |-1| = 1. -1 marks an empty list.
		return size == 0 ? -1 : Math.abs(mRandom.nextInt() % size);
	}

	public void exit() {
		// The released player stays in the field, so no method that touches player may be called
		// afterwards.
		player.stop();
		player.release();
		mCurPlayIndex = -1;
		playlist.clear();
	}

	/**
	 * Broadcasts state 1; replay() then accepts state 1, starts playback and broadcasts state 2.
	 */
	private class LocalPrepareListener implements OnPreparedListener {
		@Override
		public void onPrepared(MediaPlayer mp) {
			mPlayState = 1;
			sendBroadCast();
			replay();
		}
		
	}
	
	private class RemotePrepareListener implements OnPreparedListener {
		
		private String songId;
		private long beginMillis;
		
		public RemotePrepareListener(String songId, long beginMillis) {
			this.songId = songId;
			this.beginMillis = beginMillis;
		}

		/**
		 * Starts playback as the local listener does, then stores a "listen" analysis row with the
		 * preparation time and the network name. For songs outside the user's song list, it also
		 * posts a listen record.
		 */
		@Override
		public void onPrepared(MediaPlayer mp) {
			mPlayState = 1;
			sendBroadCast();
			replay();
			
			long endMillis = System.currentTimeMillis();
			// The time since prepareRemoteSong, e.g. a start at 1000 ms and an end at 1350 ms
			// gives 350 ms.
			long duration = endMillis - beginMillis;
			LogUtils.i("onPrepared: " + duration + " ms");
			AnalysisDao.Analysis item = new AnalysisDao.Analysis();
			item.setAction("listen");
			item.setTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
			item.setDuration(duration);
			item.setNetwork(AnalysisDao.Analysis.getActiveNetworkName(mContext));
			item.setSpeed(0L);
			AnalysisDao dao = new AnalysisDao(mContext);
			dao.add(item);
			
			if (!KuQiApp.isInUserSongList(songId)) {
				TaskController.getInstance().listenSongRecordPost(mContext, songId);
			}
		}
		
	}

}
