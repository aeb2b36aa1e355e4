/*
 * Parses prices from the "price" element's attributes as floats.
 */
package com.talromex.kuqi.config;

public class PriceConfig {
	
	static Config config = ConfigParser.get("price");
	
	public static float getOrderPrice() {
		// Throws NumberFormatException when the attribute is missing or malformed.
		return Float.valueOf(config.get("orderPrice"));
	}
	
	public static float getSendSongPrice() {
		return Float.valueOf(config.get("sendSongPrice"));
	}
}
