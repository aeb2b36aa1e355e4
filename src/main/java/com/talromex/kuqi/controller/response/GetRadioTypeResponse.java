/*
 * Adds a RadioType list to BaseResponse, with a fixed serialization version.
 */
package com.talromex.kuqi.controller.response;

import com.talromex.kuqi.controller.model.RadioType;

import java.util.ArrayList;

public class GetRadioTypeResponse extends BaseResponse {
	/**
	 * Fixed so Java serialization does not derive a new identifier when the class changes.
	 */
	private static final long serialVersionUID = -7593968547629950909L;
	/**
	 * Null until set.
	 */
	private ArrayList<RadioType> radioTypeList;

	public ArrayList<RadioType> getRadioTypeList() {
		return radioTypeList;
	}

	public void setRadioTypeList(ArrayList<RadioType> radioTypeList) {
		this.radioTypeList = radioTypeList;
	}

}
