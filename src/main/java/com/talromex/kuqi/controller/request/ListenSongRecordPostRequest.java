/*
 * Records a listen by phone number and song id. It sends userPhone rather than a session id.
 */
package com.talromex.kuqi.controller.request;

public class ListenSongRecordPostRequest extends BaseRequest {

    private static final long serialVersionUID = 1L;

    private String userPhone;
    private String songId;

    public void setUserPhone(String userPhone) {
        this.userPhone = userPhone;
    }

    public void setSongId(String songId) {
        this.songId = songId;
    }
}
