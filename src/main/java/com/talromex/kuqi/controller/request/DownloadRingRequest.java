/*
 * Names the ring to download and the session it belongs to, alongside the common signed fields
 * from BaseRequest.
 */
package com.talromex.kuqi.controller.request;

public class DownloadRingRequest extends BaseRequest {

    private static final long serialVersionUID = 1L;

    private String sessionId;
    private String ringId;

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void setRingId(String ringId) {
        this.ringId = ringId;
    }
}
