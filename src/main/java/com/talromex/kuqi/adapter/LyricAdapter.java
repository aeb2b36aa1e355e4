/*
 * Shows a song's lyric as a list of rows, one per LyricSentence. The row at currentSentenceIndex
 * is painted in the highlight colour and every other row in the normal one. setLyric replaces all
 * rows and cleanContent empties them, and both refresh the list through ArrayAdapter's clear and
 * addAll. setCurrentSentenceIndex only stores the index, so the caller must refresh the list
 * itself to see the highlight move.
 */
package com.talromex.kuqi.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.talromex.kuqi.controller.model.LyricSentence;
import com.talromex.kuqi.utils.TypefaceUtils;
import com.talromex.xj.koznak.R;

import java.util.List;

/**
 * The lyric lines of the playing song, one lyric_line row each; the current sentence is
 * highlighted.
 */
public class LyricAdapter extends ArrayAdapter<LyricSentence> {

	/**
	 * -1 matches no position, so no row is highlighted until an index is set.
	 */
	private int currentSentenceIndex = -1;
	private int colorNormal;
	private int colorHighlight;

	public LyricAdapter(Context context) {
		super(context, R.layout.lyric_line);
		// Both colours are resolved from resources once, so getView only compares positions.
		colorNormal = context.getResources().getColor(R.color.text_normal);
		colorHighlight = context.getResources().getColor(R.color.text_highlight);
	}

	public void setLyric(List<LyricSentence> lyric) {
		clear();
		addAll(lyric);
	}

	public void setCurrentSentenceIndex(int index) {
		currentSentenceIndex = index;
	}

	/**
	 * Drops the lyric shown, e.g. when the song changes.
	 */
	public void cleanContent() {
		currentSentenceIndex = -1;
		clear();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView text = (TextView) super.getView(position, convertView, parent);
		text.setText(getItem(position).getContentText());
		// A recycled row may still carry the other colour, so the colour is set on every bind, not
		// only when the row is created.
		text.setTextColor(position == currentSentenceIndex ? colorHighlight : colorNormal);
		// Only a freshly inflated row needs the locale font; a recycled convertView already has
		// it.
		if (convertView == null) {
			TypefaceUtils.applyFontByLocale(getContext(), text);
		}
		return text;
	}
}
