/*
 * Shows the head-teacher evaluation web page in a WebView. The page address is the base URL plus
 * the user id, and a domain parameter is added according to the device's network type. The page
 * can call closeIframe through a JavaScript bridge to show a success toast and close the screen.
 */
package com.sellatia.fakao.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.sellatia.fakao.MyApplication;
import com.sellatia.fakao.R;
import com.sellatia.fakao.log.MyLog;
import com.sellatia.fakao.util.AndroidBug5497Workaround;
import com.sellatia.fakao.util.DeviceUtil;
import com.sellatia.fakao.widget.TitleView;

public class JudgeActivity extends BaseActivity {
    String TAG = "JudgeActivity";
    TitleView titleView;
    WebView webView;
    /**
     * onCreate appends the user id and an optional domain parameter to this base.
     */
    String url = MyApplication.getMyApplication().getString(R.string.evaluation_url);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_judge);

        AndroidBug5497Workaround.assistActivity(this);

        titleView = (TitleView) findViewById(R.id.title_view);
        webView = (WebView) findViewById(R.id.web_view);

        titleView.setTitle("班主任评价");
        titleView.setBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Example: user id 42 on a "test" network gives the base plus "42&domain=test". Any type
        // other than "test" or "rel" adds no domain parameter.
        url = url + MyApplication.getMyApplication().getUserInfo().getId();
        switch (DeviceUtil.getNetType(this)){
            case "test":
                url += "&domain=test";
                break;
            case "rel":
                url += "&domain=release";
                break;
            default:
                break;
        }
        MyLog.d("dev","url="+url);

        WebSettings webSettings = webView.getSettings();
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);

        webSettings.setDefaultTextEncodingName("UTF-8");// 设置字符集
        webSettings.setAppCacheEnabled(false);
        // JavaScript must be enabled for the page to run and to reach the bridge added on the next
        // line.
        webSettings.setJavaScriptEnabled(true); // 设置支持执行JavaScript 脚本
        // The page reaches the bridge object under the name "parent".
        webView.addJavascriptInterface(new JavaScriptInterface(), "parent");
        webView.loadUrl(url);
        // With a WebViewClient set, links the page opens load inside this WebView instead of being
        // handed to another app.
        webView.setWebViewClient(new WebViewClient());
    }

    public class JavaScriptInterface {

        @JavascriptInterface
        public void closeIframe() {
            MyApplication.getMyApplication().toast("评价成功", Toast.LENGTH_SHORT);
            finish();
        }
    }
}
