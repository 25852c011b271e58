/*
 * Robolectric tests of the account screens against the base class's server object. They cover the
 * profile sync on resume, the Settings switches and hint, logout with and without a server answer,
 * and the birthday prompt. Each test drives activities through ActivityController or performClick,
 * then checks preferences, views, started intents and the server's records.
 */
package com.daldafen.rewards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;

import com.daldafen.rewards.Sence.Activities.IntroActivity;
import com.daldafen.rewards.Sence.Activities.MainActivity;
import com.daldafen.rewards.Sence.Activities.SettingsActivity;
import com.daldafen.rewards.Sence.Misc.AppPreference;
import com.daldafen.rewards.Widgets.SwitchButton;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.Calendar;

/** The member's settings, birthday and profile. */
public class AccountTest extends RewardsTestBase {

    private static String hint(SettingsActivity settings) {
        return ((TextView) settings.findViewById(R.id.textHints)).getText().toString();
    }

    private static SwitchButton toggle(SettingsActivity settings, int id) {
        return settings.findViewById(id);
    }

    /** Main's resume syncs nickname, e-mail and thumb from the server; Settings shows them. */
    @Test
    public void settingsSyncOnResume() throws Exception {
        ActivityController<MainActivity> main = startMain();
        // The opt-out is set on the device and then checked on the server after the resume. The
        // session name is cleared, so getting back "Dana" shows that the resume fetched it again.
        AppPreference.storeOptOutMarketing(app, "Y");
        AppPreference.storeSessionUsername(app, null);
        // Pausing and resuming runs the resume path again on the same activity.
        main.pause().resume();
        waitFor("synced", () -> "Dana".equals(AppPreference.getSessionName(app)));
        assertEquals(DEMO_EMAIL, AppPreference.getSessionEmail(app));
        assertEquals("images/user/1.png", AppPreference.getSessionThumb(app));
        assertEquals("Y", server.user(DEMO_EMAIL).optOut);

        main.get().findViewById(R.id.ibSettings).performClick();
        Intent opened = nextStarted(main.get());
        assertEquals(SettingsActivity.class.getName(), opened.getComponent().getClassName());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, opened).setup().get();
        assertEquals("Dana", ((TextView) settings.findViewById(R.id.textProfileName)).getText().toString());
        ImageView thumb = settings.findViewById(R.id.ivProfileThumb);
        // The thumb arrives after the activity is set up, so the test polls until it sees a bitmap
        // 120 px wide.
        waitFor("thumb", () -> thumb.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) thumb.getDrawable()).getBitmap().getWidth() == 120);
    }

    /** The switches follow the device, the hint follows the switches, and logout signs out. */
    @Test
    public void settingsSwitchesAndLogout() throws Exception {
        logInDemo();
        // With Bluetooth LE present and switched on and GPS enabled, every switch starts checked
        // and the hint reads all open.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertTrue(toggle(settings, R.id.switchEnableBLE).isChecked());
        assertTrue(toggle(settings, R.id.switchEnableLocationSvr).isChecked());
        assertTrue(toggle(settings, R.id.switchEnableNotification).isChecked());
        assertEquals(settings.getString(R.string.SETTING_MSG_SETTING_ALL_OPEN), hint(settings));

        // The switch acts on the device: the adapter itself must be off afterwards, not only the
        // switch.
        toggle(settings, R.id.switchEnableBLE).performClick();
        assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
        assertFalse(toggle(settings, R.id.switchEnableBLE).isChecked());
        assertEquals(settings.getString(R.string.SETTING_MSG_SETTING_PARTIAL_OFF), hint(settings));
        assertEquals(Color.RED, ((TextView) settings.findViewById(R.id.textHints)).getCurrentTextColor());

        // With notifications also off, the hint puts the notification text before the partial-off
        // text.
        toggle(settings, R.id.switchEnableNotification).performClick();
        assertFalse(AppPreference.isEnabledPromotionMsg());
        assertEquals(settings.getString(R.string.SETTING_MSG_SETTING_NOTIFICATION_OFF)
                + settings.getString(R.string.SETTING_MSG_SETTING_PARTIAL_OFF), hint(settings));

        toggle(settings, R.id.switchEnableLocationSvr).performClick();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, nextStarted(settings).getAction());

        settings.findViewById(R.id.btnLogout).performClick();
        Intent intro = nextStarted(settings);
        assertEquals(IntroActivity.class.getName(), intro.getComponent().getClassName());
        // FLAG_ACTIVITY_CLEAR_TASK leaves Intro as the only activity in the task, so Back cannot
        // return to the signed-in screens.
        assertTrue((intro.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(settings.isFinishing());
        // The preferences are read back from storage before the checks.
        AppPreference.readPreference(app);
        assertFalse(AppPreference.isLogged());
        assertEquals("", AppPreference.ytUserID());
        // The server's side of the logout may finish after the screen has moved on, so the test
        // waits until no session is left.
        waitFor("logged out on the server", () -> server.sessions.isEmpty());
    }

    /** A logout the server never answers still signs out of Facebook and forgets the birthday answer. */
    @Test
    public void logoutWithoutAnAnswer() throws Exception {
        logInDemo();
        // A stored birthday answer and a Facebook token set up the state on the device that logout
        // must clear.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("NO_BIRTHDAY", "Y").commit();
        com.facebook.AccessToken.setCurrentAccessToken(new com.facebook.AccessToken("fb-token"));
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // As the test's description says, the logout then gets no answer. The Facebook token must
        // still be cleared, and the birthday answer must be set to an empty string.
        pointAtOtherServer(500, "{}", false);
        settings.findViewById(R.id.btnLogout).performClick();
        waitFor("signed out", () -> com.facebook.AccessToken.getCurrentAccessToken() == null
                && "".equals(PreferenceManager.getDefaultSharedPreferences(app).getString("NO_BIRTHDAY", null)));
    }

    /** Without Bluetooth LE the switch is off and disabled, and the hint says so. */
    @Test
    public void settingsWithoutBluetoothLe() throws Exception {
        logInDemo();
        // GPS is on but Bluetooth LE is not declared, so the hint reports that some features are
        // off.
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertFalse(toggle(settings, R.id.switchEnableBLE).isEnabled());
        assertFalse(toggle(settings, R.id.switchEnableBLE).isChecked());
        assertEquals(settings.getString(R.string.SETTING_MSG_SETTING_PARTIAL_OFF), hint(settings));
    }

    /**
     * Sets the open dialog's DatePicker to 2 January, yearsAgo years before this year, and
     * confirms it. Month 0 is January, since DatePicker counts months from zero.
     */
    private static void pickBirthday(int yearsAgo) {
        AlertDialog prompt = latestDialog();
        DatePicker picker = (DatePicker) shadowOf(prompt).getView();
        Calendar date = Calendar.getInstance();
        picker.updateDate(date.get(Calendar.YEAR) - yearsAgo, 0, 2);
        press(prompt, AlertDialog.BUTTON_POSITIVE);
    }

    /** A member without a birthday is asked for it; under 16 is refused, an adult date is saved. */
    @Test
    public void birthdayPrompt() throws Exception {
        IntroActivity intro = startIntro();
        loginWith(intro, "sam@rewards.example", "sam12345");
        waitFor("signed in", intro::isFinishing);
        // This account has no birthday, so sign-in stores NO_BIRTHDAY as Y, and Main must then
        // prompt for it.
        assertEquals("Y", PreferenceManager.getDefaultSharedPreferences(app).getString("NO_BIRTHDAY", ""));

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(main.getString(R.string.LOGON_TEXT_NOBIRTHDAY), alertMessage());
        // Ten years back is under 16, so the date is refused with the BDAY16 alert. Confirming
        // that alert asks for the birthday again.
        pickBirthday(10);
        assertEquals(main.getString(R.string.LOGON_TEXT_BDAY16), alertMessage());
        press(latestDialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(main.getString(R.string.LOGON_TEXT_NOBIRTHDAY), alertMessage());

        pickBirthday(30);
        waitFor("saved", () -> "N".equals(PreferenceManager.getDefaultSharedPreferences(app).getString("NO_BIRTHDAY", "")));
        // The server stores month/day/year, so 2 January thirty years back is 01/02 followed by
        // that year.
        String year = String.valueOf(Calendar.getInstance().get(Calendar.YEAR) - 30);
        assertEquals("01/02/" + year, server.user("sam@rewards.example").birthday);
    }
}
