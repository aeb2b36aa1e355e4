/*
 * Builds paths for the app's folders on external storage, all under ROOT_PATH below the storage
 * root. Every getter goes through getDirectory, which creates the folder if it is missing, so
 * asking for a path also creates that folder. The file-level methods then add a file name, and
 * song folders are split per user.
 */
package com.talromex.kuqi.utils;

import android.annotation.SuppressLint;
import android.os.Environment;
import android.text.TextUtils;

import com.talromex.kuqi.controller.model.LocalSong;
import com.talromex.kuqi.controller.model.Song;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SDCardUtils {

	private static final String ROOT_PATH = "/Android/data/com.talromex.kuqi";
	private static final String SONG_URI = "/song";
	private static final String LRC_URI = "/lrc";
	private static final String DOWNLOAD_MUSIC_CACHE_URI = "/cache";
	private static final String TAKE_PHOTO_URI = "/takePhoto";
	private static final String CRASH_URI = "/crash";
	private static final String HEAD_PHOTO_URI = "/headPhoto";

	public static boolean isSDCardMounted() {
		// Only MEDIA_MOUNTED counts, so read-only media also returns false.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public static String getSongFilePath(String username, Song song) {
		// Song files are named by song id alone, with no extension.
		return getSongDirectoryPath(username) + "/" + song.getsId();
	}

	public static File getSongFile(String username, Song song) {
		return getSongFileBySongId(username, song.getsId());
	}

	public static File getSongFile(String username, LocalSong song) {
		return getSongFileBySongId(username, song.songId);
	}

	public static File getSongFileBySongId(String username, String songId) {
		return new File(getSongDirectoryPath(username), songId);
	}

	public static String getSongDirectoryPath(String username) {
		// A null or empty username falls back to the shared /song folder. For example, "bob" gives
		// .../song/bob.
		return TextUtils.isEmpty(username) ? getDirectoryPath(SONG_URI) : getDirectoryPath(SONG_URI + "/" + username);
	}

	public static String getLrcDirectoryPath() {
		return getDirectoryPath(LRC_URI);
	}

	public static String getDownloadMusicDirectoryPath() {
		return getDirectoryPath(DOWNLOAD_MUSIC_CACHE_URI);
	}

	public static String getTakePhotoDirectoryPath() {
		return getDirectoryPath(TAKE_PHOTO_URI);
	}

	/**
	 * 文件不存在时 自动创建
	 * @return
	 */
	public static File getCrashDirectory() {
		return getDirectory(CRASH_URI);
	}

	public static String getHeadPhotoDirectoryPath() {
		return getDirectoryPath(HEAD_PHOTO_URI);
	}

	/**
	 * @return path of IMG_yyyyMMdd_HHmmss.tmp in the take-photo directory
	 */
	@SuppressLint("SimpleDateFormat") public static String getTakePhotoFilePath() {
		Date date = new Date(System.currentTimeMillis());
		// The quoted 'IMG' is literal text and HH is the 24-hour clock. The name therefore changes
		// only once per second, and two calls within the same second return the same path.
		SimpleDateFormat format = new SimpleDateFormat("'IMG'_yyyyMMdd_HHmmss");
		String name = format.format(date) + ".tmp";
		return getTakePhotoDirectoryPath() + "/" + name;
	}

	private static File getDirectory(String uri) {
		File file = new File(Environment.getExternalStorageDirectory(), ROOT_PATH + uri);
		if (!file.exists()) {
			// The result of mkdirs is ignored, so the returned File may not exist if creation
			// failed.
			file.mkdirs();
		}

		return file;
	}

	private static String getDirectoryPath(String uri) {
		File file = getDirectory(uri);

		return file.getAbsolutePath();
	}
}
