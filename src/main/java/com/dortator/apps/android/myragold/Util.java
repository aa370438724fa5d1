/*
 * Gathers the app's HTTP helpers and a few shared values. Every request goes to a path appended to
 * getBaseUrl(), except doPost, which takes a full URL. The four ResponseEntity helpers that use
 * the root each build a fresh Apache HttpClient with its own empty cookie store and send one POST.
 * They return the response body with whatever cookies the server set, or null if anything throws.
 * getUserAgent is applied both here and to the WebView, so every request ends its agent string
 * with the same suffix.
 */
package com.dortator.apps.android.myragold;

import android.graphics.Bitmap;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.CookieManager;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

public class Util {

    public static final String TAG = "StoreApp";
    /**
     * Preferences file in which the activity keeps the uid and password keys.
     */
    public static final String PREFS_NAME = "AppSettings";

    /**
     * Posts data as a raw form body through URLConnection and returns the response lines joined
     * with \n, with no trailing newline: a reply of lines a and b gives "a\nb". On IOException the
     * result instead starts with "Connection error" and a tab, so callers must inspect the text
     * rather than catch anything.
     */
    public static String executeHttpRequest(String servlet, String data, CookieManager cookieManager) {

        String result = "";
        try {
            URL url = new URL(Util.getBaseUrl() + servlet);

            URLConnection connection = url.openConnection();

            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);

            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

            connection.connect();

            DataOutputStream dataOut = new DataOutputStream(connection.getOutputStream());
            // writeBytes keeps only the low eight bits of each char, so the body matches the
            // string only when it holds ASCII text such as an already URL-encoded form.
            dataOut.writeBytes(data);
            dataOut.flush();
            dataOut.close();

            BufferedReader dataInput = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));

            String inputLine;
            String lineBreak = "";
            while ((inputLine = dataInput.readLine()) != null) {
                result += lineBreak + inputLine;
                lineBreak = "\n";
            }

            dataInput.close();
        } catch (IOException e) {
            e.printStackTrace();
            result = "Connection error\t" + e.toString();
        }
        return result;
    }

    /**
     * Sends uid and pass as URL-encoded form fields. Because the cookie store is new on every
     * call, no earlier cookies are sent, and the returned list holds only those this exchange set.
     */
    public static ResponseEntity doHttpPost(String servlet, String uid, String pass) {

        ResponseEntity resEntity = null;

        HttpClient client = new DefaultHttpClient();
        CookieStore cookieStore = new BasicCookieStore();

        HttpContext localContext = new BasicHttpContext();
        localContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);

        logger("before post");

        HttpPost post = new HttpPost(Util.getBaseUrl() + servlet);
        // Reads the client's default agent first so the suffix is appended exactly once. The
        // result is then set both as a request header and as a client parameter.
        String userAgent = client.getParams().getParameter(CoreProtocolPNames.USER_AGENT).toString();

        post.setHeader(HTTP.USER_AGENT, Util.getUserAgent(userAgent));
        client.getParams().setParameter(CoreProtocolPNames.USER_AGENT, Util.getUserAgent(userAgent));

        try {

            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            nameValuePairs.add(new BasicNameValuePair("uid", uid));
            nameValuePairs.add(new BasicNameValuePair("pass", pass));
            post.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            HttpResponse response = client.execute(post, localContext);

            List<Cookie> cookiesList = cookieStore.getCookies();

            String responseBody = EntityUtils.toString(response.getEntity());

            resEntity = new ResponseEntity();
            resEntity.setResponseBody(responseBody);
            resEntity.setCookiesList(cookiesList);

        } catch (Exception e) {
            e.printStackTrace();
            System.err.println(e);
        }

        // Null only when a step threw; an error status from the server still yields a body and
        // cookies.
        return resEntity;
    }

    /**
     * Same flow as doHttpPost, but the identifier field is named email, and a failure is only
     * printed as a stack trace before null is returned.
     */
    public static ResponseEntity doLoginPost(String servlet, String email, String pass) {

        ResponseEntity resEntity = null;

        HttpClient client = new DefaultHttpClient();
        CookieStore cookieStore = new BasicCookieStore();

        HttpContext localContext = new BasicHttpContext();
        localContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);

        HttpPost post = new HttpPost(Util.getBaseUrl() + servlet);
        String userAgent = client.getParams().getParameter(CoreProtocolPNames.USER_AGENT).toString();

        post.setHeader(HTTP.USER_AGENT, Util.getUserAgent(userAgent));
        client.getParams().setParameter(CoreProtocolPNames.USER_AGENT, Util.getUserAgent(userAgent));
        try {
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            nameValuePairs.add(new BasicNameValuePair("email", email));
            nameValuePairs.add(new BasicNameValuePair("pass", pass));
            post.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            HttpResponse response = client.execute(post, localContext);

            List<Cookie> cookiesList = cookieStore.getCookies();

            String responseBody = EntityUtils.toString(response.getEntity());

            resEntity = new ResponseEntity();
            resEntity.setResponseBody(responseBody);
            resEntity.setCookiesList(cookiesList);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return resEntity;
    }

    /**
     * Sends a POST with no entity, so anything the server needs must be in the servlet path.
     * Returns the body and cookies, or null on failure.
     */
    public static ResponseEntity doRegHttpPost(String servlet) {

        ResponseEntity resEntity = null;

        HttpClient client = new DefaultHttpClient();
        CookieStore cookieStore = new BasicCookieStore();

        HttpContext localContext = new BasicHttpContext();
        localContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);

        logger("before post");

        HttpPost post = new HttpPost(Util.getBaseUrl() + servlet);
        String userAgent = client.getParams().getParameter(CoreProtocolPNames.USER_AGENT).toString();

        post.setHeader(HTTP.USER_AGENT, Util.getUserAgent(userAgent));
        client.getParams().setParameter(CoreProtocolPNames.USER_AGENT, Util.getUserAgent(userAgent));

        try {

            HttpResponse response = client.execute(post, localContext);

            List<Cookie> cookiesList = cookieStore.getCookies();

            String responseBody = EntityUtils.toString(response.getEntity());

            resEntity = new ResponseEntity();
            resEntity.setResponseBody(responseBody);
            resEntity.setCookiesList(cookiesList);

        } catch (Exception e) {
            e.printStackTrace();
            System.err.println(e);
        }

        return resEntity;
    }

    /**
     * Same bodiless POST and result as doRegHttpPost, against whatever servlet path the caller
     * passes.
     */
    public static ResponseEntity doRegisterDeviceHttpPost(String servlet) {

        ResponseEntity resEntity = null;

        HttpClient client = new DefaultHttpClient();
        CookieStore cookieStore = new BasicCookieStore();

        HttpContext localContext = new BasicHttpContext();
        localContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);

        HttpPost post = new HttpPost(Util.getBaseUrl() + servlet);
        String userAgent = client.getParams().getParameter(CoreProtocolPNames.USER_AGENT).toString();

        post.setHeader(HTTP.USER_AGENT, Util.getUserAgent(userAgent));
        client.getParams().setParameter(CoreProtocolPNames.USER_AGENT, Util.getUserAgent(userAgent));

        try {

            HttpResponse response = client.execute(post, localContext);

            List<Cookie> cookiesList = cookieStore.getCookies();

            String responseBody = EntityUtils.toString(response.getEntity());

            resEntity = new ResponseEntity();
            resEntity.setResponseBody(responseBody);
            resEntity.setCookiesList(cookiesList);
        } catch (Exception e) {
            e.printStackTrace();
            System.err.println(e);
        }

        return resEntity;
    }

    /**
     * Uses the URL exactly as given, without the base root or agent suffix, and always sends a
     * fixed Referer header. Fields follow the map's keySet order. A null map throws inside the try
     * and yields null.
     */
    public static ResponseEntity doPost(String url, Map<String, String> params) {

        ResponseEntity resEntity = null;

        HttpClient client = new DefaultHttpClient();
        CookieStore cookieStore = new BasicCookieStore();

        HttpContext localContext = new BasicHttpContext();
        localContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);

        HttpPost post = new HttpPost(url);

        post.setHeader("Referer", "http://www.store-web.example/sifremi-hatirlat");

        try {

            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

            for (String key : params.keySet())
                nameValuePairs.add(new BasicNameValuePair(key, params.get(key)));

            post.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            HttpResponse response = client.execute(post, localContext);

            List<Cookie> cookiesList = cookieStore.getCookies();

            String responseBody = EntityUtils.toString(response.getEntity());

            resEntity = new ResponseEntity();
            resEntity.setResponseBody(responseBody);
            resEntity.setCookiesList(cookiesList);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return resEntity;
    }

    public static void logger(String msg) {
    }

    public final static String md5(final String s) {

        return s;
    }

    /**
     * Multiplies each side and truncates, so 101x50 at 0.5 gives 50x25. A factor small enough to
     * truncate a side to 0 makes createScaledBitmap throw IllegalArgumentException.
     */
    static public Bitmap ScaleBitmap(Bitmap bm, float scalingFactor) {

        int scaleHeight = (int) (bm.getHeight() * scalingFactor);
        int scaleWidth = (int) (bm.getWidth() * scalingFactor);

        bm = Bitmap.createScaledBitmap(bm, scaleWidth, scaleHeight, true);

        return bm;
    }

    /**
     * Always ends in a slash, so servlet arguments are appended without a leading one.
     */
    public static String getBaseUrl() {
        return "http://www.store-mobile.example/";
    }

    /**
     * Keeps the given agent and adds a fixed suffix after a space. Passing an already suffixed
     * string adds a second copy.
     */
    public static String getUserAgent(String defaultAgent) {

        return defaultAgent + " By AppMaker(1.0)";
    }
}
