/*
 * Holds an advert's id and link URL, with the table name and column names for storing them;
 * BaseColumns adds the standard _ID and _COUNT names.
 */
package com.talromex.kuqi.controller.model;

import android.provider.BaseColumns;

public class Advert implements BaseColumns {
	public static final String LINK_URL = "linkUrl";
	public static final String AD_ID = "adId";

	public static final String TABLE_NAME = "advert";

	private String adId;
	private String linkUrl;

	public String getAdId() {
		return adId;
	}

	public void setAdId(String adId) {
		this.adId = adId;
	}

	public String getLinkUrl() {
		return linkUrl;
	}

	public void setLinkUrl(String linkUrl) {
		this.linkUrl = linkUrl;
	}

}
