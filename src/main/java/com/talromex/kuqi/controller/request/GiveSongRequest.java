/*
 * Same shape as GiveRingRequest, with songId in place of ringId. Session, receiving phone and song
 * are all strings passed through unchecked.
 */
package com.talromex.kuqi.controller.request;

public class GiveSongRequest extends BaseRequest {

    private static final long serialVersionUID = 1L;

    private String sessionId;
    private String receivePhone;
    private String songId;

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void setReceivePhone(String receivePhone) {
        this.receivePhone = receivePhone;
    }

    public void setSongId(String songId) {
        this.songId = songId;
    }
}
