/*
 * Sends a song id with oprType, which isAddOpr and isDeleteOpr decode from the same field.
 */
package com.talromex.kuqi.controller.request;

public class OprUserFavoriteSongRequest extends BaseRequest {

    private static final long serialVersionUID = 1L;

    private String sessionId;
    private String songId;
    private int oprType;

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void setSongId(String songId) {
        this.songId = songId;
    }

    public void setOprType(int oprType) {
        this.oprType = oprType;
    }

    /**
     * 1 means add and 2 means delete. Any other value, including the default 0, makes both checks
     * false.
     */
    public boolean isAddOpr() {
        return oprType == 1;
    }

    public boolean isDeleteOpr() {
        return oprType == 2;
    }
}
