/*
 * Drives the app the way a rider would, with one test per job. Each test starts from the launcher
 * or from main(), which logs in the first seeded driver. It feeds i: links to the page's
 * WebViewClient with tap and waits for the javascript: calls the app hands back. Assertions then
 * check those calls, the started intents and the backend's in-memory drivers and orders, which are
 * reset before every test.
 */
package com.ralsario.driver.daojiadriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SearchRecentSuggestionsProvider;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.ralsario.driver.daojiadriver.net.NetUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.util.List;

/** One test a job, started from the launcher as a rider would. */
public class JobsTest extends AppTestBase {

    /**
     * A wrong password gets the server's message through alert_. The right one opens MainActivity
     * and stores the driver's uuid in preferences.
     */
    @Test
    public void logsInAndIsRemembered() throws Exception {
        LoginActivity login = launch();
        assertEquals("file:///android_asset/html/login.html", lastUrl(login));
        tap(login, "i:login?phone=13800000001&password=111111");
        js(login, "javascript:alert_(\"手机号或密码错误\")");
        tap(login, "i:login?phone=13800000001&password=123456");
        started(MainActivity.class);
        assertEquals(backend.drivers.get(0).uuid, app.getSharedPreferences("uuid", 0).getString("uuid", null));
        // Clearing the in-memory uuid proves that the next launch reads it back from preferences
        // and finishes the login page at once.
        NetUtil.UUID = null;
        assertTrue(launch().isFinishing());
        started(MainActivity.class);
        assertEquals(backend.drivers.get(0).uuid, NetUtil.UUID);
    }

    /**
     * When orders.html finishes loading, the page is asked to locate. The simulated GPS fix
     * reaches the server, which stores it, and the order list comes back nearest first, with 102
     * ahead of 101.
     */
    @Test
    public void locatesAndListsNearbyOrders() throws Exception {
        MainActivity main = main();
        assertEquals("file:///android_asset/html/orders.html", lastUrl(main));
        loaded(main);
        assertEquals("javascript:alert_locate()", lastUrl(main));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(31.2330);
        fix.setLongitude(121.4750);
        fix.setTime(System.currentTimeMillis());
        // simulateLocation delivers the fix to the app's location listeners as if GPS had reported
        // it.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        String list = js(main, "javascript:orders([");
        assertEquals(31.2330, backend.drivers.get(0).la, 1e-9);
        assertTrue(list.matches(".*\"id\":102.*\"id\":101.*"));
        // Page 1 skips the first ten orders, so an empty array means all open orders fit on page
        // 0.
        tap(main, "i:reload?page=1");
        js(main, "javascript:orders([])");
    }

    /**
     * An order moves through new, take, get and ok. The error report on 102 is accepted because
     * 102 is already taken.
     */
    @Test
    public void worksAnOrder() throws Exception {
        MainActivity main = main();
        step(main, "i:take?id=101", "接单成功");
        step(main, "i:get?id=101", "取货成功");
        step(main, "i:ok?id=101", "送达成功");
        step(main, "i:take?id=102", "接单成功");
        step(main, "i:error?id=102&type=1", "异常已上报");
    }

    /**
     * The city page lists delivery orders, and the steps mirror worksAnOrder. Adding a tip of 3
     * must show up as a tip of 5.0 in the reloaded list.
     */
    @Test
    public void deliversInTheCity() throws Exception {
        MainActivity main = main();
        tap(main, "i:city_orders");
        loaded(main);
        assertTrue(js(main, "javascript:orders([").contains("\"id\":201"));
        step(main, "i:city_take?id=201", "接单成功");
        step(main, "i:city_get?id=201", "取货成功");
        step(main, "i:city_ok?id=201", "送达成功");
        step(main, "i:tip_add?id=202&tip=3", "小费已添加");
        tap(main, "i:reload_city?page=0");
        assertTrue(js(main, "javascript:orders([").contains("\"tip\":5.0"));
    }

    /**
     * Supplier orders go through the same steps on their own server. The reload with type=error
     * lists only this driver's orders in the error state, which is why 303 shows.
     */
    @Test
    public void worksSupplierOrders() throws Exception {
        MainActivity main = main();
        tap(main, "i:supplier");
        loaded(main);
        assertTrue(js(main, "javascript:orders([").contains("\"id\":301"));
        step(main, "i:supplier_take?id=301", "接单成功");
        step(main, "i:supplier_get?id=301", "取货成功");
        step(main, "i:supplier_ok?id=301", "送达成功");
        step(main, "i:supplier_take?id=303", "接单成功");
        step(main, "i:supplier_error?id=303", "异常已上报");
        tap(main, "i:supplier_reload?type=error&page=0");
        assertTrue(js(main, "javascript:orders([{\"id\":").contains("\"id\":303"));
    }

    /** The media scanner, which the camera's intent asks for the file's uri. */
    public static class Media extends SearchRecentSuggestionsProvider {
        /**
         * SearchRecentSuggestionsProvider needs setupSuggestions before use; the authority media
         * matches the one passed to setupContentProvider.
         */
        public Media() { setupSuggestions("media", DATABASE_MODE_QUERIES); }
        /**
         * Answers every call with the file uri of the given path under EXTRA_STREAM, ignoring
         * method and extras.
         */
        public Bundle call(String method, String path, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
            return out;
        }
    }

    /**
     * The proof link opens the camera for a result. The test writes a 40 by 30 JPEG where the
     * camera was told to and returns RESULT_OK with no data. It then expects the page to get the
     * image and the server to record index 2 for order 301.
     */
    @Test
    public void uploadsAProofPhoto() throws Exception {
        MainActivity main = main();
        Robolectric.setupContentProvider(Media.class, "media");
        tap(main, "i:supplier_prove_img?index=2&id=301");
        Intent camera = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        File photo = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The result carries no data, so the app has to read the photo from the file it named in
        // EXTRA_OUTPUT.
        shadowOf(main).receiveResult(camera, Activity.RESULT_OK, null);
        // setImg gets order id 301 and index 2, both taken from the link.
        assertTrue(lastUrl(main).startsWith("javascript:setImg(301,2,'"));
        js(main, "javascript:file_upload_success({\"code\":0,\"index\":2})");
        assertEquals(List.of(2), backend.orders.get("supplier").get(301).imgs);
    }

    /**
     * my.html shows the driver's info after loading. Switching auto-take re-renders the page with
     * true and sets the flag on the server.
     */
    @Test
    public void showsMyPageAndSwitchesAutoTake() throws Exception {
        MainActivity main = main();
        tap(main, "i:my");
        assertEquals("file:///android_asset/html/my.html", lastUrl(main));
        loaded(main);
        js(main, "javascript:my({\"name\":\"张师傅\",\"phone\":\"13800000001\",\"autoTake\":false");
        tap(main, "i:autoTake?autoTake=true");
        js(main, "javascript:my({\"name\":\"张师傅\",\"phone\":\"13800000001\",\"autoTake\":true");
        assertTrue(backend.drivers.get(0).autoTake);
    }

    /**
     * The number after i:tel? goes to the dialer as a tel: uri.
     */
    @Test
    public void callsTheCustomer() throws Exception {
        tap(main(), "i:tel?13900000101");
        Intent dial = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:13900000101", dial.getDataString());
    }

    /**
     * Without the map app's package installed, the link shows a toast and opens the app's store
     * page. Once a package of that name exists, the same link targets it.
     */
    @Test
    public void navigationOpensTheMapAppOrItsStorePage() throws Exception {
        MainActivity main = main();
        tap(main, "i:gps?&la=31.2389&lon=121.4853");
        assertEquals("您尚未安装高德地图", ShadowToast.getTextOfLatestToast());
        assertEquals("market://details?id=com.autonavi.minimap", shadowOf(app).getNextStartedActivity().getDataString());
        PackageInfo map = new PackageInfo();
        map.packageName = "com.autonavi.minimap";
        shadowOf(app.getPackageManager()).installPackage(map);
        tap(main, "i:gps?&la=31.2389&lon=121.4853");
        assertEquals("com.autonavi.minimap", shadowOf(app).getNextStartedActivity().getPackage());
    }

    /**
     * The comment link opens CommentListActivity. Building it from the started intent and
     * finishing its page load fetches the seeded comments.
     */
    @Test
    public void showsComments() throws Exception {
        tap(main(), "i:comment");
        CommentListActivity comments = Robolectric.buildActivity(CommentListActivity.class, started(CommentListActivity.class)).setup().get();
        assertEquals("file:///android_asset/html/comment.html", lastUrl(comments));
        loaded(comments);
        assertTrue(js(comments, "javascript:comments([").contains("送得很快，态度好"));
    }

    /**
     * Logging out removes the stored uuid, finishes the main page and returns to login.
     */
    @Test
    public void logsOut() throws Exception {
        MainActivity main = main();
        tap(main, "i:logout");
        assertNull(app.getSharedPreferences("uuid", 0).getString("uuid", null));
        assertTrue(main.isFinishing());
        started(LoginActivity.class);
    }

    /**
     * Once a driver is logged in, MainActivity starts PushService. A shop order added afterwards
     * reaches the push thread, which posts a notification and plays the neworder sound.
     */
    @Test
    public void pushesANewOrder() throws Exception {
        main();
        assertEquals(PushService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // The expected title is the one addOrder sends when no driver has auto-take on, so the
        // seed must have none.
        backend.addOrder("order", "{\"shop\":\"新开小店\",\"address\":\"福州路1号\",\"la\":31.235,\"lo\":121.48,\"fee\":5}");
        PushThread thread = pushThread();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // waitFor idles the main looper and retries up to 200 times, 50 ms apart, about 10 s in
        // all, because the notification comes from another thread.
        Notification notification = waitFor(() -> shadowOf(notifications).getNotification(0x101));
        assertEquals("您附近有新的订单", notification.extras.getString(Notification.EXTRA_TITLE));
        waitFor(() -> shadowOf(thread.mSoundPool).wasResourcePlayed(R.raw.neworder));
    }

    /**
     * Version 2 is set before login, so the update check that follows login sees a newer version.
     * The positive button then opens the version's url.
     */
    @Test
    public void offersANewerVersion() throws Exception {
        backend.version.addProperty("version", 2);
        main();
        AlertDialog offer = dialog();
        assertEquals("发现新版本，是否更新？", shadowOf(offer).getMessage());
        click(offer);
        assertEquals(backend.version.get("url").getAsString(), shadowOf(app).getNextStartedActivity().getDataString());
    }

    /**
     * A refused connection shows the error dialog, and retry reloads the page once. A later
     * successful answer dismisses the dialog that is still up.
     */
    @Test
    public void tellsOfNetworkTroubleUntilTheNextAnswer() throws Exception {
        MainActivity main = main();
        // Binding port 0 picks a free port, and closing it at once leaves a port where nothing
        // listens, so proxied requests are refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
        }
        tap(main, "i:take?id=101");
        AlertDialog error = dialog();
        assertEquals("网络连接失败", shadowOf(error).getMessage());
        click(error);
        assertEquals(1, shadowOf(main.webView).getReloadInvocations());
        tap(main, "i:take?id=101");
        // The first dialog was dismissed by the click, so this failure builds a new one.
        error = dialog();
        // Restoring the proxy port before the next tap lets that request reach the server.
        System.setProperty("http.proxyPort", proxyPort);
        tap(main, "i:take?id=101");
        js(main, "javascript:ok({\"code\":0");
        assertFalse(error.isShowing());
    }
}
