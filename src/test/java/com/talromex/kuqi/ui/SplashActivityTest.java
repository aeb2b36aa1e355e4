package com.talromex.kuqi.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.talromex.kuqi.controller.model.LoginInfo;
import com.talromex.kuqi.ui.activity.BasicTabHomeActivity;
import com.talromex.kuqi.ui.activity.LoginActivity;
import com.talromex.kuqi.ui.activity.SplashActivity;
import com.talromex.kuqi.utils.SettingUtil;
import com.talromex.xj.koznak.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Test
    public void launcherOpensFirstScreenLoginWithoutSavedLoginAndHomeWithOne() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        assertEquals(View.GONE, login.findViewById(R.id.title_bar_back).getVisibility());
        assertEquals(View.VISIBLE, login.findViewById(R.id.tourists).getVisibility());
        login.findViewById(R.id.tourists).performClick();
        assertEquals(BasicTabHomeActivity.class.getName(),
                shadowOf(login).getNextStartedActivity().getComponent().getClassName());

        SettingUtil.setLoginInfo(splash, new LoginInfo("13800000000", "123456"));
        splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        next = shadowOf(splash).getNextStartedActivity();
        assertEquals(BasicTabHomeActivity.class.getName(), next.getComponent().getClassName());
        assertNull(next.getAction());
    }
}
