/*
 * Keeps one OkHttpClient, created on first getIns(), with 30-second connect, write and read
 * timeouts, retry on connection failure and an in-memory cookie jar keyed by host. pUrl runs a
 * blocking GET, and getUrlBoby and getUrlStr build on it. getJsonUrlStr runs a blocking POST of a
 * JSON string. All calls use execute(), so they block the calling thread. I/O failures are printed
 * and come back as null, so callers must check for null.
 */
package com.rendara.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 *
 * 外部用法: 判空
 * getIns().getJsonUrlStr()
 *
 */

public class OKHttpUtils {

    private static OKHttpUtils okHttpUtils;
    /**
     * Cookies are kept in memory only and are lost when the process ends. They are keyed by
     * httpUrl.host(), and each response replaces the whole list for its key.
     */
    private static HashMap<String, List<Cookie>> cookieStore;
    private static OkHttpClient httpClient;

    private OKHttpUtils() {
        // cookieStore must exist before initNetTools installs the jar that reads and writes it.
        cookieStore = new HashMap<>();
        initNetTools();
    }

    public static OKHttpUtils getIns() {
        if (okHttpUtils == null) {
            synchronized (OKHttpUtils.class) {
                if (okHttpUtils == null)
                    okHttpUtils = new OKHttpUtils();
            }
        }
        return okHttpUtils;
    }

    private void initNetTools() {
        // 超时均为30秒
        httpClient = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .cookieJar(new CookieJar() {
                    @Override
                    public void saveFromResponse(HttpUrl httpUrl, List<Cookie> list) {
                        // The list from each response replaces any cookies already stored for that
                        // host instead of merging with them.
                        cookieStore.put(httpUrl.host(), list);
                    }

                    @Override
                    public List<Cookie> loadForRequest(HttpUrl httpUrl) {
                        // A host with no stored cookies gets an empty list, because the jar must
                        // hand OkHttp a list rather than null.
                        List<Cookie> cookies = cookieStore.get(httpUrl.host());
                        if (cookies == null) {
                            cookies = new ArrayList<>();
                        }
                        return cookies;
                    }
                }).build();
    }

    /**
     * url响应
     *
     * @param purl
     * @return
     */
    public Response pUrl(String purl) {
        // A malformed URL makes url() throw IllegalArgumentException here, outside the try, so it
        // reaches the caller instead of producing null.
        Request.Builder builder = new Request.Builder().url(purl);
        Request request = builder.build();
        Response response = null;
        try {
            // HTTP error statuses still return a Response; only exceptions such as timeouts leave
            // null. The caller owns the response and must close its body.
            response = httpClient.newCall(request).execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return response;
    }

    /**
     * url响应Boby
     *
     * @param purl
     * @return
     */
    public ResponseBody getUrlBoby(String purl) {
        Response response = pUrl(purl);
        // The body is returned unread and open, so the caller must close it.
        return response == null ? null : response.body();
    }

    /**
     * POST json数据请求
     *
     * @param p_url
     * @param json
     * @return
     */
    public String getJsonUrlStr(String p_url, String json) {
        // The JSON text is sent as UTF-8 whatever the platform default charset is.
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json);
        String res = null;
        Request.Builder builder = new Request.Builder().url(p_url).post(requestBody);
        Request request = builder.build();
        ResponseBody body = null;
        try {
            Response p_response = httpClient.newCall(request).execute();
            body = p_response.body();
            // string() reads the whole body into memory. The status code is not checked, so an
            // error page's text is returned the same way as a success.
            res = body.string();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {//关闭流
                if (body != null) body.close();
            } catch (Exception ignored) {
            }
        }
        return res;
    }

    /**
     * 获取url str
     *
     * @param purl
     * @return
     */
    public String getUrlStr(String purl) {
        Response response = pUrl(purl);
        ResponseBody body = null;
        String str = null;
        try {
            // If pUrl returned null, response.body() throws inside this try, so the method still
            // returns null.
            body = response.body();
            str = body.string();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (body != null)
                body.close();
        }
        return str;
    }

}
