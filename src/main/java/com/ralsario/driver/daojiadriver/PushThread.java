/*
 * Polls two push endpoints in an endless loop, one after the other, then sleeps 8 seconds before
 * the next round. Each response is a JSON object with id, title and des, and a message is
 * delivered only when its id is greater than the last id saved for that endpoint under its own
 * preferences key. Delivery is a what==1 message to the service's handler for a notification, plus
 * a sound posted to the same handler when the title matches one of three fixed titles. The
 * constructor loads the sounds and starts the thread itself.
 */
package com.ralsario.driver.daojiadriver;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.ralsario.driver.daojiadriver.net.NetUtil;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * 每隔8秒请求消息
 */

public class PushThread extends Thread {
    Context context;
    Handler handler;
    SharedPreferences preferences;
    SoundPool mSoundPool;
    /**
     * Sample ids from SoundPool.load, used later by play; loading is asynchronous, so a play
     * issued before its sample is loaded may be silent.
     */
    int takeId, swichId, newId;
    public PushThread(Context context, Handler handler,SharedPreferences preferences) {
        this.context = context;
        this.handler = handler;
        this.preferences = preferences;
        // A pool of one stream on the alarm stream, so only one sound plays at a time.
        mSoundPool = new SoundPool(1, AudioManager.STREAM_ALARM,0);
        takeId = mSoundPool.load(context,R.raw.take,1);
        swichId = mSoundPool.load(context,R.raw.swich,1);
        newId = mSoundPool.load(context,R.raw.neworder,1);
        // Starting in the constructor means creating the object is enough to begin polling;
        // PushService keeps no reference to it.
        start();
    }

    @Override
    public void run() {
        // The loop has no exit condition. Each request sits in its own try, so an exception from
        // one endpoint doesn't skip the other or the sleep.
        while (true) {
            try {
                NetUtil.request(
                        "http://ha.shop-service.example/api/driver/push/last"
                        ,
                        "uuid="+NetUtil.UUID,
                        new NetUtil.OnResult(null,null) {

                            @Override
                            public void onSuccess(String data) {
                                // Example: with lastPushId 5 and a response id of 7, 7 is saved
                                // and a notification sent; if the next poll still returns 7, 7 > 7
                                // fails and nothing repeats. An empty body is skipped.
                                int lastId = preferences.getInt("lastPushId",0);
                                if(data.length()>0) {
                                    JsonObject object = new JsonParser().parse(data).getAsJsonObject();
                                    int id = object.get("id").getAsInt();
                                    String title = object.get("title").getAsString();
                                    String des = object.get("des").getAsString();
                                    Log.e("tip","now id=="+lastId+",new id=="+id+",title="+title);
                                    if (id > lastId) {
                                        // The new id is committed before notifying, so later polls
                                        // won't deliver the same message again.
                                        preferences.edit().putInt("lastPushId",id).commit();
                                        Message message = new Message();
                                        message.what = 1;
                                        message.obj = new String[]{title,des};
                                        handler.sendMessage(message);
                                        if(title.equals("新订单提醒")){
                                            // Sounds are posted to the handler so play runs on its
                                            // thread; the three titles map to the take, switch and
                                            // new-order samples, and any other title gives a
                                            // notification with no sound.
                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    mSoundPool.play(takeId,1,1,1,0,1f);
                                                }
                                            });
                                        }else if(title.equals("订单转送提醒")){
                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    mSoundPool.play(swichId,1,1,1,0,1f);
                                                }
                                            });
                                        }else if(title.equals("您附近有新的订单")){
                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    mSoundPool.play(newId,1,1,1,0,1f);
                                                }
                                            });
                                        }
                                    }
                                }
                            }
                        });
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                NetUtil.request(
                        "http://sp.shop-service.example/api/driver/push/last"
                        ,
                        "uuid="+NetUtil.UUID,
                        new NetUtil.OnResult(null,null) {

                            @Override
                            public void onSuccess(String data) {
                                // Same handling as the first endpoint, but with its own key,
                                // spLastPushId, so ids from the two endpoints are tracked apart
                                // and may overlap.
                                int lastId = preferences.getInt("spLastPushId",0);
                                if(data.length()>0) {
                                    JsonObject object = new JsonParser().parse(data).getAsJsonObject();
                                    int id = object.get("id").getAsInt();
                                    String title = object.get("title").getAsString();
                                    String des = object.get("des").getAsString();
                                    Log.e("tip","now id=="+lastId+",new id=="+id+",title="+title);
                                    if (id > lastId) {
                                        preferences.edit().putInt("spLastPushId",id).commit();
                                        Message message = new Message();
                                        message.what = 1;
                                        message.obj = new String[]{title,des};
                                        handler.sendMessage(message);
                                        if(title.equals("新订单提醒")){
                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    mSoundPool.play(takeId,1,1,1,0,1f);
                                                }
                                            });
                                        }else if(title.equals("订单转送提醒")){
                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    mSoundPool.play(swichId,1,1,1,0,1f);
                                                }
                                            });
                                        }else if(title.equals("您附近有新的订单")){
                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    mSoundPool.play(newId,1,1,1,0,1f);
                                                }
                                            });
                                        }
                                    }
                                }
                            }
                        });
            } catch (Exception e) {
                e.printStackTrace();
            }
            //8秒请求一次
            try {
                // The wait follows both requests, so a round takes 8 seconds plus the request time
                // whenever the calls block.
                sleep(8000);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
