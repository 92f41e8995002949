/*
 * Two Robolectric tests run the ad-request library against a local AdvertServer, and each test
 * starts that server first. The first test builds a JSON ad request and sends it asynchronously.
 * The callback's result or exception is handed to the test thread through a one-slot queue, and
 * the test checks the answer's code and advice id. The second test deletes the app key from the
 * manifest metadata and checks that the config request is refused.
 */
package com.sellatia.fakao;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.telbenex.sdk.advert.request.AdvertConfig;
import com.telbenex.sdk.advert.request.AdvertRequest;
import com.telbenex.sdk.advert.request.TokenGenerator;
import com.telbenex.sdk.advert.request.http.Callback2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import advertserver.AdvertServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The ad-request library against the ad service's stand-in; the README's example. */
@RunWith(RobolectricTestRunner.class)
public class AdvertTest {

    /** The README's example: an ad request built and sent, and the service's answer printed. */
    @Test
    public void example() throws Exception {
        AdvertServer.start();
        AdvertConfig config = AdvertConfig.getInstance(RuntimeEnvironment.getApplication());
        String time = String.valueOf(System.currentTimeMillis());
        JSONObject json = new JSONObject();
        json.put("version", "1.2");
        json.put("time", time);
        json.put("appId", config.getAppKey());
        // The token is generated over the same version, app key and time values the body carries,
        // joined in the order version, appId, time.
        json.put("token", TokenGenerator.generate("version=1.2&appId=" + config.getAppKey() + "&time=" + time));
        json.put("adviceType", "banner");

        // The queue has one slot because the callback is expected to be called once, either with a
        // result or with an exception.
        final BlockingQueue<Object> answers = new ArrayBlockingQueue<>(1);
        AdvertRequest.create().setUrl(AdvertConfig.getBaseUrl()).setJsonParam(json.toJSONString()).execute(new Callback2<String>() {
            @Override
            public void onSuccess(String result) {
                System.out.println("ad service answered: " + result);
                answers.add(result);
            }

            @Override
            public void onFailure(Exception e) {
                // The exception is queued instead of thrown, so the failure reaches the waiting
                // test thread.
                answers.add(e);
            }
        });
        // Poll returns null after 10 s with no answer. That null, or a queued exception, does not
        // give the expected JSON, so the test fails instead of hanging.
        JSONObject answer = JSON.parseObject(String.valueOf(answers.poll(10, TimeUnit.SECONDS)));
        assertEquals(0, answer.getIntValue("code"));
        // With time "12345", the expected id is "fakao-demo-key-banner-12345".
        assertEquals("fakao-demo-key-banner-" + time, answer.getJSONObject("data").getString("adviceId"));
    }

    @Test
    public void aMissingAppKeyIsRefused() throws Exception {
        AdvertServer.start();
        // The key is removed from the package info held by Robolectric before
        // AdvertConfig.getInstance reads the metadata.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).applicationInfo.metaData.remove("telbenex-advert");
        // getAppKey throws on the missing key; the config request goes out without an app id.
        JSONObject answer = JSON.parseObject(AdvertConfig.getInstance(RuntimeEnvironment.getApplication()).requestConfig());
        // Code and message are joined so that one assertion checks both.
        assertEquals("1001 appId is missing", answer.getIntValue("code") + " " + answer.getString("msg"));
    }
}
