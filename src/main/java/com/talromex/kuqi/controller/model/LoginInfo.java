/*
 * Holds a username and password pair. The one-argument constructor stores an empty password, and
 * only the password can change later.
 */
package com.talromex.kuqi.controller.model;

/**
 * The saved login: the phone number, and the password when it is remembered ("" otherwise).
 */
public class LoginInfo {

	private String username;
	private String password;

	public LoginInfo(String username, String password) {
		this.username = username;
		this.password = password;
	}

	public LoginInfo(String username) {
		this(username, "");
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
