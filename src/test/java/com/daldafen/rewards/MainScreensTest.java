/*
 * Robolectric tests that start MainActivity against the base class's test server and drive its
 * tabs as a user would: the merchant list with search, the card carousel, the rewards map,
 * promotions, the merchant page with its transaction lists, and the screens it opens. Each test
 * waits with waitFor until the asynchronous answers have reached the views, and then asserts on
 * shown text or view visibility. Offline cases switch the device offline or stop the server after
 * a first online pass, so cached data exists to fall back on. Some tests point CommManager at a
 * second server that holds its answers. This tests how late answers, and answers that arrive after
 * the activity is destroyed, are handled.
 */
package com.daldafen.rewards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.daldafen.rewards.Sence.Activities.CampaignActivity;
import com.daldafen.rewards.Sence.Activities.HowToGoActivity;
import com.daldafen.rewards.Sence.Activities.MainActivity;
import com.daldafen.rewards.Sence.Fragments.CardFragment;
import com.daldafen.rewards.Sence.Model.AppCacheManager;
import com.daldafen.rewards.Sence.Model.MMerchant;
import com.daldafen.rewards.Sence.ServerAPI.CommManager;
import com.daldafen.rewards.Widgets.CarouselPager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** The tabs of the main screen and the pages they open. */
public class MainScreensTest extends RewardsTestBase {

    /**
     * The lvMerchants view is a container whose first child is the real ListView, so the cast
     * reaches one level down. Rows are read from the adapter rather than from the views on screen.
     */
    private static ListView merchantRows(MainActivity main) {
        return (ListView) ((ViewGroup) main.findViewById(R.id.lvMerchants)).getChildAt(0);
    }

    /**
     * Reads the merchant bound to an adapter position, so it checks the sort order even for rows
     * scrolled off screen.
     */
    private static String rowName(MainActivity main, int position) {
        return ((MMerchant) merchantRows(main).getAdapter().getItem(position)).place_name;
    }

    /**
     * isShown is false when the view or any of its ancestors is hidden, not just when the view's
     * own visibility is set.
     */
    private static boolean visible(MainActivity main, int id) {
        return main.findViewById(id).isShown();
    }

    /** Touches the middle of the view as a finger would: the view on top at that point takes it. */
    private static void touch(MainActivity main, int id) {
        // Unlike performClick, which calls the view's listener directly, this sends the touch
        // through the window's decor view. A view drawn over the target at that point, such as a
        // hiding bar, would receive the touch instead.
        View view = main.findViewById(id);
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // Window coordinates of the view's centre. For example, a 100×40 view at (20, 700) is
        // touched at (70, 720).
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // DOWN and UP 50 ms apart at the same point, short enough to count as a tap rather than a
        // long press.
        main.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        main.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Perk merchants by distance, a name search, clearing it, and a row to its page. */
    @Test
    public void merchantsListSearchAndOpen() throws Exception {
        // A position set before Main starts, so the list is sorted by distance from here. With
        // this position Green Leaf Midtown sorts ahead of Harbour Coffee Quay.
        setLocation(40.741, -73.991);
        MainActivity main = startMain().get();
        assertEquals(3, merchantRows(main).getAdapter().getCount());
        assertEquals("Green Leaf Midtown", rowName(main, 0));
        assertEquals("Harbour Coffee Quay", rowName(main, 1));
        assertTrue(shownText(main, "salad, lunch"));
        assertTrue(shownText(main, "Spend $20, earn 4 points"));
        assertTrue(shownText(main, "20 Park Avenue"));
        assertTrue(shownText(main, "555-0102"));

        SearchView search = main.findViewById(R.id.search);
        // The second argument submits the query, which is what starts the filtered fetch. The test
        // then waits for the row count to drop from 3 to 1.
        search.setQuery("harbour", true);
        waitFor("search", () -> merchantRows(main).getAdapter().getCount() == 1);
        assertEquals("Harbour Coffee Quay", rowName(main, 0));
        // The close button is a framework view inside SearchView. Its id is looked up by name
        // because the app's R class does not hold it. Clicking it clears the query, and all 3 rows
        // come back.
        search.findViewById(main.getResources().getIdentifier("android:id/search_close_btn", null, null)).performClick();
        waitFor("all again", () -> merchantRows(main).getAdapter().getCount() == 3);

        // The phone number belongs to the first row, Green Leaf Midtown, so clicking that text
        // opens its page. The title check below confirms that the right row was opened.
        click(main, "555-0102");
        waitFor("merchant page", () -> shownText(main, "Green Leaf Salads") && shownText(main, "40"));
        assertEquals("Green Leaf Midtown", ((TextView) main.findViewById(R.id.lblTitle)).getText().toString());
    }

    /** The list's cell that shows this merchant. */
    private static View merchantCell(MainActivity main, String name) {
        // Starts at the text view with the merchant's name and climbs parents until the first
        // ancestor that contains ivBanner, which is that row's cell.
        View view = findText(main.getWindow().getDecorView(), name, true);
        while (view.findViewById(R.id.ivBanner) == null) {
            view = (View) view.getParent();
        }
        return view;
    }

    /**
     * Robolectric records the resource a drawable was inflated from. This tells the placeholder
     * banner apart from a downloaded one without comparing pixels.
     */
    private static boolean defaultBanner(View cell) {
        return shadowOf(((android.widget.ImageView) cell.findViewById(R.id.ivBanner)).getDrawable()).getCreatedFromResId()
                == R.drawable.default_business_banner;
    }

    /** A search that fails shows the saved list (none) with its labels; a later one that works drops them. */
    @Test
    public void searchAfterAFailedOneShowsLiveRows() throws Exception {
        logInDemo();
        // The first fetch goes to a server answering 500, so Main falls back to the saved list,
        // which is empty, and shows both the no-shop and the warning labels.
        pointAtOtherServer(500, "{}", false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor("no shop", () -> visible(main, R.id.lblNoShop) && visible(main, R.id.lblWarning));
        // Points requests back at the working server before the search, so the search gets a live
        // answer. Both labels must then hide.
        System.setProperty(CommManager.SERVER_PROPERTY, server.baseUrl());
        ((SearchView) main.findViewById(R.id.search)).setQuery("harbour", true);
        waitFor("live rows", () -> shownText(main, "Harbour Coffee Quay"));
        assertFalse(visible(main, R.id.lblNoShop));
        assertFalse(visible(main, R.id.lblWarning));
    }

    /**
     * A cell bound again to another row whose images are saved keeps them when the first
     * row's downloads end late.
     */
    @Test
    public void lateDownloadsKeepToTheirRow() throws Exception {
        MainActivity main = startMain().get();
        ListView rows = merchantRows(main);
        MMerchant first = (MMerchant) rows.getAdapter().getItem(0), second = (MMerchant) rows.getAdapter().getItem(1);
        // Waits until the second row's thumb and banner are in the cache. Rebinding the cell to
        // that row then sets them straight from the cache, with no download.
        waitFor("second row's images saved", () -> AppCacheManager.sharedInstance().getBusinessThumbImage(second.id) != null
                && AppCacheManager.sharedInstance().getPlaceBannerImage(second.place_id) != null);
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        // A 7×7 PNG, a width unlike the 120 px of the saved images. The final check can then tell
        // which download ended up in the cell.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(7, 7, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", png);
        // The last argument makes this server hold its answers until releaseAnswers, so the
        // downloads are still pending when the cell is rebound.
        OtherServer images = otherServer(200, png.toByteArray(), true);
        // New ids and URLs give the first row images that are not in the cache, so binding it must
        // download both from the holding server.
        first.id = 901;
        first.place_id = 9001;
        first.thumb_url = images.url() + "thumb.png";
        first.banner_url = images.url() + "banner.png";

        View cell = rows.getAdapter().getView(0, null, rows);
        // Two requests mean the new cell has started both the thumb and the banner download for
        // row 0.
        waitFor("downloads asked", () -> images.requests.get() == 2);
        // The same cell is reused for row 1 while row 0's downloads are still open, as ListView
        // does when scrolling.
        rows.getAdapter().getView(1, cell, rows);
        releaseAnswers(images);
        // Both images must still be the 120 px wide cached ones of row 1, not the 7 px ones that
        // arrived afterwards for row 0.
        for (int id : new int[] {R.id.ivThumb, R.id.ivBanner}) {
            assertEquals(120, ((BitmapDrawable) ((android.widget.ImageView) cell.findViewById(id)).getDrawable()).getBitmap().getWidth());
        }
    }

    /** Offline, the tabs show what was cached, with the warning. */
    @Test
    public void offlineTabsShowCachedData() throws Exception {
        MainActivity main = startMain().get();
        // Book Nook Old Town is the merchant without a card. The test waits until its downloaded
        // banner has replaced the placeholder so the banner gets cached.
        waitFor("banner without a card", () -> !defaultBanner(merchantCell(main, "Book Nook Old Town")));
        main.findViewById(R.id.btnCards).performClick();
        waitFor("cards", () -> shownText(main, "120 points"));
        // Online, the cards tab shows no warning. This is the baseline for the offline checks.
        assertFalse(visible(main, R.id.lblWarning));

        // Going offline and stopping the server means every tab can only show what was cached on
        // the pass above.
        setOnline(false);
        server.stop();
        main.findViewById(R.id.btnMerchants).performClick();
        waitFor("cached merchants", () -> shownText(main, "Offline: showing the saved list"));
        assertEquals(3, merchantRows(main).getAdapter().getCount());
        assertFalse(defaultBanner(merchantCell(main, "Book Nook Old Town")));
        main.findViewById(R.id.btnCards).performClick();
        waitFor("cached cards", () -> shownText(main, "Offline: showing your saved cards") && shownText(main, "120 points"));
        View card = ((ViewGroup) main.findViewById(R.id.carousel)).getChildAt(0);
        // The card's banner bitmap must not be the shared default that CardFragment keeps in a
        // static field. That shows the cached banner was used.
        assertNotSame("cached banner", ReflectionHelpers.getStaticField(CardFragment.class, "bmpRoundedCornerDefaultBanner"),
                ((BitmapDrawable) ((android.widget.ImageView) card.findViewById(R.id.ivBanner)).getDrawable()).getBitmap());
    }

    /** The carousel shows each card's name, points, currency and terms; a tap opens it. */
    @Test
    public void cardsCarousel() throws Exception {
        MainActivity main = startMain().get();
        main.findViewById(R.id.btnCards).performClick();
        waitFor("cards", () -> shownText(main, "120 points"));
        assertTrue(shownText(main, "Harbour Coffee"));
        assertTrue(shownText(main, "1 point = 1 USD"));
        assertTrue(shownText(main, "One stamp per visit."));
        CarouselPager carousel = main.findViewById(R.id.carousel);
        // Exactly two cards exist for the demo member. Page 1 is the second card, Green Leaf
        // Salads with 40 points.
        assertEquals(2, carousel.getAdapter().getCount());
        carousel.setCurrentItem(1);
        waitFor("second card", () -> shownText(main, "40 points") && shownText(main, "Green Leaf Salads"));
        // Tapping the shop name on the current card opens its merchant page. That page may show
        // the perk text or the dispute text, so either one ends the wait.
        main.findViewById(R.id.lblShopName).performClick();
        waitFor("merchant page", () -> shownText(main, "Points on every bowl") || shownText(main, "please contact Green Leaf Salads"));
        assertEquals("Reward Card", ((TextView) main.findViewById(R.id.lblTitle)).getText().toString());
    }

    /** A member without cards gets the "no card" label. */
    @Test
    public void noCardLabel() throws Exception {
        logIn("sam@rewards.example", "sam12345");
        // This member has no cards, so the cards tab must show lblNoCard instead of the carousel.
        MainActivity main = startMainSignedIn().get();
        main.findViewById(R.id.btnCards).performClick();
        waitFor("no card", () -> visible(main, R.id.lblNoCard));
    }

    /** The map shows my position and each merchant; a pin's window opens its page. */
    @Test
    public void rewardsMapPinOpensMerchant() throws Exception {
        setLocation(40.70, -74.00);
        MainActivity main = startMain().get();
        main.findViewById(R.id.btnRewards).performClick();
        // Pins are shown as text labels with their coordinates. "My Location" appears only because
        // a position was set before Main started.
        waitFor("pins", () -> shownText(main, "My Location") && shownText(main, "(40.8, -73.95)"));
        assertTrue(shownText(main, "(40.7, -74.01)"));
        assertTrue(shownText(main, "(40.74, -73.99)"));
        // The pin at (40.7, -74.01) is Harbour Coffee Quay. Clicking it opens its info window,
        // which shows the address.
        click(main, "(40.7, -74.01)");
        TextView window = findText(main.getWindow().getDecorView(), "1 Quay Street");
        assertTrue(shownText(main, "Harbour Coffee Quay"));
        ((View) window.getParent().getParent()).performClick();
        waitFor("merchant page", () -> shownText(main, "please contact Harbour Coffee"));
        assertEquals("Harbour Coffee Quay", ((TextView) main.findViewById(R.id.lblTitle)).getText().toString());
    }

    /** With no merchant and no position the map shows nothing. */
    @Test
    public void rewardsMapWithoutMerchantsOrPosition() throws Exception {
        MainActivity main = startMain().get();
        // The merchants are cleared after Main has loaded its list, so only the map's own fetch
        // gets none. No position was set, so there is no "My Location" pin either.
        server.merchants.clear();
        main.findViewById(R.id.btnRewards).performClick();
        waitFor("empty map", () -> main.findViewById(R.id.map).isShown() && !shownText(main, "My Location"));
    }

    /** Main closes while an answer is on its way; the answer reaches fragments that have left it. */
    private void answerAfterMainCloses(ActivityController<MainActivity> main, int status, String body, int requests,
                                       Runnable action) throws Exception {
        // Requests now go to a server that holds its answers. The action's requests therefore stay
        // open until after the activity is gone.
        OtherServer held = pointAtOtherServer(status, body, true);
        action.run();
        // Waits for the exact number of requests the action sends, so that every one of them is
        // pending when Main is destroyed.
        waitFor("request", () -> held.requests.get() == requests);
        main.pause().stop().destroy();
        // The answers are released only after destroy. Fragments must then handle them without an
        // activity, or the test fails.
        releaseAnswers(held);
        // Restores the main server for whatever the test does next.
        System.setProperty(CommManager.SERVER_PROPERTY, server.baseUrl());
    }

    /** Answers that come after Main has closed show nothing. */
    @Test
    public void answersAfterMainClosed() throws Exception {
        ActivityController<MainActivity> cards = startMain();
        // An ERR answer for the cards fetch, which on a live screen would raise an error dialog.
        answerAfterMainCloses(cards, 200, "{\"STATUS\":\"ERR\",\"CODE\":\"E1\",\"TITLE\":\"T\",\"MESSAGE\":\"M\"}", 1,
                () -> cards.get().findViewById(R.id.btnCards).performClick());

        ActivityController<MainActivity> map = startMain();
        answerAfterMainCloses(map, 200, "{\"STATUS\":\"SUC\",\"PLACES\":[]}", 1,
                () -> map.get().findViewById(R.id.btnRewards).performClick());

        ActivityController<MainActivity> merchant = startMain();
        // A merchant answer that has no card fields, for the merchant page opened by the click.
        answerAfterMainCloses(merchant, 200, "{\"STATUS\":\"SUC\",\"BUSINESS_ID\":101}", 1,
                () -> click(merchant.get(), "Harbour Coffee Quay"));

        ActivityController<MainActivity> transactions = startMain();
        click(transactions.get(), "Harbour Coffee Quay");
        // The merchant page must be fully open before the transactions request is held, so only
        // that one request goes to the holding server.
        waitFor("merchant page", () -> shownText(transactions.get(), "please contact Harbour Coffee"));
        answerAfterMainCloses(transactions, 500, "{}", 1,
                () -> transactions.get().findViewById(R.id.rlTransactions).performClick());

        ActivityController<MainActivity> popup = startMain();
        // A restart cycle brings two requests, counted below, one of which answers with campaign
        // 601.
        answerAfterMainCloses(popup, 200, "{\"STATUS\":\"SUC\",\"CAMPAIGNS\":[{\"id\":601,\"photos\":[\"" + server.baseUrl() + "images/thumb/101.png\"]}]}", 2,
                () -> popup.pause().stop().restart().start().resume());
        // readCampaignNotification returns true only for a campaign not yet marked as read. A true
        // result means the late answer did not mark 601 as read.
        assertTrue(AppCacheManager.sharedInstance().readCampaignNotification(601));
    }

    /** Main comes back after the system ended the process with the cards on screen. */
    @Test
    public void restoredAfterTheProcessEnded() throws Exception {
        ActivityController<MainActivity> before = startMain();
        before.get().findViewById(R.id.btnCards).performClick();
        waitFor("cards", () -> shownText(before.get(), "120 points"));
        android.os.Bundle state = new android.os.Bundle();
        // Saving the state before destroy, as the system does before ending a process. The saved
        // bundle is handed to a fresh activity below.
        before.pause().saveInstanceState(state).stop().destroy();
        // The rebuilt Main gets the saved bundle but no fragment instances. It must not crash and
        // must show the merchant list.
        MainActivity after = Robolectric.buildActivity(MainActivity.class).setup(state).get();
        waitFor("merchants", () -> shownText(after, "Harbour Coffee Quay"));
    }

    /** The merchant page shows the card's points, sales rule, dispute text and banner. */
    @Test
    public void merchantPage() throws Exception {
        MainActivity main = startMain().get();
        click(main, "Harbour Coffee Quay");
        waitFor("merchant page", () -> shownText(main, "please contact Harbour Coffee"));
        assertEquals("120", ((TextView) main.findViewById(R.id.lblPoints)).getText().toString());
        // Harbour Coffee's rule reads $10 in sales for 5 points. The points tests below rest on
        // the same rate.
        assertEquals("$10", ((TextView) main.findViewById(R.id.lblSalesValue)).getText().toString());
        assertEquals("5", ((TextView) main.findViewById(R.id.lblPointsForSales)).getText().toString());
        assertEquals("Points are given by Harbour Coffee. For a dispute about your points, please contact Harbour Coffee.",
                ((TextView) main.findViewById(R.id.lblDispute)).getText().toString());
        assertFalse(visible(main, R.id.lblWarning));
        // The banner is the ivBanner inside the same container as the dispute text, not the one in
        // a list cell.
        android.widget.ImageView banner = ((View) main.findViewById(R.id.lblDispute).getParent()).findViewById(R.id.ivBanner);
        java.util.concurrent.Callable<Boolean> bannerShown = () -> banner.isShown()
                && ((android.graphics.drawable.BitmapDrawable) banner.getDrawable()).getBitmap() != null;
        waitFor("banner", bannerShown);
        // Back goes from the page to the list, and opening the page again must show the banner
        // without a new download.
        main.onBackPressed();
        waitFor("list", () -> visible(main, R.id.search));
        click(main, "Harbour Coffee Quay");
        waitFor("banner again, from the loader's memory", bannerShown);
    }

    /** Offline, the merchant page shows the card saved on the last visit, with the warning. */
    @Test
    public void merchantPageOffline() throws Exception {
        MainActivity main = startMain().get();
        click(main, "Harbour Coffee Quay");
        waitFor("merchant page", () -> shownText(main, "please contact Harbour Coffee"));
        // The first, online visit saves this card, which the offline visit below depends on.
        main.findViewById(R.id.ibBack).performClick();
        waitFor("list", () -> shownText(main, "Green Leaf Midtown"));
        setOnline(false);
        click(main, "Harbour Coffee Quay");
        waitFor("cached page", () -> shownText(main, "Offline: showing the saved card") && shownText(main, "please contact Harbour Coffee"));
        assertEquals("120", ((TextView) main.findViewById(R.id.lblPoints)).getText().toString());
    }

    /** The info button shows both positions on the map. */
    @Test
    public void howToGo() throws Exception {
        // My position is set next to Harbour Coffee's at (40.7, -74.01).
        setLocation(40.71, -74.02);
        MainActivity main = startMain().get();
        click(main, "Harbour Coffee Quay");
        waitFor("merchant page", () -> shownText(main, "please contact Harbour Coffee"));
        main.findViewById(R.id.ibMerInfo).performClick();
        Intent route = nextStarted(main);
        assertEquals(HowToGoActivity.class.getName(), route.getComponent().getClassName());
        HowToGoActivity howToGo = Robolectric.buildActivity(HowToGoActivity.class, route).setup().get();
        waitFor("map", () -> shownText(howToGo, "My Location"));
        assertTrue(shownText(howToGo, "Merchant"));
        // The shown area spans both points, from the lower corner to the upper one. The latitudes
        // are 40.7 and 40.71, and the longitudes -74.02 and -74.01.
        assertTrue(shownText(howToGo, "showing (40.7, -74.02) to (40.71, -74.01)"));
        howToGo.findViewById(R.id.ibBack).performClick();
        assertTrue(howToGo.isFinishing());
    }

    /** The three transaction lists and Refresh. */
    @Test
    public void transactions() throws Exception {
        logInDemo();
        // Per the $10 for 5 points rule, using 20 points on a $30 sale gives +15 and -20, so 120
        // becomes 115. The 0-point request stays pending and the 5-point one is rejected.
        server.acceptTicket(requestPoints(101, "11111", 20), 30);
        requestPoints(101, "11111", 0);
        server.cancelTicket(requestPoints(101, "11111", 5));
        MainActivity main = startMainSignedIn().get();
        click(main, "Harbour Coffee Quay");
        waitFor("merchant page", () -> shownText(main, "please contact Harbour Coffee"));
        main.findViewById(R.id.rlTransactions).performClick();
        waitFor("completed", () -> shownText(main, "+15") && shownText(main, "-20"));
        assertTrue(shownText(main, "115"));
        main.findViewById(R.id.btnProcessing).performClick();
        // The pending request shows as +0 and -0. The completed +15 row must be gone, so the list
        // was replaced and not appended to.
        waitFor("processing", () -> shownText(main, "+0") && shownText(main, "-0") && !shownText(main, "+15"));
        main.findViewById(R.id.btnRejected).performClick();
        waitFor("rejected", () -> shownText(main, "-5"));

        // A new $10 sale earns +5, but switching back to Completed still shows the earlier list.
        // Only Refresh fetches the +5 row and the total, 115 + 5 = 120.
        server.acceptTicket(requestPoints(101, "11111", 0), 10);
        main.findViewById(R.id.btnCompleted).performClick();
        waitFor("completed again", () -> shownText(main, "+15"));
        main.findViewById(R.id.ibRefresh).performClick();
        waitFor("refreshed", () -> shownText(main, "+5") && shownText(main, "120"));
    }

    /** An empty list gets the label; a list with rows after it shows only the rows. */
    @Test
    public void noTransactionLabel() throws Exception {
        logInDemo();
        // Green Leaf's only request is cancelled, so Completed is empty but Rejected holds the -3
        // row.
        server.cancelTicket(requestPoints(102, "22222", 3));
        MainActivity main = startMainSignedIn().get();
        click(main, "Green Leaf Midtown");
        waitFor("merchant page", () -> shownText(main, "please contact Green Leaf Salads"));
        main.findViewById(R.id.rlTransactions).performClick();
        waitFor("label", () -> visible(main, R.id.lblNoTransaction));
        main.findViewById(R.id.btnRejected).performClick();
        waitFor("rejected", () -> shownText(main, "-3"));
        assertFalse(visible(main, R.id.lblNoTransaction));
    }

    /** Campaigns with the text of their type; a tap opens the campaign or, for type 4, the browser. */
    @Test
    public void promotions() throws Exception {
        MainActivity main = startMain().get();
        main.findViewById(R.id.btnPromotion).performClick();
        waitFor("campaigns", () -> shownText(main, "Welcome coffee"));
        assertTrue(shownText(main, "Earn 30 points"));
        assertTrue(shownText(main, "Earn 15 points for every friend you bring"));
        click(main, "Welcome coffee");
        // Campaign rows start CampaignActivity for a result. The id and points are passed as
        // string extras.
        Intent campaign = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(CampaignActivity.class.getName(), campaign.getComponent().getClassName());
        assertEquals("501", campaign.getStringExtra("Campaign_ID"));
        assertEquals("30", campaign.getStringExtra("Campaign_POINT"));

        ListView rows = (ListView) ((ViewGroup) main.findViewById(R.id.lvPromotion)).getChildAt(0);
        // Moves the list to the fourth row, the type 4 campaign, so that its text is laid out and
        // can be clicked.
        rows.setSelection(3);
        waitFor("type 4 row", () -> shownText(main, "Iced drinks are back"));
        click(main, "Iced drinks are back");
        Intent browser = nextStarted(main);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // A type 4 campaign opens the browser with a URL that ends in the campaign id, 504.
        assertEquals("http://www.campaigns.example/campaign/#/504", browser.getDataString());

        main.enterFullScreen();
        waitFor("bars hidden", () -> !visible(main, R.id.llBottomBar));
        main.exitFullScreen();
        waitFor("bars back", () -> visible(main, R.id.llBottomBar));
        // Advances the paused main looper by 400 ms so work posted with delays up to then runs
        // before the real touch.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(400));
        // Touches rather than clicks, so an overlay that is still hiding the bottom bar would take
        // the touch and the cards tab would not open.
        touch(main, R.id.btnCards);
        waitFor("cards tab", () -> shownText(main, "120 points"));
    }

    /** Back walks the page stack: transactions, merchant page, list; at the list it leaves. */
    @Test
    public void backWalksThePageStack() throws Exception {
        ActivityController<MainActivity> controller = startMain();
        MainActivity main = controller.get();
        click(main, "Harbour Coffee Quay");
        waitFor("merchant page", () -> shownText(main, "please contact Harbour Coffee"));
        main.findViewById(R.id.rlTransactions).performClick();
        waitFor("transactions", () -> visible(main, R.id.btnCompleted));
        main.onBackPressed();
        // The transactions page must be gone and the merchant page back, so back popped one page,
        // not two.
        waitFor("merchant page again", () -> visible(main, R.id.rlGetPoints) && !visible(main, R.id.btnCompleted));
        main.onBackPressed();
        waitFor("list", () -> visible(main, R.id.search));
        assertEquals("Merchants", ((TextView) main.findViewById(R.id.lblTitle)).getText().toString());
        // With pages still on the stack, back must not finish the activity. Only at the list does
        // it leave.
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }
}
