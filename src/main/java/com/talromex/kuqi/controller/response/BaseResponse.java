/*
 * Every reply type extends this class, so respCode and serialId can be read from any reply. A
 * serialId can be compared with the one on the request it answers.
 */
package com.talromex.kuqi.controller.response;

/**
 * respCode and serialId, which every reply carries. Gson reads every reply as this class first.
 */
public class BaseResponse implements Response {

	private static final long serialVersionUID = 1L;

	private String respCode;

	private String serialId;

	@Override
	public String getRespCode() {
		return respCode;
	}

	public void setRespCode(String respCode) {
		this.respCode = respCode;
	}

	@Override
	public String getSerialId() {
		return serialId;
	}

	public void setSerialId(String serialId) {
		this.serialId = serialId;
	}
}
