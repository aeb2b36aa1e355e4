/*
 * Holds a wish category's id, name, logo and child flag, with plain accessors.
 */
package com.talromex.kuqi.controller.model;

/**
 * 乐友点播类型
 * 
 * 
 */
public class WishType {

	private String wtId;
	private String wtName;
	private String logo; // 图标
	/**
	 * Unlike the other category types, this flag is a String, so test it against "1" with equals;
	 * there is no boolean helper here.
	 */
	private String isHaveLeaf; // 是否包含子类别（1包含|0不包含）

	public String getWtId() {
		return wtId;
	}

	public void setWtId(String wtId) {
		this.wtId = wtId;
	}

	public String getWtName() {
		return wtName;
	}

	public void setWtName(String wtName) {
		this.wtName = wtName;
	}

	public String getLogo() {
		return logo;
	}

	public void setLogo(String logo) {
		this.logo = logo;
	}

	public String getIsHaveLeaf() {
		return isHaveLeaf;
	}

	public void setIsHaveLeaf(String isHaveLeaf) {
		this.isHaveLeaf = isHaveLeaf;
	}

}
