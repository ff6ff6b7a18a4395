package com.briledor.bt.daisy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import backend.BackendServer;

/** Starts the backend replacement once, points the app at it, and waits for the app's replies. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /** MD5 of "123456", the password of the data-file users and of newUser's. */
    protected static final String MD5_123456 = "e10adc3949ba59abbe56e057f20f883e";
    protected static BackendServer server;
    private static int users;
    protected BtApplication app;

    @Before
    public void pointAppAtBackend() throws Exception {
        if (server == null) {
            server = BackendServer.start();
        }
        app = (BtApplication) RuntimeEnvironment.getApplication();
        app.URL = server.url();
    }

    /** Runs the main looper until the condition holds (the app's replies are handled there). */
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

    /** Waits until no call of the app's client is running, then runs what their replies posted. */
    protected void waitForCalls() throws Exception {
        ThreadPoolExecutor calls = calls();
        waitFor(() -> calls.getActiveCount() == 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The threads that run the app's calls. */
    protected ThreadPoolExecutor calls() {
        return (ThreadPoolExecutor) app.getclient().getDispatcher().getExecutorService();
    }

    /** Waits until the condition holds without running the main looper: what the app's replies post stays queued. */
    protected static void waitOffLooper(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200 && !condition.call(); i++) {
            Thread.sleep(25);
        }
    }

    /** Waits for the latest toast to read text. */
    protected void waitForToast(final String text) throws Exception {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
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

    /** The next Activity the app started, which must be of class c. */
    protected Intent next(Class<?> c) {
        Intent i = started();
        assertNotNull("no Activity started", i);
        assertEquals(c.getName(), i.getComponent().getClassName());
        return i;
    }

    /** Waits until the app has started an Activity of class c (after a reply from the server). */
    protected void waitForNext(Class<?> c) throws Exception {
        waitFor(() -> {
            Intent i = started();
            return i != null && i.getComponent().getClassName().equals(c.getName());
        });
    }

    /**
     * Logs the app in as fg_login does: the "login" preferences, then the session cookie. The preferences go first,
     * as the app's getclient() logs in again from them on every call.
     */
    protected void login(String phone, String md5) throws Exception {
        app.getSharedPreferences("login", 0).edit().putString("phone", phone).putString("password", md5)
                .putString("is_login", "yes").commit();
        Request re = new Request.Builder().url(app.URL + "/home/User/loginapi")
                .post(new FormEncodingBuilder().add("phone", phone).add("password", md5).build()).build();
        JSONObject js = new JSONObject(app.getclient().newCall(re).execute().body().string());
        app.getSharedPreferences("login", 0).edit().putString("user_id", js.getString("userid")).commit();
    }

    /** A phone number that no user has yet. */
    protected static String newPhone() {
        synchronized (server) {
            String phone;
            do {
                phone = String.format("1377%07d", (System.nanoTime() / 1000 + users++) % 10000000);
            } while (server.store.find("user", "user_phone", phone) != null);
            return phone;
        }
    }

    /** Puts a new ordinary user (password "123456") into the server's store and returns its row. */
    protected static Map<String, String> newUser(String nickname) {
        String phone = newPhone();
        return insert("user", "user_phone", phone, "user_password", MD5_123456, "user_nickname", nickname,
                "user_image", "img/avatar.png", "user_gender", "0", "user_province", "浙江", "user_city", "杭州",
                "user_company", "互联网", "user_position", "工程师", "user_email", phone + "@example.com",
                "user_time", "1451606400", "user_isbangzhu", "0", "bangzhuid", "");
    }

    /** A new ordinary user, logged in. */
    protected Map<String, String> newLoggedInUser(String nickname) throws Exception {
        Map<String, String> u = newUser(nickname);
        login(u.get("user_phone"), MD5_123456);
        return u;
    }

    /** One column of the server's user row for this phone. */
    protected static String userField(String phone, String column) {
        synchronized (server) {
            return server.store.find("user", "user_phone", phone).get(column);
        }
    }

    /** Puts a row (column, value, column, value, ...) into the server's store (test setup) and returns it. */
    protected static Map<String, String> insert(String table, String... columnsAndValues) {
        Map<String, String> row = new LinkedHashMap<>();
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            row.put(columnsAndValues[i], columnsAndValues[i + 1]);
        }
        synchronized (server) {
            return server.store.insert(table, row);
        }
    }

    /**
     * An invitation of this user: "我请客 仅限男士 仅限一人" on 2017-07-14. Sent before the data file's, so that it
     * comes after them in 组局 and does not move the rows other tests look for.
     */
    protected static Map<String, String> invite(String uid, String title) {
        return insert("invite", "uid", uid, "num", "0", "gender", "1", "cost", "0", "time", "1500000000",
                "location", "北京", "title", title, "content", title + "，欢迎报名。", "image", "",
                "sendtime", "1400000000", "state", "0");
    }

    /** The user's favourite row of this bangzhu or user, or null. */
    protected static Map<String, String> favor(String uid, String bangzhuid) {
        synchronized (server) {
            for (Map<String, String> f : server.store.all("favor", "uid", uid)) {
                if (f.get("bangzhuid").equals(bangzhuid)) {
                    return f;
                }
            }
            return null;
        }
    }

    /** MainActivity with its RenRen tab shown. */
    protected MainActivity renren() throws Exception {
        final MainActivity main = open(MainActivity.class);
        click(main, R.id.main_lay_2);
        waitFor(() -> main.fgRenRen != null && main.fgRenRen.isVisible());
        return main;
    }

    /** Opens MainActivity and its Me tab. */
    protected MainActivity openMeTab() throws Exception {
        return openMeTab(new Intent(app, MainActivity.class));
    }

    protected MainActivity openMeTab(Intent i) throws Exception {
        final MainActivity main = open(MainActivity.class, i);
        click(main, R.id.main_lay_3);
        waitFor(() -> main.fgMe != null && main.fgMe.getView() != null);
        return main;
    }

    /** Shows MainActivity's Discover tab and there its list tab (0 帮推, 1 人物, 2 组局, 3 乐活, 4 视野). */
    protected static MainActivity showDiscoverTab(MainActivity main, int tab) {
        click(main, R.id.main_lay_1);
        ((RadioGroup) main.findViewById(R.id.rg_nav_content)).getChildAt(tab).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    protected static void type(View root, int id, String text) {
        ((TextView) root.findViewById(id)).setText(text);
    }

    protected static void type(Activity a, int id, String text) {
        type(a.getWindow().getDecorView(), id, text);
    }

    protected static void click(View root, int id) {
        root.findViewById(id).performClick();
    }

    protected static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    /** The drawable resource an ImageView shows. */
    protected static int drawableRes(View root, int id) {
        return shadowOf(((ImageView) root.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** The list inside a PullToRefreshListView. */
    protected static ListView list(Activity a, int id) {
        return ((PullToRefreshListView) a.findViewById(id)).getRefreshableView();
    }

    /** Data rows of a list (its header rows left out). */
    protected static int rows(ListView list) {
        return list.getAdapter().getCount() - list.getHeaderViewsCount();
    }

    /** A freshly bound view of data row i. */
    protected static View row(ListView list, int i) {
        return list.getAdapter().getView(list.getHeaderViewsCount() + i, null, list);
    }

    /** Taps data row i, as the user does. */
    protected static void clickRow(ListView list, int i) {
        list.performItemClick(row(list, i), list.getHeaderViewsCount() + i, 0);
    }

    /** The data row whose TextView id shows text, or -1. */
    protected static int indexOf(ListView list, int id, String text) {
        for (int i = 0; i < rows(list); i++) {
            if (text(row(list, i), id).equals(text)) {
                return i;
            }
        }
        return -1;
    }

    /** Drags a pull-to-refresh widget down (from the top) or up (from the end) far enough to release. */
    protected static void pull(PullToRefreshBase<?> ptr, boolean down) {
        View inner = ptr.getRefreshableView();
        if (inner instanceof AbsListView) {
            // scrolled to the end the pull starts from, as the user would
            AbsListView list = (AbsListView) inner;
            list.setSelection(down ? 0 : list.getCount() - 1);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (down) {
                // the widget's own header row is not selectable: scroll over it too
                list.scrollListBy(-list.getHeight());
            }
        }
        float x = ptr.getWidth() / 2f;
        float y = ptr.getHeight() / 2f;
        int dir = down ? 1 : -1;
        long t = SystemClock.uptimeMillis();
        ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 5; i++) {
            ptr.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y + dir * i * 40, 0));
        }
        ptr.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x, y + dir * 200, 0));
    }

    /** The page a WebView loaded: checks its URL and that the server's page shows the text. */
    protected static void assertPage(Activity a, int webview, String path, String text) throws Exception {
        String url = shadowOf((WebView) a.findViewById(webview)).getLastLoadedUrl();
        assertEquals(server.url() + path, url);
        assertTrue(fetch(url).contains(text));
    }

    protected static String fetch(String url) throws Exception {
        try (InputStream in = new URL(url).openStream(); Scanner s = new Scanner(in, StandardCharsets.UTF_8.name())) {
            return s.useDelimiter("\\A").next();
        }
    }

    /** Unix seconds as the app's lists show a time. */
    protected static String date(long seconds) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(seconds * 1000));
    }
}
