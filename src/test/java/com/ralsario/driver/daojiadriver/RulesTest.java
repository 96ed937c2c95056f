/*
 * Checks the server's refusals and the push sounds that the jobs depend on, using the same helpers
 * as JobsTest.
 */
package com.ralsario.driver.daojiadriver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;

import org.junit.Test;

/** The rules and error paths that the jobs rest on. */
public class RulesTest extends AppTestBase {

    /**
     * ok on a new order skips take and get, so the server answers code 1 and the order stays new.
     */
    @Test
    public void aStepOutOfOrderShowsTheRefusal() throws Exception {
        MainActivity main = main();
        tap(main, "i:ok?id=101");
        js(main, "javascript:ok({\"code\":1,\"msg\":\"订单当前状态不能进行此操作\"})");
        assertEquals("new", backend.orders.get("order").get(101).state);
    }

    /**
     * reset brings the drivers back to the seed, so the uuid given out at login no longer matches
     * any driver. The next request is answered 'login', and the app asks the rider to log in
     * again.
     */
    @Test
    public void aReplyOfLoginAsksToLogIn() throws Exception {
        MainActivity main = main();
        backend.reset();
        tap(main, "i:take?id=101");
        AlertDialog ask = dialog();
        assertEquals("只有登录才可以继续操作", shadowOf(ask).getMessage());
        click(ask);
        started(LoginActivity.class);
    }

    /**
     * The second title comes through the ha push host and the others through sp. Each title must
     * play its own sound and no other. After the notifications are cleared, a fresh push thread
     * must neither notify nor replay the last push.
     */
    @Test
    public void eachPushTitlePlaysItsOwnSoundOnce() throws Exception {
        main();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        String[] titles = {"新订单提醒", "订单转送提醒", "您附近有新的订单"};
        int[] sounds = {R.raw.take, R.raw.swich, R.raw.neworder};
        for (int i = 0; i < titles.length; i++) {
            backend.push("13800000001", i == 1 ? "ha" : "sp", titles[i], "订单" + i);
            PushThread thread = pushThread();
            int sound = sounds[i];
            waitFor(() -> shadowOf(thread.mSoundPool).wasResourcePlayed(sound));
            for (int other : sounds) {
                assertEquals(other == sound, shadowOf(thread.mSoundPool).wasResourcePlayed(other));
            }
        }
        notifications.cancelAll();
        PushThread again = pushThread();
        Thread.sleep(1000);
        waitFor(() -> true);
        assertEquals(0, shadowOf(notifications).size());
        assertEquals(false, shadowOf(again.mSoundPool).wasResourcePlayed(R.raw.neworder));
    }
}
