/*
 * Static entry point for the HTTP layer: it holds one shared DefaultHttpClient and a base URL, and
 * hands out request builders for GET, POST, multipart POST, PUT and DELETE. getHttpClient creates
 * the client lazily, while initHttp always replaces it with a new one carrying a user agent.
 * Credentials from setUser and proxy settings from initHttpClientProxy are applied to whichever
 * client is current at the time of the call, so a later initHttp leaves them on the replaced
 * client.
 */
package com.dalrivik.goldcoupon.http;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;
import android.util.Log;

import java.net.InetSocketAddress;

import org.apache.http.HttpHost;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;

public class Http {

    /**
     * Shared by every request built here; stays null until getHttpClient or initHttp runs.
     */
    private static DefaultHttpClient httpClient;
    private static String baseUrl;

    public static DefaultHttpClient getHttpClient() {
        if (httpClient == null) {
            httpClient = BasicHttpClient.newInstance();
        }
        return httpClient;
    }

    /**
     * Only on an available mobile connection does this set the system default proxy host and port
     * on the shared client, and only if that client already exists; otherwise, or if any exception
     * is thrown and logged, the client is left as it was.
     */
    public static void initHttpClientProxy(Context context,
            DefaultHttpClient httpClient) {

        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            if (activeNetworkInfo != null && activeNetworkInfo.isAvailable()
                    && activeNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                String host = Proxy.getDefaultHost();
                int port = Proxy.getPort(context);
                HttpHost proxy = new HttpHost(host, port);
                if (Http.httpClient != null) {
                    Http.httpClient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY,
                            proxy);
                }

            }
        } catch (Exception e) {
            Log.e("info", Log.getStackTraceString(e));
        }

    }

    /**
     * Returns an HTTP proxy for the system default host on a mobile connection, and null on Wi-Fi,
     * with no network, with no default host, or after a logged exception, so callers must handle
     * null.
     */
    public static java.net.Proxy getConnectionProxy(Context context) {
        java.net.Proxy proxy = null;
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            if (activeNetworkInfo != null && activeNetworkInfo.isAvailable()
                    && activeNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                String proxyHost = Proxy.getDefaultHost();
                int proxyPort = Proxy.getDefaultPort();

                if (proxyHost != null) {

                    InetSocketAddress proxyAddress = new InetSocketAddress(proxyHost,
                            proxyPort);
                    proxy = new java.net.Proxy(
                            java.net.Proxy.Type.HTTP, proxyAddress);

                }

            }
        } catch (Exception e) {
            Log.e("info", Log.getStackTraceString(e));
        }
		return proxy;

    }

    public static void initHttp(String useragent) {
        Http.httpClient = BasicHttpClient.newInstance();
        BasicHttpClient.setUserAgent(Http.httpClient, useragent);
    }

    /**
     * @return the baseUrl
     */
    public static String getBaseUrl() {
        return Http.baseUrl;
    }

    /**
     * @param baseUrl the baseUrl to set
     */
    public static void setBaseUrl(String baseUrl) {
        Http.baseUrl = baseUrl;
    }

    public static void setUser(String username, String password) {
        // Clearing first keeps earlier credentials from staying on the client alongside the new
        // ones.
        Http.clearUser();
        BasicHttpClient.setUser(Http.getHttpClient(), username, password);
    }

    public static void setUser(String username, String password, Boolean useToken) {
        Http.clearUser();
        BasicHttpClient.setUser(Http.getHttpClient(), username, password, useToken);
    }

    public static void clearUser() {
        BasicHttpClient.clearUser(getHttpClient());
    }

    /**
     * Each factory returns a fresh builder per call; callers chain with(...) and go(), as the user
     * list fragment does.
     */
    public static HttpMethod get(String url) {
        return new Get(url);
    }

    public static HttpMethod post(String url) {
        return new Post(url);
    }

    public static HttpMethod postFile(String url) {
        return new PostWithFile(url);
    }

    public static HttpMethod put(String url) {
        return new Put(url);
    }

    public static HttpMethod delete(String url) {
        return new Delete(url);
    }
}
