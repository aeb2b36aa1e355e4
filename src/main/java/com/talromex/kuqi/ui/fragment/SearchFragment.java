/*
 * Lets the user type a search keyword and pick a suggestion, then opens SearchResultActivity. Each
 * text change rebuilds optionsList in place: the typed text comes first, then stored history
 * entries whose key contains it, in reverse of the store's order, with no key listed twice.
 * optionsList is created in onCreate and handed to the adapter by reference, so it must exist
 * before onViewCreated builds the adapter. Tapping a suggestion or releasing Enter starts a search
 * with the chosen or typed options and the language read from settings at that moment.
 */
package com.talromex.kuqi.ui.fragment;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.talromex.kuqi.adapter.SearchOptionsAdapter;
import com.talromex.kuqi.adapter.TextWatchAdapter;
import com.talromex.kuqi.controller.task.option.SearchOptions;
import com.talromex.kuqi.database.SearchOptionsDao;
import com.talromex.kuqi.ui.activity.SearchResultActivity;
import com.talromex.kuqi.utils.SettingUtil;
import com.talromex.xj.koznak.R;

import java.util.ArrayList;
import java.util.Collections;

/**
 * 搜索fragment
 * 
 */

public class SearchFragment extends BaseFragment {
	private EditText edit_search;
	private ListView list;

	private ArrayList<SearchOptions> optionsList;
	private SearchOptionsAdapter adapter;
	private View mRootView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		loadSearchKeywords();
	}

	private void loadSearchKeywords() {
		optionsList = new ArrayList<SearchOptions>();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mRootView = inflater.inflate(R.layout.search_fragment, container,
				false);
		return mRootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		list = (ListView) mRootView.findViewById(R.id.list);
		edit_search = (EditText) mRootView.findViewById(R.id.edit_search);
		adapter = new SearchOptionsAdapter(getActivity(), optionsList);
		list.setAdapter(adapter);

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {
				// The position indexes optionsList directly because the adapter was built on that
				// same list object.
				SearchOptions options = optionsList.get(position);
				options.setLanguage(SettingUtil
						.getLanguageValue(getActivity()));
				SearchResultActivity.start(getActivity(), options);
			}

		});

		edit_search.addTextChangedListener(new TextWatchAdapter() {
			@Override
			public void afterTextChanged(Editable s) {
				String keyword = s.toString();
				updateKeywords(keyword);
			}
		});

		edit_search.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// A search starts only on key release, so a single Enter press does not open two
				// result screens.
				switch (event.getAction()) {
				case KeyEvent.ACTION_UP:
					switch (keyCode) {
					case KeyEvent.KEYCODE_ENTER:
						SearchOptions options = new SearchOptions(edit_search
								.getText().toString());
						options.setLanguage(SettingUtil
								.getLanguageValue(getActivity()));
						SearchResultActivity.start(getActivity(), options);
						break;
					}
					break;
				}
				// The event is not consumed, so the EditText still handles the key itself.
				return false;
			}
		});
		// An empty keyword adds no typed entry, and every key contains "", so the whole history is
		// listed at first.
		updateKeywords("");
		super.onViewCreated(view, savedInstanceState);
	}

	private void updateKeywords(String inputKeyword) {

		// The list is cleared in place rather than replaced, because the adapter holds this same
		// object.
		optionsList.clear();

		// add keyword input;
		if (!TextUtils.isEmpty(inputKeyword)) {
			SearchOptions options = new SearchOptions(inputKeyword);
			optionsList.add(options);
		}

		// add history keyword that is: store - activeInputKeyword;
		SearchOptionsDao dao = new SearchOptionsDao(getActivity());
		ArrayList<SearchOptions> allOptions = dao.get();
		// Reversing the list from the store puts later stored entries first.
		Collections.reverse(allOptions);

		for (SearchOptions options : allOptions) {
			// This is a case-sensitive substring test, so "ab" matches the key "cab" but not "AB".
			if (options.getKey().contains(inputKeyword)) {
				boolean isExist = false;
				for (SearchOptions existOptions : optionsList) {
					// An entry is skipped if an earlier one, the typed text included, has the same
					// key. For input "a" and history ["abc", "ab", "abc"], "abc" and "ab" show.
					if (existOptions.getKey().equals(options.getKey())) {
						isExist = true;
						break;
					}
				}
				if (!isExist) {
					optionsList.add(options);
				}
			}
		}
		adapter.notifyDataSetChanged();
	}
}
