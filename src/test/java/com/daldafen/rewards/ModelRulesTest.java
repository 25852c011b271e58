/*
 * Robolectric unit tests of the model and helper rules that the screens depend on. They cover
 * padding of beacon minor strings, the persisted set of read campaigns, the card cache's lookup
 * order, the JSON parsers' handling of missing or mistyped keys, distance wording and UTC
 * transaction dates. Each test calls the static helpers or the AppCacheManager singleton directly,
 * with no activity.
 */
package com.daldafen.rewards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.daldafen.rewards.Sence.Misc.Common;
import com.daldafen.rewards.Sence.Model.AppCacheManager;
import com.daldafen.rewards.Sence.Model.MCampaignNotif;
import com.daldafen.rewards.Sence.Model.MCard;
import com.daldafen.rewards.Sence.Model.MMerchant;
import com.daldafen.rewards.Sence.Model.MPerk;
import com.daldafen.rewards.Sence.Model.MTransaction;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.TimeZone;

/** The rules the screens rest on: beacon minors, the read-campaign list, the card cache, the parsers. */
public class ModelRulesTest extends RewardsTestBase {

    @Test
    public void beaconMinorIsPaddedToFiveDigits() {
        // Minors shorter than five digits are left-padded with zeros, so "32" becomes "00032".
        assertEquals("00032", Common.getFullMinorString("32"));
        assertEquals("10101", Common.getFullMinorString("10101"));
        // A minor longer than five digits, or a null one, yields an empty string.
        assertEquals("", Common.getFullMinorString("123456"));
        assertEquals("", Common.getFullMinorString(null));
    }

    /** A campaign counts as new once, also after the app starts again with the same cache files. */
    @Test
    public void campaignIsNewOnlyOnce() {
        // The first read of a campaign returns true and marks it, so a second read returns false.
        // Each campaign id is tracked on its own.
        assertTrue(AppCacheManager.sharedInstance().readCampaignNotification(501));
        assertFalse(AppCacheManager.sharedInstance().readCampaignNotification(501));
        assertTrue(AppCacheManager.sharedInstance().readCampaignNotification(502));
        // Clearing the singleton forces a new AppCacheManager that must load the read list back
        // from its cache files.
        ReflectionHelpers.setStaticField(AppCacheManager.class, "_sharedInstance", null);
        assertFalse(AppCacheManager.sharedInstance().readCampaignNotification(502));
    }

    /** A card is found under its own key first, else in the cached list, else not at all. */
    @Test
    public void cardCacheFallsBackToTheList() throws Exception {
        MCard listed = new MCard(new JSONObject().put("BUSINESS_ID", 7).put("TOTAL_POINTS", 10));
        // With only the list cached, getCard(7) finds the card there, with 10 points.
        AppCacheManager.sharedInstance().putCardsList(new ArrayList<MCard>(Arrays.asList(listed)));
        assertEquals(10, AppCacheManager.sharedInstance().getCard(7).total_points);
        // A card stored under its own key wins over the list entry, so 12 is returned, not 10.
        AppCacheManager.sharedInstance().putCard(7, new MCard(new JSONObject().put("BUSINESS_ID", 7).put("TOTAL_POINTS", 12)));
        assertEquals(12, AppCacheManager.sharedInstance().getCard(7).total_points);
        assertNull(AppCacheManager.sharedInstance().getCard(8));
    }

    /** Missing keys keep defaults; a mistyped one stops the rest of the parse. */
    @Test
    public void parsersKeepDefaultsAndStopAtAMistypedKey() throws Exception {
        // TNC holds an object where the parser expects another type. tnc_value stays null and
        // total_points keeps its default 0.
        MCard card = new MCard(new JSONObject().put("BUSINESS_NAME", "Cafe").put("TNC", new JSONObject()));
        assertEquals("Cafe", card.business_name);
        assertNull(card.tnc_value);
        assertEquals(0, card.total_points);

        // The tag array is joined with ", ". SALES_VALUE "lots" is not a number, so the parse
        // stops there and TEL, which comes after it, stays null.
        MMerchant merchant = new MMerchant(new JSONObject().put("INTEREST_TAG", new org.json.JSONArray().put("tea").put("cake"))
                .put("SALES_VALUE", "lots").put("TEL", "555"));
        assertEquals("tea, cake", merchant.interest_tags);
        assertNull(merchant.tel);

        // The id is read, while point keeps its default 0 although the payload carries points 5.
        MCampaignNotif campaign = new MCampaignNotif(new JSONObject().put("id", 9)
                .put("BUSINESS", new JSONObject().put("BUSINESS_ID", 1)).put("points", 5));
        assertEquals(9, campaign.id);
        assertEquals(0, campaign.point);

        MPerk perk = new MPerk(new JSONObject().put("PERK_DESC", "Any size").put("PERK_NAME", "Free latte")
                .put("PERK_PHOTOS", new org.json.JSONArray().put("latte.png")).put("STAMPS_NEEDED", 50));
        assertEquals(Arrays.asList("latte.png"), perk.photo_list);
        assertEquals(50, perk.stamps_needed);
    }

    @Test
    public void distancesReadInMetresOrKilometres() {
        // Distances are given in kilometres. Below 1 km they are shown as whole metres, so 0.85
        // becomes 850 m.
        assertEquals("850 m", Common.getHumanReadableDistance(0.85));
        assertEquals("1.5 km", Common.getHumanReadableDistance(1.5));
    }

    @Test
    public void transactionDatesAreUtc() throws Exception {
        // The month field is a single digit, and the date must still parse.
        MTransaction transaction = new MTransaction(new JSONObject().put("po", 3).put("createDate", "2026-3-05 10:20:30"));
        java.util.Calendar date = java.util.Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        date.setTime(transaction.createDate);
        // Calendar months count from zero, so 2 is March. Reading the hour as 10 in UTC shows the
        // time string was taken as UTC.
        assertEquals(2, date.get(java.util.Calendar.MONTH));
        assertEquals(10, date.get(java.util.Calendar.HOUR_OF_DAY));
        assertEquals(3, transaction.po);
    }
}
