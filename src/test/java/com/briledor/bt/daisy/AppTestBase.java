package com.briledor.bt.daisy;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import backend.BackendServer;

/** Starts the backend replacement once, points the app at it, and waits for the app's replies. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static BackendServer server;
    protected BtApplication app;

    @Before
    public void pointAppAtBackend() throws Exception {
        if (server == null) {
            server = BackendServer.start();
        }
        app = (BtApplication) RuntimeEnvironment.getApplication();
        app.URL = server.url();
    }

    /** Runs the main looper until the condition holds (the app's replies arrive on OkHttp's threads). */
    protected void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(25);
        }
        throw new AssertionError("timed out waiting for the app");
    }

    /** Waits for the latest toast to read text, and returns it. */
    protected void waitForToast(final String text) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    protected <T extends Activity> T open(Class<T> c, Intent i) {
        return Robolectric.buildActivity(c, i).setup().get();
    }

    protected <T extends Activity> T open(Class<T> c) {
        return open(c, new Intent(app, c));
    }

    /** The next Activity the app started, or null. */
    protected Intent started() {
        return shadowOf(app).getNextStartedActivity();
    }

    /** Logs the app in as fg_login does: the session cookie, then the "login" preferences. */
    protected void login(String phone, String md5) throws Exception {
        Request re = new Request.Builder().url(app.URL + "/home/User/loginapi")
                .post(new FormEncodingBuilder().add("phone", phone).add("password", md5).build()).build();
        JSONObject js = new JSONObject(app.getclient().newCall(re).execute().body().string());
        app.getSharedPreferences("login", 0).edit().putString("user_id", js.getString("userid"))
                .putString("phone", phone).putString("password", md5).putString("is_login", "yes").commit();
    }
}
