/*
 * Holds the id and name of a user's song list, with plain accessors and no other logic.
 */
package com.talromex.kuqi.controller.model;

/**
 * 用户歌单
 * 
 * 
 */
public class UserSongList {
	private String uslistId;
	private String uslistName;

	public String getUslistId() {
		return uslistId;
	}

	public void setUslistId(String uslistId) {
		this.uslistId = uslistId;
	}

	public String getUslistName() {
		return uslistName;
	}

	public void setUslistName(String uslistName) {
		this.uslistName = uslistName;
	}
}
