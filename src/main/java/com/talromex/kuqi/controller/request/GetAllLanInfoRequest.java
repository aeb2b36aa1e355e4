/*
 * Identifies the song by its id alone and, unlike most requests, carries no session id.
 */
package com.talromex.kuqi.controller.request;

public class GetAllLanInfoRequest extends BaseRequest {

    private static final long serialVersionUID = 1L;

    private String songId;

    public void setSongId(String songId) {
        this.songId = songId;
    }
}
