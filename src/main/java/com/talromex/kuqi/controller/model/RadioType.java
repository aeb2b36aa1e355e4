/*
 * Carries a radio category, with three name fields, a parent id, a leaf flag and several optional
 * numeric attributes; it is Serializable and holds no logic beyond the leaf test.
 */
package com.talromex.kuqi.controller.model;

import java.io.Serializable;

/**
 * 电台类型
 * 
 * 
 */
public class RadioType implements Serializable {
	private String radioId;
	private String radioName_1;
	private String radioName_2;
	private String radioName_3;
	private String parentId;
	/**
	 * A primitive int, so it defaults to 0 and isHaveLeaf() is false until it is set.
	 */
	private int isHaveLeaf;
	/**
	 * The boxed Integer fields stay null when unset, and unboxing one into an int throws
	 * NullPointerException.
	 */
	private Integer isValid;
	private Integer sortNo;
	private Integer keyNo;
	private String logoPath;
	private Integer hidden;

	/**
	 * Returns the raw flag; isHaveLeaf gives the boolean view.
	 */
	public int getIsHaveLeaf() {
		return isHaveLeaf;
	}

	public boolean isHaveLeaf() {
		// Only exactly 1 counts as having children; 0, 2 or -1 all give false.
		return isHaveLeaf == 1;
	}

	public void setIsHaveLeaf(int isHaveLeaf) {
		this.isHaveLeaf = isHaveLeaf;
	}

	public String getRadioId() {
		return radioId;
	}

	public void setRadioId(String radioId) {
		this.radioId = radioId;
	}

	public String getRadioName_1() {
		return radioName_1;
	}

	public void setRadioName_1(String radioName_1) {
		this.radioName_1 = radioName_1;
	}

	public String getRadioName_2() {
		return radioName_2;
	}

	public void setRadioName_2(String radioName_2) {
		this.radioName_2 = radioName_2;
	}

	public String getRadioName_3() {
		return radioName_3;
	}

	public void setRadioName_3(String radioName_3) {
		this.radioName_3 = radioName_3;
	}

	public String getParentId() {
		return parentId;
	}

	public void setParentId(String parentId) {

	}

	public Integer getIsValid() {
		return isValid;
	}

	public void setIsValid(Integer isValid) {
		this.isValid = isValid;
	}

	public Integer getSortNo() {
		return sortNo;
	}

	public void setSortNo(Integer sortNo) {
		this.sortNo = sortNo;
	}

	public Integer getKeyNo() {
		return keyNo;
	}

	public void setKeyNo(Integer keyNo) {
		this.keyNo = keyNo;
	}

	public String getLogoPath() {
		return logoPath;
	}

	public void setLogoPath(String logoPath) {
		this.logoPath = logoPath;
	}

	public Integer getHidden() {
		return hidden;
	}

	public void setHidden(Integer hidden) {
		this.hidden = hidden;
	}

}
