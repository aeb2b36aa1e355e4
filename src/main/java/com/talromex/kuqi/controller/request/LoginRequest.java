/*
 * Carries the phone and password. Only the phone has a getter, so the password can be set but
 * never read back from the request.
 */
package com.talromex.kuqi.controller.request;

public class LoginRequest extends BaseRequest {

    private static final long serialVersionUID = 1L;

    private String userPhone;
    private String password;

    public void setUserPhone(String userPhone) {
        this.userPhone = userPhone;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getUserPhone() {
        return userPhone;
    }
}
