/*
 * A read-only reply holding one share url, null if the reply has none.
 */
package com.talromex.kuqi.controller.response;

public class SongShareSongResponse extends BaseResponse {
	/**
	 * The link that a share carries.
	 */
	private String url;

	public String getUrl() {
		return url;
	}
}
