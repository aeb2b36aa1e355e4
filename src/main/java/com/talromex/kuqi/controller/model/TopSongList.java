/*
 * Holds the id and name of one top song list, with plain accessors and no other logic.
 */
package com.talromex.kuqi.controller.model;

/**
 * 热门歌单
 * 
 * 
 */
public class TopSongList {
	private String tslistId;
	private String tslistName;

	public String getTslistId() {
		return tslistId;
	}

	public void setTslistId(String tslistId) {
		this.tslistId = tslistId;
	}

	public String getTslistName() {
		return tslistName;
	}

	public void setTslistName(String tslistName) {
		this.tslistName = tslistName;
	}
}
