/*
 * Carries a Singer list in addition to BaseResponse's inherited fields.
 */
package com.talromex.kuqi.controller.response;

import com.talromex.kuqi.controller.model.Singer;

import java.util.ArrayList;

public class GetSingerResponse extends BaseResponse {
	/**
	 * Null until setSingerObjList is called.
	 */
	private ArrayList<Singer> singerObjList;

	public ArrayList<Singer> getSingerObjList() {
		return singerObjList;
	}

	public void setSingerObjList(ArrayList<Singer> singerObjList) {
		this.singerObjList = singerObjList;
	}
}
