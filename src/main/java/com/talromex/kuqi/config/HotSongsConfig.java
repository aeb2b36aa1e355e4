/*
 * Exposes the attributes of the "hotsongs" element as plain strings, one per list type.
 */
package com.talromex.kuqi.config;

public class HotSongsConfig {
	
	/**
	 * Resolved once at class init; it is null if the element is absent.
	 */
	static Config config = ConfigParser.get("hotsongs");
	
	public static String getHotSong() {
		return config.get("hotsong");
	}
	
	public static String getNewSong(){
		return config.get("newsong");
	}
	
	public static String getWeekSong(){
		return config.get("weeksong");
	}
	
	public static String getMonSong(){
		return config.get("monsong");
	}
	
	public static String getAlbumSong(){
		return config.get("albumsong");
	}
	
	public static String getSingersong(){
		return config.get("singersong");
	}
	
	/**
	 * Reads from the separate "specialurl" element, looked up on each call.
	 */
	public static String specialurl(){
		return ConfigParser.get("specialurl").get("url");
	}
}
