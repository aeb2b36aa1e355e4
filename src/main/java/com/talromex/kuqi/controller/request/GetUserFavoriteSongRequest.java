/*
 * Sends the session id and a language code. Unlike the per-list request, it sends no list or song
 * id.
 */
package com.talromex.kuqi.controller.request;

public class GetUserFavoriteSongRequest extends BaseRequest {

    private static final long serialVersionUID = 1L;

    private String sessionId;
    private int language;

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void setLanguage(int language) {
        this.language = language;
    }
}
