/*
 * Robolectric tests that drive the account screens the way a user meets them: login, registration,
 * password recovery and change, profile editing, ordering and forced logout. Robolectric does not
 * move between screens on its own, so each test reads the next started intent from a screen's
 * shadow, builds that activity from it, and hands results back with receiveResult. Every screen is
 * built through controller(), which records it in opened so closeScreens can close them all after
 * the test. tap and openAwaiting wrap a click or a screen's setup in TestSupport.await for the
 * named TaskController action. Dialogs are found by their message text.
 */
package com.talromex.kuqi.ui.activity;

import static com.talromex.kuqi.TestSupport.PASSWORD;
import static com.talromex.kuqi.TestSupport.await;
import static com.talromex.kuqi.TestSupport.event;
import static com.talromex.kuqi.TestSupport.server;
import static com.talromex.kuqi.controller.TaskController.ACTION_DESTROY;
import static com.talromex.kuqi.controller.TaskController.ACTION_GET_USER_INFO;
import static com.talromex.kuqi.controller.TaskController.ACTION_LOGIN;
import static com.talromex.kuqi.controller.TaskController.ACTION_MODIFY_USER_INFO;
import static com.talromex.kuqi.controller.TaskController.ACTION_MODIFY_USER_PASSWD;
import static com.talromex.kuqi.controller.TaskController.ACTION_ORDER;
import static com.talromex.kuqi.controller.TaskController.ACTION_SEND_VALIDCODE;
import static com.talromex.kuqi.controller.TaskController.ACTION_SET_USER_PASSWD;
import static com.talromex.kuqi.controller.TaskController.ACTION_VALID_VALIDCODE;
import static com.talromex.kuqi.controller.TaskController.EVENT_TASK_SUCCEED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.talromex.kuqi.Host;
import com.talromex.kuqi.TestSupport;
import com.talromex.kuqi.controller.TaskController;
import com.talromex.kuqi.controller.model.LoginInfo;
import com.talromex.kuqi.sms.SMSContentObserver;
import com.talromex.kuqi.utils.HeadPhotoUtils;
import com.talromex.kuqi.utils.SettingUtil;
import com.talromex.xj.koznak.R;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The account screens driven as a user meets them, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {

    /**
     * Every activity controller built during a test, so all of them can be closed afterwards.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @After
    public void closeScreens() {
        opened.forEach(ActivityController::close);
        // A passed code stays recorded in the singleton controller and lets later orders skip the
        // code screens, so the flag is cleared for the next test.
        TaskController.getInstance().setValidCodeSucceed(false);
    }

    @Test
    public void logInRefusesAWrongPasswordThenLoadsTheUserAndForgetsAnUncheckedPassword() {
        // The helper signs in and also waits for the user info that loads after the login.
        String phone = signIn();
        LoginActivity login = open(LoginActivity.class, null);
        type(login, R.id.edit_userPhone, phone);
        // A password other than the account's own, so the server refuses it and the screen stays
        // open.
        type(login, R.id.edit_password, "654321");
        tap(ACTION_LOGIN, login, R.id.button_login);
        assertToast(R.string.error_wrong_password);
        assertFalse(login.isFinishing());

        type(login, R.id.edit_password, PASSWORD);
        ((CheckBox) login.findViewById(R.id.check_rememberPassword)).setChecked(false);
        // after the login, the app loads the user's info (and songs and favourites)
        assertEquals(EVENT_TASK_SUCCEED, event(tap(ACTION_GET_USER_INFO, login, R.id.button_login)));
        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        LoginInfo saved = SettingUtil.getLoginInfo(login);
        assertEquals(phone, saved.getUsername());
        // With remember-password unchecked, the username is still stored but the password is saved
        // empty.
        assertEquals("", saved.getPassword());
    }

    @Test
    public void defaultPasswordLoginOffersThePasswordChange() {
        LoginActivity login = open(LoginActivity.class, null);
        Host.top(login);
        // The test expects this phone and password to be answered as a login with the default
        // password.
        type(login, R.id.edit_userPhone, "13800000000");
        type(login, R.id.edit_password, "123456");
        tap(ACTION_LOGIN, login, R.id.button_login);
        // Running the main looper lets the screen start the prompt that follows the reply.
        idle();
        Intent started = next(login);
        assertEquals(PasswordIsDefaultActivity.class.getName(), started.getComponent().getClassName());
        PasswordIsDefaultActivity prompt = open(PasswordIsDefaultActivity.class, started);
        // Confirming the prompt opens the password change screen and finishes the prompt.
        ok(shown(text(R.string.password_is_default)));
        idle();
        assertEquals(ModifyPasswordActivity.class.getName(), next(prompt).getComponent().getClassName());
        assertTrue(prompt.isFinishing());
    }

    @Test
    public void registerThroughTheCodeScreensRefusingAWrongCodeAndAShortPassword() {
        LoginActivity login = open(LoginActivity.class, null);
        login.findViewById(R.id.button_register).performClick();
        GetValidCodeActivity getCode = open(GetValidCodeActivity.class, next(login));
        // Registration reuses the code screen, titled with the register string.
        assertEquals(text(R.string.register), ((TextView) getCode.findViewById(R.id.text_title)).getText());
        String phone = TestSupport.newPhone();
        type(getCode, R.id.edit_userPhone, phone);
        tap(ACTION_SEND_VALIDCODE, getCode, R.id.button_ok);
        ValidValidCodeActivity valid = open(ValidValidCodeActivity.class, next(getCode));

        // resend only after the countdown
        TextView again = valid.findViewById(R.id.text_getValidCodeAgain);
        // The resend link stays disabled while the countdown runs; idling the main looper 61
        // seconds lets it finish and enables the link again.
        assertFalse(again.isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(again.isEnabled());
        String first = server().lastCode(phone);
        tap(ACTION_SEND_VALIDCODE, valid, R.id.text_getValidCodeAgain);
        assertFalse(again.isEnabled());

        // the first code was replaced by the resent one
        type(valid, R.id.edit_validCode, first.equals(server().lastCode(phone)) ? "0" : first);
        tap(ACTION_VALID_VALIDCODE, valid, R.id.button_ok);
        assertToast(R.string.valid_code_wrong);
        type(valid, R.id.edit_validCode, server().lastCode(phone));
        tap(ACTION_VALID_VALIDCODE, valid, R.id.button_ok);
        assertTrue(valid.isFinishing());

        // Once the code passes, the code screen starts step 2, carrying the phone in the "phone"
        // extra.
        Intent step2Intent = next(getCode);
        assertEquals(phone, step2Intent.getStringExtra("phone"));
        RegisterStep2Activity step2 = open(RegisterStep2Activity.class, step2Intent);
        type(step2, R.id.edit_password, "12345");
        type(step2, R.id.edit_confirmPassword, "12345");
        step2.findViewById(R.id.button_register).performClick();
        // The message is formatted with a minimum of 6, and "12345" has only five characters.
        assertEquals(step2.getString(R.string.password_length_wrong, 6), ShadowToast.getTextOfLatestToast());
        type(step2, R.id.edit_password, PASSWORD);
        type(step2, R.id.edit_confirmPassword, PASSWORD);
        // Registering logs the new user in, so the wait is on LOGIN, and all three screens of the
        // flow close.
        assertEquals(EVENT_TASK_SUCCEED, event(tap(ACTION_LOGIN, step2, R.id.button_register)));
        assertTrue(step2.isFinishing() && getCode.isFinishing() && login.isFinishing());
        assertEquals(phone, TaskController.getInstance().getUsername());
        assertEquals(PASSWORD, SettingUtil.getLoginInfo(step2).getPassword());
    }

    @Test
    public void registerScreenSendsTheCodeToTheTypedPhoneAndRegistersIt() {
        TaskController controller = TaskController.getInstance();
        // Clearing the session and username makes this a guest visit.
        controller.setSessionId(null); // a guest
        controller.setUsername(null);
        RegisterActivity register = open(RegisterActivity.class, null);
        String phone = TestSupport.newPhone();
        type(register, R.id.edit_userPhone, phone);
        register.findViewById(R.id.button_register).performClick();
        Intent verify = next(register);
        // This code screen sends the code as soon as it starts, so its setup is awaited.
        GetValidCodeActivity getCode = openAwaiting(ACTION_SEND_VALIDCODE, GetValidCodeActivity.class, verify);
        ValidValidCodeActivity valid = open(ValidValidCodeActivity.class, next(getCode));
        type(valid, R.id.edit_validCode, server().lastCode(phone));
        tap(ACTION_VALID_VALIDCODE, valid, R.id.button_ok);
        assertTrue(getCode.isFinishing());

        // The code screen's result is handed back to the register screen by hand, which then
        // starts step 2.
        shadowOf(register).receiveResult(verify, shadowOf(getCode).getResultCode(), null);
        RegisterStep2Activity step2 = open(RegisterStep2Activity.class, next(register));
        type(step2, R.id.edit_password, PASSWORD);
        type(step2, R.id.edit_confirmPassword, PASSWORD);
        assertEquals(EVENT_TASK_SUCCEED, event(tap(ACTION_LOGIN, step2, R.id.button_register)));
        assertTrue(register.isFinishing());
        assertEquals(phone, controller.getUsername());
    }

    @Test
    public void forgottenPasswordIsSetAgainThroughACode() {
        String phone = signIn();
        LoginActivity login = open(LoginActivity.class, null);
        login.findViewById(R.id.button_forgotPassword).performClick();
        ForgotPasswdActivity forgot = open(ForgotPasswdActivity.class, next(login));
        type(forgot, R.id.edit_userPhone, phone);
        tap(ACTION_SEND_VALIDCODE, forgot, R.id.button_ok);
        ForgotPasswdValidValidCodeActivity valid = open(ForgotPasswdValidValidCodeActivity.class, next(forgot));
        // the code's SMS arrives and fills the field
        Robolectric.setupContentProvider(Sms.class, "sms");
        // The body puts the latest code between the observer's two keywords, so the observer can
        // find the code and fill the field.
        Sms.body = keyword("smsStartKeyWords") + server().lastCode(phone) + "，" + keyword("smsAppInfoKeyWord");
        // Notifying the inbox URI wakes the observer; idling runs its work on the main looper.
        valid.getContentResolver().notifyChange(Uri.parse("content://sms/inbox"), null);
        idle();
        assertEquals(server().lastCode(phone), text(valid, R.id.edit_validCode));
        tap(ACTION_VALID_VALIDCODE, valid, R.id.button_ok);
        SetUserPasswdActivity set = open(SetUserPasswdActivity.class, next(valid));
        type(set, R.id.edit_newPassword, "654321");
        type(set, R.id.edit_confirmPassword, "654321");
        tap(ACTION_SET_USER_PASSWD, set, R.id.button_ok);
        assertToast(R.string.process_succeed);
        // Setting the password leads back to the login screen.
        assertEquals(LoginActivity.class.getName(), next(set).getComponent().getClassName());

        Context app = RuntimeEnvironment.getApplication();
        // The new password now logs in.
        assertEquals(EVENT_TASK_SUCCEED, event(await(ACTION_LOGIN,
                () -> TaskController.getInstance().login(app, phone, "654321"))));
    }

    @Test
    public void editedSexEmailAndPhotoShowAfterReopening() {
        String phone = signIn();
        UserInfoActivity info = openUserInfo();
        assertEquals(phone, text(info, R.id.text_username));
        // A new account shows as female.
        assertEquals(text(R.string.female), text(info, R.id.text_sex));
        info.findViewById(R.id.text_modifyPassword).performClick();
        assertEquals(ModifyPasswordActivity.class.getName(), next(info).getComponent().getClassName());

        info.findViewById(R.id.button_edit).performClick();
        // The edit screen loads the user info when it starts.
        UserInfoEditActivity edit = openAwaiting(ACTION_GET_USER_INFO, UserInfoEditActivity.class, next(info));
        edit.findViewById(R.id.layout_sex).performClick();
        // The second item in the sex dialog; the later checks show it as male.
        pick(1);
        type(edit, R.id.edit_email, "user@example.com");
        edit.findViewById(R.id.layout_photo).performClick();
        // The first item in the photo dialog starts the camera, whose intent is read next.
        pick(0);
        Intent camera = next(edit);
        // the system drops the screen while the camera is open, and builds it again for the photo
        Bundle saved = new Bundle();
        // onSaveInstanceState is protected, so it is called by reflection to capture the state the
        // system would keep.
        ReflectionHelpers.callInstanceMethod(edit, "onSaveInstanceState", ClassParameter.from(Bundle.class, saved));
        ActivityController<UserInfoEditActivity> again = controller(UserInfoEditActivity.class, edit.getIntent());
        // A second instance is built from the same intent and the saved bundle; its setup loads
        // the user info again.
        await(ACTION_GET_USER_INFO, () -> again.setup(saved));
        // The camera result given to the rebuilt screen leads on to the crop action, showing that
        // the pending photo step survived the rebuild.
        shadowOf(again.get()).receiveResult(camera, Activity.RESULT_OK, null);
        assertEquals("com.android.camera.action.CROP", next(again.get()).getAction());
        edit.findViewById(R.id.layout_photo).performClick();
        pick(1);
        Bitmap photo = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        // The second item's result carries an 8 by 8 bitmap in the "data" extra as the new photo.
        shadowOf(edit).receiveResult(next(edit), Activity.RESULT_OK, new Intent().putExtra("data", photo));
        // the saved edit closes the screen, and the info screen under it loads the profile again
        await(ACTION_GET_USER_INFO, () -> await(ACTION_MODIFY_USER_INFO,
                () -> edit.findViewById(R.id.button_save).performClick(), TaskController.EVENT_TASK_END));
        assertTrue(edit.isFinishing());
        assertEquals(text(R.string.male), text(info, R.id.text_sex));
        // The photo is kept in a file tied to the user's phone.
        assertTrue(HeadPhotoUtils.getHeadPhotoFile(phone).exists());

        UserInfoActivity reopened = openUserInfo();
        assertEquals(text(R.string.male), text(reopened, R.id.text_sex));
        assertEquals("user@example.com", text(reopened, R.id.edit_email));
    }

    @Test
    public void passwordChangeRefusesAWrongCurrentPassword() {
        String phone = signIn();
        ModifyPasswordActivity modify = open(ModifyPasswordActivity.class, null);
        // "000000" is not the current password, so the change is refused and the screen stays
        // open.
        type(modify, R.id.edit_currentPassword, "000000");
        type(modify, R.id.edit_newPassword, "654321");
        type(modify, R.id.edit_confirmPassword, "654321");
        tap(ACTION_MODIFY_USER_PASSWD, modify, R.id.button_modify);
        assertToast(R.string.error_wrong_password);
        assertFalse(modify.isFinishing());

        type(modify, R.id.edit_currentPassword, PASSWORD);
        tap(ACTION_MODIFY_USER_PASSWD, modify, R.id.button_modify);
        assertToast(R.string.process_succeed);
        assertTrue(modify.isFinishing());
        Context app = RuntimeEnvironment.getApplication();
        assertEquals(EVENT_TASK_SUCCEED, event(await(ACTION_LOGIN,
                () -> TaskController.getInstance().login(app, phone, "654321"))));
    }

    @Test
    public void anOrderAfterTheCodeAnswersUnpaidAndAPaidOneCanBeCancelled() {
        String phone = signIn();
        UserInfoActivity info = openUserInfo();
        info.findViewById(R.id.button_orderDestroy).performClick();
        // The first order must pass a code, and this dialog explains that before the code screens
        // open.
        ok(shown(text(R.string.valid_code_tip)));
        Intent ask = next(info);
        GetValidCodeActivity getCode = openAwaiting(ACTION_SEND_VALIDCODE, GetValidCodeActivity.class, ask);
        // The code screen opens with the signed-in phone already filled in.
        assertEquals(phone, text(getCode, R.id.edit_userPhone));
        ValidValidCodeActivity valid = open(ValidValidCodeActivity.class, next(getCode));
        type(valid, R.id.edit_validCode, server().lastCode(phone));
        tap(ACTION_VALID_VALIDCODE, valid, R.id.button_ok);
        assertTrue(getCode.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(getCode).getResultCode());

        // the price is confirmed before the order, which answers unpaid
        shadowOf(info).receiveResult(ask, Activity.RESULT_OK, null);
        // The confirmation text formatted with a price of 5.
        String price = info.getString(R.string.order_confirm, 5f);
        await(ACTION_ORDER, () -> ok(shown(price)));
        // Before setPaid(true) the server answers unpaid: a pay_failed toast appears, the button
        // still reads order, and the user is not counted as ordered.
        assertToast(R.string.pay_failed);
        assertEquals(text(R.string.order), text(info, R.id.button_orderDestroy));
        assertFalse(TaskController.getInstance().isOrderedUser());
        // The server answers paid from here on; this is undone in finally.
        server().setPaid(true);
        try {
            // with the code passed, straight to the price
            info.findViewById(R.id.button_orderDestroy).performClick();
            await(ACTION_ORDER, () -> ok(shown(price)));
            assertEquals(text(R.string.destroy_order), text(info, R.id.button_orderDestroy));
            // Cancelling the paid order turns the button back to order.
            await(ACTION_DESTROY, () -> info.findViewById(R.id.button_orderDestroy).performClick());
            assertEquals(text(R.string.order), text(info, R.id.button_orderDestroy));
        } finally {
            server().setPaid(false);
        }
    }

    @Test
    public void staleSessionShowsTheForceLogoutDialogOrNotificationAndRestarts() {
        signIn();
        // A session id the server does not know, so the next user info request fails as ended.
        TaskController.getInstance().setSessionId("stale");
        ActivityController<UserInfoActivity> screen = controller(UserInfoActivity.class, null);
        Host.top(screen.get());
        // Setup sends GET_USER_INFO; idling then lets the reply show the force-logout dialog, and
        // confirming it finishes the screen and restarts the app.
        await(ACTION_GET_USER_INFO, screen::setup);
        idle();
        ok(shown(text(R.string.reason_force_logout)));
        idle();
        assertTrue(screen.get().isFinishing());
        assertRestarted();

        // a screen in the background: a notification, and the next screen shown restarts the app
        ShadowProcess.clearKilledProcesses();
        TaskController.getInstance().setSessionId("stale");
        ActivityController<ModifyPasswordActivity> background = controller(ModifyPasswordActivity.class, null);
        Host.top(background.get());
        try {
            // Pausing puts the screen in the background, so the ended session is reported by a
            // notification rather than a dialog.
            background.setup().pause();
            await(ACTION_GET_USER_INFO, () -> TaskController.getInstance().getUserInfo(background.get()));
            idle();
            assertTrue(background.get().isFinishing());
            NotificationManager notifications = (NotificationManager) background.get()
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            assertEquals(1, shadowOf(notifications).size());
            LoginActivity next = open(LoginActivity.class, null);
            idle();
            // The next screen to open finishes at once and restarts the app.
            assertTrue(next.isFinishing());
            assertRestarted();
        } finally {
            // This static flag is shared by every screen; the background case leaves it set, so it
            // is cleared here to keep later screens from restarting.
            BaseActivity.shouldRestart = false;
        }
    }

    /** The phone's SMS store as the observer reads it: one unread message in the inbox. */
    public static class Sms extends ContentProvider {
        /**
         * Set by the test before it notifies the observer, and read on every query.
         */
        static String body;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Every query returns the same single row, whatever the uri or selection. The row's
            // seven values must line up with the projection the observer passes, since
            // MatrixCursor throws when the counts differ.
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[] {1, "10690000", null, body, System.currentTimeMillis(), 1, 0});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // The provider only needs to answer queries; the other operations do nothing.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** A keyword the observer looks for in a code's SMS. */
    private static String keyword(String field) {
        try {
            // The keywords are instance fields of the observer, so one is built only to read the
            // private field.
            Field keyword = SMSContentObserver.class.getDeclaredField(field);
            keyword.setAccessible(true);
            return (String) keyword.get(new SMSContentObserver(null, RuntimeEnvironment.getApplication()));
        } catch (ReflectiveOperationException e) {
            // Fails the test if the field can no longer be read.
            throw new AssertionError(e);
        }
    }

    /** A new account, logged in, once the app has loaded its info after the login. */
    private static String signIn() {
        // A one-element array lets the lambda hand back the phone.
        String[] phone = new String[1];
        await(ACTION_GET_USER_INFO, () -> phone[0] = TestSupport.signIn());
        return phone[0];
    }

    private void assertRestarted() {
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        // getNextScheduledAlarm removes the alarm it returns, so each restart check reads the
        // alarm of its own restart.
        Intent launch = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    private UserInfoActivity openUserInfo() {
        return openAwaiting(ACTION_GET_USER_INFO, UserInfoActivity.class, null);
    }

    /** Opens a screen whose start sends a command, and waits for the answer. */
    private <T extends Activity> T openAwaiting(String action, Class<T> screen, Intent intent) {
        ActivityController<T> controller = controller(screen, intent);
        // Setup creates, starts and resumes the screen inside the wait, because the screen sends
        // its command while it starts.
        await(action, controller::setup);
        return controller.get();
    }

    private <T extends Activity> ActivityController<T> controller(Class<T> screen, Intent intent) {
        // A null intent builds the screen with a default intent.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent);
        opened.add(controller);
        return controller;
    }

    private <T extends Activity> T open(Class<T> screen, Intent intent) {
        // Unlike openAwaiting, this does not wait for any command the screen sends.
        return controller(screen, intent).setup().get();
    }

    private static Intent next(Activity activity) {
        // Each call takes the intent off the shadow's queue, so a second call returns the next
        // screen started.
        return shadowOf(activity).getNextStartedActivity();
    }

    private static Intent tap(String action, Activity activity, int id) {
        return await(action, () -> activity.findViewById(id).performClick());
    }

    private static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /** The dialog on screen that shows this message (a reply may have put a progress dialog over it). */
    private static Dialog shown(String message) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView text = dialog.findViewById(R.id.text_message);
            // A dialog counts only while it is showing; contentEquals compares the styled text
            // without converting it.
            if (dialog.isShowing() && text != null && message.contentEquals(text.getText())) {
                return dialog;
            }
        }
        throw new AssertionError("No dialog shows " + message);
    }

    private static void ok(Dialog dialog) {
        dialog.findViewById(R.id.positiveButton).performClick();
    }

    private static void pick(int item) {
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.list_items);
        // Idling lets the dialog's pending main-looper work run before its list child is read and
        // clicked.
        idle();
        list.performItemClick(list.getChildAt(item), item, item);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The resource string itself, whereas the other overload reads a view's current text.
     */
    private static String text(int resId) {
        return RuntimeEnvironment.getApplication().getString(resId);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void assertToast(int resId) {
        assertEquals(text(resId), ShadowToast.getTextOfLatestToast());
    }
}
