/*
 * Fixed key strings for cached merchant-list and card-list data and their thumbnail and banner
 * images, so each cache entry is always named by one constant.
 */
package com.daldafen.rewards.Sence.Misc;

public class CacheHelper {
	
	public static final String KEY_MERCHANTSLIST_DATA = "MerchantsListData";
	public static final String KEY_CARDSLIST_DATA = "CardsListData";
	
	public static final String KEY_MERCHANTSLIST_THUMB_IMG_PREFIX = "MerchantsListThumb";
	public static final String KEY_CARDSLIST_THUMB_IMG_PREFIX = "CardsListThumb";
	
	public static final String KEY_MERCHANTSLIST_BANNER_IMG_PREFIX = "MerchantsListBanner";
	public static final String KEY_CARDSLIST_BANNER_IMG_PREFIX = "CardsListBanner";
}
