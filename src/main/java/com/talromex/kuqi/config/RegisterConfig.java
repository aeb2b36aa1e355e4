/*
 * Parses the "register" element's fixedPasswordLength attribute as an int; a missing value throws
 * NumberFormatException.
 */
package com.talromex.kuqi.config;

public class RegisterConfig {

	static Config config = ConfigParser.get("register");
	
	public static int getFixedPasswordLength() {
		return Integer.valueOf(config.get("fixedPasswordLength"));
	}
}
