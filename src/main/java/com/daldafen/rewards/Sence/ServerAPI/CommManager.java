/*
 * Builds and sends every request the app makes to the rewards server. Each public method joins a
 * base URL with its own command path, fills a fresh RequestParams with that call's fields and
 * hands both to the shared APIClient. Before sending, each method asks the client to cancel
 * requests tied to the given Context and resets the client-wide timeout to getTimeOut. Replies
 * reach the caller only through its AsyncHttpResponseHandler, because the methods return nothing.
 * If building or sending throws, the catch prints the stack trace and does not call the handler.
 */
package com.daldafen.rewards.Sence.ServerAPI;

import android.content.Context;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.daldafen.rewards.Sence.Misc.Common;

public class CommManager {
    /**
     * The value is in milliseconds. Each request method passes it to setTimeout on the shared
     * client just before sending, so it governs whatever that client sends next.
     */
    public static int getTimeOut() {
        return 60000; // 60sec
    }

    /** Set to point the app at another server, e.g. -Drewards.server=http://127.0.0.1:8080/ */
    public static final String SERVER_PROPERTY = "rewards.server";

    public static String getServiceBaseUrl() {
        return System.getProperty(SERVER_PROPERTY, "https://api.loyalty-service.example/");
    }

    /**
     * Returns exactly what getServiceBaseUrl returns. The settings, login, registration, password
     * reset and share calls build their URLs from this method, so a change here moves only those
     * calls.
     */
    public static String getServiceBaseSUrl() {
        return System.getProperty(SERVER_PROPERTY, "https://api.loyalty-service.example/");
    }

    private static final String CMD_GETSETTING = "mobile/script/getsetting";
    /**
     * Sends the marketing opt-out flag unchanged, with the coordinates turned to text by
     * String.valueOf. Very small values come out in exponent form, so 0.00001 is sent as 1.0E-5,
     * while 0.0 is sent as 0.0.
     */
    public static void getSettings(Context context, double latitude, double longitude, String isoptOutMarketing,
                                    AsyncHttpResponseHandler responseHandler) {
        String stIP = getServiceBaseSUrl() + CMD_GETSETTING;

        try {
            RequestParams params = new RequestParams();
            params.put(ComServiceParam.SVCP_OPTOUT_MARKETING, isoptOutMarketing);
            params.put(ComServiceParam.SVCP_LATITUDE, String.valueOf(latitude));
            params.put(ComServiceParam.SVCP_LONGITUDE, String.valueOf(longitude));

            APIClient client = APIClient.getSharedInstance();
            // Interrupts running requests tied to this Context as well as queued ones. Every
            // method below repeats this step before sending.
            client.cancelRequests(context, true);
            // setTimeout changes the shared client, so the 60000 ms value set here also holds for
            // anything sent through it afterwards.
            client.setTimeout(CommManager.getTimeOut());
            // Uses the three-argument post, which is not given the Context passed to
            // cancelRequests.
            client.post(stIP, params, responseHandler);
        } catch (Exception ex) {
            // Any exception ends here and is printed. The handler is not called from this path, so
            // a caller waiting on the reply receives nothing.
            ex.printStackTrace();
        }
    }

    private static final String CMD_YTLOGIN = "mobile/script/ytlogin";
    /**
     * Posts the user name under uid and the password under pwd; registration uses a different
     * password key.
     */
    public static void ytlogin(Context context, String userName, String password,
                                   AsyncHttpResponseHandler responseHandler) {
        String stIP = getServiceBaseSUrl() + CMD_YTLOGIN;
        try {
            RequestParams params = new RequestParams();
            params.put(ComServiceParam.SVCP_UID, userName);
            params.put(ComServiceParam.SVCP_LOGIN_PASSWORD, password);

            APIClient client = APIClient.getSharedInstance();
            client.cancelRequests(context, true);
            client.setTimeout(CommManager.getTimeOut());
            client.post(stIP, params, responseHandler);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    private static final String CMD_FBLOGIN = "mobile/script/fblogin";
    /**
     * Sends the token under access_token as a GET query, the same key and method that gplogin
     * uses.
     */
    public static void fblogin(Context context, String accessToken, AsyncHttpResponseHandler responseHandler) {
        String stIP = getServiceBaseSUrl() + CMD_FBLOGIN;

        try {
            RequestParams params = new RequestParams();
            params.put(ComServiceParam.SVCP_ACCESS_TOKEN, accessToken);

            APIClient client = APIClient.getSharedInstance();
            client.cancelRequests(context, true);
            client.setTimeout(CommManager.getTimeOut());
            client.get(stIP, params, responseHandler);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private static final String CMD_ADDFBACCESS  = "mobile/script/addsnaccess";

    /**
     * Unlike fblogin, sends the token under FB_TOKEN to the addsnaccess path, though still as a
     * GET.
     */
    public static void fbAddAccess(Context context, String accessToken, AsyncHttpResponseHandler responseHandler) {
        String stIP = getServiceBaseSUrl() + CMD_ADDFBACCESS;
        try {
            RequestParams params = new RequestParams();
            params.put(ComServiceParam.SVCP_FB_TOKEN, accessToken);

            APIClient client = APIClient.getSharedInstance();
            client.cancelRequests(context, true);
            client.setTimeout(CommManager.getTimeOut());
            client.get(stIP, params, responseHandler);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    private static final String CMD_GPLOGIN = "mobile/script/gplogin";
    public static void gplogin(Context context, String accessToken, AsyncHttpResponseHandler responseHandler) {
        String stIP = getServiceBaseSUrl() + CMD_GPLOGIN;
        try {
            RequestParams params = new RequestParams();
            params.put(ComServiceParam.SVCP_ACCESS_TOKEN, accessToken);

            APIClient client = APIClient.getSharedInstance();
            client.cancelRequests(context, true);
            client.setTimeout(CommManager.getTimeOut());
            client.get(stIP, params, responseHandler);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private static final String CMD_REGISTER = "mobile/script/register";
    /**
     * Posts name, nickname, email and password exactly as given; no field is checked or trimmed
     * here.
     */
    public static void register(Context context, String username, String nickname, String email, String pwd,
                                    AsyncHttpResponseHandler responseHandler) {
        String stIP = getServiceBaseSUrl() + CMD_REGISTER;
        try {
            RequestParams params = new RequestParams();
            params.put(ComServiceParam.SVCP_USERNAME, username);
            params.put(ComServiceParam.SVCP_NICKNAME, nickname);
            params.put(ComServiceParam.SVCP_EMAIL, email);
            params.put(ComServiceParam.SVCP_REGISTER_PASSWORD, pwd);

            APIClient client = APIClient.getSharedInstance();
            client.cancelRequests(context, true);
            client.setTimeout(CommManager.getTimeOut());
            client.post(stIP, params, responseHandler);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private static final String CMD_FORGOTPWD = "mobile/script/forgetpwd";
    /**
     * Posts only the email; the server path is spelled forgetpwd.
     */
    public static void forgotPwd(Context context, String email, AsyncHttpResponseHandler responseHandler) {
        String stIP = getServiceBaseSUrl() + CMD_FORGOTPWD;
        try {
            RequestParams params = new RequestParams();
            params.put(ComServiceParam.SVCP_EMAIL, email);

            APIClient client = APIClient.getSharedInstance();
            client.cancelRequests(context, true);
            client.setTimeout(CommManager.getTimeOut());
            client.post(stIP, params, responseHandler);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    private static final String CMD_YTLOGOUT = "mobile/script/ytlogout";
    /**
     * Sends no parameters of its own and, unlike the login calls, builds its URL from
     * getServiceBaseUrl.
     */
    public static void ytlogout(Context context, AsyncHttpResponseHandler responseHandler) {
        String stIP = getServiceBaseUrl() + CMD_YTLOGOUT;
        try {
            APIClient client = APIClient.getSharedInstance();
            client.cancelRequests(context, true);
            client.setTimeout(CommManager.getTimeOut());
            client.post(stIP, null, responseHandler);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    private static final String CMD_GETCARDS = "merchant/getCards";
    public static void getCards(Context context, AsyncHttpResponseHandler responseHandler) {
        String stIP = getServiceBaseUrl() + CMD_GETCARDS;
        try {
            APIClient client = APIClient.getSharedInstance();
            client.cancelRequests(context, true);
            client.setTimeout(CommManager.getTimeOut());
            client.post(stIP, null, responseHandler);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private static final String CMD_GETCARD = "merchant/getCard";
    /**
     * Uses the same getCard path as getCardByBeacon but selects the card by business ID. The ID
     * goes under businessId, not the bid key that the transaction calls use.
     */
    public static void getCardByBusinessID(Context context, long businessID, AsyncHttpResponseHandler responseHandler) {
        String stIP = getServiceBaseUrl() + CMD_GETCARD;
        try {
            RequestParams params = new RequestParams();
            params.put(ComServiceParam.SVCP_BUSINESS_ID, String.valueOf(businessID));
            APIClient client = APIClient.getSharedInstance();
            client.cancelRequests(context, true);
            client.setTimeout(CommManager.getTimeOut());
            client.post(stIP, params, responseHandler);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Selects the card by beacon instead: the UUID is upper-cased and major and minor go as given.
     * A null uuid throws at toUpperCase, the catch below takes it and no request is sent.
     */
    public static void getCardByBeacon(Context context, String uuid, String major, String minor,
                                            AsyncHttpResponseHandler responseHandler) {
        String stIP = getServiceBaseUrl() + CMD_GETCARD;
        try {
            RequestParams params = new RequestParams();
            params.put(ComServiceParam.SVCP_UDID, uuid.toUpperCase());
            params.put(ComServiceParam.SVCP_MAJOR, major);
            params.put(ComServiceParam.SVCP_MINOR, minor);
            APIClient client = APIClient.getSharedInstance();
            client.cancelRequests(context, true);
            client.setTimeout(CommManager.getTimeOut());
            client.post(stIP, params, responseHandler);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private static final String CMD_GETCAMPAIGN = "merchant/getNewUserCampaigns";
    /**
     * Builds an empty RequestParams rather than passing null, then sends it as a GET.
     */
    public static void getCampaign(Context context, AsyncHttpResponseHandler responseHandler) {
        String stIP = getServiceBaseUrl() + CMD_GETCAMPAIGN;
        try {
            RequestParams params = new RequestParams();

            APIClient client = APIClient.getSharedInstance();
            client.cancelRequests(context, true);
            client.setTimeout(CommManager.getTimeOut());
            client.get(stIP, params, responseHandler);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    private static final String CMD_SEARCH = "merchant/search";
    /**
     * Coordinates are converted as in getSettings, and the query is passed through unchanged,
     * empty or not.
     */
    public static void search(Context context, double latitude, double longitude, String query,
                                    AsyncHttpResponseHandler responseHandler) {
        String stIP = getServiceBaseUrl() + CMD_SEARCH;
        try {
            RequestParams params = new RequestParams();
            params.put(ComServiceParam.SVCP_LATITUDE, String.valueOf(latitude));
            params.put(ComServiceParam.SVCP_LONGITUDE, String.valueOf(longitude));
            params.put(ComServiceParam.SVCP_QUERY, query);
            // Every search is capped at a fixed limit of 500, sent as text.
            params.put(ComServiceParam.SVCP_LIMIT, "500");
            APIClient client = APIClient.getSharedInstance();
            client.cancelRequests(context, true);
            client.setTimeout(CommManager.getTimeOut());
            client.post(stIP, params, responseHandler);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private static final String CMD_UPDATEEMAIL = "mobile/script/updatemail";
    /**
     * Posts the new email as given, with no format check here.
     */
    public static void updateEmail(Context context, String email, AsyncHttpResponseHandler responseHandler) {
        String stIP = getServiceBaseUrl() + CMD_UPDATEEMAIL;
        try {
            RequestParams params = new RequestParams();
            params.put(ComServiceParam.SVCP_EMAIL, email);

            APIClient client = APIClient.getSharedInstance();
            client.cancelRequests(context, true);
            client.setTimeout(CommManager.getTimeOut());
            client.post(stIP, params, responseHandler);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private static final String CMD_UPDATEBDAY = "mobile/script/updatebirthday";
    /**
     * Posts the birthday string unchanged, so its format is whatever the caller passes.
     */
    public static void  updateBirthday(Context context, String birthday, AsyncHttpResponseHandler responseHandler) {
        String stIP = getServiceBaseUrl() + CMD_UPDATEBDAY;
        try {
            RequestParams params = new RequestParams();
            params.put(ComServiceParam.SVCP_BDAY, birthday);
            APIClient client = APIClient.getSharedInstance();
            client.cancelRequests(context, true);
            client.setTimeout(CommManager.getTimeOut());
            client.post(stIP, params, responseHandler);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private static final String CMD_TRANSACTIONS = "merchant/transactions";
    /**
     * Sends the business ID under bid and the day count under days, so 1024 and 30 go as the text
     * 1024 and 30. Zero or negative days are not checked here.
     */
    public  static void  transactions(Context context, long businessID, int days, AsyncHttpResponseHandler responseHandler) {
        String stIP = getServiceBaseUrl() + CMD_TRANSACTIONS;
        try {
            RequestParams params = new RequestParams();
            params.put(ComServiceParam.SVCP_BID, String.valueOf(businessID));
            params.put(ComServiceParam.SVCP_DAYS, String.valueOf(days));

            APIClient client = APIClient.getSharedInstance();
            client.cancelRequests(context, true);
            client.setTimeout(CommManager.getTimeOut());
            client.post(stIP, params, responseHandler);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private static final String CMD_GETBEACONDETAILS = "merchant/getBeaconDetails";
    /**
     * Turns the int major and minor into decimal text and delegates, so major 1 and minor 23 are
     * passed on as 1 and 23.
     */
    public static void getBeaconDetails(Context context, String UUID, int major, int minor,
                                             AsyncHttpResponseHandler responseHandler) {
        getBeaconDetails(context, UUID, String.valueOf(major), String.valueOf(minor), responseHandler);
    }

    /**
     * Sent as a GET. The UUID is upper-cased and minor passes through Common.getFullMinorString,
     * whereas claimPoint and the beacon logging calls send minor as given.
     */
    public static void getBeaconDetails(Context context, String UUID, String major, String minor,
                                             AsyncHttpResponseHandler responseHandler) {
        String stIP = getServiceBaseUrl() + CMD_GETBEACONDETAILS;

        try {
            RequestParams params = new RequestParams();
            params.put(ComServiceParam.SVCP_UDID, UUID.toUpperCase());
            params.put(ComServiceParam.SVCP_MAJOR, major);
            params.put(ComServiceParam.SVCP_MINOR, Common.getFullMinorString(minor));

            APIClient client = APIClient.getSharedInstance();
            client.cancelRequests(context, true);
            client.setTimeout(CommManager.getTimeOut());
            client.get(stIP, params, responseHandler);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    private static final String CMD_CLAIMPOINT = "merchant/claimPoint";
    /**
     * Converts major and minor to decimal text and delegates to the String overload.
     */
    public static void claimPoint(Context context, String UUID, int major, int minor, int pointUsed,
                                       AsyncHttpResponseHandler responseHandler) {
        claimPoint(context, UUID, String.valueOf(major), String.valueOf(minor), pointUsed, responseHandler);
    }

    /**
     * Posts the beacon identity with the points used under pointUsed, so 50 is sent as the text
     * 50.
     */
    public static void claimPoint(Context context, String UUID, String major, String minor, int pointUsed,
                                       AsyncHttpResponseHandler responseHandler) {
        String stIP = getServiceBaseUrl() + CMD_CLAIMPOINT;

        try {
            RequestParams params = new RequestParams();
            params.put(ComServiceParam.SVCP_UDID, UUID.toUpperCase());
            params.put(ComServiceParam.SVCP_MAJOR, major);
            params.put(ComServiceParam.SVCP_MINOR, minor);
            params.put(ComServiceParam.SVCP_POINTUSED, String.valueOf(pointUsed));
            APIClient client = APIClient.getSharedInstance();
            client.cancelRequests(context, true);
            client.setTimeout(CommManager.getTimeOut());
            client.post(stIP, params, responseHandler);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private static final String CMD_REDEEMPOINT = "merchant/redeemPoint";
    /**
     * Posts both keys unchanged, with sales and muid as decimal text. Because sales is an int,
     * amounts with fractions cannot be sent through this method.
     */
    public static void redeemPoint(Context context, String key, String key2, int sales, int muid,
                                   AsyncHttpResponseHandler responseHandler) {
        String stIP = getServiceBaseUrl() + CMD_REDEEMPOINT;

        try {
            RequestParams params = new RequestParams();
            params.put(ComServiceParam.SVCP_KEY, key);
            params.put(ComServiceParam.SVCP_KEY2, key2);
            params.put(ComServiceParam.SVCP_SALES, String.valueOf(sales));
            params.put(ComServiceParam.SVCP_MUID, String.valueOf(muid));
            APIClient client = APIClient.getSharedInstance();
            client.cancelRequests(context, true);
            client.setTimeout(CommManager.getTimeOut());
            client.post(stIP, params, responseHandler);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private static final String CMD_SETBEACONENTER = "merchant/beaconNotif";
    /**
     * Reports entry into a beacon's range by posting its upper-cased UUID with major and minor.
     */
    public static void logBeaconRangeEnter(Context context, String UUID, String major, String minor,
                                                AsyncHttpResponseHandler responseHandler) {
        String stIP = getServiceBaseUrl() + CMD_SETBEACONENTER;
        try {
            RequestParams params = new RequestParams();
            params.put(ComServiceParam.SVCP_UDID, UUID.toUpperCase());
            params.put(ComServiceParam.SVCP_MAJOR, major);
            params.put(ComServiceParam.SVCP_MINOR, minor);
            APIClient client = APIClient.getSharedInstance();
            client.cancelRequests(context, true);
            client.setTimeout(CommManager.getTimeOut());
            client.post(stIP, params, responseHandler);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private static final String CMD_SETBEACONUSAGE = "merchant/setBeaconUsage";
    /**
     * Posts the visit's timeIn and timeOut strings unchanged, alongside the upper-cased beacon
     * identity.
     */
    public static void setBeaconUsage(Context context, String UUID, String major, String minor,
                                           String timeIn, String timeOut,
                                           AsyncHttpResponseHandler responseHandler) {
        String stIP = getServiceBaseUrl() + CMD_SETBEACONUSAGE;
        try {
            RequestParams params = new RequestParams();
            params.put(ComServiceParam.SVCP_UDID, UUID.toUpperCase());
            params.put(ComServiceParam.SVCP_MAJOR, major);
            params.put(ComServiceParam.SVCP_MINOR, minor);
            params.put(ComServiceParam.SVCP_TIMEIN, timeIn);
            params.put(ComServiceParam.SVCP_TIMEOUT, timeOut);
            APIClient client = APIClient.getSharedInstance();
            client.cancelRequests(context, true);
            client.setTimeout(CommManager.getTimeOut());
            client.post(stIP, params, responseHandler);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private static final String CMD_GETSENCEPOINT = "merchant/getSencePoint";
    /**
     * Posts the shop code, the points under pointUsed and the business ID under bid.
     */
    public static void getSencePoint(Context context, String shopCode, int points, long businessID,
                                          AsyncHttpResponseHandler responseHandler) {
        String stIP = getServiceBaseUrl() + CMD_GETSENCEPOINT;

        try {
            RequestParams params = new RequestParams();
            params.put(ComServiceParam.SVCP_SHOPCODE, shopCode);
            params.put(ComServiceParam.SVCP_POINTUSED, String.valueOf(points));
            params.put(ComServiceParam.SVCP_BID, String.valueOf(businessID));
            APIClient client = APIClient.getSharedInstance();
            client.cancelRequests(context, true);
            client.setTimeout(CommManager.getTimeOut());
            client.post(stIP, params, responseHandler);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    private static final String CMD_UPDATEDEVICEID = "mobile/script/updateDeviceId";
    public static void updateDeviceId(Context context, String deviceID, AsyncHttpResponseHandler responseHandler) {
        String stIP = getServiceBaseUrl() + CMD_UPDATEDEVICEID;
        try {
            RequestParams params = new RequestParams();
            params.put(ComServiceParam.SVCP_DID, deviceID);
            APIClient client = APIClient.getSharedInstance();
            client.cancelRequests(context, true);
            client.setTimeout(CommManager.getTimeOut());
            client.post(stIP, params, responseHandler);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    private  static final  String CMD_CLAIMCAMPAIGN = "merchant/claimNewUserCampaign";
    /**
     * Posts the campaign ID under cid, the same key that fbShareCampaign sends.
     */
    public static void claimCampaign(Context context, String cid, AsyncHttpResponseHandler responseHandler) {
        String stIP = getServiceBaseUrl() + CMD_CLAIMCAMPAIGN;
        try {
            RequestParams params = new RequestParams();
            params.put(ComServiceParam.SVCP_CAMPAIGN_ID, cid);
            APIClient client = APIClient.getSharedInstance();
            client.cancelRequests(context, true);
            client.setTimeout(CommManager.getTimeOut());
            client.post(stIP, params, responseHandler);
        }catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private static final String CMD_SHARECAMPAIGN = "merchant/posttosocialmedia";
    /**
     * Sends the campaign ID as a GET with the Facebook share flag Y and the Twitter flag N. Unlike
     * claimCampaign, it builds its URL from getServiceBaseSUrl.
     */
    public static void fbShareCampaign(Context context, String cid, AsyncHttpResponseHandler responseHandler) {
        String stIP = getServiceBaseSUrl() + CMD_SHARECAMPAIGN;

        try {
            RequestParams params = new RequestParams();
            params.put(ComServiceParam.SVCP_CAMPAIGN_ID, cid);
            params.put(ComServiceParam.SVCP_CAMPAIGN_FBSHARE, "Y");
            params.put(ComServiceParam.SVCP_CAMPAIGN_TWSHARE, "N");
            APIClient client = APIClient.getSharedInstance();
            client.cancelRequests(context, true);
            client.setTimeout(CommManager.getTimeOut());
            client.get(stIP, params, responseHandler);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
