/*
 * Serializable result contract exposing a string response code and serial id.
 */
package com.talromex.kuqi.controller.response;

import java.io.Serializable;

/**
 * http 的返回结果
 */
public interface Response extends Serializable {

	String getRespCode();

	String getSerialId();

}
