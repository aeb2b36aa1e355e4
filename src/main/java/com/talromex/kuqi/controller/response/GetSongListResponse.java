/*
 * Adds a Song list to BaseResponse and fixes the serialization version identifier.
 */
package com.talromex.kuqi.controller.response;

import com.talromex.kuqi.controller.model.Song;

import java.util.ArrayList;

public class GetSongListResponse extends BaseResponse {
	/**
	 * Keeps serialized forms matching when this class changes, instead of a computed identifier.
	 */
	private static final long serialVersionUID = 3764527679175666676L;
	private ArrayList<Song> songObjList;

	public ArrayList<Song> getSongObjList() {
		return songObjList;
	}

	public void setSongObjList(ArrayList<Song> songObjList) {
		this.songObjList = songObjList;
	}

}
