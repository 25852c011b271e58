/*
 * Robolectric tests of getting and using points, where the merchant's answer arrives as a push,
 * and of the other push types. A test opens the points screen from Main's merchant page and builds
 * that screen from the captured intent. It then enters the shop code, waits for the pending page
 * and has the test server accept or cancel the ticket. The server's ticket change is fed back as a
 * push, which moves the screen to its thanks or failure page. Other tests fake the app being in
 * front, send push payloads and check the alerts, the notifications and what a tapped notification
 * opens.
 */
package com.daldafen.rewards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.daldafen.rewards.Sence.Activities.GetPointActivity;
import com.daldafen.rewards.Sence.Activities.MainActivity;
import com.daldafen.rewards.Sence.Activities.UsePointActivity;
import com.daldafen.rewards.Sence.Misc.AppPreference;
import com.google.android.gcm.GCMBaseIntentService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

/** Getting and using points with the merchant's answer as a push, and the other pushes. */
public class PointsPushTest extends RewardsTestBase {

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Main on Harbour Coffee's page; the page's button (rlGetPoints or rlUsePoints) opens the points screen. */
    private ShadowActivity.IntentForResult openPointsScreen(MainActivity main, int button) throws Exception {
        // Opens Harbour Coffee, which has 120 points and a rate of $10 for 5 points, on Main.
        click(main, "Harbour Coffee Quay");
        waitFor("merchant page", () -> shownText(main, "please contact Harbour Coffee"));
        main.findViewById(button).performClick();
        // The points screen is started for a result, and Robolectric only records the start. The
        // test waits for the record and returns it so the caller can build the screen from its
        // intent.
        waitFor("points screen", () -> shadowOf(main).peekNextStartedActivityForResult() != null);
        return shadowOf(main).getNextStartedActivityForResult();
    }

    private void enterCode(android.app.Activity screen, String code) {
        ((EditText) screen.findViewById(R.id.txtSecurityCode)).setText(code);
        screen.findViewById(R.id.btnCodeConfirm).performClick();
    }

    /** Code check, pending ticket, the merchant's acceptance, and the new total on the page. */
    @Test
    public void getPointsAccepted() throws Exception {
        MainActivity main = startMain().get();
        ShadowActivity.IntentForResult request = openPointsScreen(main, R.id.rlGetPoints);
        GetPointActivity screen = Robolectric.buildActivity(GetPointActivity.class, request.intent).setup().get();
        enterCode(screen, "1111");
        // The four-digit code brings the hint as an alert, and no ticket is sent.
        assertEquals(screen.getString(R.string.RADAR_USE_POINT_SECURITY_CODE_TEXT_HINT), alertMessage());

        enterCode(screen, "11111");
        waitFor("pending", () -> screen.findViewById(R.id.rlPendingPage).isShown());
        // Exactly one ticket exists at this point, so the first key is the one just created.
        String ticket = server.tickets.keySet().iterator().next();
        assertEquals("Request TK0001 was sent. Please wait for the shop to confirm.", text(screen, R.id.lblPendingMsg));

        // A $40 sale at $10 for 5 points earns 20. The server's change is delivered to the screen
        // as a push.
        push(server.acceptTicket(ticket, 40));
        waitFor("thanks", () -> screen.findViewById(R.id.rlThanksPage).isShown());
        assertEquals("Request TK0001 accepted: 0 points used, 20 points earned.", text(screen, R.id.lblMsg));
        screen.findViewById(R.id.btnReturn).performClick();
        assertTrue(screen.isFinishing());
        // The screen was built apart from Main, so its result is handed back by hand. Main then
        // refreshes the total to 120 + 20 = 140.
        shadowOf(main).receiveResult(request.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        waitFor("new total", () -> "140".equals(text(main, R.id.lblPoints)));
    }

    /** A wrong shop code gets the server's error code; a cancelled ticket the failure page. */
    @Test
    public void getPointsWrongCodeAndCancelled() throws Exception {
        MainActivity main = startMain().get();
        GetPointActivity screen = Robolectric.buildActivity(GetPointActivity.class,
                openPointsScreen(main, R.id.rlGetPoints).intent).setup().get();
        enterCode(screen, "99999");
        // The server's error code is shown in the alert, and the screen stays on the code page.
        waitFor("error", () -> "The request failed (error code E201).".equals(alertMessage()));
        assertTrue(screen.findViewById(R.id.rlSecurityCodePage).isShown());

        enterCode(screen, "11111");
        waitFor("pending", () -> screen.findViewById(R.id.rlPendingPage).isShown());
        push(server.cancelTicket(server.tickets.keySet().iterator().next()));
        waitFor("failure", () -> screen.findViewById(R.id.rlFailurePage).isShown());
        assertEquals("Request TK0001 was cancelled.", text(screen, R.id.lblFailureMsg));
        // A cancelled ticket leaves the server's balance at 120.
        assertEquals(120, server.points(DEMO_EMAIL, 101));
    }

    /** More points than held get the range alert; a valid amount goes through the code page. */
    @Test
    public void usePoints() throws Exception {
        MainActivity main = startMain().get();
        UsePointActivity screen = Robolectric.buildActivity(UsePointActivity.class,
                openPointsScreen(main, R.id.rlUsePoints).intent).setup().get();
        assertEquals("You have 120 points. How many do you want to use?", text(screen, R.id.lblDesc));
        ((EditText) screen.findViewById(R.id.txtPoints)).setText("500");
        screen.findViewById(R.id.btnConfirm).performClick();
        // 500 is more than the 120 points held, so the range alert shows and no code page opens.
        assertEquals("You can use up to 120 points.", alertMessage());
        latestDialog().dismiss();
        ((EditText) screen.findViewById(R.id.txtPoints)).setText("99999999999");
        screen.findViewById(R.id.btnConfirm).performClick();
        assertEquals("You can use up to 120 points.", alertMessage());

        ((EditText) screen.findViewById(R.id.txtPoints)).setText("100");
        screen.findViewById(R.id.btnConfirm).performClick();
        assertTrue(screen.findViewById(R.id.rlSecurityCodePage).isShown());
        enterCode(screen, "11111");
        waitFor("pending", () -> screen.findViewById(R.id.rlPendingPage).isShown());
        // 100 points used on a $10 sale that earns 5 leave 120 - 100 + 5 = 25 on the server.
        push(server.acceptTicket(server.tickets.keySet().iterator().next(), 10));
        waitFor("thanks", () -> screen.findViewById(R.id.rlThanksPage).isShown());
        assertEquals("Request TK0001 accepted: 100 points used, 5 points earned.", text(screen, R.id.lblMsg));
        assertEquals(25, server.points(DEMO_EMAIL, 101));
    }

    /**
     * Makes the given activity the top of a faked running task, so the push code sees the app as
     * in front.
     */
    private static void appInFront(Class<?> activity) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName("com.daldafen.rewards", activity.getName());
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getSystemService(ActivityManager.class)).setTasks(Collections.singletonList(task));
    }

    private Notification lastNotification() {
        // Every push notification checked here is read from id 0.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(0);
    }

    /** Registration reaches the server; a general message shows, and its notification opens Main with it. */
    @Test
    public void registrationAndGeneralMessage() throws Exception {
        ActivityController<MainActivity> controller = startMain();
        Intent registration = new Intent(GCMBaseIntentService.ACTION_REGISTRATION).putExtra("registration_id", "reg-42");
        // Runs the GCM intent service on a registration intent. The registration id must then
        // reach the server as the user's device id.
        Robolectric.buildIntentService(GCMIntentService.class, registration).create().handleIntent();
        waitFor("device id", () -> "reg-42".equals(server.user(DEMO_EMAIL).deviceId));

        appInFront(MainActivity.class);
        // The app is in front, so the general message shows as an alert, with <br> turned into a
        // newline.
        push(extras("type", "GM", "message", "Closed today<br>Open tomorrow"));
        waitFor("alert", () -> "Closed today\nOpen tomorrow".equals(alertMessage()));
        Notification notification = lastNotification();
        assertEquals("Closed today\nOpen tomorrow", shadowOf(notification).getContentText().toString());

        // The notification's intent is fed to the running Main as a new intent, and Main must show
        // the same message again.
        Intent tapped = shadowOf(notification.contentIntent).getSavedIntent();
        latestDialog().dismiss();
        controller.newIntent(tapped);
        assertEquals("Closed today\nOpen tomorrow", alertMessage());
    }

    /** A welcome push opens the merchant's page with its message; friend points likewise. */
    @Test
    public void welcomeAndFriendPushesOpenTheMerchant() throws Exception {
        MainActivity main = startMain().get();
        // A welcome push shows its message and also opens the merchant's page for bid 101.
        push(extras("type", "WM", "bid", "101", "business_name", "Harbour Coffee", "point", "120"));
        waitFor("welcome", () -> shownText(main, "You have 120 points at Harbour Coffee."));
        waitFor("merchant page", () -> shownText(main, "please contact Harbour Coffee"));
        main.findViewById(R.id.btnMessageTextMsgBack).performClick();
        assertFalse(main.findViewById(R.id.rlMessageTextMsg).isShown());

        push(extras("type", "EPF", "bid", "102", "business_name", "Green Leaf Salads", "npoint", "55", "friend", "Ann"));
        waitFor("friend", () -> shownText(main, "Ann earned you 55 points at Green Leaf Salads."));
    }

    /** With promotion messages off, campaign, welcome and friend pushes post no notification. */
    @Test
    public void promotionPushesRespectTheOptOut() throws Exception {
        startMain();
        appInFront(MainActivity.class);
        // Turns promotion messages off. Each of the three push types below must then post no
        // notification.
        AppPreference.storeSettingsValue(app, false);
        for (Map<String, String> payload : Arrays.asList(extras("type", "CM", "total", "2"),
                extras("type", "WM", "bid", "101", "business_name", "Harbour Coffee", "point", "1"),
                extras("type", "EPF", "bid", "101", "business_name", "Harbour Coffee", "npoint", "1", "friend", "Ann"))) {
            push(payload);
            // The payload's type is the assertion message, so a failure names the push type.
            assertNull(payload.get("type"), lastNotification());
        }
        AppPreference.storeSettingsValue(app, true);
        // With the setting back on, a campaign push notifies with its total.
        push(extras("type", "CM", "total", "2"));
        assertEquals("2 new campaigns for you.", shadowOf(lastNotification()).getContentText().toString());
    }

    /** A tapped "request accepted" notification opens Get points on its thanks page. */
    @Test
    public void acceptedNotificationOpensThanksPage() throws Exception {
        ActivityController<MainActivity> controller = startMain();
        appInFront(GetPointActivity.class);
        // The ticket id arrives long and is shown as TK0077 in the message below.
        push(extras("type", "RA", "obj_id", "TK00000077", "used", "0", "earned", "7"));
        Intent tapped = shadowOf(lastNotification().contentIntent).getSavedIntent();
        controller.newIntent(tapped);
        // Main starts Get points from the tapped intent, and that screen opens straight on the
        // thanks page.
        Intent points = nextStarted(controller.get());
        assertEquals(GetPointActivity.class.getName(), points.getComponent().getClassName());
        GetPointActivity screen = Robolectric.buildActivity(GetPointActivity.class, points).setup().get();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.rlThanksPage).getVisibility());
        assertEquals("Request TK0077 accepted: 0 points used, 7 points earned.", text(screen, R.id.lblMsg));
    }
}
