/*
 * Adds a Song list to BaseResponse, exposed by a plain getter and setter.
 */
package com.talromex.kuqi.controller.response;

import com.talromex.kuqi.controller.model.Song;

import java.util.ArrayList;

public class GetSongBySingerResponse extends BaseResponse {

	private ArrayList<Song> songObjList;

	public ArrayList<Song> getSongObjList() {
		return songObjList;
	}

	/**
	 * Stores the reference as given.
	 */
	public void setSongObjList(ArrayList<Song> songObjList) {
		this.songObjList = songObjList;
	}
}
