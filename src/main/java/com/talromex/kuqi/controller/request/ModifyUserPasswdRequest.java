/*
 * Sends the session id with passwordBf and passwordAf. Both are stored exactly as set, with none
 * of the md5 hashing that RegisterRequest.Builder applies.
 */
package com.talromex.kuqi.controller.request;

public class ModifyUserPasswdRequest extends BaseRequest {

    private static final long serialVersionUID = 1L;

    private String sessionId;
    private String passwordBf;
    private String passwordAf;

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void setPasswordBf(String passwordBf) {
        this.passwordBf = passwordBf;
    }

    public void setPasswordAf(String passwordAf) {
        this.passwordAf = passwordAf;
    }
}
