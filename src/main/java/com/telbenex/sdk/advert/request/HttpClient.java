package com.telbenex.sdk.advert.request;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Posts a request's JSON to the ad service and reads its reply. The daily domain goes along in the
 * "domain" header.
 */
public class HttpClient {

    private static final int TIMEOUT = 30 * 1000;

    /**
     * Sends the JSON to the service's address from the manifest (AdvertConfig.getBaseUrl) and
     * answers its reply, or null when the service cannot be reached.
     */
    public static String request(String json, String domain) {
        try {
            return post(AdvertConfig.getBaseUrl(), json, domain, TIMEOUT);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String post(String url, String json, String domain, int timeout) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("domain", domain);
            OutputStream out = connection.getOutputStream();
            out.write((json == null ? "" : json).getBytes("UTF-8"));
            out.close();
            if (connection.getResponseCode() / 100 != 2) {
                throw new IOException("HTTP " + connection.getResponseCode() + " from " + url);
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            while ((len = in.read(buffer)) != -1) {
                reply.write(buffer, 0, len);
            }
            in.close();
            return reply.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }
}
