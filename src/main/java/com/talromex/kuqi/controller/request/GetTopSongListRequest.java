/*
 * Sends only a language code and no session id; an unset language goes out as 0.
 */
package com.talromex.kuqi.controller.request;

public class GetTopSongListRequest extends BaseRequest {

    private static final long serialVersionUID = 1L;

    private int language;

    public void setLanguage(int language) {
        this.language = language;
    }
}
