/*
 * Shows the rider's received comments. Each time comment.html finishes loading, the list is
 * fetched with NetUtil.UUID and handed to the page's comments function.
 */
package com.ralsario.driver.daojiadriver;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ralsario.driver.daojiadriver.net.NetUtil;

/**
 * 骑手收到的评价
 */
public class CommentListActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView.loadUrl("file:///android_asset/html/comment.html");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                loadurlThenCallJs("comment/list", "uuid=" + NetUtil.UUID, "comments");
            }
        });
    }
}
