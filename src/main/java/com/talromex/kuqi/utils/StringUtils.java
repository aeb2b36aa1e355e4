/*
 * Null-tolerant string checks. They test whether a string contains a digit, an uppercase letter or
 * a lowercase letter, find a substring while ignoring case, and look up map keys while ignoring
 * case. Null input returns false or null instead of throwing.
 */
package com.talromex.kuqi.utils;

import java.util.Map;

public class StringUtils {

	public static boolean containsDigit(String s) {
		if (s != null) {
			for (char c : s.toCharArray()) {
				// Character.isDigit accepts any Unicode digit, not only 0 to 9.
				if (Character.isDigit(c)) {
					return true;
				}
			}
			return false;
		} else {
			return false;
		}
	}

	public static boolean containsUppercaseLetter(String s) {
		if (s != null) {
			for (char c : s.toCharArray()) {
				if (Character.isUpperCase(c)) {
					return true;
				}
			}
			return false;
		} else {
			return false;
		}
	}

	public static boolean containsLowercaseLetter(String s) {
		if (s != null) {
			for (char c : s.toCharArray()) {
				if (Character.isLowerCase(c)) {
					return true;
				}
			}
			return false;
		} else {
			return false;
		}
	}
	
	public static boolean containsIgnoreCase(CharSequence str, CharSequence searchStr) {
		if(str == null || searchStr == null) {
	    	return false;
	    }
	    
	    // Tries every start index where the search text still fits. For "Hello" and "LL", max is 3
	    // and the match is found at i = 2. An empty search string matches at 0. A search text
	    // longer than str makes max negative, so it returns false.
	    int len = searchStr.length();
	    int max = str.length() - len;
	    for (int i = 0; i <= max; i++) {
	        if (regionMatches(str, true, i, searchStr, 0, len)) {
	            return true;
	        }
	    }
	    return false;
    }
	
	static boolean regionMatches(CharSequence cs, boolean ignoreCase, int thisStart, CharSequence substring, int start, int length) {
		// Two Strings are compared directly, and any other CharSequence is converted with toString
		// first.
		if (cs instanceof String && substring instanceof String) {
			return ((String) cs).regionMatches(ignoreCase, thisStart, (String) substring, start, length);
		} else {
			return cs.toString().regionMatches(ignoreCase, thisStart, substring.toString(), start, length);
		}
	}
	
	public static boolean containsKeyIgnoreCase(Map<String, ? extends Object> map, String key) {
		if (map != null) {
			for (String k : map.keySet()) {
				// equalsIgnoreCase returns false for a null key, so a null key never matches.
				if (k.equalsIgnoreCase(key)) {
					return true;
				}
			}
		}
		return false;
	}
	
	public static Object getValueOfKeyIgnoreCase(Map<String, ? extends Object> map, String key) {
		if (map != null) {
			for (Map.Entry<String, ? extends Object> entry : map.entrySet()) {
				String k = entry.getKey();
				if (k.equalsIgnoreCase(key)) {
					// When several keys differ only in case, such as "Id" and "ID", the first one
					// in the map's iteration order wins.
					return map.get(k);
				}
			}
		}
		return null;
	}
}
