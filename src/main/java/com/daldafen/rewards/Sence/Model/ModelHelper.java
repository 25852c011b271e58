package com.daldafen.rewards.Sence.Model;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Builds model lists from the server's JSON arrays. A null array gives an empty list, and an
 * element that is not an object is skipped.
 */
public class ModelHelper {

	public static ArrayList<MCard> getCardsList(JSONArray array) {
		ArrayList<MCard> list = new ArrayList<MCard>();
		for (JSONObject item : objects(array))
			list.add(new MCard(item));
		return list;
	}

	public static ArrayList<MMerchant> getMerchantsList(JSONArray array) {
		ArrayList<MMerchant> list = new ArrayList<MMerchant>();
		for (JSONObject item : objects(array))
			list.add(new MMerchant(item));
		return list;
	}

	public static ArrayList<MCampaignNotif> getPromotionList(JSONArray array) {
		ArrayList<MCampaignNotif> list = new ArrayList<MCampaignNotif>();
		for (JSONObject item : objects(array))
			list.add(new MCampaignNotif(item));
		return list;
	}

	/**
	 * The type is the list the caller picked (0 completed, 1 pending, else cancelled); the
	 * elements of every list have the same form.
	 */
	public static ArrayList<MTransaction> getTransactionList(JSONArray array, int type) {
		ArrayList<MTransaction> list = new ArrayList<MTransaction>();
		for (JSONObject item : objects(array))
			list.add(new MTransaction(item));
		return list;
	}

	public static ArrayList<MBeacon> getBeaconList(JSONArray array) {
		ArrayList<MBeacon> list = new ArrayList<MBeacon>();
		for (JSONObject item : objects(array))
			list.add(new MBeacon(item));
		return list;
	}

	public static ArrayList<MPerk> getPerskList(JSONArray array) {
		ArrayList<MPerk> list = new ArrayList<MPerk>();
		for (JSONObject item : objects(array))
			list.add(new MPerk(item));
		return list;
	}

	public static ArrayList<String> getStringArray(JSONArray array) {
		ArrayList<String> list = new ArrayList<String>();
		for (int i = 0; array != null && i < array.length(); i++)
			list.add(array.optString(i));
		return list;
	}

	private static ArrayList<JSONObject> objects(JSONArray array) {
		ArrayList<JSONObject> list = new ArrayList<JSONObject>();
		for (int i = 0; array != null && i < array.length(); i++) {
			JSONObject item = array.optJSONObject(i);
			if (item != null)
				list.add(item);
		}
		return list;
	}
}
