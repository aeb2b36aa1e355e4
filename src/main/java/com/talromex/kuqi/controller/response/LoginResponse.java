/*
 * Adds a session id, an int order type and a text default-password flag to BaseResponse;
 * isDefaultPw() reads that flag as a boolean.
 */
package com.talromex.kuqi.controller.response;

public class LoginResponse extends BaseResponse {
	private String sessionId;

	private int orderType;

	private String isDefaultPw;

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public int getOrderType() {
		return orderType;
	}

	public void setOrderType(int orderType) {
		this.orderType = orderType;
	}

	public String getIsDefaultPw() {
		return isDefaultPw;
	}

	public void setIsDefaultPw(String isDefaultPw) {
		this.isDefaultPw = isDefaultPw;
	}

	/**
	 * Equals is called on the literal, so a null flag yields false instead of throwing; "0" or any
	 * other text also yields false.
	 */
	public boolean isDefaultPw() {
		return "1".equals(isDefaultPw);
	}
}
