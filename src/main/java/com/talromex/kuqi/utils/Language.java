/*
 * Maps the stored integer codes 1 to 3 to language options and picks a Locale for each. value()
 * and valueOf(int) convert in both directions.
 */
package com.talromex.kuqi.utils;

import android.content.Context;

import java.util.Locale;

public enum Language {
	LANGUAGE_ZH_CN(1), 
	LANGUAGE_UG_CN(2),
	LANGUAGE_UG_CN_NEW(3);
	
	private int value = 0;
	
	private Language(int value) {
		this.value = value;
	}
	
	public static Language valueOf(int value) {
		switch (value) {
		case 1:
			return LANGUAGE_ZH_CN;
		case 2:
			return LANGUAGE_UG_CN;
        case 3:
            return LANGUAGE_UG_CN_NEW;
		default:
			// Any other code gives null, so callers must handle a missing language.
			return null;
		}
	}
	
	public int value() {
		return this.value;
	}
	
	public static Locale getLocaleByLanguage(Context context, Language language) {
		Locale locale = null;
		switch (language) {
		case LANGUAGE_ZH_CN:
			locale = Locale.getDefault();
			break;
		// Both Uyghur options share the "ug" locale with China's country code, which is the pair
		// TypefaceUtils checks for.
		default:
			locale = new Locale("ug", Locale.CHINA.getCountry());
			break;
		}
		return locale;
	}
}
