package com.daldafen.rewards.Sence.ServerAPI;

import android.content.Context;

import com.daldafen.rewards.Library.HttpConn.AsyncHttpClient;
import com.daldafen.rewards.Library.HttpConn.AsyncHttpResponseHandler;
import com.daldafen.rewards.Library.HttpConn.RequestParams;

public class APIClient extends AsyncHttpClient {
    public static String CLIENT_OS_NAME = "android";
    public static String CLIENT_OS_VER;
    public static String CLIENT_APP_NAME;

    public static  String CLIENT_APP_VER;
    public  static  String CLIENT_APP_LANG;

    public static APIClient sharedInstance = null;

    public static APIClient getSharedInstance() {
        if (sharedInstance == null) sharedInstance = new APIClient();

        return sharedInstance;
    }

    @Override
    public void get(Context context, String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        if (params == null) params = new RequestParams();
        params.put(ComServiceParam.SVCP_COMMON_OSNAME, CLIENT_OS_NAME);
        params.put(ComServiceParam.SVCP_COMMON_OSVER, CLIENT_OS_VER);
        params.put(ComServiceParam.SVCP_COMMON_APPNAME, CLIENT_APP_NAME);
        params.put(ComServiceParam.SVCP_COMMON_APPVER, CLIENT_APP_VER);
        params.put(ComServiceParam.SVCP_COMMON_APPLANG, CLIENT_APP_LANG);
        super.get(context, url, params, responseHandler);
    }

    @Override
    public void post(Context context, String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        if (params == null) params = new RequestParams();
        params.put(ComServiceParam.SVCP_COMMON_OSNAME, CLIENT_OS_NAME);
        params.put(ComServiceParam.SVCP_COMMON_OSVER, CLIENT_OS_VER);
        params.put(ComServiceParam.SVCP_COMMON_APPNAME, CLIENT_APP_NAME);
        params.put(ComServiceParam.SVCP_COMMON_APPVER, CLIENT_APP_VER);
        params.put(ComServiceParam.SVCP_COMMON_APPLANG, CLIENT_APP_LANG);
        super.post(context, url, params, responseHandler);
    }
}
