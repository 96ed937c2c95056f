package com.ralsario.driver.daojiadriver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.ralsario.driver.daojiadriver.net.NetUtil;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.function.Supplier;

import backend.Backend;

/** Runs the app under Robolectric against the backend stand-in, in this JVM through its HTTP proxy settings. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    static Backend backend;
    static String proxyPort;
    final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startBackend() throws Exception {
        if (backend == null) {
            backend = Backend.start();
            proxyPort = System.getProperty("http.proxyPort");
        }
        System.setProperty("http.proxyPort", proxyPort);
        backend.reset();
        NetUtil.UUID = null;
    }

    /** What the launcher opens. */
    LoginActivity launch() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());
        return Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
    }

    /** Logs in the seed's first driver on the login page and starts the MainActivity that it opens. */
    MainActivity main() throws Exception {
        tap(launch(), "i:login?phone=13800000001&password=123456");
        return Robolectric.buildActivity(MainActivity.class, started(MainActivity.class)).setup().get();
    }

    Intent started(Class<?> activity) throws Exception {
        Intent intent = waitFor(() -> shadowOf(app).getNextStartedActivity());
        assertEquals(activity.getName(), intent.getComponent().getClassName());
        return intent;
    }

    static void tap(BaseActivity activity, String link) {
        shadowOf(activity.webView).getWebViewClient().shouldOverrideUrlLoading(activity.webView, link);
    }

    /** Taps the link of a step and waits for the page's ok(...) with the server's answer. */
    static void step(BaseActivity activity, String link, String answer) throws Exception {
        tap(activity, link);
        js(activity, "javascript:ok({\"code\":0,\"msg\":\"" + answer + "\"})");
    }

    static void loaded(BaseActivity activity) {
        shadowOf(activity.webView).getWebViewClient().onPageFinished(activity.webView, lastUrl(activity));
    }

    static String lastUrl(BaseActivity activity) {
        return shadowOf(activity.webView).getLastLoadedUrl();
    }

    /** Waits for the page to be handed a javascript: call that starts so. */
    static String js(BaseActivity activity, String start) throws Exception {
        return waitFor(() -> lastUrl(activity).startsWith(start) ? lastUrl(activity) : null);
    }

    static AlertDialog dialog() throws Exception {
        return waitFor(() -> {
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            return dialog != null && dialog.isShowing() ? dialog : null;
        });
    }

    static void click(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The PushThread of a PushService as the app starts it. */
    static PushThread pushThread() throws Exception {
        PushService service = Robolectric.buildService(PushService.class).create().get();
        return waitFor(() -> Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t instanceof PushThread && ((PushThread) t).context == service).map(t -> (PushThread) t).findFirst().orElse(null));
    }

    /** Runs the main looper, where the replies land, until there is something. */
    static <T> T waitFor(Supplier<T> what) throws Exception {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T found = what.get();
            if (found != null && !Boolean.FALSE.equals(found)) {
                return found;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("nothing came in 10 s");
    }
}
