/*
 * The names come as three numbered song and singer pairs, whose suffix is the language number
 * given in the class comment. One index therefore picks both names, while singerId and both prices
 * are shared by all languages.
 */
package com.talromex.kuqi.controller.response;

/**
 * A song's names in every language (1 zh_CN, 2 ug_CN, 3 ug_CN_new) and its prices.
 */
public class GetAllLanInfoResponse extends BaseResponse {

	private static final long serialVersionUID = 1L;

	private String songName1;
	private String songName2;
	private String songName3;
	private String singerName1;
	private String singerName2;
	private String singerName3;
	private String singerId;
	/**
	 * The prices are primitive floats, so they read as 0 when absent from the reply.
	 */
	private float songPrice;
	private float ringPrice;

	public String getSongName1() {
		return songName1;
	}

	public String getSongName2() {
		return songName2;
	}

	public String getSongName3() {
		return songName3;
	}

	public String getSingerName1() {
		return singerName1;
	}

	public String getSingerName2() {
		return singerName2;
	}

	public String getSingerName3() {
		return singerName3;
	}

	public String getSingerId() {
		return singerId;
	}

	public float getSongPrice() {
		return songPrice;
	}

	public float getRingPrice() {
		return ringPrice;
	}
}
