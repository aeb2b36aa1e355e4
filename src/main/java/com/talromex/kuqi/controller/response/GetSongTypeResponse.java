/*
 * Extends BaseResponse with a list of SongType entries and plain accessors.
 */
package com.talromex.kuqi.controller.response;

import com.talromex.kuqi.controller.model.SongType;

import java.util.ArrayList;

public class GetSongTypeResponse extends BaseResponse {
	/**
	 * Null until set; the same list object is handed back by the getter.
	 */
	private ArrayList<SongType> songTypeList;

	public ArrayList<SongType> getSongTypeList() {
		return songTypeList;
	}

	public void setSongTypeList(ArrayList<SongType> songTypeList) {
		this.songTypeList = songTypeList;
	}
}
