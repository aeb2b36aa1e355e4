/*
 * Exposes the user's sex, email and order type as read from a reply. There are no setters; parsing
 * fills the fields.
 */
package com.talromex.kuqi.controller.response;

public class GetUserInfoResponse extends BaseResponse {
	/**
	 * 1 male, anything else female.
	 */
	private int sex;

	private String email;

	/**
	 * 1 when the user has ordered the subscription.
	 */
	private int orderType;

	public int getSex() {
		return sex;
	}

	public String getEmail() {
		return email;
	}

	public int getOrderType() {
		return orderType;
	}
}
