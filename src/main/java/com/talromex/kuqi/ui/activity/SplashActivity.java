/*
 * Chooses the first real screen from the saved login and hands off to it at once, finishing itself
 * so back never returns here.
 */
package com.talromex.kuqi.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.talromex.kuqi.utils.SettingUtil;
import com.talromex.xj.koznak.R;

/**
 * The launcher: with no saved login it opens LoginActivity as the first screen, otherwise home.
 */
public class SplashActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_activity);

        Intent intent;
        // A null or empty saved username counts as no login.
        if (TextUtils.isEmpty(SettingUtil.getLoginInfo(this).getUsername())) {
            intent = new Intent(this, LoginActivity.class);
            // LoginActivity then hides back and offers the guest entry.
            intent.setAction("android.intent.action.fristtologin");
        } else {
            // Home logs in with the saved login on resume.
            intent = new Intent(this, BasicTabHomeActivity.class);
        }
        startActivity(intent);
        // Finished right after starting the next screen, so the splash layout shows only for that
        // moment.
        finish();
    }
}
