/*
 * Names the song to download and the session it belongs to, alongside the common signed fields
 * from BaseRequest.
 */
package com.talromex.kuqi.controller.request;

public class DownloadSongRequest extends BaseRequest {

    private static final long serialVersionUID = 1L;

    private String sessionId;
    private String songId;

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void setSongId(String songId) {
        this.songId = songId;
    }
}
