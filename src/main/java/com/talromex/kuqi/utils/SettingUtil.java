/*
 * Reads and writes user settings through Setting under fixed keys: the saved login name and
 * password, the chosen language code, and the shake-to-change-song flag. The language is stored as
 * its integer value and turned back into a Language when read.
 */
package com.talromex.kuqi.utils;

import android.content.Context;

import com.talromex.kuqi.controller.model.LoginInfo;

public class SettingUtil {

	private static final String LOGIN_USERNAME = "login_username";
	private static final String LOGIN_PASSWORD = "login_password";
	private static final String LANGUAGE = "language";

	private SettingUtil() {

	}

	public static LoginInfo getLoginInfo(Context context) {
		// An empty string is the default passed for missing entries.
		String username = Setting.get(context, LOGIN_USERNAME, "");
		String password = Setting.get(context, LOGIN_PASSWORD, "");
		return new LoginInfo(username, password);
	}

	public static void setLoginInfo(Context context, LoginInfo loginInfo) {
		Setting.set(context, LOGIN_USERNAME, loginInfo.getUsername());
		Setting.set(context, LOGIN_PASSWORD, loginInfo.getPassword());
	}

	public static void removeLoginInfoPassword(Context context) {
		LoginInfo loginInfo = getLoginInfo(context);
		// Only the password is cleared. The username is written back unchanged.
		loginInfo.setPassword("");
		setLoginInfo(context, loginInfo);
	}

	public static int getLanguageValue(Context context) {
		return getLanguage(context).value();
	}

	public static Language getLanguage(Context context) {
		// Uyghur, code 2, is the default when no language has been saved.
		int value = Language.LANGUAGE_UG_CN.value();

		value = Setting.get(context, LANGUAGE, value);

		// A stored code outside 1 to 3 gives null here, and getLanguageValue would then throw a
		// NullPointerException.
		return Language.valueOf(value);
	}

	public static void setLanguage(Context context, Language language) {
		Setting.set(context, LANGUAGE, language.value());
	}

	public static void saveShake(Context context, boolean status) {
		// saveShake and getShake must use the same literal key.
		Setting.set(context, "shake_change_song", status);
	}

	public static boolean getShake(Context context) {
		return Setting.get(context, "shake_change_song", false);
	}
}
