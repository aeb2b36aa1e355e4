/*
 * Holds a singer category's id, name and child flag; it is Serializable and has no other logic.
 */
package com.talromex.kuqi.controller.model;

import java.io.Serializable;

/**
 * 歌手类型
 * 
 * 
 */
public class SingerType implements Serializable {

	private String sitId;
	private String sitName;
	private int isHaveLeaf;

	public String getSitId() {
		return sitId;
	}

	public void setSitId(String sitId) {
		this.sitId = sitId;
	}

	public String getSitName() {
		return sitName;
	}

	public void setSitName(String sitName) {
		this.sitName = sitName;
	}

	public int getIsHaveLeaf() {
		return isHaveLeaf;
	}

	public void setIsHaveLeaf(int isHaveLeaf) {
		this.isHaveLeaf = isHaveLeaf;
	}

	public boolean isHaveLeaf() {
		// Only a value of exactly 1 means the category has children, and the default 0 reads as
		// false.
		return isHaveLeaf == 1;
	}
}
