/*
 * Exercises IntroActivity and the sign-in screens: the intro pager and its indicators, the
 * marketing opt-out, the Terms and Policy pages, e-mail login, stored login, forgot password,
 * registration, and Facebook and Google sign-in. Each path is driven through real views and
 * dialogs, and results for started activities are delivered by hand through ShadowActivity. Each
 * path is checked on the next started activity, on AppPreference values, or on the test server's
 * users and sessions. Google sign-in depends on the accounts and auth tokens placed in
 * Robolectric's AccountManager before the button is tapped.
 */
package com.daldafen.rewards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;

import com.daldafen.rewards.Helpers.GoogleLogin.GoogleLoginHelper;
import com.daldafen.rewards.Sence.Activities.IntroActivity;
import com.daldafen.rewards.Sence.Activities.MainActivity;
import com.daldafen.rewards.Sence.Activities.PolicyActivity;
import com.daldafen.rewards.Sence.Activities.TermsOfUseActivity;
import com.daldafen.rewards.Sence.Activities.YTLoginActivity;
import com.daldafen.rewards.Sence.Activities.YTRegistrationActivity;
import com.daldafen.rewards.Sence.Misc.AppPreference;
import com.daldafen.rewards.Widgets.HorizontalPager;
import com.facebook.login.LoginManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** The intro screen and every way to sign in. */
public class IntroLoginTest extends RewardsTestBase {

    /**
     * Sends a down, a move at the midpoint and an up at y = 300 within 20 ms. From 600 to 100 the
     * finger travels 500 pixels left, which moves the pager forward one page; 100 to 600 moves it
     * back.
     */
    private static void swipe(HorizontalPager pager, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 300, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 300, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, 300, 0));
    }

    /**
     * Returns the drawable resource the indicator image was created from, so selected and
     * unselected indicators can be told apart without comparing bitmaps.
     */
    private static int indicator(Activity activity, int id) {
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** The pager, its indicators, the opt-out box, and the Terms and Policy pages. */
    @Test
    public void introPagesOptOutAndLegalPages() throws Exception {
        IntroActivity intro = startIntro();
        HorizontalPager pager = intro.findViewById(R.id.horizontalPager);
        // One forward swipe selects indicator 2. Two more still leave indicator 3 selected, and
        // one swipe back selects 2, so forward swipes stop at the third page.
        swipe(pager, 600, 100);
        assertEquals(R.drawable.indicator_sel, indicator(intro, R.id.ivIndicator2));
        assertEquals(R.drawable.indicator_unsel, indicator(intro, R.id.ivIndicator1));
        swipe(pager, 600, 100);
        swipe(pager, 600, 100);
        assertEquals(R.drawable.indicator_sel, indicator(intro, R.id.ivIndicator3));
        swipe(pager, 100, 600);
        assertEquals(R.drawable.indicator_sel, indicator(intro, R.id.ivIndicator2));

        // Each tap on the opt-out box stores its new state at once: Y when checked, N when
        // cleared.
        intro.findViewById(R.id.checkBoxMarketOptOut).performClick();
        assertEquals("Y", AppPreference.getOptOutMarketing(app));
        intro.findViewById(R.id.checkBoxMarketOptOut).performClick();
        assertEquals("N", AppPreference.getOptOutMarketing(app));

        // Terms and Policy each open a page that loads a fixed URL into its WebView and finishes
        // on Back.
        intro.findViewById(R.id.lblTermsBtn).performClick();
        Intent terms = nextStarted(intro);
        assertEquals(TermsOfUseActivity.class.getName(), terms.getComponent().getClassName());
        Activity termsPage = Robolectric.buildActivity(TermsOfUseActivity.class, terms).setup().get();
        assertEquals("http://app-host.example/terms.html", shadowOf((WebView) termsPage.findViewById(R.id.webView)).getLastLoadedUrl());
        termsPage.findViewById(R.id.ibBack).performClick();
        assertTrue(termsPage.isFinishing());

        intro.findViewById(R.id.lblPolicyBtn).performClick();
        Intent policy = nextStarted(intro);
        Activity policyPage = Robolectric.buildActivity(PolicyActivity.class, policy).setup().get();
        assertEquals("http://rewards-app.example/policy.html", shadowOf((WebView) policyPage.findViewById(R.id.webView)).getLastLoadedUrl());
        policyPage.findViewById(R.id.ibBack).performClick();
        assertTrue(policyPage.isFinishing());
    }

    /** E-mail login opens Main and stores the login. */
    @Test
    public void emailLoginOpensMain() throws Exception {
        IntroActivity intro = startIntro();
        // A successful login finishes Intro and starts Main. The stored login is reloaded with
        // readPreference before it is checked.
        loginWith(intro, DEMO_EMAIL, DEMO_PASSWORD);
        waitFor("main", intro::isFinishing);
        assertEquals(MainActivity.class.getName(), nextStarted(intro).getComponent().getClassName());
        AppPreference.readPreference(app);
        assertTrue(AppPreference.isLogged());
        assertEquals(DEMO_EMAIL, AppPreference.ytUserID());
    }

    /** An empty field stops at the form; a wrong password shows the server's message. */
    @Test
    public void emptyFieldAndWrongPasswordAreRefused() throws Exception {
        // With the e-mail filled but the password empty, the form shows the mandatory-field alert
        // and the screen stays open.
        YTLoginActivity login = Robolectric.buildActivity(YTLoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.txtEmail)).setText(DEMO_EMAIL);
        login.findViewById(R.id.btnLogin).performClick();
        assertFalse(login.isFinishing());
        assertEquals(login.getString(R.string.LOGON_ERR_MANDATORY_FIELD), alertMessage());

        IntroActivity intro = startIntro();
        // A wrong password shows the server's own message, and the sign-in button is enabled again
        // for another try.
        loginWith(intro, DEMO_EMAIL, "not-the-password");
        waitFor("refusal", () -> "Wrong e-mail or password.".equals(alertMessage()));
        assertFalse(intro.isFinishing());
        assertTrue(intro.findViewById(R.id.lblSigninBtn).isEnabled());
    }

    /** Stored credentials sign in again at the next start. */
    @Test
    public void storedLoginSignsInAgain() throws Exception {
        // Credentials and a logged-in state are stored before Intro starts, so Intro signs in by
        // itself and the server must hold a session for the demo user.
        AppPreference.storeYTCredential(app, DEMO_EMAIL, DEMO_PASSWORD);
        AppPreference.storeLoginState(app, true, 4096);
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        waitFor("main", intro::isFinishing);
        assertEquals(MainActivity.class.getName(), nextStarted(intro).getComponent().getClassName());
        assertTrue(server.sessions.containsValue(server.user(DEMO_EMAIL)));
    }

    /** The forgot-password dialog: cancelled, empty, unknown and known e-mail. */
    @Test
    public void forgotPassword() throws Exception {
        YTLoginActivity login = Robolectric.buildActivity(YTLoginActivity.class).setup().get();
        login.findViewById(R.id.lblForgotPwd).performClick();
        // Cancelling the dialog must re-enable the forgot-password link. The looper is idled first
        // so the cancel gets handled.
        latestDialog().cancel();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(login.findViewById(R.id.lblForgotPwd).isEnabled());

        login.findViewById(R.id.lblForgotPwd).performClick();
        AlertDialog dialog = latestDialog();
        // In this dialog the negative button submits. With the field empty, the mandatory-field
        // alert appears.
        press(dialog, AlertDialog.BUTTON_NEGATIVE);
        assertEquals(login.getString(R.string.LOGON_ERR_MANDATORY_FIELD), alertMessage());

        login.findViewById(R.id.lblForgotPwd).performClick();
        dialog = latestDialog();
        ((EditText) dialog.findViewById(R.id.txtEmail)).setText("nobody@rewards.example");
        press(dialog, AlertDialog.BUTTON_NEGATIVE);
        waitFor("failure", () -> login.getString(R.string.LOGON_TEXT_FORGETPWD_FAILURE).equals(alertMessage()));

        login.findViewById(R.id.lblForgotPwd).performClick();
        dialog = latestDialog();
        ((EditText) dialog.findViewById(R.id.txtEmail)).setText(DEMO_EMAIL);
        press(dialog, AlertDialog.BUTTON_NEGATIVE);
        waitFor("success", () -> login.getString(R.string.LOGON_TEXT_FORGETPWD_SUCCESS).equals(alertMessage()));
        press(latestDialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(IntroActivity.class.getName(), nextStarted(login).getComponent().getClassName());
        assertTrue(login.isFinishing());
    }

    /**
     * Fills first and last name, e-mail and password, then presses Register. Register asks for the
     * password again in a dialog, which confirmPassword answers.
     */
    private static void fillRegistration(Activity form, String email, String password) {
        ((EditText) form.findViewById(R.id.txtFirstname)).setText("Ann");
        ((EditText) form.findViewById(R.id.txtLastname)).setText("Lee");
        ((EditText) form.findViewById(R.id.txtEmail)).setText(email);
        ((EditText) form.findViewById(R.id.txtPassword)).setText(password);
        form.findViewById(R.id.btnRegister).performClick();
    }

    /**
     * Types the repeated password and submits with the negative button, as in the forgot-password
     * dialog.
     */
    private static void confirmPassword(String password) {
        AlertDialog dialog = latestDialog();
        ((EditText) dialog.findViewById(R.id.txtPwd)).setText(password);
        press(dialog, AlertDialog.BUTTON_NEGATIVE);
    }

    /** Registration refuses a wrong confirmation and a taken e-mail; a new account signs in. */
    @Test
    public void registerThenSignIn() throws Exception {
        YTRegistrationActivity form = Robolectric.buildActivity(YTRegistrationActivity.class).setup().get();
        fillRegistration(form, "ann@rewards.example", "secret1");
        // secret2 does not match secret1, so the form alerts and no user is created on the server.
        confirmPassword("secret2");
        assertEquals(form.getString(R.string.LOGON_ERR_CONFIRM_PWD_NOT_MATCH), alertMessage());
        assertNull(server.user("ann@rewards.example"));

        // The demo e-mail is already taken, so the server's message is shown. The new address then
        // registers, and the stored name joins first and last name with a space.
        fillRegistration(form, DEMO_EMAIL, "secret1");
        confirmPassword("secret1");
        waitFor("taken", () -> "This e-mail is already registered.".equals(alertMessage()));

        fillRegistration(form, "ann@rewards.example", "secret1");
        confirmPassword("secret1");
        waitFor("registered", () -> form.getString(R.string.LOGON_TEXT_REG_SUCCESS).equals(alertMessage()));
        assertEquals("Ann Lee", server.user("ann@rewards.example").name);
        // Confirming the success alert starts Intro, where the new account then signs in with its
        // password.
        press(latestDialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(IntroActivity.class.getName(), nextStarted(form).getComponent().getClassName());

        IntroActivity intro = startIntro();
        loginWith(intro, "ann@rewards.example", "secret1");
        waitFor("main", intro::isFinishing);
        assertEquals(MainActivity.class.getName(), nextStarted(intro).getComponent().getClassName());
    }

    /** Facebook sign-in; the server knows no e-mail, so the app asks for one. */
    @Test
    public void facebookLoginAsksForEmail() throws Exception {
        IntroActivity intro = startIntro();
        // The button stays disabled while the Facebook request is pending. The answer carries a
        // token whose account has no e-mail on the server, so the app asks for one.
        intro.findViewById(R.id.btnFacebook).performClick();
        assertFalse(intro.findViewById(R.id.btnFacebook).isEnabled());
        ShadowActivity.IntentForResult request = shadowOf(intro).getNextStartedActivityForResult();
        assertEquals(LoginManager.ACTION_LOGIN, request.intent.getAction());
        shadowOf(intro).receiveResult(request.intent, Activity.RESULT_OK,
                new Intent().putExtra(LoginManager.EXTRA_TOKEN, "fb-token-ann"));
        waitFor("e-mail prompt", () -> intro.getString(R.string.LOGON_TEXT_NOEMAIL).equals(alertMessage()));

        AlertDialog prompt = latestDialog();
        ((EditText) shadowOf(prompt).getView()).setText("not an e-mail");
        press(prompt, AlertDialog.BUTTON_POSITIVE);
        assertEquals(intro.getString(R.string.NO_EMAIL_FORMAT_ERR_MSG), alertMessage());

        // A second tap runs the sign-in again and must show a new prompt, not the old dialog. A
        // valid address then finishes Intro; the server stores the token with an fb: prefix, while
        // the app keeps the bare token.
        intro.findViewById(R.id.btnFacebook).performClick();
        waitFor("e-mail prompt again", () -> latestDialog() != prompt
                && intro.getString(R.string.LOGON_TEXT_NOEMAIL).equals(alertMessage()));
        AlertDialog second = latestDialog();
        ((EditText) shadowOf(second).getView()).setText("ann.fb@rewards.example");
        press(second, AlertDialog.BUTTON_POSITIVE);
        waitFor("main", intro::isFinishing);
        assertEquals(MainActivity.class.getName(), nextStarted(intro).getComponent().getClassName());
        assertEquals("fb:fb-token-ann", server.user("ann.fb@rewards.example").socialToken);
        assertEquals("fb-token-ann", AppPreference.fbToken());
    }

    /** One Google account is confirmed and signs in with its token. */
    @Test
    public void googleLoginWithOneAccount() throws Exception {
        // The token is registered under the exact scope string the app requests, so AccountManager
        // can return it. With one account, the app only asks to confirm it.
        Account account = new Account("dana@gmail.example", "com.google");
        shadowOf(AccountManager.get(app)).addAuthenticator("com.google");
        shadowOf(AccountManager.get(app)).addAccount(account);
        AccountManager.get(app).setAuthToken(account,
                "oauth2:https://www.googleapis.com/auth/userinfo.profile https://www.googleapis.com/auth/userinfo.email http://www.google.com/m8/feeds/",
                "gp-demo-token");
        IntroActivity intro = startIntro();
        intro.findViewById(R.id.btnGoogle).performClick();
        press(latestDialog(), AlertDialog.BUTTON_POSITIVE);
        waitFor("main", intro::isFinishing);
        assertEquals(MainActivity.class.getName(), nextStarted(intro).getComponent().getClassName());
        // The server links the token to a session for the demo user, and the app stores the Google
        // token.
        assertTrue(server.sessions.containsValue(server.user(DEMO_EMAIL)));
        assertEquals("gp-demo-token", AppPreference.googleAccessToken());
    }

    /** Several accounts bring the picker, also when the saved one is gone; cancelling it gives the buttons back. */
    @Test
    public void googleAccountPickerCancel() throws Exception {
        // Two accounts and no saved choice make the app show the account picker fragment. The
        // Google button stays disabled until the picker is cancelled.
        shadowOf(AccountManager.get(app)).addAccount(new Account("ann@gmail.example", "com.google"));
        shadowOf(AccountManager.get(app)).addAccount(new Account("bob@gmail.example", "com.google"));
        IntroActivity intro = startIntro();
        intro.findViewById(R.id.btnGoogle).performClick();
        waitFor("picker", () -> intro.getSupportFragmentManager().findFragmentByTag("AccountSelectionFragment") != null);
        assertFalse(intro.findViewById(R.id.btnGoogle).isEnabled());
        DialogFragment picker = (DialogFragment) intro.getSupportFragmentManager().findFragmentByTag("AccountSelectionFragment");
        picker.getDialog().cancel();
        waitFor("buttons back", () -> intro.findViewById(R.id.btnGoogle).isEnabled());

        // A saved account name that matches none of the accounts must bring the picker back as a
        // new fragment instance.
        AppPreference.storeGoogleAccountNameAndToken(app, "gone@gmail.example", null);
        intro.findViewById(R.id.btnGoogle).performClick();
        waitFor("picker again", () -> intro.getSupportFragmentManager().findFragmentByTag("AccountSelectionFragment") != null
                && intro.getSupportFragmentManager().findFragmentByTag("AccountSelectionFragment") != picker);
    }
}
