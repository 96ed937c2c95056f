/*
 * Sends string parameters as an HTTP POST body on a background thread and hands the reply text, or
 * the failure, to a callback. request starts a worker thread that calls sendPost and then invokes
 * OnResult.onSuccess or onError on that same thread. OnResult does its dialog work through its
 * Handler, so the dialogs run on the Handler's thread, and it shows nothing when the Handler is
 * null. The static fields hold endpoint bases and other values shared across the app.
 */
package com.ralsario.driver.daojiadriver.net;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.ralsario.driver.daojiadriver.BaseActivity;
import com.ralsario.driver.daojiadriver.LoginActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLConnection;

public class NetUtil
{
  public static String URL = "http://api.example/api/driver/";
  public static String SUPPLIER_URL = "http://supplier.example/api/driver/";
  public static String CHANNELID;
  public static double LA;
  public static int LOCATE = 1;
  public static double LO;
  public static String UUID;

  /**
   * Returns at once; callbacks run on the worker thread, not the UI thread. Because onSuccess runs
   * inside the try, an exception thrown by onSuccess itself is also routed to onError. A null
   * onResult makes the call fire-and-forget.
   */
  public static void request(final String url, final String data, final OnResult onResult)
  {
    new Thread()
    {
      public void run()
      {
        try
        {
          Log.e("e", "请求的url==>" + url + "?" + data);
          String result = sendPost(url, data);
          if (onResult != null)
            onResult.onSuccess(result);
        }
        catch (Exception e)
        {
          e.printStackTrace();
          if (onResult != null)
            onResult.onError(e);
        }
      }
    }
    .start();
  }

  /**
   * Writes param unencoded as the body; enabling output makes the connection send a POST. Failures
   * are logged and rethrown after both streams are closed in finally. The result starts as an
   * empty string, so it is never null.
   */
  public static String sendPost(String url, String param)
    throws Exception
  {
    PrintWriter out = null;
    BufferedReader in = null;
    String result = "";
    try {
      URL realUrl = new URL(url);
      URLConnection conn = realUrl.openConnection();

      conn.setRequestProperty("accept", "*/*");
      conn.setRequestProperty("connection", "Keep-Alive");
      conn.setRequestProperty("user-agent", "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1;SV1)");

      conn.setDoOutput(true);
      conn.setDoInput(true);

      // The output stream must be written and flushed before getInputStream, which sends the
      // request and waits for the reply.
      out = new PrintWriter(conn.getOutputStream());

      out.print(param);

      out.flush();

      in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
      String line;
      // readLine strips line terminators, so a reply of "a\nb" comes back as "ab".
      while ((line = in.readLine()) != null)
        result = result + line;
    }
    catch (Exception e) {
      Log.e("error", "发送 POST 请求出现异常！" + url + "?" + param);
      System.out.println("发送 POST 请求出现异常！" + e);
      throw e;
    } finally {
      try {
        if (out != null) {
          out.close();
        }
        if (in != null)
          in.close();
      }
      catch (IOException ex) {
        ex.printStackTrace();
      }
    }
    return result;
  }

  /**
   * Default callback for request; a null handler suppresses all dialogs while still logging
   * errors.
   */
  public static class OnResult
  {
    private Activity activity;
    private Handler handler;

    public OnResult(Activity activity, Handler handler)
    {
      this.activity = activity;
      this.handler = handler;
    }

    public void onError(Exception e)
    {
      e.printStackTrace();

      if (this.handler != null)
        this.handler.post(new Runnable()
        {
          public void run()
          {
            try
            {
              // A BaseActivity shows its own network alert. Any other activity gets a
              // non-cancelable dialog whose button calls ActivityManger.finish and opens
              // LoginActivity. Exceptions raised while showing it are swallowed.
              if (activity instanceof BaseActivity) {
                ((BaseActivity)activity).alertNetError();
                return;
              }
              new AlertDialog.Builder(activity).setTitle("提示").setMessage("网络连接失败").setPositiveButton("重试", new DialogInterface.OnClickListener()
              {
                public void onClick(DialogInterface dialog, int which)
                {
                  ActivityManger.finish();
                  activity.startActivity(new Intent(activity, LoginActivity.class));
                  dialog.dismiss();
                }
              }).setCancelable(false).show();
            }
            catch (Exception ignored)
            {
            }
          }
        });
    }

    public void onSuccess(String result)
    {
      // Runs on every success, including the login reply, so a previous network alert is cleared
      // first.
      if (this.activity instanceof BaseActivity) {
        ((BaseActivity)this.activity).hideAlertNetError();
      }

      // A reply of 'login' asks the user to log in before going on
      if (result.equals("'login'") && this.handler != null)
        this.handler.post(new Runnable()
        {
          public void run()
          {
            // Matches only the exact text with its single quotes. Cancel just dismisses, while
            // Login opens LoginActivity without dismissing.
            new AlertDialog.Builder(activity).setTitle("提示").setMessage("只有登录才可以继续操作").setPositiveButton("登录", new DialogInterface.OnClickListener()
            {
              public void onClick(DialogInterface dialog, int which)
              {
                activity.startActivity(new Intent(activity, LoginActivity.class));
              }
            }).setNegativeButton("取消", new DialogInterface.OnClickListener()
            {
              public void onClick(DialogInterface dialog, int which)
              {
                dialog.dismiss();
              }
            }).setCancelable(false).show();
          }
        });
    }
  }
}
