/*
 * Inflates the layout that getContentLayout returns and makes the title bar's back view close the
 * screen.
 */
package com.talromex.kuqi.ui.activity;

import android.os.Bundle;
import android.view.View;

import com.talromex.xj.koznak.R;

/**
 * Settings: a title bar over MoreFragment, which R.layout.content_frame declares.
 */
public class SettingActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Subclasses pick the layout by overriding getContentLayout; whatever it returns must
        // contain title_bar_back.
        setContentView(getContentLayout());
        findViewById(R.id.title_bar_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    protected int getContentLayout() {
        return R.layout.content_frame;
    }
}
