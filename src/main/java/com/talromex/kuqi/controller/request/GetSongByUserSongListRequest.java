/*
 * Asks for the songs of the user song list named by uslistId, in the given language code. The
 * session id identifies the user.
 */
package com.talromex.kuqi.controller.request;

public class GetSongByUserSongListRequest extends BaseRequest {

    private static final long serialVersionUID = 1L;

    private String sessionId;
    private int language;
    private String uslistId;

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void setLanguage(int language) {
        this.language = language;
    }

    public void setUslistId(String uslistId) {
        this.uslistId = uslistId;
    }
}
