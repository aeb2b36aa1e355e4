/*
 * Holds a song category's id, name, logo and child flag; it is Serializable, and isHaveLeaf is
 * true only for a flag of exactly 1.
 */
package com.talromex.kuqi.controller.model;

import java.io.Serializable;

/**
 * 歌曲类型
 * 
 * 
 */
public class SongType implements Serializable {
	private String stId;
	private String stName;
	private String logo;
	private int isHaveLeaf;

	public String getStId() {
		return stId;
	}

	public void setStId(String stId) {
		this.stId = stId;
	}

	public String getStName() {
		return stName;
	}

	public void setStName(String stName) {
		this.stName = stName;
	}

	public String getLogo() {
		return logo;
	}

	public void setLogo(String logo) {
		this.logo = logo;
	}

	public int getIsHaveLeaf() {
		return isHaveLeaf;
	}

	public boolean isHaveLeaf() {
		return isHaveLeaf == 1;
	}

	public void setIsHaveLeaf(int isHaveLeaf) {
		this.isHaveLeaf = isHaveLeaf;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// Joins the fields with no separator: stId "12", stName "Pop" and flag 1 give "12Pop1",
		// and a null field appears as "null".
		sb.append(this.stId).append(stName).append(isHaveLeaf);
		return sb.toString();
	}
}
