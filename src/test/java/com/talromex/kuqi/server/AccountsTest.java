/*
 * Runs account flows end to end through TaskController against MusicPlatformServer: each step is
 * one TaskController call wrapped in TestSupport.await, and the test reads the resulting
 * broadcast's event or respCode. Most tests begin with TestSupport.signIn, which leaves
 * TaskController holding a session for a fresh phone, and the private helpers at the end wrap the
 * calls that several tests repeat. Server state such as sent codes and the paid flag is read or
 * set through TestSupport.server(), so these tests need the in-process server.
 */
package com.talromex.kuqi.server;

import static com.talromex.kuqi.TestSupport.respCode;
import static com.talromex.kuqi.TestSupport.PASSWORD;
import static com.talromex.kuqi.TestSupport.await;
import static com.talromex.kuqi.TestSupport.event;
import static com.talromex.kuqi.TestSupport.reply;
import static com.talromex.kuqi.controller.TaskController.ACTION_GET_USER_INFO;
import static com.talromex.kuqi.controller.TaskController.ACTION_LOGIN;
import static com.talromex.kuqi.controller.TaskController.ACTION_SEND_VALIDCODE;
import static com.talromex.kuqi.controller.TaskController.ACTION_SET_USER_PASSWD;
import static com.talromex.kuqi.controller.TaskController.ACTION_VALID_VALIDCODE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import com.talromex.kuqi.TestSupport;
import com.talromex.kuqi.controller.TaskController;
import com.talromex.kuqi.controller.response.GetUserInfoResponse;
import com.talromex.kuqi.controller.response.LoginResponse;
import com.talromex.kuqi.controller.task.option.RegisterOptions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Issue 4: accounts, sessions, validation codes and the subscription, as the screens call them. */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * One shared instance, so whatever session the last signIn left stays in it; each test signs
     * in anew rather than relying on an earlier test.
     */
    private final TaskController controller = TaskController.getInstance();

    @Test
    public void registerThenLogIn() {
        String phone = TestSupport.signIn();
        assertTrue(controller.isLoggedIn());
        assertEquals(phone, controller.getUsername());
        // The default await accepts this broadcast whatever its event, so only the respCode shows
        // the refusal.
        Intent again = await(TaskController.ACTION_REGISTER,
                () -> controller.register(context, new RegisterOptions(phone, PASSWORD)));
        assertEquals("011", respCode(again));
        // 13800000000 is expected to exist on the server with PASSWORD already set, and its login
        // reply flags that password as the default.
        LoginResponse preset = reply(login("13800000000", PASSWORD));
        assertTrue(preset.isDefaultPw());
    }

    @Test
    public void wrongPasswordIsRefused() {
        String phone = TestSupport.signIn();
        Intent refused = login(phone, "654321");
        assertEquals(TaskController.EVENT_TASK_FAILED, event(refused));
        assertEquals("008", respCode(refused));
    }

    @Test
    public void codeIsValidOnlyAsSent() {
        String phone = "13700000001";
        assertEquals("1006", respCode(validate(phone, "123456")));
        assertEquals(TaskController.EVENT_TASK_SUCCEED, event(sendCode(phone)));
        // lastCode is a direct Java call on the server, so this line needs the in-process server
        // rather than one in another process.
        String code = TestSupport.server().lastCode(phone);
        // The wrong code is chosen so it cannot equal the sent one: "111111" when the code happens
        // to be "000000", else "000000".
        assertEquals("1008", respCode(validate(phone, code.equals("000000") ? "111111" : "000000")));
        assertEquals(TaskController.EVENT_TASK_SUCCEED, event(validate(phone, code)));
    }

    @Test
    public void userInfoIsReadAndModified() {
        TestSupport.signIn();
        assertEquals("", userInfo().getEmail());
        // The 2 passed here is the value getSex reads back below.
        Intent modified = await(TaskController.ACTION_MODIFY_USER_INFO,
                () -> controller.modifyUserInfo(context, 2, "rose@example.com"));
        assertEquals(TaskController.EVENT_TASK_SUCCEED, event(modified));
        GetUserInfoResponse info = userInfo();
        assertEquals(2, info.getSex());
        assertEquals("rose@example.com", info.getEmail());
    }

    @Test
    public void passwordIsModifiedOnlyWithTheOldOne() {
        String phone = TestSupport.signIn();
        assertEquals(TaskController.EVENT_TASK_FAILED, event(await(TaskController.ACTION_MODIFY_USER_PASSWD,
                () -> controller.modifyUserPasswd(context, "999999", "654321"))));
        // The failed attempt leaves the password unchanged, so PASSWORD still matches as the old
        // value in this second call.
        assertEquals(TaskController.EVENT_TASK_SUCCEED, event(await(TaskController.ACTION_MODIFY_USER_PASSWD,
                () -> controller.modifyUserPasswd(context, PASSWORD, "654321"))));
        assertEquals(TaskController.EVENT_TASK_SUCCEED, event(login(phone, "654321")));
    }

    @Test
    public void forgottenPasswordIsSetAfterAValidatedCode() {
        String phone = TestSupport.signIn();
        // 13700000002 has no account and gets "1011"; the signed-in phone without a validated code
        // gets "1006", the same code the unsent validation gave above.
        assertEquals("1011", respCode(setPassword("13700000002")));
        assertEquals("1006", respCode(setPassword(phone)));
        // Sending and then validating must both happen, in that order, before setUserPasswd
        // succeeds; their broadcasts are awaited but not checked.
        sendCode(phone);
        validate(phone, TestSupport.server().lastCode(phone));
        assertEquals(TaskController.EVENT_TASK_SUCCEED, event(setPassword(phone)));
        assertEquals(TaskController.EVENT_TASK_SUCCEED, event(login(phone, "654321")));
    }

    @Test
    public void afterLogoutTheStaleSessionAsksForRelogin() {
        TestSupport.signIn();
        assertEquals(TaskController.EVENT_TASK_SUCCEED,
                event(await(TaskController.ACTION_LOGOUT, () -> controller.logout(context))));
        // After logout, the next call that needs a session ends in a relogin broadcast, awaited
        // here with no event filter, and TaskController then reports itself logged out.
        await(TaskController.ACTION_RELOGIN_NEEDED, () -> controller.getUserInfo(context));
        assertFalse(controller.isLoggedIn());
    }

    @Test
    public void orderAnswersUnpaid() {
        TestSupport.signIn();
        assertEquals("1003", respCode(await(TaskController.ACTION_ORDER, () -> controller.order(context))));
        assertEquals(0, userInfo().getOrderType());
        // setPaid changes server state shared by all tests, so it is reset in finally even if the
        // assertion fails; the order placed while paid raises orderType from 0 to 1.
        TestSupport.server().setPaid(true);
        try {
            assertEquals(TaskController.EVENT_TASK_SUCCEED,
                    event(await(TaskController.ACTION_ORDER, () -> controller.order(context))));
        } finally {
            TestSupport.server().setPaid(false);
        }
        assertEquals(1, userInfo().getOrderType());
    }

    /**
     * All helpers take the first final broadcast with no event filter, so callers check the event
     * or respCode themselves.
     */
    private Intent login(String phone, String password) {
        return await(ACTION_LOGIN, () -> controller.login(context, phone, password));
    }

    private Intent sendCode(String phone) {
        return await(ACTION_SEND_VALIDCODE, () -> controller.sendValidCode(context, phone));
    }

    private Intent validate(String phone, String code) {
        return await(ACTION_VALID_VALIDCODE, () -> controller.validValidCode(context, phone, code));
    }

    private Intent setPassword(String phone) {
        // Always sets "654321", which the tests then log in with.
        return await(ACTION_SET_USER_PASSWD, () -> controller.setUserPasswd(context, phone, "654321"));
    }

    private GetUserInfoResponse userInfo() {
        // reply's type is inferred from the return type as GetUserInfoResponse.
        return reply(await(ACTION_GET_USER_INFO, () -> controller.getUserInfo(context)));
    }
}
