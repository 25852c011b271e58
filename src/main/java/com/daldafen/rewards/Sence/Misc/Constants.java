/*
 * Compile-time constants shared by the app: activity request codes, login type codes, beacon UUIDs
 * and timing, URL templates, the Google OAuth scope, push message type codes and the names of keys
 * used to pass values between components.
 */
package com.daldafen.rewards.Sence.Misc;

public class Constants {
	
	/**
	 * As a static final boolean, any if that tests this flag is resolved at compile time.
	 */
	public static final boolean IS_PRODUCT_VERSION = false;
	
	/**
	 * The four request codes, 256 to 259, are distinct, so a result handler can tell which request
	 * returned.
	 */
	public static final int REQUESTCODE_YTLOGIN_CREDENTIAL = 256;
	public static final int REQUESTCODE_GET_POINT = 257;
	public static final int REQUESTCODE_USE_POINT = 258;
	public static final int REQUESTCODE_OPEN_CAMPAIGN = 259;
		
	public static final int LOGIN_TYPE_NONE = 0;
	public static final int LOGIN_TYPE_DALDAFEN = 0x1000;
	public static final int LOGIN_TYPE_FACEBOOK = 0x2000;
	/**
	 * AppPreference stores one of these codes through storeLoginState, and readPreference falls
	 * back to LOGIN_TYPE_NONE (0) when none is stored. The other codes are 4096, 8192 and 12288.
	 */
	public static final int LOGIN_TYPE_GOOGLE = 0x3000;
	
	// ***********************************************
	// *************** For Beacon ********************
	// ***********************************************
	// ------ UUID for different purpose ------
	public static final String MERCHANT_PROMPT_BEACON_UUID =  "B5009FFE-A6D3-4FA6-A783-8C127F325CD8";
	/**
	 * Each purpose has its own UUID string, so the two sets of beacons can be told apart by UUID.
	 */
	public static final String MERCHANT_USEPOINT_BEACON_UUID = "FF75E85B-6BDC-436F-8480-7ED6C2117136";
	
	// ------ Others ------
	public static final int BEACON_MINOR_LENGTH = 5;
	/**
	 * BEACON_SERVICE_LIFE must stay below this value. With 60000 and 55000 the margin is 5000 in
	 * the same unit.
	 */
	public static final int BEACON_SERVICE_INTERVAL = 60000;
	public static final int BEACON_SERVICE_LIFE = 55000;     // a little smaller than INTERVAL to make it work

	
	// ***********************************************
	// *************** For QR Code *******************
	// ***********************************************
	public static final String YTAPP_SCHEME = "rewardsapp://rewards.example/place/%s/from:rewards";
	
	
	// ***********************************************
	// *************** For Validation ****************
	// ***********************************************
	public static final int SECURITY_CODE_LENGTH = 5;
	
	
	// ***********************************************
	// ************ Fade Button Animation ************
	// ***********************************************
	public static final int BUTTON_FADE_ANIM_DELAY = 5000;
	/**
	 * The fade delay of 5000 and duration of 1500 are separate values; changing one does not
	 * change the other.
	 */
	public static final int BUTTON_FADE_ANIM_DURATION = 1500;
	
	// ***********************************************
	// ************** For Store ***************
	// ***********************************************
	public static final String YTAPPURL_ONSTORE="https://play.google.com/store/apps/details?id=com.daldafen.android";
	
	// ***********************************************
	// ************** For Google Plus ***************
	// ***********************************************
	public static final String GOOGLE_SCOPE = "oauth2:https://www.googleapis.com/auth/userinfo.profile "
            + "https://www.googleapis.com/auth/userinfo.email http://www.google.com/m8/feeds/";
	// ***********************************************
	// ************ For GCM ************
	// ***********************************************
	public static final String GCM_PROJECT_ID = "YOUR_GCM_PROJECT_ID";

	// ***********************************************
	// ************ For push notification ************
	// ***********************************************
	public static final String PNMSGTYPE_EARN_POINT_FM_FRIEND_MSG = "EPF"; // point earned from friends' message push
	/**
	 * The push message type codes are short strings that are all distinct, so a type value matches
	 * at most one of them. PN_DISPLAY_MSGACTION is not one of the type codes.
	 */
	public static final String PNMSGTYPE_GENERAL_MSG = "GM";
	public static final String PNMSGTYPE_PERSONAL_MSG = "WM"; // message of waiting for user
	public static final String PNMSGTYPE_REQUEST_CANCELLED = "RC";
	public static final String PNMSGTYPE_REQUEST_ACCEPTED = "RA";
	public static final String PNMSGTYPE_CAMPAIGN_NOTIF = "CM";
	public static final String PN_DISPLAY_MSGACTION = "DISPLAY_MESSAGE_ACTION";
	
	// ***********************************************
	// ************** For Privacy Policy ***************
	// ***********************************************
	public static final String PrivacyPolicyURL="http://rewards.example/policy.html";
	/**
	 * These are plain http URLs, unlike the https store URL above.
	 */
	public static final String TermsOfServicesURL="http://rewards.example/terms.html";
		
	
	// ********************************************************* 
	// ****************** Intent Name Members ******************
	// *********************************************************
	public static final String IP_MERCHANT = "MerchantData";
	/**
	 * The IP_ names below are keys for values passed between components. Each must stay distinct,
	 * because putting two values under the same key in one Intent or Bundle keeps only the last.
	 */
	public static final String IP_MERCHANTCARD = "MerchantCard";
	public static final String IP_MERCHANTPOINTREMIND = "MerchantPointRemind";
	public static final String IP_EARNFMFRIENDREMIND = "EarnPointFromFriendRemind";
	
	/**
	 * The beacon keys carry a beacon's UUID, major and minor separately, plus an existence flag,
	 * under their own names.
	 */
	public static final String IP_BEACON = "BeaconData";
	public static final String IP_BEACON_UUID = "BeaconUUID";
	public static final String IP_BEACON_MAJOR = "BeaconMajor";
	public static final String IP_BEACON_MINOR = "BeaconMinor";
	public static final String IP_BEACON_EXIST = "BeaconExists";
	
	public static final String IP_NEWCAMPAIGNFOUND = "NewCampaignFound";
		
	public static final String IP_SCODE = "SecureCode";
	public static final String IP_BID = "BusinessID";
	public static final String IP_POINTS = "Points";
	public static final String IP_POINTPAYLOAD = "PointPayload";
	
	public static final String IP_DST_LATITUDE = "DstLatitude";
	public static final String IP_DST_LONGITUDE = "DstLongitude";
	public static final String IP_SRC_LATITUDE = "SrcLatitude";
	public static final String IP_SRC_LONGITUDE = "SrcLongitude";
	
	public static final String IP_RUN_FROM_NOTIFICATION = "RunFromNotification";
	public static final String IP_GENERALMSG = "GeneralMessage";
	
	public static final String IP_CAMPAIGN_ID = "Campaign_ID";
	public static final String IP_CAMPAIGN_BID = "Campaign_Business_ID";
	public static final String IP_CAMPAIGN_BNAME = "Campaign_Business_Name";
	public static final String IP_CAMPAIGN_MERCHANT = "Campaign_MERCHANT";
	public static final String IP_CAMPAIGN_TYPE = "Campaign_TYPE";
	public static final String IP_CAMPAIGN_TPL = "Campaign_Template";
	public static final String IP_CAMPAIGN_PHOTO = "Campaign_PHOTO";
	public static final String IP_CAMPAIGN_LOGO = "Campaign_LOGO";
	public static final String IP_CAMPAIGN_MSG = "Campaign_MSG";
	public static final String IP_CAMPAIGN_POINT = "Campaign_POINT";
	public static final String IP_CAMPAIGNPAYLOAD = "CampaignPayload";

	
	/**
	 * These keys have the same strings as AppPreference's Key_YTUserID and Key_YTPassword but are
	 * separate constants, so changing one set does not change the other.
	 */
	public static final String IP_YTUSERID = "DaldafenUserID";
	public static final String IP_YTPASSWORD = "DaldafenPassword";
	
	/**
	 * A general key for returning an outcome value, separate from every other IP_ key.
	 */
	public static final String IP_RESULT = "Result";

}
