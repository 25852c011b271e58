/*
 * Extends the library's asynchronous HTTP client so that its four-argument get and post overloads
 * add five client-identification fields to every request: OS name and version, app name, version
 * and language. The values come from public static fields, which the app assigns before sending.
 * getSharedInstance hands out one process-wide instance, so CommManager's requests share its
 * cookie store and timeout. sendRequest gives each request a fresh HTTP context layered over the
 * shared one.
 */
package com.daldafen.rewards.Sence.ServerAPI;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.List;

import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public class APIClient extends AsyncHttpClient {
    /**
     * Sent as the os field. The other four fields start out null and are read afresh on each call,
     * so a value assigned later applies to the requests sent after it.
     */
    public static String CLIENT_OS_NAME = "android";
    public static String CLIENT_OS_VER;
    public static String CLIENT_APP_NAME;

    public static  String CLIENT_APP_VER;
    public  static  String CLIENT_APP_LANG;

    /**
     * Public and not final, so assigning it swaps the client, along with its cookie store, for
     * every later caller.
     */
    public static APIClient sharedInstance = null;

    public static APIClient getSharedInstance() {
        // The client is created on the first call only; later calls return the same object.
        if (sharedInstance == null) sharedInstance = new APIClient();

        return sharedInstance;
    }

    @Override
    public void get(Context context, String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        // A null params is replaced so the common fields still go out. A non-null params is the
        // caller's own object and keeps the five entries added here.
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

    /** The cookies this client keeps between requests, e.g. the session cookie set at login. */
    public List<Cookie> getCookie() {
        return ((DefaultHttpClient) getHttpClient()).getCookieStore().getCookies();
    }

    /**
     * Each request gets a context of its own on top of the shared one: HttpClient 4.5 keeps the
     * request's connection in the context, and two requests at once on one context would use each
     * other's connection.
     */
    @Override
    protected void sendRequest(DefaultHttpClient client, HttpContext httpContext, HttpUriRequest uriRequest,
                               String contentType, AsyncHttpResponseHandler responseHandler, Context context) {
        super.sendRequest(client, new BasicHttpContext(httpContext), uriRequest, contentType, responseHandler, context);
    }
}
