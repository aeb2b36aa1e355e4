/*
 * Only the session id being ended is sent, on top of the common signed fields.
 */
package com.talromex.kuqi.controller.request;

public class LogoutRequest extends BaseRequest {

    private static final long serialVersionUID = 1L;

    private String sessionId;

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }
}
