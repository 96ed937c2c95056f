package com.ralsario.driver.daojiadriver;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import backend.Backend;

/**
 * The start, no test: runs the backend stand-in and launches the manifest's launcher activity under Robolectric,
 * printing the app's log and the page that its WebView loaded. See the README for the command.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        Backend.start();
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        BaseActivity activity = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(BaseActivity.class), launch).setup().get();
        shadowOf(getMainLooper()).idle();
        System.out.println("Started " + activity.getLocalClassName() + ", its page: " + shadowOf(activity.webView).getLastLoadedUrl());
    }
}
