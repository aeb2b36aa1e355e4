/*
 * Holds the advert list from a reply. The getter returns that same list object, so changes made to
 * it change the response, and it is null if never set.
 */
package com.talromex.kuqi.controller.response;

import com.talromex.kuqi.controller.model.Advert;

import java.util.ArrayList;

public class GetAdvertResponse extends BaseResponse {
	private ArrayList<Advert> advertList;

	public ArrayList<Advert> getAdvertList() {
		return advertList;
	}

	public void setAdvertList(ArrayList<Advert> advertList) {
		this.advertList = advertList;
	}
}
