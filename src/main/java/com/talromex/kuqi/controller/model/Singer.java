/*
 * Read-only singer id and name; with no setters, the fields stay null unless filled reflectively,
 * as by deserialization.
 */
package com.talromex.kuqi.controller.model;

import java.io.Serializable;

/**
 * 歌手
 */
public class Singer implements Serializable {

	private String singerId;
	private String singerName;

	public String getSingerId() {
		return singerId;
	}

	public String getSingerName() {
		return singerName;
	}
}
