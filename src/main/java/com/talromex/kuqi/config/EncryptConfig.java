/*
 * Exposes the "encrypt" element's attributes as a string, an int and a boolean.
 */
package com.talromex.kuqi.config;

public class EncryptConfig {

	static Config config = ConfigParser.get("encrypt");
	
	public static String getMxrp() {
		return config.get("mxrp");
	}
	
	public static int getMxrpSize() {
		// Throws NumberFormatException when the attribute is missing or not numeric.
		return Integer.valueOf(config.get("mxrpSize"));
	}
	
	public static boolean isEnable() {
		return Boolean.valueOf(config.get("enable"));
	}
}
