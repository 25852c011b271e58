/*
 * Checks the campaign screen and the campaign popup in Main. Tests open a campaign from Main's
 * promotion list, build CampaignActivity from the recorded intent, and drive it by passing links
 * to its WebViewClient. Claiming and sharing start a Facebook sign-in for result, which the tests
 * answer through ShadowActivity.receiveResult with a token, an error or a cancel. Because the
 * campaign screen is built on its own, its result code and intent are handed back to Main by hand
 * to check what Main shows next. The test server's users, points, shared list and campaigns are
 * read to check each step and changed to steer it.
 */
package com.daldafen.rewards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Intent;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.daldafen.rewards.Sence.Activities.CampaignActivity;
import com.daldafen.rewards.Sence.Activities.MainActivity;
import com.facebook.login.LoginManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** A campaign's page and the campaign popup. */
public class CampaignTest extends RewardsTestBase {

    /** The campaign screen as a tap on the promotion with this title opens it from Main. */
    private ShadowActivity.IntentForResult openCampaign(MainActivity main, String title) throws Exception {
        // Opens the Promotion list, waits for the title, taps it and returns the recorded request.
        // Callers use it both to build the campaign screen and to deliver that screen's result
        // back to Main.
        main.findViewById(R.id.btnPromotion).performClick();
        waitFor("campaigns", () -> shownText(main, title));
        click(main, title);
        return shadowOf(main).getNextStartedActivityForResult();
    }

    /**
     * Hands a link to the WebViewClient as a click in the page would. True means the app handled
     * it and the WebView will not load it, as for the campaign: links here; false leaves an
     * ordinary http link to the WebView.
     */
    private static boolean followLink(CampaignActivity campaign, String link) {
        WebView page = campaign.findViewById(R.id.campaignWebView);
        return shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, link);
    }

    /** Answers the Facebook stand-in's sign-in activity with a token. */
    private static void signInToFacebook(Activity activity) {
        // Takes the next started-for-result intent, checks that it is a login request, and answers
        // RESULT_OK with a token that the server later stores as the user's fbAccessToken.
        ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(LoginManager.ACTION_LOGIN, login.intent.getAction());
        shadowOf(activity).receiveResult(login.intent, Activity.RESULT_OK,
                new Intent().putExtra(LoginManager.EXTRA_TOKEN, "fb-publish-token"));
    }

    /** Claiming signs in to Facebook (again after a cancelled and a failed sign-in), claims on the server and opens the merchant with the new points. */
    @Test
    public void claimOpensMerchantWithPoints() throws Exception {
        MainActivity main = startMain().get();
        ShadowActivity.IntentForResult request = openCampaign(main, "Welcome coffee");
        CampaignActivity campaign = Robolectric.buildActivity(CampaignActivity.class, request.intent).setup().get();
        // Each claim shows the wait page first. A cancelled sign-in must hide it again.
        assertTrue(followLink(campaign, "campaign://claim"));
        assertTrue(campaign.findViewById(R.id.rlWaitServerPage).isShown());
        ShadowActivity.IntentForResult cancelled = shadowOf(campaign).getNextStartedActivityForResult();
        shadowOf(campaign).receiveResult(cancelled.intent, Activity.RESULT_CANCELED, null);
        assertFalse(campaign.findViewById(R.id.rlWaitServerPage).isShown());
        assertTrue(followLink(campaign, "campaign://claim"));
        ShadowActivity.IntentForResult failed = shadowOf(campaign).getNextStartedActivityForResult();
        // RESULT_OK with an error extra counts as a failed sign-in: the claim-error alert appears
        // and the wait page is hidden. The third attempt therefore starts from the same state as
        // the first.
        shadowOf(campaign).receiveResult(failed.intent, Activity.RESULT_OK, new Intent().putExtra(LoginManager.EXTRA_ERROR, "offline"));
        assertEquals(campaign.getString(R.string.CAMPAIGN_CLAIM_ERROR), alertMessage());
        assertFalse(campaign.findViewById(R.id.rlWaitServerPage).isShown());
        assertTrue(followLink(campaign, "campaign://claim"));
        signInToFacebook(campaign);
        // The screen finishes once the server has accepted the claim. By then the token is stored
        // on the user and the demo user's points read 150.
        waitFor("claimed", campaign::isFinishing);
        assertEquals("fb-publish-token", server.user(DEMO_EMAIL).fbAccessToken);
        assertEquals(150, server.points(DEMO_EMAIL, 101));

        // The campaign's result code and intent are given to Main together with Main's original
        // request intent. Main must then show the merchant page with the new total of 150.
        shadowOf(main).receiveResult(request.intent, shadowOf(campaign).getResultCode(), shadowOf(campaign).getResultIntent());
        waitFor("merchant page", () -> shownText(main, "please contact Harbour Coffee") && shownText(main, "150"));
    }

    /** A type 3 campaign without points ends on a thank-you message over the promotions. */
    @Test
    public void claimWithoutPointsThanks() throws Exception {
        // With no points to show, Main answers the same kind of result with a thanks alert, and
        // the title stays on Promotion.
        MainActivity main = startMain().get();
        ShadowActivity.IntentForResult request = openCampaign(main, "Thanks for reading");
        CampaignActivity campaign = Robolectric.buildActivity(CampaignActivity.class, request.intent).setup().get();
        followLink(campaign, "campaign://claim");
        signInToFacebook(campaign);
        waitFor("claimed", campaign::isFinishing);
        shadowOf(main).receiveResult(request.intent, shadowOf(campaign).getResultCode(), shadowOf(campaign).getResultIntent());
        waitFor("thanks", () -> shownText(main, main.getString(R.string.ALERT_THANKS_CONFIRMATION)));
        assertEquals("Promotion", ((android.widget.TextView) main.findViewById(R.id.lblTitle)).getText().toString());
    }

    /** The campaign's own page with the session cookie; share, copy link, Refresh and exit. */
    @Test
    public void shareCopyRefreshExit() throws Exception {
        // Pointing campaign 502's template at a page on the test server makes the screen load that
        // URL with fromApp=and appended as a query.
        server.campaigns.get(502L).put("template", server.baseUrl() + "campaign/502.html");
        MainActivity main = startMain().get();
        CampaignActivity campaign = Robolectric.buildActivity(CampaignActivity.class,
                openCampaign(main, "Bring a friend").intent).setup().get();
        WebView page = campaign.findViewById(R.id.campaignWebView);
        assertEquals(server.baseUrl() + "campaign/502.html?fromApp=and", shadowOf(page).getLastLoadedUrl());
        assertTrue(CookieManager.getInstance().getCookie("127.0.0.1").startsWith("SESSION="));
        // Sharing also goes through a Facebook sign-in. Success shows a message with the campaign
        // photo, whose bitmap is 120 pixels wide, and the server records the share as user id and
        // campaign id joined by a colon.
        followLink(campaign, "campaign://share");
        signInToFacebook(campaign);
        waitFor("shared", () -> campaign.findViewById(R.id.rlSuccessMsg).isShown());
        android.widget.ImageView photo = campaign.findViewById(R.id.ivPromptMsgBanner);
        waitFor("campaign photo", () -> ((android.graphics.drawable.BitmapDrawable) photo.getDrawable()).getBitmap().getWidth() == 120);
        assertTrue(server.shared.contains(server.user(DEMO_EMAIL).id + ":502"));
        campaign.findViewById(R.id.btnPromptMsgBack).performClick();
        assertFalse(campaign.findViewById(R.id.rlSuccessMsg).isShown());

        // The copied link ends in the session e-mail, so that e-mail is stored before the copy
        // link is followed.
        com.daldafen.rewards.Sence.Misc.AppPreference.storeSessionEmail(app, DEMO_EMAIL);
        assertTrue(followLink(campaign, "campaign://copy"));
        ClipboardManager clipboard = app.getSystemService(ClipboardManager.class);
        assertEquals("http://www.campaigns.example/#/campaign/502/" + DEMO_EMAIL,
                clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // Refresh reloads the same WebView instead of loading a new URL. An outside http link is
        // left for the WebView, and the exit link finishes the screen.
        campaign.findViewById(R.id.ibRefresh).performClick();
        assertEquals(1, shadowOf((WebView) campaign.findViewById(R.id.campaignWebView)).getReloadInvocations());
        assertFalse(followLink(campaign, "http://www.campaigns.example/other.html"));
        followLink(campaign, "campaign://exit");
        assertTrue(campaign.isFinishing());
    }

    /** Unread campaigns pop up when Main comes back: a cell opens its campaign, close hides, read ones stay away. */
    @Test
    public void campaignPopup() throws Exception {
        ActivityController<MainActivity> controller = startMain();
        MainActivity main = controller.get();
        main.findViewById(R.id.btnPromotion).performClick();
        // Visiting Promotion first loads the campaigns. The stop and restart after it is what
        // raises the popup for campaigns not yet read.
        waitFor("campaign photos loaded", () -> shownText(main, "Welcome coffee"));
        controller.pause().stop().restart().start().resume();
        waitFor("popup", () -> main.findViewById(R.id.rlNotificationPopup).isShown() && shownText(main, "More promotions"));
        // The third cell and More promotions are both shown, so the popup holds at least three
        // unread campaigns here.
        assertTrue(main.findViewById(R.id.campaignCell3).isShown());
        android.widget.ImageView thumb = main.findViewById(R.id.ivCampaignThumb1);
        waitFor("thumb", () -> thumb.getDrawable() instanceof android.graphics.drawable.BitmapDrawable
                && ((android.graphics.drawable.BitmapDrawable) thumb.getDrawable()).getBitmap() != null);

        // Tapping the first cell opens campaign 501 for result, with its id as a string extra.
        // After that More promotions is hidden, and close hides the whole popup.
        main.findViewById(R.id.campaignCell1).performClick();
        Intent opened = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(CampaignActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("501", opened.getStringExtra("Campaign_ID"));
        assertFalse(main.findViewById(R.id.campaignNotifMore).isShown());
        main.findViewById(R.id.campaignCloseBtn).performClick();
        assertFalse(main.findViewById(R.id.rlNotificationPopup).isShown());

        // Four copies of campaign 502 are added as ids 505 to 508. The toString round trip makes
        // each copy a new JSONObject, so setting its id leaves 502 unchanged.
        for (long id = 505; id <= 508; id++) {
            server.campaigns.put(id, new JSONObject(server.campaigns.get(502L).toString()).put("id", id));
        }
        controller.pause().stop().restart().start().resume();
        waitFor("new campaigns only", () -> main.findViewById(R.id.rlNotificationPopup).isShown() && shownText(main, "More promotions"));
        // Only the new copies appear now, all with 502's merchant, while campaigns already seen
        // stay out. Four new ones fill the three cells and leave More promotions shown.
        for (int id : new int[] {R.id.lblMerchant1, R.id.lblMerchant2, R.id.lblMerchant3}) {
            assertEquals("Green Leaf Salads", ((android.widget.TextView) main.findViewById(id)).getText().toString());
        }
        // More promotions closes the popup and switches Main to the Promotion list.
        main.findViewById(R.id.campaignNotifMore).performClick();
        waitFor("promotions", () -> shownText(main, "Welcome coffee") && !main.findViewById(R.id.rlNotificationPopup).isShown());
        assertEquals("Promotion", ((android.widget.TextView) main.findViewById(R.id.lblTitle)).getText().toString());
    }
}
