/*
 * Chooses a typeface from the locale of the current configuration and applies it to a view. A
 * single TextView is set directly, and a ViewGroup is walked recursively to set every TextView
 * inside it. Only "ug" with China's country code gets the asset font, and every other locale gets
 * Typeface.DEFAULT.
 */
package com.talromex.kuqi.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Locale;

public class TypefaceUtils {

	public static void applyFontByLocale(Context context, View view) {
		Typeface tf = getFontByLocale(context);
		
		if (view instanceof TextView) {
			setFontForTextView((TextView) view, tf);
		} else if (view instanceof ViewGroup) {
			setFontForAllTextViewsInHierarchy((ViewGroup) view, tf);
		}
	}
	
	private static Typeface getFontByLocale(Context context) {
		Locale locale = context.getResources().getConfiguration().locale;
		
		// This matches the locale that Language.getLocaleByLanguage builds for both Uyghur
		// options.
		if (locale.getLanguage().equals("ug") && locale.getCountry().equals(Locale.CHINA.getCountry())) {
			return getFontOfUG(context);
		} else {
			return Typeface.DEFAULT;
		}
	}
	
	public static Typeface getFontOfUG(Context context) {
		// A new Typeface is loaded from assets on every call and nothing is cached.
		return Typeface.createFromAsset(context.getAssets(), "fonts/UKIJTUT.ttf");
	}
	
	private static void setFontForTextView(TextView v, Typeface tf) {
		v.setTypeface(tf);
	}
	
	private static void setFontForAllTextViewsInHierarchy(ViewGroup viewGroup, Typeface tf) {
		for (int i = 0; i < viewGroup.getChildCount(); i++) {
			View child = viewGroup.getChildAt(i);
			// TextView subclasses also match here, and views that are neither a TextView nor a
			// ViewGroup are skipped.
			if (child instanceof TextView) {
				setFontForTextView((TextView) child, tf);
			} else if (child instanceof ViewGroup) {
				setFontForAllTextViewsInHierarchy((ViewGroup) child, tf);
			}
		}
	}
}
