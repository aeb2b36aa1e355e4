/*
 * Reports whether the "log" element's enable attribute reads as true; a missing value gives false.
 */
package com.talromex.kuqi.config;

public class LogConfig {

	static Config config = ConfigParser.get("log");
	
	public static boolean isEnable() {
		return Boolean.valueOf(config.get("enable"));
	};
}
