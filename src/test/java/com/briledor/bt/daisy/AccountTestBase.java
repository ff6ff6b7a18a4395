package com.briledor.bt.daisy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.briledor.bt.daisy.util.screenUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

/** Helpers shared by the account, profile and settings tests. */
public abstract class AccountTestBase extends AppTestBase {
    /** MD5 of "123456", the data-file users' password. */
    protected static final String MD5_123456 = "e10adc3949ba59abbe56e057f20f883e";
    private static int users;

    protected static String md5(String s) {
        return new screenUtil().encodeByMD5(s);
    }

    /** A phone number that no user has yet. */
    protected static String newPhone() {
        return String.format("1377%07d", (System.nanoTime() / 1000 + users++) % 10000000);
    }

    /** Puts a new ordinary user into the server's store (test setup) and returns its phone. */
    protected String newUser(String nickname, String md5) {
        String phone = newPhone();
        Map<String, String> u = new LinkedHashMap<>();
        u.put("user_phone", phone);
        u.put("user_password", md5);
        u.put("user_nickname", nickname);
        u.put("user_image", "img/avatar.png");
        u.put("user_gender", "0");
        u.put("user_province", "浙江");
        u.put("user_city", "杭州");
        u.put("user_company", "互联网");
        u.put("user_position", "工程师");
        u.put("user_email", phone + "@example.com");
        u.put("user_time", "1451606400");
        u.put("user_isbangzhu", "0");
        u.put("bangzhuid", "");
        synchronized (server) {
            server.store.insert("user", u);
        }
        return phone;
    }

    /** One column of the server's user row for this phone. */
    protected String userField(String phone, String column) {
        synchronized (server) {
            return server.store.find("user", "user_phone", phone).get(column);
        }
    }

    protected SharedPreferences prefs() {
        return app.getSharedPreferences("login", 0);
    }

    protected static void type(View root, int id, String text) {
        ((TextView) root.findViewById(id)).setText(text);
    }

    protected static void type(Activity a, int id, String text) {
        type(a.getWindow().getDecorView(), id, text);
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    protected static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    /** The next Activity the app started, which must be of class c. */
    protected Intent next(Class<?> c) {
        Intent i = started();
        assertNotNull("no Activity started", i);
        assertEquals(c.getName(), i.getComponent().getClassName());
        return i;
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

    /** The page a WebView loaded: checks its URL and that the server's page shows the text. */
    protected void assertPage(Activity a, int webview, String path, String text) throws Exception {
        String url = shadowOf((WebView) a.findViewById(webview)).getLastLoadedUrl();
        assertEquals(server.url() + path, url);
        assertTrue(fetch(url).contains(text));
    }

    protected static String fetch(String url) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = new URL(url).openStream()) {
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
        }
        return out.toString("UTF-8");
    }
}
