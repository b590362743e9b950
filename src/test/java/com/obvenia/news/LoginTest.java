/*
 * Drives LoginActivity's login, register, reset-password and logout flows against the server,
 * reading the SMS and image codes that the server prints into serverOutput. Most tests first start
 * MyService and wait for a device id, since the login request needs it; the input-check test skips
 * that and expects the device error. Dialog and toast waits match exact message strings, and each
 * matched dialog is dismissed so the next wait needs a new one.
 */
package com.obvenia.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.obvenia.news.main.play.view.LoginActivity;
import com.obvenia.news.main.play.view.UserSettingsActivity;
import com.obvenia.news.prefs.AppPreferences;
import com.obvenia.news.util.UserSessionUtil;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends AppTestBase {
    private static final String PHONE = "13912345678";

    private LoginActivity openLogin() throws Exception {
        startService();
        // The service fetches a device id from the server; opening the screen only after the id is
        // stored keeps the device check from failing.
        waitUntil(() -> AppPreferences.getDeviceId() > 0);
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    private static void type(LoginActivity login, int id, String text) {
        ((EditText) login.findViewById(id)).setText(text);
    }

    private static void click(LoginActivity login, int id) {
        login.findViewById(id).performClick();
    }

    private static void waitForToast(LoginActivity login, int text) throws Exception {
        waitUntil(() -> login.getString(text).equals(ShadowToast.getTextOfLatestToast()));
    }

    private static void waitForDialog(LoginActivity login, int text) throws Exception {
        waitUntil(() -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            return dialog != null && dialog.isShowing()
                    && login.getString(text).equals(shadowOf(dialog).getMessage().toString());
        });
        // Dismissed so the next waitForDialog, which requires isShowing, cannot match this same
        // dialog again.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
    }

    /** Clicks the view and returns the code of this kind that the server then prints for the phone. */
    private String newCode(LoginActivity login, int id, String kind) throws Exception {
        // kind goes into the regex as it is, and SMS and image contain no special characters;
        // group 1 captures the digits.
        Pattern pattern = Pattern.compile(kind + " code for " + PHONE + ": (\\d+)");
        // Counting before the click skips codes printed earlier: with one SMS code already in the
        // log, before is 1, the wait ends when a second one appears, and index 1 is returned.
        int before = codes(pattern).size();
        click(login, id);
        waitUntil(() -> codes(pattern).size() > before);
        return codes(pattern).get(before);
    }

    private List<String> codes(Pattern pattern) {
        List<String> codes = new ArrayList<>();
        // Rescans a snapshot of the whole log on each call and collects every match in the order
        // it was printed.
        for (Matcher matcher = pattern.matcher(serverOutput.toString()); matcher.find(); ) {
            codes.add(matcher.group(1));
        }
        return codes;
    }

    private void register(LoginActivity login, String password) throws Exception {
        // Switches the screen to the register form, which must be shown before its fields are
        // filled.
        click(login, R.id.switchToRegisterText);
        type(login, R.id.registerPhoneEdit, PHONE);
        type(login, R.id.codeEdit, newCode(login, R.id.sendCodeText, "SMS"));
        type(login, R.id.registerPasswordEdit, password);
        click(login, R.id.registerText);
        waitForToast(login, R.string.register_success);
        // A successful registration brings the screen back to the login form, which callers then
        // use.
        assertEquals(View.VISIBLE, login.findViewById(R.id.loginLayout).getVisibility());
    }

    private void logIn(LoginActivity login, String password) throws Exception {
        type(login, R.id.loginPhoneEdit, PHONE);
        type(login, R.id.loginPasswordEdit, password);
        // Does not wait; each caller waits for the toast or dialog it expects.
        click(login, R.id.loginText);
    }

    @Test
    public void eachWrongEntryIsNamedBeforeAnythingIsSent() throws Exception {
        // Built without starting MyService, so no device id exists and the last entry, which
        // passes every input check, is refused with device_un_exist.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Each pair gets one check further than the one before: an empty phone, a ten-digit
        // number, the valid phone with no password, a five-character password, then a
        // six-character one.
        String[][] entries = {{"", ""}, {"2391234567", ""}, {PHONE, ""}, {PHONE, "12345"}, {PHONE, "123456"}};
        int[] messages = {R.string.input_phone_hint, R.string.input_phone_error, R.string.input_password_hint,
                R.string.password_length_error, R.string.device_un_exist};
        for (int i = 0; i < entries.length; i++) {
            type(login, R.id.loginPhoneEdit, entries[i][0]);
            type(login, R.id.loginPasswordEdit, entries[i][1]);
            click(login, R.id.loginText);
            assertEquals(login.getString(messages[i]), ShadowToast.getTextOfLatestToast());
        }
        // None of the entries may reach the server's login path.
        assertFalse(serverOutput.toString().contains("/login"));
    }

    @Test
    public void aWrongPasswordAsksForAnImageCodeAndThenLoginSucceeds() throws Exception {
        LoginActivity login = openLogin();
        logIn(login, "secret1");
        // The phone is not registered yet, so the first login attempt is refused as an unknown
        // user.
        waitForDialog(login, R.string.user_error_un_exist);
        register(login, "secret1");

        logIn(login, "wrong-password");
        waitForDialog(login, R.string.password_error);
        // A second click with the same wrong password makes the server require an image code.
        click(login, R.id.loginText);
        waitForDialog(login, R.string.need_image_code);
        assertEquals(View.VISIBLE, login.findViewById(R.id.imageVerifyLayout).getVisibility());
        // Waits until the server has printed an image code, so one exists before the wrong guess
        // is sent.
        waitUntil(() -> serverOutput.toString().contains("image code for " + PHONE));
        type(login, R.id.imageCodeEdit, "wrong");
        click(login, R.id.loginText);
        waitForDialog(login, R.string.image_code_error);

        // Clicking the image asks for a fresh code, and newCode returns that one rather than the
        // first.
        type(login, R.id.imageCodeEdit, newCode(login, R.id.verifyImg, "image"));
        type(login, R.id.loginPasswordEdit, "secret1");
        click(login, R.id.loginText);
        waitForToast(login, R.string.login_success);
        assertTrue(UserSessionUtil.isLoggedIn());
        assertEquals(PHONE, AppPreferences.getCurrentUser());
        // The stored password must differ from the plain text that was typed.
        assertNotEquals("secret1", AppPreferences.getUserPassword());
        waitUntil(login::isFinishing);
    }

    @Test
    public void editingThePhoneLeavesNoTimerBehindAClosedScreen() throws Exception {
        // The controller is kept so the screen can be paused, stopped and destroyed later.
        ActivityController<LoginActivity> screen = Robolectric.buildActivity(LoginActivity.class).setup();
        // Three edits of the phone field lead to the request that the server logs as
        // need_verify_code.
        for (int i = 0; i < 3; i++) {
            type(screen.get(), R.id.loginPhoneEdit, PHONE);
        }
        waitUntil(() -> serverOutput.toString().contains("need_verify_code"));
        screen.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric reports Duration.ZERO when nothing is left scheduled on the main looper, so
        // no delayed task of the destroyed screen may remain.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void registerNeedsTheSmsCodeAndAPhoneNotYetRegistered() throws Exception {
        LoginActivity login = openLogin();
        click(login, R.id.switchToRegisterText);
        type(login, R.id.registerPhoneEdit, PHONE);
        String code = newCode(login, R.id.sendCodeText, "SMS");
        // A second screen asks for a code for the same phone right after the first one, and the
        // server refuses it as too frequent.
        LoginActivity reopened = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(reopened, R.id.switchToRegisterText);
        type(reopened, R.id.registerPhoneEdit, PHONE);
        click(reopened, R.id.sendCodeText);
        waitForDialog(reopened, R.string.code_error_request_frequent);

        // A six-digit code sure to differ from the real one: 000000, unless that is the code, then
        // 111111.
        type(login, R.id.codeEdit, "000000".equals(code) ? "111111" : "000000");
        type(login, R.id.registerPasswordEdit, "secret1");
        click(login, R.id.registerText);
        waitForDialog(login, R.string.code_error);
        type(login, R.id.codeEdit, code);
        click(login, R.id.registerText);
        waitForToast(login, R.string.register_success);

        // Once the phone is registered, asking for a register code for it is refused.
        click(reopened, R.id.sendCodeText);
        waitForDialog(reopened, R.string.code_error_phone_exist);
    }

    @Test
    public void aPasswordIsResetWithAnSmsCode() throws Exception {
        LoginActivity login = openLogin();
        register(login, "secret1");
        click(login, R.id.modifyPasswordText);
        type(login, R.id.modifyPhoneEdit, PHONE);
        // The reset form has its own code button, and its SMS code matches the same pattern as
        // registration codes.
        type(login, R.id.modifyCodeEdit, newCode(login, R.id.sendModifyCodeText, "SMS"));
        type(login, R.id.modifyPasswordEdit, "secret2");
        click(login, R.id.modifySubmitText);
        waitForToast(login, R.string.modify_password_success);

        // Logging in with the new password shows that the change reached the server.
        logIn(login, "secret2");
        waitForToast(login, R.string.login_success);
    }

    @Test
    public void logoutEndsTheSession() throws Exception {
        LoginActivity login = openLogin();
        register(login, "secret1");
        logIn(login, "secret1");
        waitForToast(login, R.string.login_success);

        UserSettingsActivity settings = Robolectric.buildActivity(UserSettingsActivity.class).setup().get();
        TextView operation = settings.findViewById(R.id.operationText);
        // While a user is logged in, the operation row shows the phone number and acts as the
        // logout button.
        assertEquals(PHONE, operation.getText().toString());
        operation.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> settings.getString(R.string.login_out_success).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(settings.getString(R.string.login), operation.getText().toString());
        // After logout the current user falls back to temp_user and the row offers login again.
        assertEquals("temp_user", AppPreferences.getCurrentUser());
    }
}
