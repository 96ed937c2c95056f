/*
 * Decides on launch whether a login is needed. If the private preferences file uuid holds a uuid,
 * it is copied to NetUtil.UUID and MainActivity opens at once. Otherwise login.html is shown, and
 * its i:login? links are turned into login requests. A successful answer stores the uuid in both
 * places before MainActivity starts, so later launches skip the page.
 */
package com.ralsario.driver.daojiadriver;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ralsario.driver.daojiadriver.net.NetUtil;

/**
 * 登录页面，已登录时直接进入主页面
 */
public class LoginActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final SharedPreferences preferences = getSharedPreferences("uuid", MODE_PRIVATE);
        String uuid = preferences.getString("uuid", null);
        if (uuid != null) {
            NetUtil.UUID = uuid;
            startMain();
            // Returns before any page loads, since startMain has already called finish.
            return;
        }
        webView.loadUrl("file:///android_asset/html/login.html");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                //i:login?phone=&password=
                if (url.indexOf("i:login?") != -1) {
                    // The query after the first ? is sent as the parameters:
                    // i:login?phone=1&password=2 sends phone=1&password=2.
                    NetUtil.request(NetUtil.URL + "login", url.substring(url.indexOf("?") + 1), new NetUtil.OnResult(LoginActivity.this, handler) {
                        @Override
                        public void onSuccess(String result) {
                            super.onSuccess(result);
                            final JsonObject object = new JsonParser().parse(result).getAsJsonObject();
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (object.has("uuid")) {
                                        NetUtil.UUID = object.get("uuid").getAsString();
                                        // commit writes synchronously, so the uuid is on disk
                                        // before MainActivity opens.
                                        preferences.edit().putString("uuid", NetUtil.UUID).commit();
                                        startMain();
                                    } else {
                                        // get returns the JSON element, whose string form keeps
                                        // its quotes, so a msg of 手机号或密码错误 becomes
                                        // alert_("手机号或密码错误").
                                        webView.loadUrl("javascript:alert_(" + object.get("msg") + ")");
                                    }
                                }
                            });
                        }
                    });
                }
                // Every link is consumed, so the WebView never navigates by itself, and links
                // other than i:login? do nothing.
                return true;
            }
        });
    }

    private void startMain() {
        startActivity(new Intent(this, MainActivity.class));
        // Finishing takes the login page off the back stack.
        finish();
    }
}
