/*
 * Adds a list of SingerType entries to BaseResponse through a plain getter and setter.
 */
package com.talromex.kuqi.controller.response;

import com.talromex.kuqi.controller.model.SingerType;

import java.util.ArrayList;

public class GetSingerTypeResponse extends BaseResponse {
	private ArrayList<SingerType> singerTypeList;

	public ArrayList<SingerType> getSingerTypeList() {
		return singerTypeList;
	}

	/**
	 * Kept by reference, so the caller and this object share one list.
	 */
	public void setSingerTypeList(ArrayList<SingerType> singerTypeList) {
		this.singerTypeList = singerTypeList;
	}

}
