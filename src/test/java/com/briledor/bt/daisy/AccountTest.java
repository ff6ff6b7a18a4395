/*
 * Robolectric tests that drive the account screens against the backend that AppTestBase starts.
 * Each test types into real views and clicks, then idles the main looper until server replies,
 * toasts, the "login" preferences or started Activities show the result. Outcomes are checked both
 * in the app (preferences, texts, finishing Activities) and in the server's user rows through
 * userField. Passwords are compared as MD5 hex, the form the app saves and sends.
 */
package com.briledor.bt.daisy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.briledor.bt.daisy.actme.editInfoActivity;
import com.briledor.bt.daisy.actme.modifyPasswordActivity;
import com.briledor.bt.daisy.actme.webviewActivity;
import com.briledor.bt.daisy.util.screenUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.ThreadPoolExecutor;

/** Log in, register, reset and change the password, log out. */
public class AccountTest extends AppTestBase {

    /**
     * Uses the app's own encoder, so expected hashes match what the app stores and sends.
     */
    private static String md5(String s) {
        return new screenUtil().encodeByMD5(s);
    }

    /**
     * The "login" preferences in mode 0, where the app writes is_login, phone, password, user_id
     * and user_image.
     */
    private SharedPreferences prefs() {
        return app.getSharedPreferences("login", 0);
    }

    /** Types phone and password into fg_login and presses its button. */
    private void logIn(loginActivity login, String phone, String password) {
        // Only fills the fields and clicks; each caller waits for the asynchronous result itself.
        type(login, R.id.fg_login_phone, phone);
        type(login, R.id.fg_login_password, password);
        click(login, R.id.fg_login_button);
    }

    @Test
    public void loginFromTheMeTabShowsTheUser() throws Exception {
        MainActivity main = openMeTab();
        click(main, R.id.me_lay6);
        // next() checks the started Intent's target class before open launches it, so a wrong
        // target fails here.
        loginActivity login = open(loginActivity.class, next(loginActivity.class));
        logIn(login, "13800000001", "123456");
        // The reply arrives on a client thread and is handled on the main looper, which waitFor
        // idles until is_login becomes "yes".
        waitFor(() -> "yes".equals(prefs().getString("is_login", "")));
        assertEquals("1", prefs().getString("user_id", ""));
        assertEquals(MD5_123456, prefs().getString("password", ""));
        assertEquals("img/user1.png", prefs().getString("user_image", ""));
        Intent i = next(MainActivity.class);
        assertEquals("welcome", i.getStringExtra("from"));
        // A successful login starts MainActivity again with from=welcome and finishes both the old
        // MainActivity and the login screen.
        assertTrue(main.isFinishing() && login.isFinishing());

        MainActivity again = openMeTab(i);
        waitFor(() -> "李明".equals(text(again, R.id.me_name)));
        assertEquals("反馈", text(again, R.id.me_lay_6_text));
    }

    @Test
    public void leavingBeforeTheMeTabShowsItsReplyIsNoCrash() throws Exception {
        // Logs in through the preferences and a direct call rather than through the UI, so the
        // executor then holds only the Me tab's own calls.
        login("13800000001", MD5_123456);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        click(c.get(), R.id.main_lay_3);
        waitFor(() -> "李明".equals(text(c.get(), R.id.me_name)));
        waitForCalls();
        ThreadPoolExecutor calls = calls();
        // Counting completed tasks from this point lets the wait below tell when the calls made on
        // resume have finished.
        long done = calls.getCompletedTaskCount();
        View me = c.get().fgMe.getView();
        // Blanking the name makes the final check prove that the reply after resume wrote it
        // again.
        type(me, R.id.me_name, "");
        // the tab asks again on resume; its reply is in before the user leaves, and shown after
        c.pause().resume();
        // Waits off the looper, so the work the replies post stays queued until after the Activity
        // is destroyed.
        waitOffLooper(() -> calls.getCompletedTaskCount() >= done + 2 && calls.getActiveCount() == 0);
        c.pause().stop().destroy();
        // Running the queued reply handlers after destroy must not throw, and the detached view
        // still receives the name.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("李明", text(me, R.id.me_name));
    }

    @Test
    public void loginRefusesEmptyPhoneAndShowsTheServersMessage() throws Exception {
        loginActivity login = open(loginActivity.class);
        // An empty phone is refused on the device with a toast; the wrong password then reaches
        // the server, and its message is shown.
        click(login, R.id.fg_login_button);
        waitForToast("请填写手机号");
        logIn(login, "13800000001", "654321");
        waitForToast("密码错误");
        assertNotEquals("yes", prefs().getString("is_login", ""));
        assertFalse(login.isFinishing());
    }

    @Test
    public void registerWithCodeLogsIn() throws Exception {
        MainActivity main = open(MainActivity.class);
        loginActivity login = open(loginActivity.class);
        click(login, R.id.login_button_register);
        waitFor(() -> login.fg_register != null && login.fg_register.getView() != null);
        View v = login.fg_register.getView();

        click(v, R.id.fg_register_protocol);
        // The agreement link opens webviewActivity, and assertPage checks both the loaded URL and
        // the server page's text.
        webviewActivity agreement = open(webviewActivity.class, next(webviewActivity.class));
        assertEquals("帮拖用户协议", text(agreement, R.id.webview_title));
        assertPage(agreement, R.id.webview_wb, "/index.php/Home/Index/registerxy", "注册即表示您同意");

        // A number not yet in the server store, so this registration does not collide with users
        // from other tests.
        String phone = newPhone();
        type(v, R.id.fg_register_phone, phone);
        TextView send = (TextView) v.findViewById(R.id.fg_register_send_code);
        send.performClick();
        waitForToast("已发送验证码至手机");
        // After a code is sent, the button is disabled and shows a countdown.
        assertFalse(send.isEnabled());
        assertTrue(send.getText().toString().endsWith("秒后重发"));

        // Reads the code the backend issued for this phone.
        type(v, R.id.fg_register_code, server.code(phone));
        type(v, R.id.fg_register_password, "abc_123");
        type(v, R.id.fg_reigster_nickname, "新用户");
        click(v, R.id.fg_login_button);
        waitFor(() -> "yes".equals(prefs().getString("is_login", "")));
        assertEquals(phone, prefs().getString("phone", ""));
        next(MainActivity.class);
        assertTrue(main.isFinishing() && login.isFinishing());
        // The server row must hold the nickname and the MD5 of the chosen password.
        assertEquals("新用户", userField(phone, "user_nickname"));
        assertEquals(md5("abc_123"), userField(phone, "user_password"));
    }

    @Test
    public void registerRefusesUntickedAgreementAndWrongCode() throws Exception {
        loginActivity login = open(loginActivity.class);
        click(login, R.id.login_button_register);
        waitFor(() -> login.fg_register != null && login.fg_register.getView() != null);
        View v = login.fg_register.getView();
        type(v, R.id.fg_register_phone, newPhone());
        type(v, R.id.fg_register_code, "000000");
        type(v, R.id.fg_register_password, "abc_123");
        type(v, R.id.fg_reigster_nickname, "新用户");
        // The first click clears the agreement tick, so the submit is refused. The second click
        // sets it again, leaving the wrong code 000000 as the next refusal.
        click(v, R.id.fg_register_click);
        click(v, R.id.fg_login_button);
        waitForToast("请同意帮拖用户协议");
        click(v, R.id.fg_register_click);
        click(v, R.id.fg_login_button);
        waitForToast("验证码验证失败");
        assertNotEquals("yes", prefs().getString("is_login", ""));
    }

    @Test
    public void forgottenPasswordIsResetAndWorks() throws Exception {
        // newUser puts a user with password 123456 straight into the server store, without logging
        // the app in.
        String phone = newUser("忘记密码").get("user_phone");
        open(MainActivity.class);
        loginActivity login = open(loginActivity.class);
        click(login, R.id.fg_login_forget);
        forgetPasswordActivity f = open(forgetPasswordActivity.class, next(forgetPasswordActivity.class));
        type(f, R.id.forgetpass_phone, phone);
        click(f, R.id.forgetpass_send_code);
        waitForToast("已发送验证码至手机");
        type(f, R.id.forgetpass_code, server.code(phone));
        type(f, R.id.forgetpass_password, "newpass1");
        type(f, R.id.forgetpass_password_confirm, "newpass1");
        click(f, R.id.forgetpass_button);
        waitForToast("密码重置成功");
        assertTrue(f.isFinishing());

        // Reuses the login screen still open below to prove that the new password works.
        logIn(login, phone, "newpass1");
        waitFor(() -> "yes".equals(prefs().getString("is_login", "")));
    }

    @Test
    public void passwordIsChangedFromTheProfile() throws Exception {
        String phone = newLoggedInUser("改密码").get("user_phone");
        editInfoActivity e = open(editInfoActivity.class);
        click(e, R.id.edit_info_password_lay);
        modifyPasswordActivity m = open(modifyPasswordActivity.class, next(modifyPasswordActivity.class));
        type(m, R.id.modify_pass_edit_oldpass, "123456");
        // The hyphen is outside the allowed characters, so the change is refused before any call.
        type(m, R.id.modify_pass_edit_newpass, "abc-123");
        type(m, R.id.modify_pass_edit_newpass2, "abc-123");
        click(m, R.id.modify_password_submit);
        waitForToast("密码只能包含数字、英文字母和下划线");

        // Twenty characters, all letters, digits or underscore, which are accepted.
        String twenty = "abcdefghij_123456789";
        type(m, R.id.modify_pass_edit_newpass, twenty);
        type(m, R.id.modify_pass_edit_newpass2, twenty);
        click(m, R.id.modify_password_submit);
        waitForToast("密码修改成功");
        assertTrue(m.isFinishing());
        assertEquals(md5(twenty), userField(phone, "user_password"));
        // the app's silent re-login sends the saved password
        assertEquals(md5(twenty), prefs().getString("password", ""));
    }

    @Test
    public void logoutForgetsTheLoginAndMeAsksToLogIn() throws Exception {
        String phone = newLoggedInUser("退出").get("user_phone");
        MainActivity main = open(MainActivity.class);
        editInfoActivity e = open(editInfoActivity.class);
        // Waits until the profile reply fills in the phone, so logout acts on a loaded screen.
        waitFor(() -> phone.equals(text(e, R.id.edit_info_phone)));
        click(e, R.id.logout_button);
        waitFor(() -> "no".equals(prefs().getString("is_login", "")));
        Intent i = next(MainActivity.class);
        assertEquals("welcome", i.getStringExtra("from"));
        assertTrue(main.isFinishing() && e.isFinishing());
        // Calls the personal-info endpoint with the app's own client after logout; the reply must
        // contain 10001 and is shown as the failure message otherwise.
        String reply = app.getclient().newCall(new com.squareup.okhttp.Request.Builder()
                .url(app.URL + "/home/User/personalapi").build()).execute().body().string();
        assertTrue(reply, reply.contains("10001"));

        MainActivity fresh = openMeTab(i);
        // Lets any Me-tab request finish before reading the name shown when not logged in.
        waitForCalls();
        assertEquals("未登录", text(fresh, R.id.me_name));
    }
}
