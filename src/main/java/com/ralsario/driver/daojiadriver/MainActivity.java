/*
 * Hosts a set of local HTML pages in the inherited WebView and acts as their bridge to the network
 * and to the device. When a page finishes loading, onPageFinished picks a list endpoint by the
 * page's path and sends the current uuid and coordinates held in NetUtil. Links the pages open
 * with the custom "i:" scheme are caught in shouldOverrideUrlLoading and turned into page
 * switches, API calls, phone calls, navigation, camera capture or logout. The first load of the
 * orders page starts location updates, and the first fix both records the position in NetUtil and
 * loads the order list. Photo capture spans two calls that share the orderId, proveImgIndex and
 * cameraTakePicPath fields: the URL handler fills them and starts the camera, and onActivityResult
 * reads them back, uploads the image and hands it to the page.
 */
package com.ralsario.driver.daojiadriver;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.ralsario.driver.daojiadriver.net.ActivityManger;
import com.ralsario.driver.daojiadriver.net.NetUtil;
import com.tencent.map.geolocation.TencentLocation;
import com.tencent.map.geolocation.TencentLocationListener;
import com.tencent.map.geolocation.TencentLocationManager;
import com.tencent.map.geolocation.TencentLocationRequest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;

public class MainActivity extends BaseActivity {

    /**
     * Becomes true after the first location fix. Until then a finished orders page starts location
     * updates instead of listing orders; afterwards it lists orders straight away with the last
     * coordinates stored in NetUtil.
     */
    boolean isLoad = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loading is asynchronous and its callbacks arrive on the main thread, so the client set
        // below is in place before onPageFinished can run.
        webView.loadUrl("file:///android_asset/html/orders.html");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Matched by substring, so the test holds for the full asset URL whatever precedes
                // the path.
                if (url.indexOf("/orders.html") != -1) {
                    if (!isLoad) {
                        webView.loadUrl("javascript:alert_locate()");
                        // The listener is not removed anywhere in this class, so every later fix
                        // still refreshes NetUtil's coordinates and uploads them, not only the
                        // first.
                        TencentLocationManager.getInstance(MainActivity.this).requestLocationUpdates(
                                TencentLocationRequest.create(),
                                new TencentLocationListener() {
                                    @Override
                                    public void onLocationChanged(TencentLocation tencentLocation, int i, String s) {
                                        // Stored in static NetUtil fields, which every later
                                        // request in this class reads when it builds its la and lo
                                        // parameters.
                                        NetUtil.LA = tencentLocation.getLatitude();
                                        NetUtil.LO = tencentLocation.getLongitude();
                                        Log.e("map","获取到定位信息"+NetUtil.LA);
                                        //上传位置
                                        NetUtil.request(NetUtil.URL + "update/locate", "uuid=" + NetUtil.UUID + "&la=" + NetUtil.LA + "&lo=" + NetUtil.LO +
                                                "&os=android&channelId="+NetUtil.CHANNELID, null);
                                        // Only the first fix loads the list; later fixes just
                                        // upload the position, so the list isn't reloaded on each
                                        // update.
                                        if (!isLoad) {
                                            isLoad = true;
                                            webView.loadUrl("javascript:alert_('定位成功')");

                                            loadurlThenCallJs("order/list", "uuid=" + NetUtil.UUID + "&la=" + NetUtil.LA + "&lo=" + NetUtil.LO, "orders");
                                        }
                                    }

                                    @Override
                                    public void onStatusUpdate(String s, int i, String s1) {

                                    }
                                }
                        );


                    }else{
                        // Coming back to the orders page after the first fix lists orders with the
                        // cached coordinates and requests no new location.
                        loadurlThenCallJs("order/list", "uuid=" + NetUtil.UUID + "&la=" + NetUtil.LA + "&lo=" + NetUtil.LO, "orders");
                    }


                }
                if(url.indexOf("/city_orders.html")!=-1){
                    loadurlThenCallJs("delivery/list", "uuid=" + NetUtil.UUID + "&la=" + NetUtil.LA + "&lo=" + NetUtil.LO, "orders");
                }
                if (url.indexOf("/supplier.html") != -1) {

                    // Uses the supplier helper with the same relative path, order/list, that the
                    // rider order list uses.
                    loadSupplierurlThenCallJs("order/list", "uuid=" + NetUtil.UUID + "&la=" + NetUtil.LA + "&lo=" + NetUtil.LO, "orders");
                }
                if(url.indexOf("/my.html")!=-1){
                    // my.html sends only the uuid, with the 'my' tag that the auto-take switch
                    // below also uses.
                    loadurlThenCallJs("info", "uuid=" + NetUtil.UUID,"my");
                }
            }


            // Every link the page follows passes through here. Since the method always returns
            // true, the WebView never navigates by itself, and pages change only through the
            // explicit loadUrl calls below. The checks are separate ifs, not an else-if chain, so
            // each URL is tested against every prefix.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                super.shouldOverrideUrlLoading(view, url);
                Log.e("url", url);
                //i:orders
                if (url.equals("i:orders")) {
                    webView.loadUrl("file:///android_asset/html/orders.html");


                }
                if (url.equals("i:city_orders")) {
                    webView.loadUrl("file:///android_asset/html/city_orders.html");
                }
                if (url.equals("i:supplier")) {
                    webView.loadUrl("file:///android_asset/html/supplier.html");
                }
                if(url.equals("i:my")){
                    webView.loadUrl("file:///android_asset/html/my.html");
                }
                //刷新订单列表
                if (url.indexOf("i:reload?") != -1) {
                    // Everything after the first '?' is appended verbatim, so the page chooses
                    // paging and filters: i:reload?page=2 sends uuid, la, lo and page=2.
                    loadurlThenCallJs("order/list", "uuid=" + NetUtil.UUID + "&la=" + NetUtil.LA + "&lo=" + NetUtil.LO+"&"+url.substring(url.indexOf("?")+1),"orders");


                }


                //接单
                if (url.indexOf("i:take?") != -1) {
                    //解析地址栏内的参数转发给网络请求 ，这个参数是订单的id参数
                    loadurlThenCallJs("order/take","uuid=" + NetUtil.UUID +"&"+ url.substring(url.indexOf("?")+1),"ok");
                }
                // Same forwarding as take: i:get?id=42 becomes uuid=<uuid>&id=42 for order/get,
                // with the 'ok' tag.
                if (url.indexOf("i:get?") != -1) {
                    //解析地址栏内的参数转发给网络请求 ，这个参数是订单的id参数
                    loadurlThenCallJs("order/get","uuid=" + NetUtil.UUID +"&"+ url.substring(url.indexOf("?")+1),"ok");
                }

                //确认送达
                if (url.indexOf("i:ok?") != -1) {
                    //解析地址栏内的参数转发给网络请求 ，这个参数是订单的id参数
                    loadurlThenCallJs("order/ok","uuid=" + NetUtil.UUID +"&"+ url.substring(url.indexOf("?")+1),"ok");
                }

                ///error?id=&uuid=&type=
                if (url.indexOf("i:error?") != -1) {
                    //解析地址栏内的参数转发给网络请求 ，这个参数是订单的id参数
                    loadurlThenCallJs("order/error","uuid=" + NetUtil.UUID +"&"+ url.substring(url.indexOf("?")+1),"ok");
                }

                //拨打电话
                if (url.indexOf("i:tel?") != -1) {
                    // The whole text after '?' becomes the argument to call, so i:tel?123 passes
                    // 123.
                    call(url.substring(url.indexOf("?")+1));
                }

                //导航
                if (url.indexOf("i:gps?") == 0) {


                    // Unlike the other handlers this one needs the prefix at the very start of the
                    // URL. The leading '&' is required: for i:gps?&la=34.4&lon=148.8 the parameter
                    // text &la=34.4&lon=148.8 splits into an empty piece, la=34.4 and lon=148.8,
                    // so elements 1 and 2 hold the values. Keys are ignored, so la must come
                    // before lon, and a missing piece or a non-number throws and ends in the
                    // catch.
                    try {
                        //i:gps?&la=34.4&lon=148.8
                        Log.e("gps", "openmap");
                        //执行调取高德地图的功能，首先判断是否已经安装高德地图了
                        String param = url.substring(url.indexOf("?")+1);
                        //在解析la和lon
                        float la = Float.parseFloat(param.split("&")[1].split("=")[1]);
                        float lon = Float.parseFloat(param.split("&")[2].split("=")[1]);
                        // If the app is installed, a route plan runs from the stored current
                        // position to the parsed destination, tied to that app by setPackage;
                        // otherwise a toast is shown and its store listing is opened.
                        if(isInstalled("com.autonavi.minimap")){
                            Intent intent =new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("amapuri://route/plan/?sourceApplication=同城骑手&"+"slat="+NetUtil.LA+"&slon="+NetUtil.LO+"&dlat="+la+"&dlon="+lon));
                            intent.setPackage("com.autonavi.minimap");
                            startActivity(intent);
                        }else{
                            Toast.makeText(MainActivity.this, "您尚未安装高德地图", Toast.LENGTH_LONG).show();
                            Uri uri = Uri.parse("market://details?id=com.autonavi.minimap");
                            Intent it = new Intent(Intent.ACTION_VIEW, uri);
                            // With no app to handle the market intent this throws
                            // ActivityNotFoundException, which the surrounding catch absorbs.
                            startActivity(it);
                        }

                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }


                }

                //同城配送url:i:reload_city?page=  page从0开始
                if (url.indexOf("i:reload_city?") != -1) {

                    loadurlThenCallJs("delivery/list", "uuid=" + NetUtil.UUID + "&la=" + NetUtil.LA + "&lo=" + NetUtil.LO+"&"+url.substring(url.indexOf("?")+1),"orders");

                }


                //city_take
                if (url.indexOf("i:city_take?") != -1) {
                    // The city-delivery actions copy the order ones but go to delivery/ paths:
                    // i:city_take?id=42 sends uuid=<uuid>&id=42 to delivery/take.
                    loadurlThenCallJs("delivery/take", "uuid=" + NetUtil.UUID +"&"+ url.substring(url.indexOf("?")+1),"ok");
                }
                //city_get  param={id:''}
                if (url.indexOf("i:city_get?") != -1) {
                    loadurlThenCallJs("delivery/get", "uuid=" + NetUtil.UUID +"&"+ url.substring(url.indexOf("?")+1),"ok");
                }
                //city_ok?id=&
                if (url.indexOf("i:city_ok?") != -1) {
                    loadurlThenCallJs("delivery/ok", "uuid=" + NetUtil.UUID +"&"+ url.substring(url.indexOf("?")+1),"ok");
                }
                //i:tip_add?id=&tip=

                if (url.indexOf("i:tip_add?") != -1) {
                    // i:tip_add?id=42&tip=5 forwards both id and tip to delivery/fee/add.
                    loadurlThenCallJs("delivery/fee/add", "uuid=" + NetUtil.UUID +"&"+ url.substring(url.indexOf("?")+1),"ok");
                }

                //配送商订单列表i:supplier_reload?type=all&page=   type   all全部  deliver 派送中   error 异常
                if (url.indexOf("i:supplier_reload?") != -1) {


                    // i:supplier_reload?type=all&page=0 sends uuid, la, lo, type and page through
                    // the supplier helper.
                    loadSupplierurlThenCallJs("order/list", "uuid=" + NetUtil.UUID + "&la=" + NetUtil.LA + "&lo=" + NetUtil.LO+"&"+url.substring(url.indexOf("?")+1),"orders");


                }

                //i:supplier_take?
                if (url.indexOf("i:supplier_take?") != -1) {
                    // Supplier actions use the supplier helper with the same order/ paths as the
                    // rider actions.
                    loadSupplierurlThenCallJs("order/take", "uuid=" + NetUtil.UUID +"&"+ url.substring(url.indexOf("?")+1),"ok");
                }
                //I:supplier_get? param = { id: ''}
                if (url.indexOf("i:supplier_get?") != -1) {
                    loadSupplierurlThenCallJs("order/get", "uuid=" + NetUtil.UUID +"&"+ url.substring(url.indexOf("?")+1),"ok");
                }
                //I:supplier_ok? param = { id: ''}
                if (url.indexOf("i:supplier_ok?") != -1) {
                    loadSupplierurlThenCallJs("order/ok", "uuid=" + NetUtil.UUID +"&"+ url.substring(url.indexOf("?")+1),"ok");
                }
                //i:supplier_error? param={id:''}
                if (url.indexOf("i:supplier_error?") != -1) {
                    loadSupplierurlThenCallJs("order/error", "uuid=" + NetUtil.UUID +"&"+ url.substring(url.indexOf("?")+1),"ok");
                }


//				i:supplier_prove_img?index=&id=123456
//				params = index  1  2  3  图片的顺序
//				id=   订单的id
                if (url.indexOf("i:supplier_prove_img?") != -1) {
                    // Takes the text between 'index=' and the first '&', so index must come before
                    // id: i:supplier_prove_img?index=2&id=123456 gives proveImgIndex 2 and orderId
                    // 123456. Both go into fields because the photo arrives later in
                    // onActivityResult.
                    proveImgIndex = url.substring(url.indexOf("index=")+"index=".length(),url.indexOf("&"));
                    orderId = url.substring(url.indexOf("id=")+"id=".length());
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE); // "android.media.action.IMAGE_CAPTURE"
                    //设置系统相机拍摄照片完成后图片文件的存放地址
                    cameraTakePicPath = Environment.getExternalStorageDirectory()+"/text/text.jpg";
                    // Every capture writes to the same fixed file, so a new photo overwrites the
                    // last one; mkdirs creates the folder so the camera has a place to write.
                    new File(cameraTakePicPath).getParentFile().mkdirs();
                    intent.putExtra(MediaStore.EXTRA_OUTPUT,Uri.fromFile(new File(cameraTakePicPath)));
                    // Request code 1 is the value onActivityResult checks for.
                    startActivityForResult(intent,1);
                }


                //评论
                if (url.indexOf("i:comment") != -1) {
                    // Any URL containing i:comment opens the comment list; no parameters are read.
                    startActivity(new Intent(MainActivity.this, CommentListActivity.class));
                }


                //自动抢单开关 i:autoTake?autoTake=true/false
                if (url.indexOf("i:autoTake?") != -1) {
                    // i:autoTake?autoTake=true forwards autoTake=true to update/autotake.
                    loadurlThenCallJs("update/autotake","uuid="+NetUtil.UUID+"&"+url.substring(url.indexOf("?")+1),"my");
                }





                //登出操作
                if (url.indexOf("i:logout")!=-1) {
                    // Clearing this preferences file drops the saved uuid before
                    // ActivityManger.finish runs and the login screen starts.
                    SharedPreferences preferences = getSharedPreferences("uuid", MODE_PRIVATE);
                    preferences.edit().clear().commit();
                    ActivityManger.finish();
                    startActivity(new Intent(MainActivity.this, LoginActivity.class));
                }

                return true;
            }

        });
        //开启消息推送服务
        startService(new Intent(this, PushService.class));
        //请求网络检测更新
        checkUpdate();
    }

    /**
     * getPackageInfo throws NameNotFoundException when no package of that name is installed, and
     * that case maps to false.
     */
    private boolean isInstalled(String packageName) {
        try {
            getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Written by the supplier_prove_img handler and read in onActivityResult; proveImgIndex starts
     * at 1, while orderId stays null until a capture is requested.
     */
    private String orderId,proveImgIndex = "1";
    private String cameraTakePicPath;

//1 启动相机存储照片
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Only accepted results for request 1 are handled; a cancelled capture uploads nothing.
        if(requestCode==1 && resultCode==RESULT_OK)
        {
            //读出存储的bitmap并传图到前端
            Bitmap bm = BitmapFactory.decodeFile(cameraTakePicPath);
              // Scaled to exactly 800 by 800, stretching other aspect ratios, which caps the size
              // of the base64 text sent in the request and to the page.
              bm = Bitmap.createScaledBitmap(bm, 800, 800, true);
            String base64 = bitmapToBase64(bm);
            // The bitmap can be freed once the base64 string holds its content.
            bm.recycle();
            try {
                loadSupplierurlThenCallJs("order/prove/upload", "id=" + orderId + "&uuid=" + NetUtil.UUID + "&proveImgIndex=" + proveImgIndex + "&provceImgBase64=" + base64, "file_upload_success");
                Log.e("e","javascript:setImg("+proveImgIndex+",'"+base64+"')");
                // The page gets the order id, the index and the image; the base64 text is
                // URL-encoded before going into the javascript: URL, and URLEncoder.encode's
                // checked exception is why this sits in a try.
                webView.loadUrl("javascript:setImg(" + orderId + "," + proveImgIndex + ",'" + URLEncoder.encode(base64,"utf-8") + "')");

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }




    /**
     * Returns null for a null bitmap or an IO failure; otherwise the JPEG bytes at quality 100,
     * base64-encoded with NO_WRAP so the string has no line breaks inside a query value or JS
     * literal.
     */
    public static String bitmapToBase64(Bitmap bitmap) {

        String result = null;
        ByteArrayOutputStream baos = null;
        try {
            if (bitmap != null) {
                baos = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);

                baos.flush();
                baos.close();

                // Closing a ByteArrayOutputStream has no effect, so toByteArray still returns all
                // the data and the second close in finally does no harm.
                byte[] bitmapBytes = baos.toByteArray();
                result = Base64.encodeToString(bitmapBytes, Base64.NO_WRAP);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (baos != null) {
                    baos.flush();
                    baos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

}
