/*
 * Holds the update details, which are filled through setters. Only downloadUrl and fileVersion can
 * be read back; the other fields are stored but not exposed.
 */
package com.talromex.kuqi.controller.response;

/**
 * The update XML's fields, filled by CheckUpdateTask.
 */
public class CheckUpdateResponse extends BaseResponse {
	private String respMessage;
	private String description;
	private String downloadUrl;
	private String fileName;
	/**
	 * A long, so sizes beyond the int range fit; an unset size reads as 0.
	 */
	private long fileSize;
	private String fileVersion;

	public void setRespMessage(String respMessage) {
		this.respMessage = respMessage;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	public void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	public String getFileVersion() {
		return fileVersion;
	}

	public void setFileVersion(String fileVersion) {
		this.fileVersion = fileVersion;
	}
}
