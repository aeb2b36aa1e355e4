/*
 * Follows launch through the splash and login screens to the tabbed home, then checks each tab's
 * fragment and highlight, where the header buttons lead, how back behaves, and that a stored login
 * skips the login screen. shown reads the fragment in the tab content area and label reads a tab's
 * text view. assertSelected requires the text_bg background on the selected tab only, and none on
 * the others.
 */
package com.talromex.kuqi.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.talromex.kuqi.AppStart;
import com.talromex.kuqi.TestSupport;
import com.talromex.kuqi.controller.TaskController;
import com.talromex.kuqi.controller.model.LoginInfo;
import com.talromex.kuqi.config.HotSongsConfig;
import com.talromex.kuqi.ui.activity.BasicTabHomeActivity;
import com.talromex.kuqi.ui.activity.LoginActivity;
import com.talromex.kuqi.ui.activity.SearchActivity;
import com.talromex.kuqi.ui.activity.SettingActivity;
import com.talromex.kuqi.ui.activity.SplashActivity;
import com.talromex.kuqi.ui.fragment.MyMusicFragment;
import com.talromex.kuqi.ui.fragment.RecommendFragment;
import com.talromex.kuqi.ui.fragment.SpecialFragment;
import com.talromex.kuqi.ui.fragment.TaogeFragment;
import com.talromex.kuqi.utils.SettingUtil;
import com.talromex.xj.koznak.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    @Test
    public void launcherOpensFirstScreenLoginAndGuestGoesHomeOnTaoge() {
        Activity splash = AppStart.launch();
        assertTrue(splash instanceof SplashActivity);
        LoginActivity login = AppStart.follow(splash);
        // Opened as the first screen, the login hides its back button and offers guest entry.
        assertEquals(View.GONE, login.findViewById(R.id.title_bar_back).getVisibility());
        assertEquals(View.VISIBLE, login.findViewById(R.id.tourists).getVisibility());

        login.findViewById(R.id.tourists).performClick();
        BasicTabHomeActivity home = AppStart.follow(login);
        // Guest entry finishes the login screen, so back from home cannot return to it.
        assertTrue(login.isFinishing());
        TabWidget tabs = (TabWidget) home.findViewById(android.R.id.tabs);
        assertEquals(3, tabs.getTabCount());
        assertEquals(home.getString(R.string.special), label(tabs, 0).getText().toString());
        assertEquals(home.getString(R.string.mymusic), label(tabs, 1).getText().toString());
        assertEquals(home.getString(R.string.taoge), label(tabs, 2).getText().toString());
        // Home opens on tab 2, Taoge, whose pager of four pages starts on page 3, the
        // RecommendFragment, with its header label highlighted.
        assertEquals(2, ((TabHost) home.findViewById(android.R.id.tabhost)).getCurrentTab());
        assertSelected(home, 2);
        TaogeFragment taoge = (TaogeFragment) shown(home);
        ViewPager pager = (ViewPager) taoge.getView().findViewById(R.id.vPager);
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals(3, pager.getCurrentItem());
        assertTrue(((FragmentPagerAdapter) pager.getAdapter()).getItem(3) instanceof RecommendFragment);
        assertEquals(home.getResources().getColor(R.color.text_highlight),
                ((TextView) home.findViewById(R.id.text_recommand)).getCurrentTextColor());
        assertEquals(View.VISIBLE, home.findViewById(R.id.bottomLayout).getVisibility());
    }

    @Test
    public void eachTabShowsItsFragmentAndSpecialLoadsTheSpecialPage() {
        BasicTabHomeActivity home = AppStart.home();
        TabWidget tabs = (TabWidget) home.findViewById(android.R.id.tabs);
        Class<?>[] fragments = {SpecialFragment.class, MyMusicFragment.class, TaogeFragment.class};
        for (int tab = 0; tab < 3; tab++) {
            tabs.getChildTabViewAt(tab).performClick();
            // The tab switch is done through the main looper, which is idled before the fragment
            // is read.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(fragments[tab], shown(home).getClass());
            assertSelected(home, tab);
            if (tab == 0) {
                // The special tab's view is a WebView, and the last URL it loaded must be
                // HotSongsConfig.specialurl.
                WebView page = (WebView) shown(home).getView();
                assertEquals(HotSongsConfig.specialurl(), shadowOf(page).getLastLoadedUrl());
            }
        }
    }

    @Test
    public void searchAndMenuOpenTheirScreensTaogeHeaderSwitchesAndBackMovesTheTaskBack() {
        BasicTabHomeActivity home = AppStart.home();
        home.findViewById(R.id.search_bt).performClick();
        assertEquals(SearchActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        home.findViewById(R.id.menu_bt).performClick();
        assertEquals(SettingActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        ViewPager pager = (ViewPager) home.findViewById(R.id.vPager);
        TextView singer = (TextView) home.findViewById(R.id.text_singer);
        // The singer header moves the pager to page 0 and highlights its label. The first back
        // returns to page 3 and normal colour without leaving. The second back moves the task back
        // but does not finish home.
        home.findViewById(R.id.singer).performClick();
        assertEquals(0, pager.getCurrentItem());
        assertEquals(home.getResources().getColor(R.color.text_highlight), singer.getCurrentTextColor());
        home.onBackPressed();
        assertEquals(3, pager.getCurrentItem());
        assertEquals(home.getResources().getColor(R.color.text_normal), singer.getCurrentTextColor());
        assertFalse(shadowOf(home).isTaskMovedToBack());
        home.onBackPressed();
        assertTrue(shadowOf(home).isTaskMovedToBack());
        assertFalse(home.isFinishing());
    }

    @Test
    public void launcherWithSavedLoginGoesHomeWhichLogsInByItself() {
        // signIn returns the phone number. Clearing the session makes the controller look freshly
        // started, and the login info is then stored as the app would keep it.
        String phone = TestSupport.signIn();
        TaskController controller = TaskController.getInstance();
        controller.setSessionId(null); // as in a new process
        SettingUtil.setLoginInfo(RuntimeEnvironment.getApplication(), new LoginInfo(phone, TestSupport.PASSWORD));
        try {
            Activity[] home = new Activity[1];
            // await listens for ACTION_LOGIN while launch is followed, so the login that home
            // starts by itself is caught.
            TestSupport.await(TaskController.ACTION_LOGIN, () -> home[0] = AppStart.follow(AppStart.launch()));
            assertTrue(home[0] instanceof BasicTabHomeActivity);
            // Home is opened with no action in its intent.
            assertNull(home[0].getIntent().getAction());
            assertTrue(controller.isLoggedIn());
            assertEquals(phone, controller.getUsername());
        } finally {
            // The session is cleared even on failure, so later tests do not start logged in.
            controller.setSessionId(null);
        }
    }

    private static TextView label(TabWidget tabs, int tab) {
        // The first child of a tab indicator is its label.
        return (TextView) ((ViewGroup) tabs.getChildTabViewAt(tab)).getChildAt(0);
    }

    private static void assertSelected(BasicTabHomeActivity home, int selected) {
        TabWidget tabs = (TabWidget) home.findViewById(android.R.id.tabs);
        for (int tab = 0; tab < 3; tab++) {
            ColorDrawable background = (ColorDrawable) label(tabs, tab).getBackground();
            // Boxed colours are compared: text_bg for the selected tab and null where a label has
            // no background. Any background that is not a ColorDrawable fails the cast.
            assertEquals(tab == selected ? home.getResources().getColor(R.color.text_bg) : null,
                    background == null ? null : background.getColor());
        }
    }

    private static Fragment shown(BasicTabHomeActivity home) {
        // realtabcontent holds the fragment of the current tab.
        return home.getSupportFragmentManager().findFragmentById(R.id.realtabcontent);
    }
}
