/*
 * Extends BaseResponse with a list of UserSongList objects behind plain accessors.
 */
package com.talromex.kuqi.controller.response;

import com.talromex.kuqi.controller.model.UserSongList;

import java.util.ArrayList;

/**
 * http 的返回结果
 */
public class GetUserSongListResponse extends BaseResponse {
	/**
	 * Null until set; the setter stores the passed list itself, so later changes by the caller are
	 * visible here.
	 */
	private ArrayList<UserSongList> userSongListObjList;

	public ArrayList<UserSongList> getUserSongListObjList() {
		return userSongListObjList;
	}

	public void setUserSongListObjList(ArrayList<UserSongList> userSongListObjList) {
		this.userSongListObjList = userSongListObjList;
	}
}
