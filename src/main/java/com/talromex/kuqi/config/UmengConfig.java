/*
 * Reports whether the "umeng" element's enable attribute reads as true, giving false when it is
 * absent.
 */
package com.talromex.kuqi.config;

public class UmengConfig {
	
	static Config config = ConfigParser.get("umeng");

	public static boolean isEnable() {
		return Boolean.valueOf(config.get("enable"));
	}

}
