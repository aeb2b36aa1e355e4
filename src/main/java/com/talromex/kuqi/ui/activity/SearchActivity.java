/*
 * Reuses SettingActivity's setup and back button unchanged, overriding only the layout that
 * onCreate inflates.
 */
package com.talromex.kuqi.ui.activity;

import com.talromex.xj.koznak.R;

/**
 * Search: the settings screen's frame, a title bar over a fragment, with SearchFragment, which
 * R.layout.search_activity declares.
 */
public class SearchActivity extends SettingActivity {

    @Override
    protected int getContentLayout() {
        return R.layout.search_activity;
    }
}
