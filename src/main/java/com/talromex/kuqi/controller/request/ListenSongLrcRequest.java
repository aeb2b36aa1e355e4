/*
 * Identifies a song's lyric by songId and language code, together with the session id; no field is
 * checked or converted here.
 */
package com.talromex.kuqi.controller.request;

public class ListenSongLrcRequest extends BaseRequest {

    private static final long serialVersionUID = 1L;

    private String sessionId;
    private int language;
    private String songId;

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void setLanguage(int language) {
        this.language = language;
    }

    public void setSongId(String songId) {
        this.songId = songId;
    }
}
