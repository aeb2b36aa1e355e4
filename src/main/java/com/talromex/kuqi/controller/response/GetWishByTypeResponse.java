/*
 * Adds a list of Wish objects to BaseResponse.
 */
package com.talromex.kuqi.controller.response;

import com.talromex.kuqi.controller.model.Wish;

import java.util.ArrayList;

public class GetWishByTypeResponse extends BaseResponse {
	/**
	 * Null until set; the getter returns exactly the list given to the setter.
	 */
	private ArrayList<Wish> wishObjList;

	public ArrayList<Wish> getWishObjList() {
		return wishObjList;
	}

	public void setWishObjList(ArrayList<Wish> wishObjList) {
		this.wishObjList = wishObjList;
	}

}
