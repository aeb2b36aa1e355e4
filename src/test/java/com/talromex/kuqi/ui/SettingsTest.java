/*
 * Robolectric tests that open the settings screen from home's menu button and drive each of its
 * entries: sharing, the update check, comments, language, logout and about. Every test starts from
 * a fresh home through settings(), clicks views by id, then checks the latest toast, dialog or
 * started intent. TestSupport.await wraps a click so the test waits for the named TaskController
 * action to finish. Tests that change the singleton controller's session or the server's update
 * version put it back in a finally block, so a failed assertion does not leave that state behind.
 */
package com.talromex.kuqi.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.talromex.kuqi.AppStart;
import com.talromex.kuqi.Host;
import com.talromex.kuqi.KuQiApp;
import com.talromex.kuqi.TestSupport;
import com.talromex.kuqi.controller.TaskController;
import com.talromex.kuqi.controller.model.LocalSong;
import com.talromex.kuqi.controller.model.SongType;
import com.talromex.kuqi.controller.response.GetSongTypeResponse;
import com.talromex.kuqi.ui.activity.AddCommentActivity;
import com.talromex.kuqi.ui.activity.BasicTabHomeActivity;
import com.talromex.kuqi.ui.activity.LoginActivity;
import com.talromex.kuqi.ui.activity.SettingActivity;
import com.talromex.kuqi.ui.activity.SplashActivity;
import com.talromex.kuqi.ui.activity.UserGuideActivity;
import com.talromex.kuqi.utils.Language;
import com.talromex.kuqi.utils.SettingUtil;
import com.talromex.kuqi.utils.SystemUtils;
import com.talromex.xj.koznak.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import standin.server.MusicPlatformServer;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * The Robolectric application, used for string resources and system services.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The controller is a process-wide singleton, so tests that touch its session id clear it
     * again afterwards.
     */
    private final TaskController controller = TaskController.getInstance();

    @Test
    public void shareAppSaysWhenNoAppSendsMessagesElseWritesTheInvitation() {
        SettingActivity settings = settings();
        // With activity checking on, starting an intent that no activity resolves throws, so this
        // first click finds no messaging app and the screen falls back to the process_failed
        // toast.
        shadowOf(app).checkActivities(true);
        click(settings, R.id.text_shareApp);
        assertEquals(app.getString(R.string.process_failed), ShadowToast.getTextOfLatestToast());

        // Once a handler for SENDTO on the smsto scheme is installed, the same click resolves and
        // the invitation intent is started instead of a toast.
        Host.install("android.messages.Compose", Intent.ACTION_SENDTO, "smsto");
        click(settings, R.id.text_shareApp);
        Intent invitation = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, invitation.getAction());
        assertEquals(app.getString(R.string.invite_sentence), invitation.getStringExtra("sms_body"));
    }

    @Test
    public void updateCheckOffersANewerVersionsDownloadAndSaysWhenThereIsNone() {
        SettingActivity settings = settings();
        MusicPlatformServer server = TestSupport.server();
        // The server is made to offer the app's own version code plus one, for example 2 against
        // an installed 1, so it counts as newer; the old value is returned and restored at the
        // end.
        String offered = server.setUpdateVersion(String.valueOf(SystemUtils.getAppVersionCode(app) + 1));
        try {
            TestSupport.await(TaskController.ACTION_CHECK_UPDATE, () -> click(settings, R.id.text_checkUpdate));
            assertEquals(app.getString(R.string.has_new_version), dialogText(R.id.text_message));
            // Accepting the dialog starts a VIEW intent whose data ends in .apk.
            ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
            Intent download = shadowOf(settings).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, download.getAction());
            assertTrue(download.getDataString().endsWith(".apk"));

            // An offered version equal to the installed one is not newer, so only the
            // has_no_new_version toast appears.
            server.setUpdateVersion(String.valueOf(SystemUtils.getAppVersionCode(app)));
            TestSupport.await(TaskController.ACTION_CHECK_UPDATE, () -> click(settings, R.id.text_checkUpdate));
            assertEquals(app.getString(R.string.has_no_new_version), ShadowToast.getTextOfLatestToast());
        } finally {
            server.setUpdateVersion(offered);
        }
    }

    @Test
    public void commentNeedsLoginIsRefusedEmptyAndIsSent() {
        String phone = TestSupport.signIn();
        // Clearing the session id right after signing in makes the app treat the user as a guest,
        // so adding a comment first routes through login.
        controller.setSessionId(null);
        try {
            SettingActivity settings = settings();
            click(settings, R.id.text_addComment);
            LoginActivity login = AppStart.follow(settings);
            ((EditText) login.findViewById(R.id.edit_userPhone)).setText(phone);
            ((EditText) login.findViewById(R.id.edit_password)).setText(TestSupport.PASSWORD);
            TestSupport.await(TaskController.ACTION_LOGIN, () -> click(login, R.id.button_login));
            // After a successful login, going back lands on the same settings instance, which then
            // opens the comment screen itself.
            assertSame(settings, AppStart.back(login));
            AddCommentActivity comment = AppStart.follow(settings);
            // Empty content is refused with the comment_hint toast and the screen stays open.
            click(comment, R.id.button_add);
            assertEquals(app.getString(R.string.comment_hint), ShadowToast.getTextOfLatestToast());
            assertFalse(comment.isFinishing());

            ((EditText) comment.findViewById(R.id.edit_commentContent)).setText("More songs by Aken, please");
            TestSupport.await(TaskController.ACTION_ADD_COMMENT, () -> click(comment, R.id.button_add));
            assertEquals(app.getString(R.string.process_succeed), ShadowToast.getTextOfLatestToast());
            assertTrue(comment.isFinishing());
        } finally {
            controller.setSessionId(null);
        }
    }

    @Test
    public void switchingToUyghurSavesItRestartsHomeAndTheCatalogueAnswersInIt() {
        // Chinese is set first so the language screen starts with the Chinese radio checked and
        // the names collected next are the Chinese ones.
        SettingUtil.setLanguage(app, Language.LANGUAGE_ZH_CN);
        SettingActivity settings = settings();
        List<String> chinese = songTypeNames();
        click(settings, R.id.text_language);
        Activity language = AppStart.follow(settings);
        assertTrue(((RadioButton) language.findViewById(R.id.radio_zhCn)).isChecked());

        // One song is put in the play list so the test can show that switching the language
        // empties it.
        KuQiApp.mServiceManager.refreshMusicList(List.of(new LocalSong()));
        assertEquals(1, KuQiApp.mServiceManager.getMusicList().size());
        click(language, R.id.radio_ugCn);
        click(language, R.id.button_save);
        // Saving starts one screen, and that screen starts home, so the intent chain is followed
        // twice.
        BasicTabHomeActivity home = AppStart.follow(AppStart.follow(language));
        assertEquals(Language.LANGUAGE_UG_CN, SettingUtil.getLanguage(app));
        assertEquals(0, KuQiApp.mServiceManager.getMusicList().size());
        // Home reopens on the tab at index 3.
        assertEquals(3, ((ViewPager) home.findViewById(R.id.vPager)).getCurrentItem());
        // The same catalogue request now answers in Uyghur, so its names differ from the Chinese
        // list.
        assertNotEquals(chinese, songTypeNames());
    }

    @Test
    public void logoutEndsTheSessionAndRestartsTheApp() {
        TestSupport.signIn();
        try {
            SettingActivity settings = settings();
            // A signed-in user's account row reads user_info.
            assertEquals(app.getString(R.string.user_info), ((TextView) settings.findViewById(R.id.text_account)).getText().toString());
            click(settings, R.id.button_logout);
            ListView items = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list_items);
            // Item 1, the second entry in the logout dialog's list, confirms the logout.
            TestSupport.await(TaskController.ACTION_LOGOUT, () -> items.performItemClick(items.getChildAt(1), 1, 1), 5);

            assertTrue(settings.isFinishing());
            // Restarting means the process is killed and an alarm is scheduled whose intent opens
            // the splash screen.
            assertTrue(ShadowProcess.wasKilled(Process.myPid()));
            AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
            Intent relaunch = shadowOf(shadowOf(alarms).peekNextScheduledAlarm().operation).getSavedIntent();
            assertEquals(SplashActivity.class.getName(), relaunch.getComponent().getClassName());
            // Logging out also clears the stored password.
            assertEquals("", SettingUtil.getLoginInfo(app).getPassword());
            // the server no longer knows the session: the next call finds it ended and clears it
            TestSupport.await(TaskController.ACTION_GET_USER_INFO, () -> controller.getUserInfo(app));
            assertFalse(controller.isLoggedIn());
        } finally {
            controller.setSessionId(null);
        }
    }

    @Test
    public void aboutShowsTheVersionCallsTheHotlineCountsTapsAndOpensTheGuide() {
        SettingActivity settings = settings();
        click(settings, R.id.text_about);
        Activity about = AppStart.follow(settings);
        // The about screen shows the version name 1.0.
        assertEquals("1.0", ((TextView) about.findViewById(R.id.text_appVersion)).getText().toString());
        click(about, R.id.layout_contactUs);
        assertEquals(Intent.ACTION_CALL, shadowOf(about).getNextStartedActivity().getAction());
        // The loop checks every tap: a dialog shows only on the fifth tap and on none before it.
        for (int tap = 1; tap <= 5; tap++) {
            click(about, R.id.text_appName);
            assertEquals(tap == 5, ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        }
        click(about, R.id.text_userGuide);
        UserGuideActivity guide = AppStart.follow(about);
        // The user guide has three pages.
        assertEquals(3, ((ViewPager) guide.findViewById(R.id.guideview)).getAdapter().getCount());
    }

    /** Home's menu button, as a guest unless a test signed in. */
    private static SettingActivity settings() {
        BasicTabHomeActivity home = AppStart.home();
        click(home, R.id.menu_bt);
        // The settings screen is the activity that home's menu button started.
        return AppStart.follow(home);
    }

    private static void click(Activity activity, int id) {
        // performClick runs the view's listener straight away, on the calling thread.
        activity.findViewById(id).performClick();
    }

    private static String dialogText(int id) {
        // Reads a text view inside the most recent dialog.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    /**
     * Waits for the song type request and collects the names in the order the reply lists them;
     * comparing two such lists therefore depends on that order as well.
     */
    private List<String> songTypeNames() {
        GetSongTypeResponse reply = TestSupport.reply(TestSupport.await(TaskController.ACTION_GET_SONG_TYPE,
                () -> controller.getSongType(app, "")));
        List<String> names = new ArrayList<>();
        for (SongType type : reply.getSongTypeList()) {
            names.add(type.getStName());
        }
        return names;
    }
}
