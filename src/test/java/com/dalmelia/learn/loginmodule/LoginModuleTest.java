/*
 * Walks the login module through its screens against HttpStandIn and the accounts held in
 * AccountRoutes: login, a password reset with a server-sent code, the user centre's birthday and
 * avatar, and robot registration. Each screen is opened from the intent the previous step started.
 * Text is typed into its fields, and each click comes after a one-second idle. waitFor then polls
 * until the server's answer shows as a toast, a finished activity or changed preferences.
 * AccountRoutes is static, so a test that changes an account puts it back.
 */
package com.dalmelia.learn.loginmodule;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmelia.learn.loginmodule.utils.LoginUtils;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import standin.AccountRoutes;
import standin.HttpStandIn;

@RunWith(RobolectricTestRunner.class)
public class LoginModuleTest {
    /**
     * The mobile of an account in AccountRoutes.accounts, whose password the tests take to be
     * demo123.
     */
    private static final String DEMO = "13800138000";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        HttpStandIn.start(tmp.getRoot());
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 250 turns of 20 ms, about 5 seconds, each idling the main looper; the final assert
        // fails the test if the condition never came true.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    private static void click(Activity a, int id) {
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1)); // past NoDoubleClickListener's guard
        a.findViewById(id).performClick();
    }

    private static SharedPreferences prefs() {
        // Mode 0 is MODE_PRIVATE; the module writes regSource, user_id, mobile, token and birthday
        // to this file, as the tests read them back.
        return RuntimeEnvironment.getApplication().getSharedPreferences("prefone.txt", 0);
    }

    private LoginActivity openLogin() {
        Activity host = Robolectric.setupActivity(Activity.class);
        // Opening goes through LoginUtils from a host activity, so the real start-for-result
        // intent is used; the last argument, 10, is the result code a successful login later
        // returns.
        LoginUtils.gotoLoginActivity(host, "1", "1", "game", "1.0", 10);
        Intent started = shadowOf(host).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(LoginActivity.class, started).setup().get();
    }

    /**
     * Returns without waiting; callers wait on isFinishing themselves.
     */
    private LoginActivity login(String pwd) throws Exception {
        LoginActivity a = openLogin();
        type(a, R.id.et_phone_number, DEMO);
        type(a, R.id.et_pwd, pwd);
        click(a, R.id.btn_login);
        return a;
    }

    @Test
    public void loginWithWrongThenRightPassword() throws Exception {
        final LoginActivity a = openLogin();
        assertEquals("game", prefs().getString("regSource", ""));
        assertFalse(a.findViewById(R.id.btn_login).isEnabled());
        type(a, R.id.et_phone_number, DEMO);
        type(a, R.id.et_pwd, "wrong99");
        // The button is enabled only after both fields have been typed into.
        assertTrue(a.findViewById(R.id.btn_login).isEnabled());
        click(a, R.id.btn_login);
        waitFor(() -> "Wrong mobile number or password".equals(ShadowToast.getTextOfLatestToast()));
        // A refused login shows a toast and keeps the screen open for another try.
        assertFalse(a.isFinishing());

        type(a, R.id.et_pwd, "demo123");
        click(a, R.id.btn_login);
        waitFor(a::isFinishing);
        assertEquals(10, shadowOf(a).getResultCode());
        assertEquals("success", shadowOf(a).getResultIntent().getStringExtra("loginState"));
        assertEquals(1, prefs().getInt("user_id", 0));
        assertEquals(DEMO, prefs().getString("mobile", ""));
        // The stored token must be the one the server holds for this account.
        assertEquals(AccountRoutes.accounts.get(DEMO).token, prefs().getString("token", ""));
    }

    @Test
    public void forgotPasswordWithServerCode() throws Exception {
        LoginActivity login = openLogin();
        click(login, R.id.tv_forget_password);
        Intent started = shadowOf(login).getNextStartedActivity();
        final ForgetPasswordActivity a = Robolectric.buildActivity(ForgetPasswordActivity.class, started).setup().get();
        TextView getCode = a.findViewById(R.id.tv_get_verify_code);

        // a mobile that fails the rule: no code is asked for, submit refuses it
        AccountRoutes.lastCode = null;
        type(a, R.id.et_phone_number, "12345");
        type(a, R.id.et_verify_code, "1");
        type(a, R.id.et_new_pwd, "newpass1");
        click(a, R.id.tv_get_verify_code);
        click(a, R.id.btn_submit);
        // The invalid mobile is refused on submit, and asking for a code leaves the label
        // unchanged.
        assertEquals(a.getString(R.string.lm_constant_error_photo_number), ShadowToast.getTextOfLatestToast());
        assertEquals(a.getString(R.string.lm_get_verification_code), getCode.getText().toString());

        type(a, R.id.et_phone_number, DEMO);
        click(a, R.id.tv_get_verify_code);
        shadowOf(getMainLooper()).idle();
        assertTrue(getCode.getText().toString().endsWith(a.getString(R.string.lm_reset_send)));
        waitFor(() -> AccountRoutes.lastCode != null);

        type(a, R.id.et_verify_code, AccountRoutes.lastCode);
        click(a, R.id.btn_submit);
        waitFor(a::isFinishing);
        assertEquals("newpass1", AccountRoutes.accounts.get(DEMO).pwd);
        // AccountRoutes.accounts is static and shared by the other tests, which log in with
        // demo123, so the password is put back.
        AccountRoutes.accounts.get(DEMO).pwd = "demo123";
    }

    @Test
    public void userCentreBirthdayAndAvatar() throws Exception {
        waitFor(login("demo123")::isFinishing);
        // Built with no intent, the user centre reads the mobile that the login above saved in
        // preferences.
        UserCenterActivity a = Robolectric.buildActivity(UserCenterActivity.class).setup().get();
        assertEquals(DEMO, ((TextView) a.findViewById(R.id.tv_mobile)).getText().toString());

        click(a, R.id.tv_birthday);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based, so month 4 is May and the saved date is 1990-05-12.
        picker.updateDate(1990, 4, 12);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> "1990-05-12".equals(prefs().getString("birthday", "")));
        assertEquals("1990-05-12", AccountRoutes.accounts.get(DEMO).birthday);

        // The path is relative to the module directory the test runs in; it supplies a real PNG to
        // upload.
        final byte[] png = Files.readAllBytes(new File("src/main/res/mipmap/lm_mimaeyeopen.png").toPath());
        File image = tmp.newFile("me.png");
        Files.write(image.toPath(), png);
        type(a, R.id.et_avatar_path, image.getPath());
        click(a, R.id.btn_upload_avatar);
        waitFor(() -> "Avatar saved".equals(ShadowToast.getTextOfLatestToast()));
        // The server keeps the upload as avatar_1 in its data folder, and that file must hold
        // exactly the bytes sent.
        assertTrue(Arrays.equals(png, Files.readAllBytes(new File(HttpStandIn.dataDir, "avatar_1").toPath())));
        assertTrue(((ImageView) a.findViewById(R.id.iv_avatar)).getDrawable() != null);
    }

    @Test
    public void robotInfoReachesServer() throws Exception {
        waitFor(login("demo123")::isFinishing);
        LoginUtils.uploadRobotInfo(RuntimeEnvironment.getApplication(), "8", "SN0042");
        // The server lists each robot as type and serial joined by a space.
        waitFor(() -> AccountRoutes.accounts.get(DEMO).robots.contains("8 SN0042"));
    }
}
