/*
 * An immutable pair of start time and text, set once in the constructor and then only read, as
 * LyricAdapter does.
 */
package com.talromex.kuqi.controller.model;

/**
 * 一句歌词: its start time in milliseconds and its text.
 */
public class LyricSentence {

	private long startTime;
	private String contentText;

	public LyricSentence(long startTime, String contentText) {
		this.startTime = startTime;
		this.contentText = contentText;
	}

	public long getStartTime() {
		return startTime;
	}

	public String getContentText() {
		return contentText;
	}
}
