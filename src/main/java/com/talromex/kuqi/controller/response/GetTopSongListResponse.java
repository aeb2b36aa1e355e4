/*
 * Extends BaseResponse with a list of TopSongList objects, set and read without copying.
 */
package com.talromex.kuqi.controller.response;

import com.talromex.kuqi.controller.model.TopSongList;

import java.util.ArrayList;

/**
 * http 的返回结果
 */
public class GetTopSongListResponse extends BaseResponse {

	/**
	 * Null until setTopSongListObjList runs; the getter exposes this same list to callers.
	 */
	private ArrayList<TopSongList> topSongListObjList;

	public ArrayList<TopSongList> getTopSongListObjList() {
		return topSongListObjList;
	}

	public void setTopSongListObjList(ArrayList<TopSongList> topSongListObjList) {
		this.topSongListObjList = topSongListObjList;
	}

}
