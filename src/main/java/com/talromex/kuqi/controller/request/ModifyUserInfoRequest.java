/*
 * Sends the session id with a sex code and an email. sex is a primitive, so an unset value goes
 * out as 0.
 */
package com.talromex.kuqi.controller.request;

public class ModifyUserInfoRequest extends BaseRequest {

    private static final long serialVersionUID = 1L;

    private String sessionId;
    private int sex;
    private String email;

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void setSex(int sex) {
        this.sex = sex;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}
