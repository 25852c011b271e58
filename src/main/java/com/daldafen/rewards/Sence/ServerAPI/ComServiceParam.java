/*
 * Holds the string keys that the app and the server agree on. They cover the request field names
 * that CommManager and APIClient put into RequestParams, and the upper-case names and status
 * values read from server replies. Each value is the wire name, so editing one changes what is
 * sent or looked up, not just the Java name. Request keys are mostly lower or camel case and reply
 * keys upper case, but a few upper-case keys such as FB_TOKEN are sent as request fields.
 */
package com.daldafen.rewards.Sence.ServerAPI;

public class ComServiceParam {
    // common
    public static final String SVCP_COMMON_OSNAME = "os";
    public static final String SVCP_COMMON_OSVER = "osVer";
    public static final String SVCP_COMMON_APPNAME = "app";
    public static final String SVCP_COMMON_APPVER = "appVer";
    public static final String SVCP_COMMON_APPLANG = "appLang";

    // service parameter
    public static final String SVCP_DID = "did";
    /**
     * Carries a beacon's UUID, which CommManager upper-cases before sending.
     */
    public static final String SVCP_UDID = "udid";
    public static final String SVCP_UID = "uid";
    public static final String SVCP_MAJOR = "major";
    public static final String SVCP_MINOR = "minor";
    /**
     * Used only when looking up a card by business ID; the transaction and point calls send the
     * business ID under SVCP_BID instead.
     */
    public static final String SVCP_BUSINESS_ID = "businessId";
    public static final String SVCP_LATITUDE = "lat";
    public static final String SVCP_LONGITUDE = "lon";
    public static final String SVCP_QUERY = "query";
    public static final String SVCP_SHOPCODE = "scode";
    public static final String SVCP_MUID = "muid";
    public static final String SVCP_DAYS = "days";
    /**
     * Has the same wire name as SVCP_POINTUSED further down, and CommManager sends point counts
     * through that constant.
     */
    public static final String SVCP_POINT = "pointUsed";
    public static final String SVCP_POINTS = "POINTS";
    public static final String SVCP_PREV_TOTAL = "prev_total";
    public static final String SVCP_POINT_EARNED = "point_earned";
    public static final String SVCP_POINT_USED = "point_used";
    public static final String SVCP_SALES = "sales";
    public static final String SVCP_MESSAGE = "message";
    public static final String SVCP_USERNAME = "name";
    public static final String SVCP_NICKNAME = "nickname";
    public static final String SVCP_EMAIL = "email";
    /**
     * Registration sends the password under this key while login uses pwd, so the two keys cannot
     * be swapped.
     */
    public static final String SVCP_REGISTER_PASSWORD = "password";
    public static final String SVCP_LOGIN_PASSWORD = "pwd";
    public static final String SVCP_KEY = "key";
    public static final String SVCP_KEY2 = "key2";
    public static final String SVCP_LIMIT = "limit";
    public static final String SVCP_TIMEIN = "timeIn";
    /**
     * A beacon visit field sent by setBeaconUsage, with no link to the network timeout from
     * CommManager.getTimeOut.
     */
    public static final String SVCP_TIMEOUT = "timeOut";
    public static final String SVCP_OPTOUT_MARKETING = "isOptOut";
    public static final String SVCP_BDAY = "birthday";
    public static final String SVCP_BID = "bid";
    public static final String SVCP_TICKET_NO = "ticket_no";
    public static final String SVCP_TOTAL_POINT = "total_point";
    public static final String SVCP_DEVICE_TOKEN = "device_token";
    public static final String SVCP_TYPE = "type";

    // common return data
    public static final String SVC_RETSTATUS_SUCCESS = "SUC";
    /**
     * Together with SVC_RETSTATUS_SUCCESS, this is a value expected under the STATUS reply key,
     * not a key itself.
     */
    public static final String SVC_RETSTATUS_FAIL = "ERR";
    public static final String SVCP_RET_STATUS = "STATUS";
    public static final String SVCP_RET_CODE = "CODE";
    public static final String SVCP_RET_MESSAGE = "MESSAGE";
    public static final String SVCP_RET_KEY = "KEY";
    public static final String SVCP_RET_POINT_EARNED = "POINT_EARNED";
    public static final String SVCP_RET_POINT_USED = "POINT_USED";
    public static final String SVCP_RET_POINT_POINTS = "TOTAL_POINTS";
    public static final String SVCP_RET_CARDLIST = "CARD_LIST";
    public static final String SVCP_RET_PLACES = "PLACES";
    public static final String SVCP_RET_CAMPAIGNS = "CAMPAIGNS";
    public static final String SVCP_RET_TITLE = "TITLE";
    public static final String SVCP_RET_POINT = "POINT";

    public static final String SVCP_RET_NOMAIL = "NO_EMAIL";
    public static final String SVCP_RET_NOBIRTHDAY = "NO_BIRTHDAY";

    public static final String SVCP_USER_ID = "USER_ID";
    public static final String SVCP_USER_NAME = "USER_NICKNAME";
    public static final String SVCP_USER_THUMB = "USER_THUMB";

    public static final String SVCP_USER_EMAIL = "USER_EMAIL";

    /**
     * claimPoint and getSencePoint send their point counts under this key.
     */
    public static final String  SVCP_POINTUSED = "pointUsed";

    public static final String SVCP_CANCELLED_POINTS = "CANCELLED_POINTS";

    public static final String SVCP_PENDING_POINTS = "PENDING_POINTS";

    // add socialmedia access
    public static final String SVCP_ACCESS_TOKEN = "access_token";   // for facebook and google

    /**
     * Upper case, yet fbAddAccess sends it as a request field, unlike the access_token key used by
     * the login calls.
     */
    public static final String SVCP_FB_TOKEN = "FB_TOKEN";

    public static final String SVCP_RET_TICKET_NO = "TICKET_NO";

    // get add new user campaign
    public static final String SVCP_CAMPAIGN_ID = "cid";                       // parameter
    /**
     * fbShareCampaign always sends this as Y, with istwshare sent as N.
     */
    public static final String SVCP_CAMPAIGN_FBSHARE = "isfbshare";            // parameter
    public static final String SVCP_CAMPAIGN_TWSHARE = "istwshare";            // parameter
}
