/*
 * Builds JSON request bodies for the ad SDK and sends each one through HttpClient to a domain
 * derived from the current date. A process-wide singleton reads the app key, account id and URL
 * from the host app's manifest metadata through a static context. getInstance must therefore run
 * before any metadata getter or request method. Each request method stamps the current time and
 * derives a token from the version, app key and time before sending.
 */
package com.telbenex.sdk.advert.request;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;

import java.text.SimpleDateFormat;

import org.json.JSONObject;

public class AdvertConfig {

    /**
     * Null until getInstance runs, in which case every metadata lookup fails inside its try block.
     */
    private static Context context;

    private static String domainPrefix = "domain@";

    /**
     * Sent as "version" and also built into the token string, so the two always match.
     */
    private String version = "1.2";//版本号

    /**
     * Every call replaces the static context with the application context of the one passed in,
     * so the singleton reads metadata through whichever context was supplied last.
     */
    public static AdvertConfig getInstance(Context activity) {
        context = activity.getApplicationContext();
        return Holder.instance;
    }

    private static class Holder {
        @SuppressLint("StaticFieldLeak")
        private final static AdvertConfig instance = new AdvertConfig();
    }

    /**
     * 获取请求参数
     */
    public String requestConfig() {
        JSONObject jsonObject = new JSONObject();
        try {
            // Captured once and used both in the token string and in the "time" field, so the two
            // agree.
            String timestamp = "" + System.currentTimeMillis();
            String appId = getAppKey();
            // For example, version=1.2&appId=K&time=T, where K is the app key and T is the
            // millisecond time; this string, not the JSON, is what gets tokenized.
            String tokenRaw = "version=" + version + "&appId=" + appId + "&time=" + timestamp;
            String token = TokenGenerator.generate(tokenRaw);
            jsonObject.put("version", version);
            jsonObject.put("time", timestamp);
            jsonObject.put("token", token);
            jsonObject.put("appId", appId);
            // A null account id leaves the key out, since JSONObject.put with a null value removes
            // the name.
            jsonObject.put("accountId", getAccountId());
        } catch (Exception e) {
            // Exceptions are only logged, and the keys put so far are still sent; a failure inside
            // getAppKey happens before any put, so "{}" is sent.
            e.printStackTrace();
        }
        return HttpClient.request(jsonObject.toString(), getDailyDomain());
    }

    /**
     * 获取广告请求参数
     *
     * @param type 广告类型
     */
    public String requestAdvice(final String type) {
        JSONObject jsonObject = new JSONObject();
        try {
            String timestamp = "" + System.currentTimeMillis();
            String appId = getAppKey();
            String tokenRaw = "version=" + version + "&appId=" + appId + "&time=" + timestamp;
            String token = TokenGenerator.generate(tokenRaw);
            jsonObject.put("version", version);
            jsonObject.put("time", timestamp);
            jsonObject.put("token", token);
            jsonObject.put("appId", appId);
            // Takes the place of the accountId field that requestConfig sends.
            jsonObject.put("adviceType", type);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return HttpClient.request(jsonObject.toString(), getDailyDomain());
    }

    /**
     * 获取appKey
     */
    public String getAppKey() {
        String sdkKey = null;
        try {
            // metaData is null when the app declares no meta-data, so the chained getString call
            // throws and the catch leaves sdkKey null.
            sdkKey = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData.getString("telbenex-advert");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Throws NullPointerException when the "telbenex-advert" metadata is missing, since the
        // catch above leaves sdkKey null.
        sdkKey = sdkKey.replace("\\", "");
        return sdkKey;
    }

    /**
     * 获取account账号
     */
    public static String getAccountId() {
        String accountId = null;
        try {
            accountId = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData.getString("telbenex-accountId");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return accountId;
    }

    /**
     * 获取请求接口地址
     */
    public static String getBaseUrl() {
        String baseUrl = null;
        try {
            baseUrl = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData.getString("telbenex-url");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return baseUrl;
    }

    /**
     * 按当天日期生成domain
     */
    public static String getDailyDomain() {
        // A new formatter is created on every call and uses the device's default time zone, so the
        // domain changes at local midnight.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        String currentTime = formatter.format(System.currentTimeMillis());
        // Gives the prefix followed by the yyyy-MM-dd date; both request methods pass this value
        // to HttpClient.request.
        return domainPrefix + currentTime;
    }
}
