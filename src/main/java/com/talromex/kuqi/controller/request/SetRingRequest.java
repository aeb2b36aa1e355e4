/*
 * Sets a ring by ringId for the session's user. setPlayType is an int that goes out as 0 when not
 * set.
 */
package com.talromex.kuqi.controller.request;

public class SetRingRequest extends BaseRequest {

    private static final long serialVersionUID = 1L;

    private String sessionId;
    private String ringId;
    private int setPlayType;

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void setRingId(String ringId) {
        this.ringId = ringId;
    }

    public void setSetPlayType(int setPlayType) {
        this.setPlayType = setPlayType;
    }
}
