/*
 * Adds a Song list to BaseResponse with a plain getter and setter.
 */
package com.talromex.kuqi.controller.response;

import com.talromex.kuqi.controller.model.Song;

import java.util.ArrayList;

public class GetUserFavoriteSongResponse extends BaseResponse {
	private ArrayList<Song> songObjList;

	public ArrayList<Song> getSongObjList() {
		return songObjList;
	}

	/**
	 * Keeps the caller's list by reference.
	 */
	public void setSongObjList(ArrayList<Song> songObjList) {
		this.songObjList = songObjList;
	}

}
