package com.daldafen.rewards.Sence.Model;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Builds model lists from the server's JSON arrays, each element through its model's JSON
 * constructor. A null array gives an empty list, and an element that is not an object is skipped.
 */
public class ModelHelper {

	private interface Parser<T> {
		T parse(JSONObject item);
	}

	public static ArrayList<MCard> getCardsList(JSONArray array) {
		return parse(array, MCard::new);
	}

	public static ArrayList<MMerchant> getMerchantsList(JSONArray array) {
		return parse(array, MMerchant::new);
	}

	public static ArrayList<MCampaignNotif> getPromotionList(JSONArray array) {
		return parse(array, MCampaignNotif::new);
	}

	/**
	 * The type is the list the caller picked (0 completed, 1 pending, else cancelled); the
	 * elements of every list have the same form.
	 */
	public static ArrayList<MTransaction> getTransactionList(JSONArray array, int type) {
		return parse(array, MTransaction::new);
	}

	public static ArrayList<MBeacon> getBeaconList(JSONArray array) {
		return parse(array, MBeacon::new);
	}

	public static ArrayList<MPerk> getPerksList(JSONArray array) {
		return parse(array, MPerk::new);
	}

	public static ArrayList<String> getStringArray(JSONArray array) {
		ArrayList<String> list = new ArrayList<String>();
		for (int i = 0; array != null && i < array.length(); i++)
			list.add(array.optString(i));
		return list;
	}

	private static <T> ArrayList<T> parse(JSONArray array, Parser<T> parser) {
		ArrayList<T> list = new ArrayList<T>();
		for (int i = 0; array != null && i < array.length(); i++) {
			JSONObject item = array.optJSONObject(i);
			if (item != null)
				list.add(parser.parse(item));
		}
		return list;
	}
}
