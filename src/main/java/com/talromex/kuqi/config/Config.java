/*
 * A plain string-to-string map with package-private visibility, so only code in the config package
 * uses it.
 */
package com.talromex.kuqi.config;

import java.util.HashMap;

/**
 * The attributes of one config element, by attribute name.
 */
class Config extends HashMap<String, String> {
	private static final long serialVersionUID = 1L;
}
