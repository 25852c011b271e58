/*
 * Base for the app's Robolectric tests. Before each test a fresh LoyaltyServer runs on a free
 * loopback port, its URL goes into the system property named by CommManager.SERVER_PROPERTY, and
 * the device is set online. After each test every server is stopped and the property is removed.
 * The app's callbacks run only when the main looper is advanced, so every helper that waits on a
 * server polls through waitFor. Further helpers swap in a server with one fixed answer, find and
 * tap views by text, press dialog buttons, deliver pushes, and set the location.
 */
package com.daldafen.rewards;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import android.widget.EditText;

import backend.LoyaltyServer;

import com.daldafen.rewards.Sence.Activities.IntroActivity;
import com.daldafen.rewards.Sence.Activities.MainActivity;
import com.daldafen.rewards.Sence.Activities.YTLoginActivity;
import com.daldafen.rewards.Sence.Misc.AppPreference;
import com.daldafen.rewards.Sence.Misc.Common;
import com.daldafen.rewards.Sence.Model.AppCacheManager;
import com.daldafen.rewards.Sence.ServerAPI.APIClient;
import com.daldafen.rewards.Sence.ServerAPI.CommManager;
import com.facebook.AccessToken;
import com.google.android.gcm.GCMBaseIntentService;
import com.loopj.android.http.AsyncHttpResponseHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Starts the backend stand-in for each test, points the app at it, and clears what the app keeps
 * in static fields between runs.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class RewardsTestBase {
    /**
     * A user that LoyaltyServer loads from its seed data; logInDemo and startMain depend on the
     * server accepting this pair.
     */
    protected static final String DEMO_EMAIL = "demo@rewards.example";
    protected static final String DEMO_PASSWORD = "demo1234";

    /**
     * Made anew in startServer for each test and stopped in stopServer; tests read and change its
     * users, cards and tickets directly.
     */
    protected LoyaltyServer server;
    protected Application app;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, so runs never clash over a fixed one; baseUrl
        // reads the chosen port back.
        server = LoyaltyServer.start(0);
        // The base URL, ending in a slash, goes into this property; pointAtOtherServer overwrites
        // it and stopServer removes it.
        System.setProperty(CommManager.SERVER_PROPERTY, server.baseUrl());
        app = RuntimeEnvironment.getApplication();
        // Robolectric keeps static fields from one test to the next in a run, so each singleton
        // here is cleared. The private ones are written by name through ReflectionHelpers, which
        // throws if a field is renamed.
        APIClient.sharedInstance = null;
        AccessToken.setCurrentAccessToken(null);
        ReflectionHelpers.setStaticField(AppCacheManager.class, "_sharedInstance", null);
        ReflectionHelpers.setStaticField(com.radiusnetworks.ibeacon.IBeaconManager.class, "instance", null);
        ReflectionHelpers.setStaticField(com.daldafen.rewards.Helpers.GoogleLogin.GoogleLoginHelper.class, "_sharedInstance", null);
        AppCacheManager.setContext(app);
        AppPreference.readPreference(app);
        Common.bSupportBLE = false;
        // Every test starts online with Bluetooth LE support off in Common; setOnline(false) takes
        // the device off the network.
        setOnline(true);
    }

    /** Connects or disconnects the device's networks; Common tells them apart by type name. */
    protected void setOnline(boolean online) {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        for (NetworkInfo info : cm.getAllNetworkInfo()) {
            // mTypeName is a private NetworkInfo field set by reflection: TYPE_WIFI networks
            // become "WIFI" and every other type becomes "MOBILE".
            ReflectionHelpers.setField(info, "mTypeName", info.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
            // Both flags follow the argument, so isConnected and isAvailable agree for each
            // network.
            shadowOf(info).setConnectionStatus(online);
            shadowOf(info).setAvailableStatus(online);
        }
    }

    @After
    public void stopServer() {
        server.stop();
        System.clearProperty(CommManager.SERVER_PROPERTY);
        // Each server is released first so its handler threads leave release.await(); stop(0) then
        // closes it without waiting for open exchanges.
        for (OtherServer other : otherServers) {
            other.release.countDown();
            other.http.stop(0);
        }
    }

    /** A second server on this machine that gives every request one fixed answer. */
    protected static class OtherServer {
        final HttpServer http;
        final CountDownLatch release;
        /**
         * Handler threads write these while the test thread reads them. requests rises when a
         * request arrives and answered only after its answer is closed, so equal counts mean no
         * request is still waiting.
         */
        final AtomicInteger requests = new AtomicInteger(), answered = new AtomicInteger();

        OtherServer(int status, byte[] body, boolean held) throws IOException {
            // A latch of count 0 makes await return at once, so an unheld server answers
            // immediately; a held one waits until the count drops from 1.
            release = new CountDownLatch(held ? 1 : 0);
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            // A cached pool gives each request its own thread, so several held requests can wait
            // on the latch together; on the default dispatcher thread, one held request would
            // stall all the others.
            http.setExecutor(Executors.newCachedThreadPool());
            http.createContext("/", exchange -> {
                requests.incrementAndGet();
                try {
                    release.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                // HttpServer reads a length of 0 as chunked output of no set size, so an empty
                // body simply ends when the exchange closes.
                exchange.sendResponseHeaders(status, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
                answered.incrementAndGet();
            });
            http.start();
        }

        String url() {
            return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
        }
    }

    /**
     * JUnit makes a new instance for each test method, so this list holds only the current test's
     * servers.
     */
    private final List<OtherServer> otherServers = new ArrayList<OtherServer>();

    /** Points the app at a server answering with this status and body, at once or, held, after its release. */
    protected OtherServer pointAtOtherServer(int status, String body, boolean held) throws IOException {
        OtherServer other = otherServer(status, body.getBytes(StandardCharsets.UTF_8), held);
        // Replaces the URL that startServer stored; LoyaltyServer keeps running and is still
        // stopped after the test.
        System.setProperty(CommManager.SERVER_PROPERTY, other.url());
        return other;
    }

    /**
     * Starts and registers a server without changing the app's URL; stopServer still stops it.
     */
    protected OtherServer otherServer(int status, byte[] body, boolean held) throws IOException {
        OtherServer other = new OtherServer(status, body, held);
        otherServers.add(other);
        return other;
    }

    /** Lets a held server answer, then runs the main looper a while for the answer to arrive. */
    protected void releaseAnswers(OtherServer other) throws Exception {
        other.release.countDown();
        // If no request has arrived yet, 0 equals 0 and this wait ends after one round.
        waitFor("answers", () -> other.answered.get() == other.requests.get());
        // Ten rounds of 50 ms looper time plus 20 ms real sleep (500 ms and 200 ms in all) give
        // the client's threads time to read each answer and the looper time to run what they post.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    /**
     * Runs the main looper, its clock going 50 ms a round, until the condition holds; fails after
     * ten seconds.
     */
    protected void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // idleFor moves Robolectric's clock ahead and runs every main-looper task that falls
            // due, delayed ones included; the deadline above is wall-clock time instead.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.call()) {
                return;
            }
            // The condition is checked before the deadline, so one that turns true in the last
            // round still passes; an exception thrown by the condition ends the wait at once.
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    protected void logInDemo() throws Exception {
        logIn(DEMO_EMAIL, DEMO_PASSWORD);
    }

    /** Signs the user in on the server and stores the login as IntroActivity does. */
    protected void logIn(String email, String password) throws Exception {
        // A one-element array, because the callback can't assign a local variable; the callback
        // sets it while waitFor runs the looper.
        final boolean[] done = {false};
        // Only onSuccess is overridden, so a failed request never sets done and the wait fails
        // after ten seconds. An ERR answer from LoyaltyServer arrives with status 200 and still
        // counts as done.
        CommManager.ytlogin(app, email, password, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String content) {
                done[0] = true;
            }
        });
        waitFor("login", () -> done[0]);
        AppPreference.storeYTCredential(app, email, password);
        AppPreference.storeLoginState(app, true, 4096);
    }

    /** MainActivity of the signed-in demo user, with its merchants list loaded. */
    protected ActivityController<MainActivity> startMain() throws Exception {
        logInDemo();
        return startMainSignedIn();
    }

    protected ActivityController<MainActivity> startMainSignedIn() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Waits for a merchant name from LoyaltyServer's seed data; if that name changes, every
        // test using this method times out.
        waitFor("merchants", () -> shownText(main.get(), "Harbour Coffee Quay"));
        return main;
    }

    /** Whether a shown view of the activity has this text. */
    protected static boolean shownText(Activity activity, String text) {
        // Starting at the decor view searches only this activity's window; dialogs have windows of
        // their own.
        return findText(activity.getWindow().getDecorView(), text) != null;
    }

    protected static TextView findText(View view, String text) {
        return findText(view, text, false);
    }

    /** The first shown TextView under the view whose text holds (or, exact, is) the text. */
    protected static TextView findText(View view, String text, boolean exact) {
        // An invisible or gone view hides its whole subtree from the search.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView) {
            String shown = ((TextView) view).getText().toString();
            // Without exact, contains("") is true, so an empty text matches the first visible
            // TextView found depth first.
            if (exact ? shown.equals(text) : shown.contains(text)) {
                return (TextView) view;
            }
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = findText(group.getChildAt(i), text, exact);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The message of the alert shown last, or null. */
    protected static String alertMessage() {
        // The cast throws if the latest dialog isn't an AlertDialog. getLatestDialog can return a
        // dismissed dialog, which the isShowing check filters out.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // An alert without a message gives the string "null", not null.
        return dialog == null || !dialog.isShowing() ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    protected static Intent nextStarted(Activity activity) {
        // The shadow consumes the intent, so each call gives the next started one, or null once
        // none is left.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Taps the shown view with exactly this text. */
    protected static void click(Activity activity, String text) {
        TextView view = findText(activity.getWindow().getDecorView(), text, true);
        assertTrue("no view shows " + text, view != null);
        // performClick calls the listener at once; anything the listener posts still needs waitFor
        // or an idle of the main looper.
        view.performClick();
    }

    /** Presses a button of the dialog and lets its click run. */
    protected static void press(AlertDialog dialog, int which) {
        // getButton gives null for a dialog that isn't shown or lacks that button, and this line
        // then throws.
        dialog.getButton(which).performClick();
        // AlertDialog delivers its button clicks through a handler on the main looper, so the
        // listener runs only during this idle.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens a points ticket for the signed-in user as Get/Use points does; returns its number. */
    protected String requestPoints(long businessId, String shopCode, int used) throws Exception {
        // Stays null until an answer comes. It becomes "" when the answer isn't JSON, or when
        // TICKET_NO is absent, as in an error answer.
        final String[] ticket = {null};
        // The ticket stays pending until LoyaltyServer.acceptTicket or cancelTicket is called with
        // the returned number.
        CommManager.getSencePoint(app, shopCode, used, businessId, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String content) {
                try {
                    ticket[0] = new org.json.JSONObject(content).optString("TICKET_NO");
                } catch (org.json.JSONException e) {
                    ticket[0] = "";
                }
            }
        });
        waitFor("ticket", () -> ticket[0] != null);
        return ticket[0];
    }

    /** Hands a push with these extras to GCMIntentService, as the GCM stand-in delivers it. */
    protected static void push(Map<String, String> extras) {
        Intent intent = new Intent(GCMBaseIntentService.ACTION_RECEIVE);
        for (Map.Entry<String, String> extra : extras.entrySet()) {
            intent.putExtra(extra.getKey(), extra.getValue());
        }
        // handleIntent runs the service's onHandleIntent on the test thread, so the push is
        // handled before the next line; the idle then runs what it posted.
        Robolectric.buildIntentService(GCMIntentService.class, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads alternating keys and values. An odd count throws ArrayIndexOutOfBoundsException on the
     * last key, and a repeated key keeps its last value at the place of its first.
     */
    protected static Map<String, String> extras(String... keysAndValues) {
        Map<String, String> map = new java.util.LinkedHashMap<String, String>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /** Signs in through YTLoginActivity, opened from the intro screen. */
    protected static void loginWith(IntroActivity intro, String email, String password) {
        // The sign-in button must start YTLoginActivity for a result; if it starts nothing,
        // request is null and the next line throws.
        intro.findViewById(R.id.lblSigninBtn).performClick();
        ShadowActivity.IntentForResult request = shadowOf(intro).getNextStartedActivityForResult();
        YTLoginActivity login = Robolectric.buildActivity(YTLoginActivity.class, request.intent).setup().get();
        ((EditText) login.findViewById(R.id.txtEmail)).setText(email);
        ((EditText) login.findViewById(R.id.txtPassword)).setText(password);
        login.findViewById(R.id.btnLogin).performClick();
        // The result is read right after the click, with no looper run in between, so only a
        // result set during the click reaches IntroActivity.
        shadowOf(intro).receiveResult(request.intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
    }

    protected IntroActivity startIntro() throws Exception {
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        // Common.fntBebasNeue isn't among the statics that startServer clears, so once an earlier
        // test has set it, this wait ends at once.
        waitFor("intro laid out", () -> Common.fntBebasNeue != null);
        return intro;
    }

    protected static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The device's last known GPS position. */
    protected void setLocation(double latitude, double longitude) {
        // Enables the GPS provider and sets what getLastKnownLocation returns for it; other
        // providers are left as they were.
        LocationManager lm = app.getSystemService(LocationManager.class);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }
}
