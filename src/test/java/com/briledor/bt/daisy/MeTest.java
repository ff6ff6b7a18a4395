package com.briledor.bt.daisy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.briledor.bt.daisy.actdiscover.bossActivity;
import com.briledor.bt.daisy.actdiscover.invationDetailActivity;
import com.briledor.bt.daisy.actme.addInvationActivity;
import com.briledor.bt.daisy.actme.addInvationAddressActivity;
import com.briledor.bt.daisy.actme.collectionActivity;
import com.briledor.bt.daisy.actme.collectionDetailActivity;
import com.briledor.bt.daisy.actme.messageActivity;
import com.briledor.bt.daisy.actme.messageDetailActivity;
import com.briledor.bt.daisy.actme.myinvitationActivity;
import com.briledor.bt.daisy.widget.PickerView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import backend.MeApi;

/** The Me tab's jobs: post an invitation, my invitations, my favourites, messages. */
public class MeTest extends AppTestBase {

    private static final String MD5 = "e10adc3949ba59abbe56e057f20f883e";
    private static int users;

    @Test
    public void postInvitationShowsInZujuAndMyInvitations() throws Exception {
        Map<String, String> u = loggedIn("组局人");
        MainActivity main = meTab(u);
        main.findViewById(R.id.me_lay1).performClick();
        addInvationActivity add = open(addInvationActivity.class, started());

        add.findViewById(R.id.add_invation_renshu_lay2).performClick();
        add.findViewById(R.id.add_invation_object_lay3).performClick();
        add.findViewById(R.id.add_invation_fee_lay2).performClick();

        // the picker, dragged as a finger would; hour and minute dragged past their ends stop at 23 and 59
        add.findViewById(R.id.add_invation_time_lay).performClick();
        View pop = shadowOf(app).getLatestPopupWindow().getContentView();
        shadowOf(Looper.getMainLooper()).idle();
        drag((PickerView) pop.findViewById(R.id.pick_year), 1);
        drag((PickerView) pop.findViewById(R.id.pick_month), 2);
        drag((PickerView) pop.findViewById(R.id.pick_day), 14);
        drag((PickerView) pop.findViewById(R.id.pick_hour), 40);
        drag((PickerView) pop.findViewById(R.id.pick_min), 80);
        pop.findViewById(R.id.pick_sure).performClick();
        assertEquals("2017-03-15 23:59", text(add, R.id.edit_invation_time));

        add.findViewById(R.id.add_invation_address_lay).performClick();
        ShadowActivity.IntentForResult asked = shadowOf(add).getNextStartedActivityForResult();
        addInvationAddressActivity address = open(addInvationAddressActivity.class, asked.intent);
        ((EditText) address.findViewById(R.id.add_invation_address_edit)).setText("北京东城区南锣鼓巷");
        address.findViewById(R.id.add_invation_address_complete).performClick();
        shadowOf(add).receiveResult(asked.intent, shadowOf(address).getResultCode(), shadowOf(address).getResultIntent());

        // image: pick from the gallery, then the crop's result comes back as the "data" bitmap
        add.findViewById(R.id.addinvation_addimg).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView()
                .findViewById(R.id.pop_revirse_touxiang_selectphoto_text).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(add).getNextStartedActivityForResult();
        assertEquals(2, pick.requestCode);
        shadowOf(add).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        ShadowActivity.IntentForResult crop = shadowOf(add).getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        shadowOf(add).receiveResult(crop.intent, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888)));

        String title = "南锣鼓巷夜宵 " + u.get("user_phone");
        ((EditText) add.findViewById(R.id.edit_invation_name)).setText(title);
        ((EditText) add.findViewById(R.id.addinvation_edit)).setText("一起吃夜宵聊聊天，欢迎报名。");
        add.findViewById(R.id.edit_invation_submit).performClick();
        waitForToast("成功发起组局");
        assertTrue(add.isFinishing());

        Map<String, String> row = server.store.find("invite", "title", title);
        assertEquals(u.get("id"), row.get("uid"));
        assertEquals("1", row.get("num"));
        assertEquals("2", row.get("gender"));
        assertEquals("1", row.get("cost"));
        assertEquals(String.valueOf(new SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2017-03-15 23:59").getTime() / 1000),
                row.get("time"));
        assertEquals("北京东城区南锣鼓巷", row.get("location"));
        assertEquals("一起吃夜宵聊聊天，欢迎报名。", row.get("content"));
        assertTrue(row.get("image").startsWith("upload/"));
        assertTrue(new java.net.URL(app.URL + "/" + row.get("image")).openStream().read() >= 0);
        assertEquals("组局发布成功", server.store.all("message", "uid", u.get("id")).get(0).get("title"));

        // 组局 (Discover tab) lists it first
        main.findViewById(R.id.main_lay_1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((RadioGroup) main.findViewById(R.id.rg_nav_content)).check(2);
        held(() -> shadowOf(Looper.getMainLooper()).idle());
        ListView zuju = list(main, R.id.fg_d3_list);
        waitRows(zuju, Math.min(10, server.store.table("invite").size()) + 1);
        assertEquals(title, rowText(zuju, 1, R.id.adapter_d3_huodong));

        // and my invitations
        main.findViewById(R.id.main_lay_3).performClick();
        main.findViewById(R.id.me_lay2).performClick();
        myinvitationActivity mine = held(() -> open(myinvitationActivity.class, started()));
        ListView organized = tabList(mine, 0);
        waitRows(organized, 2);
        assertEquals(title, rowText(organized, 1, R.id.adapter_d3_huodong));
        assertEquals("2017-03-15 23:59 AA 男女不限 人数不限", rowText(organized, 1, R.id.adapter_d3_dec));
    }

    @Test
    public void postInvitationRefusesMissingOrBadFields() throws Exception {
        addInvationActivity add = open(addInvationActivity.class);
        add.findViewById(R.id.edit_invation_submit).performClick();
        waitForToast("请选择活动时间");

        add.findViewById(R.id.add_invation_time_lay).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.pick_sure).performClick();
        assertEquals("2016-01-01 00:00", text(add, R.id.edit_invation_time));
        add.findViewById(R.id.edit_invation_submit).performClick();
        waitForToast("请填写活动地点");

        add.findViewById(R.id.add_invation_address_lay).performClick();
        ShadowActivity.IntentForResult asked = shadowOf(add).getNextStartedActivityForResult();
        addInvationAddressActivity address = open(addInvationAddressActivity.class, asked.intent);
        address.findViewById(R.id.add_invation_address_complete).performClick();
        waitForToast("未填写地址");
        assertTrue(!address.isFinishing());
        ((EditText) address.findViewById(R.id.add_invation_address_edit)).setText("上海");
        address.findViewById(R.id.add_invation_address_complete).performClick();
        shadowOf(add).receiveResult(asked.intent, shadowOf(address).getResultCode(), shadowOf(address).getResultIntent());
        assertEquals("上海", text(add, R.id.edit_invation_address));
        add.findViewById(R.id.edit_invation_submit).performClick();
        waitForToast("请填写活动名称");

        String title = "被拒的组局 " + System.nanoTime();
        ((EditText) add.findViewById(R.id.edit_invation_name)).setText(title);
        add.findViewById(R.id.edit_invation_submit).performClick();
        waitForToast("请介绍一下活动内容吧~");

        // the title-bar control takes 10..100 characters, the bottom button 100..500
        EditText intro = (EditText) add.findViewById(R.id.addinvation_edit);
        intro.setText(chars(9));
        add.findViewById(R.id.edit_invation_submit).performClick();
        waitForToast("请多写一点活动简介吧~");
        intro.setText(chars(101));
        add.findViewById(R.id.edit_invation_submit).performClick();
        waitForToast("活动简介字数超限");
        intro.setText(chars(99));
        add.findViewById(R.id.add_invation_submit2).performClick();
        waitForToast("请多写一点活动简介吧~");
        intro.setText(chars(501));
        add.findViewById(R.id.add_invation_submit2).performClick();
        waitForToast("活动简介字数超限");

        assertTrue(!add.isFinishing());
        assertNull(server.store.find("invite", "title", title));
    }

    @Test
    public void myInvitationsListOrganizedAndEnrolledAndRowOpensInvitation() throws Exception {
        Map<String, String> u = loggedIn("我");
        Map<String, String> poster = newUser("发起人");
        Map<String, String> mine = invite(u, "我发起的 " + u.get("user_phone"));
        Map<String, String> theirs = invite(poster, "我报名的 " + u.get("user_phone"));
        server.store.insert("enroll", row("uid", u.get("id"), "inviteid", theirs.get("id"), "content", "我想参加",
                "intro", "我是产品经理", "time", "1500000000"));

        MainActivity main = meTab(u);
        main.findViewById(R.id.me_lay2).performClick();
        myinvitationActivity act = held(() -> open(myinvitationActivity.class, started()));
        ListView organized = tabList(act, 0);
        waitRows(organized, 2);
        assertEquals(mine.get("title"), rowText(organized, 1, R.id.adapter_d3_huodong));
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(1500000000000L)) + " 我请客 仅限男士 仅限一人",
                rowText(organized, 1, R.id.adapter_d3_dec));

        act.findViewById(R.id.myinvitation_lay2).performClick();
        held(() -> shadowOf(Looper.getMainLooper()).idle());
        ListView enrolled = tabList(act, 1);
        waitRows(enrolled, 2);
        assertEquals(theirs.get("title"), rowText(enrolled, 1, R.id.adapter_d3_huodong));
        assertEquals("发起人", rowText(enrolled, 1, R.id.adapter_d3_name));

        click(enrolled, 1);
        Intent detail = started();
        assertEquals(invationDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(theirs.get("id"), detail.getStringExtra("id"));
        assertEquals("myinvation", detail.getStringExtra("from"));
    }

    @Test
    public void favouritesPageAndOpenBangzhuOrUserCard() throws Exception {
        Map<String, String> u = loggedIn("收藏者");
        Map<String, String> friend = newUser("被收藏的人");
        friend.put("user_province", "浙江");
        friend.put("user_city", "杭州");
        friend.put("user_company", "设计");
        friend.put("user_position", "设计师");
        favor(u, friend.get("id"), "2");
        for (int i = 1; i <= 9; i++) {
            favor(u, String.valueOf(i), "0");
        }
        favor(u, "13", "1");

        MainActivity main = meTab(u);
        main.findViewById(R.id.me_lay3).performClick();
        collectionActivity act = held(() -> open(collectionActivity.class, started()));
        ListView lv = list(act, R.id.collection_listview);
        waitRows(lv, 11);
        assertEquals("韩老师", rowText(lv, 1, R.id.adapter_bosslist_name));
        assertEquals(server.store.all("favor", "bangzhuid", "13").stream().filter(f -> f.get("type").equals("1")).count()
                + "人已收藏", rowText(lv, 1, R.id.adapter_bosslist_count));

        click(lv, 1);
        Intent big = started();
        assertEquals(bossActivity.class.getName(), big.getComponent().getClassName());
        assertEquals("13", big.getStringExtra("bangzhu_id"));
        assertEquals("big", big.getStringExtra("bangzhu_type"));
        click(lv, 2);
        Intent small = started();
        assertEquals("9", small.getStringExtra("bangzhu_id"));
        assertEquals("small", small.getStringExtra("bangzhu_type"));

        pullUp(act, R.id.collection_listview);
        waitRows(lv, 12);
        click(lv, 11);
        collectionDetailActivity card = open(collectionDetailActivity.class, started());
        assertEquals("被收藏的人", text(card, R.id.collection_detail_name));
        assertEquals("浙江杭州", text(card, R.id.collection_detail_city));
        assertEquals("设计", text(card, R.id.collection_detail_occupation));
        assertEquals("设计师", text(card, R.id.collection_detail_position));
    }

    @Test
    public void messagesPageAndOpeningOneMarksItRead() throws Exception {
        Map<String, String> u = loggedIn("收信人");
        for (int i = 1; i <= 11; i++) {
            MeApi.message(server.store, u.get("id"), "通知" + i, "通知内容" + i);
        }
        MainActivity main = meTab(u);
        main.findViewById(R.id.me_lay4).performClick();
        messageActivity act = held(() -> open(messageActivity.class, started()));
        ListView lv = list(act, R.id.message_listview);
        waitRows(lv, 11);
        assertEquals("通知11", rowText(lv, 1, R.id.adapter_message_title));
        assertEquals(0xff000000, titleColor(lv, 1));

        click(lv, 1);
        Intent opened = started();
        Map<String, String> m = server.store.find("message", "id", opened.getStringExtra("id"));
        assertEquals("通知11", m.get("title"));
        waitFor(() -> titleColor(lv, 1) == 0xff888888);
        assertEquals("1", m.get("isread"));
        messageDetailActivity detail = open(messageDetailActivity.class, opened);
        assertEquals("通知内容11", text(detail, R.id.message_detail_content));

        pullUp(act, R.id.message_listview);
        waitRows(lv, 12);
        assertEquals("通知1", rowText(lv, 11, R.id.adapter_message_title));
    }

    @Test
    public void mainStartedFromNotificationOpensThatMessage() throws Exception {
        Map<String, String> u = loggedIn("通知读者");
        Map<String, String> m = MeApi.message(server.store, u.get("id"), "报名通知", "有人报名了你的组局");
        open(MainActivity.class, new Intent(app, MainActivity.class).putExtra("from", "noti").putExtra("msgid", m.get("id")));
        Intent opened = started();
        assertEquals(messageDetailActivity.class.getName(), opened.getComponent().getClassName());
        messageDetailActivity detail = open(messageDetailActivity.class, opened);
        waitFor(() -> "报名通知".equals(text(detail, R.id.message_detail_title)));
        assertEquals("有人报名了你的组局", text(detail, R.id.message_detail_content));
        assertEquals("1", m.get("isread"));
    }

    // ---- helpers ----

    private Map<String, String> newUser(String nickname) {
        String phone;
        do {
            phone = String.format("176%08d", (System.nanoTime() / 1000 + users++) % 100000000);
        } while (server.store.find("user", "user_phone", phone) != null);
        return server.store.insert("user", row("user_phone", phone, "user_password", MD5, "user_nickname", nickname,
                "user_image", "img/avatar.png", "user_gender", "0", "user_province", "北京", "user_city", "北京",
                "user_company", "互联网", "user_position", "产品经理", "user_email", "", "user_time", "1451606400",
                "user_isbangzhu", "0", "bangzhuid", ""));
    }

    private Map<String, String> loggedIn(String nickname) throws Exception {
        Map<String, String> u = newUser(nickname);
        login(u.get("user_phone"), MD5);
        return u;
    }

    /** MainActivity on its Me tab, once the tab has the user's profile. */
    private MainActivity meTab(Map<String, String> u) throws Exception {
        MainActivity main = open(MainActivity.class);
        main.findViewById(R.id.main_lay_3).performClick();
        waitFor(() -> u.get("user_nickname").equals(text(main, R.id.me_name)));
        return main;
    }

    private Map<String, String> invite(Map<String, String> poster, String title) {
        return server.store.insert("invite", row("uid", poster.get("id"), "num", "0", "gender", "1", "cost", "0",
                "time", "1500000000", "location", "北京", "title", title, "content", title + "，欢迎报名。",
                "image", "", "sendtime", String.valueOf(System.currentTimeMillis() / 1000), "state", "0"));
    }

    private void favor(Map<String, String> u, String id, String type) {
        server.store.insert("favor", row("uid", u.get("id"), "bangzhuid", id, "type", type,
                "time", String.valueOf(System.currentTimeMillis() / 1000)));
    }

    private static Map<String, String> row(String... kv) {
        Map<String, String> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put(kv[i], kv[i + 1]);
        }
        return m;
    }

    private static String chars(int n) {
        return new String(new char[n]).replace('\0', '字');
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static ListView list(Activity a, int id) {
        return ((PullToRefreshListView) a.findViewById(id)).getRefreshableView();
    }

    /** The list of myinvitationActivity's tab (0 organised, 1 enrolled); both fragments use fg_d3_list. */
    private static ListView tabList(myinvitationActivity a, int tab) {
        View fg = ((ViewGroup) a.findViewById(R.id.myinvitation_fg_content)).getChildAt(tab);
        return ((PullToRefreshListView) fg.findViewById(R.id.fg_d3_list)).getRefreshableView();
    }

    /**
     * Runs a step that starts loading a list and lays the screen out, with the backend's replies held
     * back until it is done (the backend's handlers run under the server's lock); see waitRows.
     */
    private <T> T held(Callable<T> step) throws Exception {
        synchronized (server) {
            return step.call();
        }
    }

    private void held(Runnable step) {
        synchronized (server) {
            step.run();
        }
    }

    /**
     * Waits for the list to show n rows (with its header). The app adds the rows to its list data on
     * OkHttp's thread and notifies the list on the main thread, so the main looper (and with it a
     * layout pass, which would see the half-filled data) is only run once they are all in.
     */
    private void waitRows(ListView lv, int n) throws Exception {
        for (int i = 0; i < 200 && lv.getAdapter().getCount() != n; i++) {
            Thread.sleep(25);
        }
        waitFor(() -> lv.getCount() == n);
    }

    private static View rowView(ListView lv, int pos) {
        return lv.getAdapter().getView(pos, null, lv);
    }

    private static String rowText(ListView lv, int pos, int id) {
        return ((TextView) rowView(lv, pos).findViewById(id)).getText().toString();
    }

    private static int titleColor(ListView lv, int pos) {
        return ((TextView) rowView(lv, pos).findViewById(R.id.adapter_message_title)).getCurrentTextColor();
    }

    private static void click(ListView lv, int pos) {
        lv.performItemClick(rowView(lv, pos), pos, 0);
    }

    /** A finger moving from the middle of the view by dy pixels, in two steps. */
    private static void swipe(View v, float dy) {
        long t = SystemClock.uptimeMillis();
        float x = v.getWidth() / 2f;
        float y = v.getHeight() / 2f;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x, y + dy / 2, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x, y + dy, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, x, y + dy, 0));
    }

    /** Drags the picker up by the given number of rows (it shows five rows). */
    private static void drag(PickerView p, int rows) {
        assertTrue(p.getHeight() > 0);
        swipe(p, -rows * p.getHeight() / 5f);
    }

    /** Scrolls the list to its end, then pulls up. */
    private static void pullUp(Activity a, int id) {
        ListView lv = list(a, id);
        lv.setSelection(lv.getCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        swipe(a.findViewById(id), -300);
    }
}
