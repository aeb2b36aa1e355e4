/*
 * Loads the config.xml classpath resource once, when the class initialises, into a map from
 * element name to a Config holding that element's attributes. Nested elements become separate flat
 * entries, and text content is ignored. The get method serves all lookups from this map.
 */
package com.talromex.kuqi.config;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

import com.talromex.kuqi.utils.IOUtils;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

class ConfigParser {
	/**
	 * Replaced with a fresh map when the parse reaches START_DOCUMENT.
	 */
	private static HashMap<String, Config> configs = new HashMap<String, Config>();
	private static final String CONFIG_FILE_RESOURCES = "/assets/config.xml";
	
	static {
		// Any parse or I/O exception is only printed, so get returns null for every element not
		// stored before the failure.
		try {
			parse();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private static void parse() throws XmlPullParserException, IOException {
		InputStream in = ConfigParser.class.getResourceAsStream(CONFIG_FILE_RESOURCES);
		
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		factory.setNamespaceAware(true);
		XmlPullParser parser = factory.newPullParser();
		parser.setInput(new InputStreamReader(in));
		int eventType = parser.getEventType();
		
		// A do-while loop, so the parser's initial event is handled before the first call to next.
		do {
			switch (eventType) {
			case XmlPullParser.START_DOCUMENT:
				configs = new HashMap<String, Config>();
				break;
			case XmlPullParser.START_TAG:
				String name = parser.getName();
				Config config = new Config();
				int count = parser.getAttributeCount();
				for(int i=0; i<count; i++) {
					config.put(parser.getAttributeName(i), parser.getAttributeValue(i));
				}
				// A later element with the same name replaces the earlier entry.
				configs.put(name, config);
				break;
			case XmlPullParser.END_TAG:
				break;
			}
			eventType = parser.next();
		} while(eventType != XmlPullParser.END_DOCUMENT);
		IOUtils.closeSilently(in);
	}
	
	/**
	 * Returns null for an unknown name; the settings classes call methods on the result directly.
	 */
	static Config get(String name) {
		return configs.get(name);
	}
	
	/**
	 * Consumes events up to the end tag matching the current start tag, counting depth so that
	 * nested elements are skipped whole.
	 */
	private static void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
		if (parser.getEventType() != XmlPullParser.START_TAG) {
			throw new IllegalStateException();
		}
		int depth = 1;
		while (depth != 0) {
			switch (parser.next()) {
			case XmlPullParser.END_TAG:
				depth--;
				break;
			case XmlPullParser.START_TAG:
				depth++;
				break;
			}
		}
	}
	
}
