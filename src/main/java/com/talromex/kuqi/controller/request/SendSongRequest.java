/*
 * Sends a song to receivePhone with a wishId, the session id and a sendTiming string. All five are
 * strings passed through as set, so the caller must format the timing.
 */
package com.talromex.kuqi.controller.request;

public class SendSongRequest extends BaseRequest {

    private static final long serialVersionUID = 1L;

    private String sessionId;
    private String receivePhone;
    private String songId;
    private String wishId;
    private String sendTiming;

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void setReceivePhone(String receivePhone) {
        this.receivePhone = receivePhone;
    }

    public void setSongId(String songId) {
        this.songId = songId;
    }

    public void setWishId(String wishId) {
        this.wishId = wishId;
    }

    public void setSendTiming(String sendTiming) {
        this.sendTiming = sendTiming;
    }
}
