/*
 * Runs as a started service whose job is to turn poll results into system notifications. onCreate
 * makes a Handler on the main thread and hands it, with the preferences file named "0", to a
 * PushThread that starts itself. The thread sends what==1 messages carrying a title and a
 * description, and handleMessage passes them to sendNotification.
 */
package com.ralsario.driver.daojiadriver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;

/**
 * 消息推送服务
 */

public class PushService extends Service {
    Handler handler;
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Binding isn't supported; the service runs only through startService.
        return null;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if(msg.what==1){
                    String[] ss = (String[]) msg.obj;
                    sendNotification(ss[0],ss[1]);
                }
            }
        };
        new PushThread(this,handler,getSharedPreferences("0",MODE_PRIVATE));
    }




    /**
     * 提供消息通知功能
     *
     */
    public void sendNotification(String title,String des) {

        NotificationManager notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);

        builder.setContentTitle(title);
        builder.setContentText(des);


        builder.setDefaults(Notification.DEFAULT_ALL);

        builder.setAutoCancel(true);
        builder.setSmallIcon(R.drawable.ic_launcher);

        builder.setContentIntent(PendingIntent.getActivity(this, 0x102, new Intent(this, MainActivity.class), 0));
        Notification notification = builder.build();
        // One fixed id means each new notification replaces the last, so only the latest message
        // shows; tapping it opens MainActivity and auto-cancel removes it.
        notificationManager.notify(0x101, notification);


    }
}
