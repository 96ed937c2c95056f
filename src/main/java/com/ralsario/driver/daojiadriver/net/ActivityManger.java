/*
 * Keeps a static list of open activities, which BaseActivity fills and empties, so that finish can
 * close them all.
 */
package com.ralsario.driver.daojiadriver.net;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * 管理所有打开的页面
 */
public class ActivityManger {
    private static final List<Activity> activities = new ArrayList<>();

    public static void add(Activity activity) {
        activities.add(activity);
    }

    public static void remove(Activity activity) {
        activities.remove(activity);
    }

    //关闭所有页面
    public static void finish() {
        // Loops over a copy, so removals made while finishing cannot break the iteration.
        for (Activity activity : new ArrayList<>(activities)) {
            activity.finish();
        }
        activities.clear();
    }
}
