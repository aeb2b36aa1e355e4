/*
 * Describes a song with ids, names, singer, ring id, a mode and download prices, and answers
 * questions about it: whether the song or ring is free, whether it has a ring, and whether it is
 * in the user's song list or favorites, the last two by asking KuQiApp and TaskController.
 * convertToLocalSong copies it into a LocalSong, and LocalSong.translateSong maps it back. It is
 * Serializable with a fixed serialVersionUID.
 */
package com.talromex.kuqi.controller.model;

import android.text.TextUtils;

import com.talromex.kuqi.KuQiApp;
import com.talromex.kuqi.controller.TaskController;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 歌曲
 * 
 * 
 */
public class Song implements Serializable {

	/**
	 * Values for sMode.
	 */
	public static final int MODE_SONG = 1;
	public static final int MODE_MV = 2;

	/**
	 * 固定的 serialVersionUID，保证序列化在类修改后仍然兼容<br>
	 * Fixed serialVersionUID so serialized instances stay compatible when the class changes
	 */
	private static final long serialVersionUID = -237130226859392335L;

	/**
	 * The key used by isFavorite, isInUserSongList and both conversions.
	 */
	private String sId; // 歌曲ID
	private String sName; // 歌曲名

	private String singerName; // 歌手名
	private String sIntr;// 简介
	private String logo;

	private String singerId;

	private String ringId; // 铃音ID

	private int sMode; // 曲库，彩铃此字段值为1

	public String getsId() {
		return sId;
	}

	public void setsId(String sId) {
		this.sId = sId;
	}

	public String getsName() {
		return sName;
	}

	public void setsName(String sName) {
		this.sName = sName;
	}

	public String getSingerName() {
		return singerName;
	}

	public void setSingerName(String singerName) {
		this.singerName = singerName;
	}

	public String getsIntr() {
		return sIntr;
	}

	public void setsIntr(String sIntr) {
		this.sIntr = sIntr;
	}

	public String getLogo() {
		return logo;
	}

	public void setLogo(String logo) {
		this.logo = logo;
	}

	public String getRingId() {
		return ringId;
	}

	public void setRingId(String ringId) {
		this.ringId = ringId;
	}

	public int getsMode() {
		return sMode;
	}

	public void setsMode(int sMode) {
		this.sMode = sMode;
	}

	// used when the song is to be downloaded
	// 当想要下载该歌时，使用这些属性
	private float songPrice;
	/**
	 * Zero means the ring is free, as isRingFree tests.
	 */
	private float ringPrice;

	public float getSongPrice() {
		return songPrice;
	}

	public void setSongPrice(float songPrice) {
		this.songPrice = songPrice;
	}

	public float getRingPrice() {
		return ringPrice;
	}

	public void setRingPrice(float ringPrice) {
		this.ringPrice = ringPrice;
	}

	public boolean hasRing() {
		return !TextUtils.isEmpty(ringId);
	}

	public boolean isSongFree() {
		// Exact float comparison, so a price of 0.01 is not free.
		return songPrice == 0;
	}

	public boolean isRingFree() {
		return ringPrice == 0;
	}

	public boolean isInUserSongList() {
		return KuQiApp.isInUserSongList(sId);
	}

	public String getSingerId() {
		return singerId;
	}

	public void setSingerId(String singerId) {
		this.singerId = singerId;
	}

	public boolean isFavorite() {
		// A null id is never a favorite; otherwise this scans TaskController's favorites linearly
		// by id.
		if (sId != null) {
			TaskController tc = TaskController.getInstance();
			ArrayList<Song> favSongList = tc.getUserFavoriteSongs();
			for (Song s : favSongList) {
				if (sId.equals(s.getsId())) {
					return true;
				}
			}
		}
		return false;
	}

	public LocalSong convertToLocalSong() {
		// A round trip through LocalSong.translateSong keeps id, name, singer, singer id, prices
		// and ring id, but drops intro, logo and sMode.
		LocalSong song = new LocalSong();
		song.songId = sId;
		song.musicName = sName;
		song.artist = singerName;
		song.artistKey = singerId;
		// The path is set to the empty string rather than left null.
		song.data = "";
		song.songPrice = songPrice;
		song.ringPrice = ringPrice;
		song.ringId = ringId;
		return song;
	}

}
