/*
 * Extends BaseResponse with a WishType list read and written by plain accessors.
 */
package com.talromex.kuqi.controller.response;

import com.talromex.kuqi.controller.model.WishType;

import java.util.ArrayList;

public class GetWishTypeResponse extends BaseResponse {

	private ArrayList<WishType> wishTypeList;

	public ArrayList<WishType> getWishTypeList() {
		return wishTypeList;
	}

	/**
	 * No copy is taken; the list is shared with the caller.
	 */
	public void setWishTypeList(ArrayList<WishType> wishTypeList) {
		this.wishTypeList = wishTypeList;
	}
}
