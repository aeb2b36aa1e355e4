/*
 * Lists saved search options by their key. ArrayAdapter's own getView inflates or reuses the
 * TextView, and this class only sets its text and, on new rows, its font.
 */
package com.talromex.kuqi.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.talromex.kuqi.controller.task.option.SearchOptions;
import com.talromex.kuqi.utils.TypefaceUtils;
import com.talromex.xj.koznak.R;

import java.util.ArrayList;

/**
 * Search keywords, one search_option_item_view row each. The list is the caller's own: it changes
 * it in place and calls notifyDataSetChanged.
 */
public class SearchOptionsAdapter extends ArrayAdapter<SearchOptions> {

	public SearchOptionsAdapter(Context context, ArrayList<SearchOptions> optionsList) {
		super(context, R.layout.search_option_item_view, optionsList);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView text = (TextView) super.getView(position, convertView, parent);
		text.setText(getItem(position).getKey());
		// A reused convertView already has the locale font, so the font is applied only to a new
		// row.
		if (convertView == null) {
			TypefaceUtils.applyFontByLocale(getContext(), text);
		}
		return text;
	}
}
