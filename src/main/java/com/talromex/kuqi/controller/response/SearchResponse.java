/*
 * Adds a Song list to BaseResponse through a plain getter and setter.
 */
package com.talromex.kuqi.controller.response;

import com.talromex.kuqi.controller.model.Song;

import java.util.ArrayList;

public class SearchResponse extends BaseResponse {
	/**
	 * Null until set; shared, not copied.
	 */
	private ArrayList<Song> songObjList;

	public ArrayList<Song> getSongObjList() {
		return songObjList;
	}

	public void setSongObjList(ArrayList<Song> songObjList) {
		this.songObjList = songObjList;
	}
}
