/*
 * Only the phone and password come from the constructor. The other fields have no setters, so
 * every instance reports sex 0 and an empty ID number and email.
 */
package com.talromex.kuqi.controller.task.option;

/**
 * 注册选项: phone and password are required; sex, ID number and email stay at their defaults.
 */
public class RegisterOptions extends Options {
    private String userPhone;

    private String password;

    private int sex;

    /**
     * Starts as "" so getIdNumber never returns null; email does the same.
     */
    private String idNumber = "";

    private String email = "";

    public RegisterOptions(String userPhone, String password) {
        this.userPhone = userPhone;
        this.password = password;
    }

    public String getUserPhone() {
        return userPhone;
    }

    public String getPassword() {
        return password;
    }

    public int getSex() {
        return sex;
    }

    public String getIdNumber() {
        return idNumber;
    }

    public String getEmail() {
        return email;
    }
}
