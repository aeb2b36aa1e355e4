/*
 * Finds a song's index by id and reads the current user's downloaded songs from the database.
 */
package com.talromex.kuqi.utils;

import android.content.Context;

import com.talromex.kuqi.controller.TaskController;
import com.talromex.kuqi.controller.model.LocalSong;
import com.talromex.kuqi.database.DownloadedSongDao;

import java.util.ArrayList;
import java.util.List;

public class MusicUtils {

	private MusicUtils() {
	}

	/**
	 * The index of the song with this id in the list, or -1.
	 */
	public static int seekPosInListById(List<LocalSong> list, String songId) {
		// A null list or id gives -1; with duplicate ids the first match wins.
		if (list == null || songId == null) {
			return -1;
		}
		for (int i = 0; i < list.size(); i++) {
			if (songId.equals(list.get(i).songId)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * The logged-in user's downloaded songs that can be played.
	 */
	public static ArrayList<LocalSong> queryDownLoadSong(Context context) {
		// Each call builds a new DownloadedSongDao and queries it with TaskController's current
		// username, so results follow whoever is logged in; the two queries differ only in the
		// flag passed to get.
		return new DownloadedSongDao(context).get(TaskController.getInstance().getUsername(), false);
	}

	/**
	 * Every download record of the logged-in user.
	 */
	public static ArrayList<LocalSong> queryDownLoadSongRecord(Context context) {
		return new DownloadedSongDao(context).get(TaskController.getInstance().getUsername(), true);
	}
}
