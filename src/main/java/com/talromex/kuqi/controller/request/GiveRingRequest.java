/*
 * Names the ring, the receiving phone number and the giver's session. receivePhone is a plain
 * string, so no number format is checked here.
 */
package com.talromex.kuqi.controller.request;

public class GiveRingRequest extends BaseRequest {

    private static final long serialVersionUID = 1L;

    private String sessionId;
    private String receivePhone;
    private String ringId;

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void setReceivePhone(String receivePhone) {
        this.receivePhone = receivePhone;
    }

    public void setRingId(String ringId) {
        this.ringId = ringId;
    }
}
