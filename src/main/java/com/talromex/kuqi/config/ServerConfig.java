package com.talromex.kuqi.config;

public class ServerConfig {
	
	static Config config = ConfigParser.get("server");
	
	public static String getServerAddress() {
		return config.get("protocal") + "://" + config.get("ip") + ":" + config.get("port") + "/" + config.get("uri");
	}
	public static String getAppIconAddress() {
		return config.get("protocal") + "://" + config.get("ip") + ":" + config.get("port") + "/" + config.get("uriAppIcon");
	}
	public static String getImgurl() {
		return config.get("protocal") + "://" + config.get("ip") + ":" + config.get("port") + "/" + config.get("imgurl");
	}
	public static String getUpdateAddress() {
		return config.get("protocal") + "://" + config.get("ip") + ":" + config.get("port") + "/" + config.get("uriUpdate");
	}
}
