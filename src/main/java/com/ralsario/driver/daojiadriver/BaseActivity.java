/*
 * Gives every page one full-screen WebView with JavaScript on and links it to the server: a
 * request made through NetUtil.request comes back as a call to a named function of the page. Each
 * instance joins ActivityManger on create and leaves it on destroy. Work from request callbacks is
 * posted to handler, which is made on the main thread along with the activity. netErrorDialog is
 * shared by alertNetError and hideAlertNetError.
 */
package com.ralsario.driver.daojiadriver;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.webkit.WebView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ralsario.driver.daojiadriver.net.ActivityManger;
import com.ralsario.driver.daojiadriver.net.NetUtil;

/**
 * 所有页面的基类：一个WebView显示html页面
 */
public class BaseActivity extends Activity {
    protected WebView webView;
    protected Handler handler = new Handler();
    private AlertDialog netErrorDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityManger.add(this);
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        setContentView(webView);
    }

    @Override
    protected void onDestroy() {
        ActivityManger.remove(this);
        super.onDestroy();
    }

    //请求接口，把结果交给页面的js函数
    public void loadurlThenCallJs(String path, String params, String function) {
        // The path is appended as is to NetUtil.URL; CommentListActivity passes comment/list.
        requestThenCallJs(NetUtil.URL + path, params, function);
    }

    public void loadSupplierurlThenCallJs(String path, String params, String function) {
        requestThenCallJs(NetUtil.SUPPLIER_URL + path, params, function);
    }

    private void requestThenCallJs(String url, String params, final String function) {
        NetUtil.request(url, params, new NetUtil.OnResult(this, handler) {
            @Override
            public void onSuccess(final String result) {
                super.onSuccess(result);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // result goes in raw, so it must be a JavaScript expression such as JSON:
                        // function comments with result [...] gives javascript:comments([...]).
                        webView.loadUrl("javascript:" + function + "(" + result + ")");
                    }
                });
            }
        });
    }

    //拨打电话
    public void call(String number) {
        // ACTION_DIAL only fills in the number in the dialer; the user still places the call.
        startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number)));
    }

    //检测更新
    public void checkUpdate() {
        NetUtil.request(NetUtil.URL + "version", "os=android", new NetUtil.OnResult(this, handler) {
            @Override
            public void onSuccess(String result) {
                super.onSuccess(result);
                final JsonObject object = new JsonParser().parse(result).getAsJsonObject();
                int versionCode;
                try {
                    // If the package info cannot be read, no update is offered.
                    versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
                } catch (Exception e) {
                    return;
                }
                // Example: version 2 from the server against an installed versionCode of 1 offers
                // the update; equal codes do nothing.
                if (object.get("version").getAsInt() > versionCode) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            new AlertDialog.Builder(BaseActivity.this).setTitle("提示").setMessage("发现新版本，是否更新？").setPositiveButton("更新", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(object.get("url").getAsString())));
                                }
                            }).setNegativeButton("取消", null).show();
                        }
                    });
                }
            }
        });
    }

    //网络连接失败的提示
    public void alertNetError() {
        // Keeps repeated failures from stacking dialogs. Unlike hideAlertNetError, it shows the
        // dialog directly, so it needs the main thread.
        if (netErrorDialog != null && netErrorDialog.isShowing()) {
            return;
        }
        // Not cancelable: retry is the only way out. Retry reloads the page, so a page that
        // requests in onPageFinished asks again.
        netErrorDialog = new AlertDialog.Builder(this).setTitle("提示").setMessage("网络连接失败").setPositiveButton("重试", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                webView.reload();
            }
        }).setCancelable(false).show();
    }

    //可在任意线程调用
    public void hideAlertNetError() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The reference is kept after dismiss; alertNetError builds a new dialog once this
                // one is not showing.
                if (netErrorDialog != null) {
                    netErrorDialog.dismiss();
                }
            }
        });
    }
}
