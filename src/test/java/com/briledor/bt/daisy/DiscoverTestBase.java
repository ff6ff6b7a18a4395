package com.briledor.bt.daisy;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.squareup.okhttp.Dispatcher;

import org.junit.Before;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.TimeUnit;

/** What the Discover tests share: opening a tab, reading list rows, pulling, a user of their own. */
public abstract class DiscoverTestBase extends AppTestBase {

    /**
     * The Discover lists fill their adapters' data on OkHttp's thread and notify the adapters later on the UI
     * thread; a layout pass in between makes ListView throw ("The content of the adapter has changed ..."), on a
     * device too. To keep these tests from failing on that race at random, the app's client runs its calls on the
     * main looper, where waitFor's idling handles them one at a time.
     */
    @Before
    public void callsOnMainLooper() {
        final Handler main = new Handler(Looper.getMainLooper());
        app.getclient().setDispatcher(new Dispatcher(new AbstractExecutorService() {
            public void execute(Runnable call) {
                main.post(call);
            }

            public void shutdown() {
            }

            public List<Runnable> shutdownNow() {
                return new ArrayList<>();
            }

            public boolean isShutdown() {
                return false;
            }

            public boolean isTerminated() {
                return false;
            }

            public boolean awaitTermination(long timeout, TimeUnit unit) {
                return false;
            }
        }));
    }

    static final String MD5 = "e10adc3949ba59abbe56e057f20f883e";
    private static int users;

    /** Opens MainActivity (Discover is its first tab) and shows the Discover tab's tab i. */
    MainActivity discover(int tab) {
        MainActivity main = open(MainActivity.class);
        tab(main, tab);
        return main;
    }

    static void tab(MainActivity main, int tab) {
        ((RadioGroup) main.findViewById(R.id.rg_nav_content)).getChildAt(tab).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Data rows of a list (its header rows left out). */
    static int rows(ListView list) {
        return list.getAdapter().getCount() - list.getHeaderViewsCount();
    }

    /** A freshly bound view of data row i. */
    static View row(ListView list, int i) {
        return list.getAdapter().getView(list.getHeaderViewsCount() + i, null, list);
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static int drawableRes(View v, int id) {
        return shadowOf(((ImageView) v.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** Drags a pull-to-refresh widget down (from the top) or up (from the end) far enough to release. */
    void pull(PullToRefreshBase<?> ptr, boolean down) {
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

    /** A new ordinary user of the backend's own, logged in as fg_login does; returns its id. */
    String loginNewUser() throws Exception {
        String phone = "1390" + (System.currentTimeMillis() % 10000000) + (users++);
        Map<String, String> u = new LinkedHashMap<>();
        for (String k : new String[] {"user_gender", "user_province", "user_city", "user_company", "user_email",
                "user_time", "bangzhuid"}) {
            u.put(k, "");
        }
        u.put("user_phone", phone);
        u.put("user_password", MD5);
        u.put("user_nickname", "测试" + phone.substring(phone.length() - 4));
        u.put("user_image", "img/avatar.png");
        u.put("user_position", "");
        u.put("user_isbangzhu", "0");
        String id = server.store.insert("user", u).get("id");
        login(phone, MD5);
        return id;
    }

    boolean favored(String uid, String bangzhuid, String type) {
        for (Map<String, String> f : server.store.all("favor", "uid", uid)) {
            if (f.get("bangzhuid").equals(bangzhuid) && f.get("type").equals(type)) {
                return true;
            }
        }
        return false;
    }

    /** The list row whose TextView id shows text, or -1. */
    static int indexOf(ListView list, int id, String text) {
        for (int i = 0; i < rows(list); i++) {
            if (text(row(list, i), id).equals(text)) {
                return i;
            }
        }
        return -1;
    }

    /** The text that a share (OnekeyShare: Android's share sheet) hands on. */
    static String shared(Intent chooser) {
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        return send.getStringExtra(Intent.EXTRA_SUBJECT) + "|" + send.getStringExtra(Intent.EXTRA_TEXT);
    }

    static String fetch(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next();
        }
    }
}
