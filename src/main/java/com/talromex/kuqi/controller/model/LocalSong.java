/*
 * Describes a song as stored locally, with column-key constants that double as Bundle keys.
 * Parcelling writes a single Bundle and reads it back with the same keys, so both sides must
 * change together. The download fields songPrice, ringPrice and ringId are not in that Bundle and
 * come back as 0, 0 and null after a round trip. translateSong and Song.convertToLocalSong map
 * between this class and Song, while the status checks query TaskController, KuQiApp and
 * DownloadedSongDao instead of stored flags.
 */
package com.talromex.kuqi.controller.model;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.talromex.kuqi.KuQiApp;
import com.talromex.kuqi.controller.TaskController;
import com.talromex.kuqi.database.DownloadedSongDao;

import java.util.ArrayList;

public class LocalSong implements Parcelable {

	public static final String KEY_ID = "_id";
	public static final String KEY_SONG_ID = "songid";
	public static final String KEY_ALBUM_ID = "albumid";
	public static final String KEY_DURATION = "duration";
	public static final String KEY_MUSIC_NAME = "musicname";
	public static final String KEY_ARTIST = "artist";
	public static final String KEY_ARTIST_KEY = "artistkey";
	public static final String KEY_DATA = "data";
	public static final String KEY_FOLDER = "folder";
	public static final String KEY_MUSIC_NAME_KEY = "musicnamekey";
	public static final String KEY_MUSIC = "music";
	public static final String KEY_FAVORITE = "favorite";

	/**
	 * _id and albumId default to -1 and favorite to 0, and the parcel carries these values
	 * unchanged.
	 */
	public int _id = -1;
	public String songId;
	public int albumId = -1;
	public int duration;
	public String musicName;
	public String artist;
	public String artistKey;
	public String data;
	public String folder;
	public String musicNameKey;
	public int favorite = 0;

	// used when a local song is to be downloaded
	// 当想要下载该歌时，使用这些属性
	public float songPrice;
	/**
	 * Same free test as songPrice: exactly 0 means free.
	 */
	public float ringPrice;
	public String ringId;

	public static final Parcelable.Creator<LocalSong> CREATOR = new Creator<LocalSong>() {

		@Override
		public LocalSong createFromParcel(Parcel source) {
			LocalSong bean = new LocalSong();
			// Missing ints read as 0 and missing strings as null, as Bundle returns by default.
			Bundle data = source.readBundle();
			bean._id = data.getInt(KEY_ID);
			bean.songId = data.getString(KEY_SONG_ID);
			bean.albumId = data.getInt(KEY_ALBUM_ID);
			bean.duration = data.getInt(KEY_DURATION);
			bean.musicName = data.getString(KEY_MUSIC_NAME);
			bean.artist = data.getString(KEY_ARTIST);
			bean.artistKey = data.getString(KEY_ARTIST_KEY);
			bean.data = data.getString(KEY_DATA);
			bean.folder = data.getString(KEY_FOLDER);
			bean.musicNameKey = data.getString(KEY_MUSIC_NAME_KEY);
			bean.favorite = data.getInt(KEY_FAVORITE);
			return bean;
		}

		@Override
		public LocalSong[] newArray(int size) {
			return new LocalSong[size];
		}
	};

	@Override
	public int describeContents() {
		// No file descriptors are written, so 0.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		Bundle data = new Bundle();
		data.putInt(KEY_ID, _id);
		data.putString(KEY_SONG_ID, songId);
		data.putInt(KEY_ALBUM_ID, albumId);
		data.putInt(KEY_DURATION, duration);
		data.putString(KEY_MUSIC_NAME, musicName);
		data.putString(KEY_ARTIST, artist);
		data.putString(KEY_ARTIST_KEY, artistKey);
		// this is needed because the local Bundle named data shadows the field.
		data.putString(KEY_DATA, this.data);
		data.putString(KEY_FOLDER, folder);
		data.putString(KEY_MUSIC_NAME_KEY, musicNameKey);
		data.putInt(KEY_FAVORITE, favorite);
		dest.writeBundle(data);
	}

	/**
	 * Album, duration and path are dropped.
	 */
	public Song translateSong() {
		// favorite is dropped as well; artistKey becomes the singer id, and Song fields with no
		// counterpart here, such as intro, logo and mode, stay at their defaults.
		Song song = new Song();
		song.setsId(songId);
		song.setSingerName(artist);
		song.setSingerId(artistKey);
		song.setsName(musicName);
		song.setSongPrice(songPrice);
		song.setRingPrice(ringPrice);
		song.setRingId(ringId);

		return song;
	}

	public int getFavorite() {
		return favorite;
	}

	public void setFavorite(int favorite) {
		this.favorite = favorite;
	}

	public boolean isSongFree() {
		// Exact comparison: any nonzero price, however small, counts as not free.
		return songPrice == 0;
	}

	public boolean isRingFree() {
		return ringPrice == 0;
	}

	public boolean isInUserSongList() {
		return KuQiApp.isInUserSongList(songId);
	}

	public boolean hasRing() {
		// Null and empty both mean no ring.
		return !TextUtils.isEmpty(ringId);
	}

	public boolean isFavorite() {
		// A null songId is never a favorite; otherwise this scans the whole favorite list held by
		// TaskController and matches by song id.
		if (songId != null) {
			TaskController tc = TaskController.getInstance();
			ArrayList<Song> favSongList = tc.getUserFavoriteSongs();
			for (Song s : favSongList) {
				if (songId.equals(s.getsId())) {
					return true;
				}
			}
		}
		return false;
	}

	public boolean isDownloaded(Context context) {
		boolean result = false;
		TaskController tc = TaskController.getInstance();
		// Logged out always gives false without opening the database; when logged in, the lookup
		// pairs the current username with songId.
		if (tc.isLoggedIn()) {
			DownloadedSongDao dsd = new DownloadedSongDao(context);
			result = dsd.hasData(tc.getUsername(), songId);
		}
		return result;
	}
}
