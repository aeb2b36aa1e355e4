/*
 * Collects response codes as string constants, with no behaviour beyond them. Because they are
 * strings, leading zeros count: "000" and "0" differ, so a reply must be compared with equals
 * rather than parsed as a number. Three-digit codes and four-digit codes from 1001 upward sit side
 * by side, and the four-digit ones are not listed in numeric order.
 */
package com.talromex.kuqi.controller;

public class RespCode {

	public static final String SUCCEED = "000";// 成功
	public static final String ILLEGAL_PARAMETERS = "001";// 非法参数,参数验证不通过
	public static final String ILLEGAL_REQUESTER = "002";// 非法请求者
	public static final String ILLEGAL_COMMAND = "003";// 非法命令,命令无法解析
	public static final String ILLEGAL_VERIFY = "004";// 验证码错误,验证码过期或错误
	public static final String ILLEGAL_TIMESTAMP = "005";// 时间戳错误,时间戳未在有效时间范围内
	public static final String ILLEGAL_SESSION = "006";// 非法会话
	public static final String DATA_NOT_FOUND = "007";// 用户不存在
	public static final String WRONG_PASSWORD = "008";// 密码错误
	public static final String USERNAME_USED = "011";// 用户名已经存在
	public static final String PAY_FAILED = "1003";// 手机余额不足
	public static final String VALID_CODE_NOT_EXIST = "1006";// 验证码不存在
	public static final String VALID_CODE_EXPIRED = "1007";// 验证码过期
	public static final String VALID_CODE_WRONG = "1008";// 验证码错误
	public static final String USER_NOT_VALID = "1011";// 用户无效
	public static final String DESTORY_AGAIN = "1004";

	public static final String RING_NOT_EXIST = "1009";// 铃音不存在
	public static final String SONG_EXIST_IN_SONG_LIST = "1002";// 歌曲已存在歌曲列表
	public static final String RECEIVER_NOT_EXIST = "1001";// 接收者不存在
	public static final String RING_FULL = "1012";
	public static final String RING_HAS_DOWNLOADED = "1013";
	public static final String PHONE_NOT_VALID = "1014";
	public static final String UNKNOWN_ERROR = "999";
	public static final String ORDER_AGAIN = "1005";
	public static final String DATA_FORMAT_ERROR = "1010"; // 编码、解码格式不正确

	/**
	 * The private constructor keeps the class from being instantiated; use the constants
	 * statically.
	 */
	private RespCode() {

	}
}
