/*
 * Holds app-wide state for the process: on creation it exposes itself through static fields,
 * builds the image memory and file caches, and starts JPush in debug mode. Screens reach the
 * network through getclient, which builds one OkHttp client with a cookie handler. On each call
 * while the stored "login" preferences flag is "yes", getclient also queues a login post with the
 * saved phone and password; the shared handler keeps any cookies that login returns. islogin reads
 * the same flag.
 */
package com.briledor.bt.daisy;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.briledor.bt.daisy.cache.ImageFileCache;
import com.briledor.bt.daisy.cache.ImageMemoryCache;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.List;

public class BtApplication extends Application {
    static BtApplication app;
    public static Context appContext;
    public String URL="http://www.app-server.example";
    public static Context nowcontext;
    public ImageMemoryCache memoryCache;
    public ImageFileCache fileCache;
    /**
     * Counts running tasks as ActivityManager reports them; the argument caps the list, so with
     * more than ten tasks the result is still 10.
     */
    public int getactivityCount(){
        ActivityManager am = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(10);
        return tasks.size();
    }
    @Override
    public void onCreate() {
        super.onCreate();
        // Static references let code without a Context of its own reach the application object.
        appContext = this;
        app = this;
        this.memoryCache = new ImageMemoryCache(this);
        this.fileCache = new ImageFileCache();
        JPushInterface.setDebugMode(true);
        JPushInterface.init(this);
    }
    public static synchronized BtApplication getApp() {
        if (app == null)
            app = new BtApplication();
        return app;
    }
    public OkHttpClient client;
    public OkHttpClient getclient(){
        if(client==null){
            client=new OkHttpClient();
            // A null store gives CookieManager its default in-memory store, and cookies are only
            // accepted from the host that set them; because every call on this client shares the
            // handler, cookies from the login call go out with later requests.
            CookieManager cookieManager =new CookieManager(null, CookiePolicy.ACCEPT_ORIGINAL_SERVER);
            client.setCookieHandler(cookieManager);
            // Only one request per host runs at a time and the rest wait in the dispatcher queue,
            // so the login queued below runs ahead of calls enqueued after getclient returns.
            client.getDispatcher().setMaxRequestsPerHost(1);

        }

        // The login is queued on every call, not only when the client is first built; with "no" or
        // a missing flag no request is made.
        SharedPreferences sp=getSharedPreferences("login", MODE_PRIVATE);
        String islogin=sp.getString("is_login","no");
        if(islogin.equals("yes")){
            final FormEncodingBuilder builder=new FormEncodingBuilder();
            builder.add("phone", sp.getString("phone","")).
                    add("password", sp.getString("password",""));
            RequestBody requestBody=builder.build();
            Request re=new Request.Builder().url(URL + "/home/User/loginapi")
                    .post(requestBody).build();
            // The outcome is only logged, and the caller is never told whether the login
            // succeeded.
            client.newCall(re).enqueue(new Callback() {
                @Override
                public void onFailure(Request request, IOException e) {
                    Log.e("application","自动登录 fail");
                }

                @Override
                public void onResponse(Response response) throws IOException {
                    Log.e("application","自动登录 success");
                }
            });
        }
        return client;
    }
    /**
     * True only for the exact value "yes"; a missing key reads as an empty string and gives false.
     */
    public boolean islogin(){
        boolean t=false;
        SharedPreferences sp=getSharedPreferences("login", MODE_PRIVATE);
        if(sp.getString("is_login", "").equals("yes")){
            t=true;
        }
        return t;
    }

}
