/*
 * Robolectric tests run the Me tab's screens end to end against AppTestBase's server. They cover
 * posting an invitation with its address, time and image steps, listing organised and enrolled
 * invitations, paging favourites and messages, and opening a message from a notification. Tests
 * seed the store directly through insert, collect and MeApi.message. They then drive the screens
 * with clicks, typing and pulls, and compare what the lists show with rows read back from the
 * store. Some tests point app.URL at an unreachable address or an error path to make a request
 * fail, and restore it before the next request.
 */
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
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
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
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import backend.MeApi;

/** The Me tab's jobs: post an invitation, my invitations, my favourites, messages. */
public class MeTest extends AppTestBase {

    @Test
    public void postInvitationShowsInZujuAndMyInvitations() throws Exception {
        Map<String, String> u = newLoggedInUser("组局人");
        MainActivity main = meTab(u);
        click(main, R.id.me_lay1);
        addInvationActivity add = open(addInvationActivity.class, next(addInvationActivity.class));

        // These three option rows set the headcount, who may join and the fee; their stored codes
        // are checked against the invite row below.
        click(add, R.id.add_invation_renshu_lay2);
        click(add, R.id.add_invation_object_lay3);
        click(add, R.id.add_invation_fee_lay2);

        // the picker, dragged as a finger would; hour and minute dragged past their ends stop at 23 and 59
        click(add, R.id.add_invation_time_lay);
        // The latest popup is the time picker, and idling lays it out so each picker has the
        // height that drag needs.
        View pop = shadowOf(app).getLatestPopupWindow().getContentView();
        shadowOf(Looper.getMainLooper()).idle();
        // Starting from the picker's default of 2016-01-01 00:00, moving year 1, month 2 and day
        // 14 rows gives 2017-03-15. The 40 hour rows and 80 minute rows stop at 23 and 59.
        drag((PickerView) pop.findViewById(R.id.pick_year), 1);
        drag((PickerView) pop.findViewById(R.id.pick_month), 2);
        drag((PickerView) pop.findViewById(R.id.pick_day), 14);
        drag((PickerView) pop.findViewById(R.id.pick_hour), 40);
        drag((PickerView) pop.findViewById(R.id.pick_min), 80);
        click(pop, R.id.pick_sure);
        assertEquals("2017-03-15 23:59", text(add, R.id.edit_invation_time));

        click(add, R.id.add_invation_address_lay);
        // The address screen is started for a result; it is opened with the same intent, and its
        // result code and intent are handed back to add through receiveResult.
        ShadowActivity.IntentForResult asked = shadowOf(add).getNextStartedActivityForResult();
        addInvationAddressActivity address = open(addInvationAddressActivity.class, asked.intent);
        type(address, R.id.add_invation_address_edit, "北京东城区南锣鼓巷");
        click(address, R.id.add_invation_address_complete);
        shadowOf(add).receiveResult(asked.intent, shadowOf(address).getResultCode(), shadowOf(address).getResultIntent());

        // image: pick from the gallery, then the crop's result comes back as the "data" bitmap
        click(add, R.id.addinvation_addimg);
        click(shadowOf(app).getLatestPopupWindow().getContentView(), R.id.pop_revirse_touxiang_selectphoto_text);
        ShadowActivity.IntentForResult pick = shadowOf(add).getNextStartedActivityForResult();
        // Request code 2 is the gallery pick, and returning a content URI makes add start the crop
        // intent.
        assertEquals(2, pick.requestCode);
        shadowOf(add).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        ShadowActivity.IntentForResult crop = shadowOf(add).getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        // The crop result carries a 30 by 20 bitmap under the data extra, and add later uploads it
        // as the invitation image.
        shadowOf(add).receiveResult(crop.intent, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888)));

        // Adding the user's phone number makes the title unique, so store.find returns this invite
        // only.
        String title = "南锣鼓巷夜宵 " + u.get("user_phone");
        type(add, R.id.edit_invation_name, title);
        type(add, R.id.addinvation_edit, "一起吃夜宵聊聊天，欢迎报名。");
        click(add, R.id.edit_invation_submit);
        waitForToast("成功发起组局");
        assertTrue(add.isFinishing());

        Map<String, String> row = server.store.find("invite", "title", title);
        assertEquals(u.get("id"), row.get("uid"));
        assertEquals("1", row.get("num"));
        assertEquals("2", row.get("gender"));
        assertEquals("1", row.get("cost"));
        // The time is stored as whole seconds since the epoch for the picked local time, so the
        // expected value is parsed with the same pattern and divided by 1000.
        assertEquals(String.valueOf(new SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2017-03-15 23:59").getTime() / 1000),
                row.get("time"));
        assertEquals("北京东城区南锣鼓巷", row.get("location"));
        assertEquals("一起吃夜宵聊聊天，欢迎报名。", row.get("content"));
        // The uploaded bitmap is stored as a path under upload/, and posting also writes a message
        // titled 组局发布成功 to the poster.
        assertTrue(row.get("image").startsWith("upload/"));
        assertEquals("组局发布成功", server.store.all("message", "uid", u.get("id")).get(0).get("title"));

        // 组局 (Discover tab) lists it first
        ListView zuju = list(showDiscoverTab(main, 2), R.id.fg_d3_list);
        // The 组局 list shows at most ten rows per page, so the expected count is the smaller of 10
        // and the number of stored invites; the new invite comes first.
        waitFor(() -> rows(zuju) == Math.min(10, server.store.table("invite").size()));
        assertEquals(title, text(row(zuju, 0), R.id.adapter_d3_huodong));

        // and my invitations
        click(main, R.id.main_lay_3);
        click(main, R.id.me_lay2);
        // Tab 0 lists invitations the user organised, and this fresh user has exactly one.
        ListView organized = tabList(open(myinvitationActivity.class, next(myinvitationActivity.class)), 0);
        waitFor(() -> rows(organized) == 1);
        assertEquals(title, text(row(organized, 0), R.id.adapter_d3_huodong));
        // The description joins the time, fee, gender and headcount texts, separated by spaces.
        assertEquals("2017-03-15 23:59 AA 男女不限 人数不限", text(row(organized, 0), R.id.adapter_d3_dec));
    }

    @Test
    public void postInvitationRefusesMissingOrBadFields() throws Exception {
        addInvationActivity add = open(addInvationActivity.class);
        // Each submit shows the toast for the first field still missing, in this order: time,
        // address, name, content, then content length.
        click(add, R.id.edit_invation_submit);
        waitForToast("请选择活动时间");

        click(add, R.id.add_invation_time_lay);
        // Confirming without dragging keeps the picker's start value, which is the default checked
        // just below.
        click(shadowOf(app).getLatestPopupWindow().getContentView(), R.id.pick_sure);
        assertEquals("2016-01-01 00:00", text(add, R.id.edit_invation_time));
        click(add, R.id.edit_invation_submit);
        waitForToast("请填写活动地点");

        click(add, R.id.add_invation_address_lay);
        ShadowActivity.IntentForResult asked = shadowOf(add).getNextStartedActivityForResult();
        addInvationAddressActivity address = open(addInvationAddressActivity.class, asked.intent);
        // An empty address is refused with a toast, and the address screen stays open.
        click(address, R.id.add_invation_address_complete);
        waitForToast("未填写地址");
        assertTrue(!address.isFinishing());
        type(address, R.id.add_invation_address_edit, "上海");
        click(address, R.id.add_invation_address_complete);
        shadowOf(add).receiveResult(asked.intent, shadowOf(address).getResultCode(), shadowOf(address).getResultIntent());
        assertEquals("上海", text(add, R.id.edit_invation_address));
        click(add, R.id.edit_invation_submit);
        waitForToast("请填写活动名称");

        // nanoTime makes the title unique, so the final find cannot match an invite stored by
        // another test.
        String title = "被拒的组局 " + System.nanoTime();
        type(add, R.id.edit_invation_name, title);
        click(add, R.id.edit_invation_submit);
        waitForToast("请介绍一下活动内容吧~");

        // the title-bar control takes 10..100 characters, the bottom button 100..500
        type(add, R.id.addinvation_edit, chars(9));
        // 9 and 101 characters fall just outside the title-bar range; 99 and 501 fall just outside
        // the bottom button's range.
        click(add, R.id.edit_invation_submit);
        waitForToast("请多写一点活动简介吧~");
        type(add, R.id.addinvation_edit, chars(101));
        click(add, R.id.edit_invation_submit);
        waitForToast("活动简介字数超限");
        type(add, R.id.addinvation_edit, chars(99));
        click(add, R.id.add_invation_submit2);
        waitForToast("请多写一点活动简介吧~");
        type(add, R.id.addinvation_edit, chars(501));
        click(add, R.id.add_invation_submit2);
        waitForToast("活动简介字数超限");

        assertTrue(!add.isFinishing());
        // None of the refused submits stored an invite.
        assertNull(server.store.find("invite", "title", title));
    }

    @Test
    public void cameraPhotoIsCroppedAfterTheScreenIsRecreated() throws Exception {
        // A controller is used so the screen can be recreated while the camera is open.
        ActivityController<addInvationActivity> c = Robolectric.buildActivity(addInvationActivity.class).setup();
        click(c.get(), R.id.addinvation_addimg);
        click(shadowOf(app).getLatestPopupWindow().getContentView(), R.id.pop_revirse_touxiang_takephoto_text);
        ShadowActivity.IntentForResult photo = shadowOf(c.get()).getNextStartedActivityForResult();
        // the system recreates the screen while the camera is open
        c.recreate();
        // The camera returns no intent, so the crop can only take its input from the output URI
        // given to the camera; the recreated screen must still have that URI.
        shadowOf(c.get()).receiveResult(photo.intent, Activity.RESULT_OK, null);
        ShadowActivity.IntentForResult crop = shadowOf(c.get()).getNextStartedActivityForResult();
        assertEquals(photo.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT), crop.intent.getData());
    }

    @Test
    public void myInvitationsListEnrolledAndRowOpensInvitation() throws Exception {
        Map<String, String> u = newLoggedInUser("我");
        // invite returns the stored invite row, whose id and title are used below; the enroll row
        // then makes this user one of its applicants.
        Map<String, String> theirs = invite(newUser("发起人").get("id"), "我报名的 " + u.get("user_phone"));
        insert("enroll", "uid", u.get("id"), "inviteid", theirs.get("id"), "content", "我想参加",
                "intro", "我是产品经理", "time", "1500000000");

        MainActivity main = meTab(u);
        click(main, R.id.me_lay2);
        myinvitationActivity act = open(myinvitationActivity.class, next(myinvitationActivity.class));
        click(act, R.id.myinvitation_lay2);
        // Idling lets the enrolled tab's fragment be shown before its list is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        ListView enrolled = tabList(act, 1);
        waitFor(() -> rows(enrolled) == 1);
        assertEquals(theirs.get("title"), text(row(enrolled, 0), R.id.adapter_d3_huodong));
        assertEquals("发起人", text(row(enrolled, 0), R.id.adapter_d3_name));
        // date gives the expected text for the time 1500000000, followed by the fee, gender and
        // headcount texts for this invite.
        assertEquals(date(1500000000) + " 我请客 仅限男士 仅限一人", text(row(enrolled, 0), R.id.adapter_d3_dec));

        clickRow(enrolled, 0);
        Intent detail = next(invationDetailActivity.class);
        assertEquals(theirs.get("id"), detail.getStringExtra("id"));
        // The detail screen is asked for with the invite id and a from extra of myinvation.
        assertEquals("myinvation", detail.getStringExtra("from"));
    }

    @Test
    public void myInvitationsClosedBeforeAFailedRefreshIsHandled() throws Exception {
        newLoggedInUser("我");
        // The same sequence runs for tab 0, whose fragment field is fgd4, and tab 1, whose field
        // is fgd5.
        for (int tab = 0; tab < 2; tab++) {
            // The URL is reset on each pass because the previous pass left it pointing at the
            // unreachable address.
            app.URL = server.url();
            ActivityController<myinvitationActivity> c = Robolectric.buildActivity(myinvitationActivity.class).setup();
            click(c.get(), tab == 0 ? R.id.myinvitation_lay1 : R.id.myinvitation_lay2);
            waitForCalls();
            Object fg = ReflectionHelpers.getField(c.get(), tab == 0 ? "fgd4" : "fgd5");
            app.URL = "http://127.0.0.1:1"; // no server there
            pull((PullToRefreshListView) tabList(c.get(), tab).getParent(), true);
            // the failure is in (it steps the page back from 1, then posts); the user leaves before it is handled
            ThreadPoolExecutor calls = calls();
            // page reaching 0 while the executor is idle marks the moment the failure has been
            // counted but its posted handling has not yet run.
            waitOffLooper(() -> (int) ReflectionHelpers.getField(fg, "page") == 0 && calls.getActiveCount() == 0);
            // Clearing earlier toasts means the 网络不给力 toast awaited next can only come from
            // handling that ran after destroy.
            ShadowToast.reset();
            c.pause().stop().destroy();
            waitForToast("网络不给力");
        }
    }

    @Test
    public void favouritesPageAndOpenBangzhuOrUserCard() throws Exception {
        Map<String, String> u = newLoggedInUser("收藏者");
        Map<String, String> friend = newUser("被收藏的人");
        // The user card checked at the end must show these company and position values.
        friend.put("user_company", "设计");
        friend.put("user_position", "设计师");
        // Nine small favourites, one big (13) and one user give eleven rows. Row 0 is 13, row 1 is
        // small 9, and the user, collected first, is row 10 on the second page.
        collect(u, friend.get("id"), "2");
        for (int i = 1; i <= 9; i++) {
            collect(u, String.valueOf(i), "0");
        }
        collect(u, "13", "1");

        MainActivity main = meTab(u);
        click(main, R.id.me_lay3);
        collectionActivity act = open(collectionActivity.class, next(collectionActivity.class));
        PullToRefreshListView ptr = act.findViewById(R.id.collection_listview);
        ListView lv = ptr.getRefreshableView();
        waitFor(() -> rows(lv) == 10);
        assertEquals("韩老师", text(row(lv, 0), R.id.adapter_bosslist_name));
        // The expected count is every type 1 favourite of bangzhu 13 in the store, because other
        // users may also have collected it.
        assertEquals(server.store.all("favor", "bangzhuid", "13").stream().filter(f -> f.get("type").equals("1")).count()
                + "人已收藏", text(row(lv, 0), R.id.adapter_bosslist_count));

        clickRow(lv, 0);
        Intent big = next(bossActivity.class);
        assertEquals("13", big.getStringExtra("bangzhu_id"));
        assertEquals("big", big.getStringExtra("bangzhu_type"));
        clickRow(lv, 1);
        Intent small = started();
        assertEquals("9", small.getStringExtra("bangzhu_id"));
        assertEquals("small", small.getStringExtra("bangzhu_type"));

        pull(ptr, false);
        waitFor(() -> rows(lv) == 11);
        clickRow(lv, 10);
        // Row 10 is the collected user, and tapping it opens collectionDetailActivity with that
        // user's card.
        collectionDetailActivity card = open(collectionDetailActivity.class, started());
        assertEquals("被收藏的人", text(card, R.id.collection_detail_name));
        assertEquals("浙江杭州", text(card, R.id.collection_detail_city));
        assertEquals("设计", text(card, R.id.collection_detail_occupation));
        assertEquals("设计师", text(card, R.id.collection_detail_position));
    }

    @Test
    public void favouritesPullAnsweredByAnErrorPageEndsAndIsAskedAgain() throws Exception {
        Map<String, String> u = newLoggedInUser("收藏者");
        for (int i = 1; i <= 11; i++) {
            // i % 9 + 1 maps 1..11 to the ids 2..9, 1, 2, 3. Eleven favourites therefore point at
            // nine bangzhu, and the repeats still count as rows.
            collect(u, String.valueOf(i % 9 + 1), "0");
        }
        collectionActivity act = open(collectionActivity.class);
        PullToRefreshListView ptr = act.findViewById(R.id.collection_listview);
        ListView lv = ptr.getRefreshableView();
        waitFor(() -> rows(lv) == 10);

        String url = app.URL;
        app.URL = url + "/down"; // the server answers with its "not found" page
        synchronized (server) { // the screen lays out the pull's footer before the reply comes
            pull(ptr, false);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // page back at 1 shows the failed pull was undone, so the next pull asks for the second
        // page again and gets the eleventh row.
        waitFor(() -> (int) ReflectionHelpers.getField(act, "page") == 1);
        app.URL = url;
        pull(ptr, false);
        waitFor(() -> rows(lv) == 11);
    }

    @Test
    public void messagesPageAndOpeningOneMarksItRead() throws Exception {
        Map<String, String> u = newLoggedInUser("收信人");
        for (int i = 1; i <= 11; i++) {
            // Eleven messages are written straight to the store, so the second page holds exactly
            // one.
            MeApi.message(server.store, u.get("id"), "通知" + i, "通知内容" + i);
        }
        MainActivity main = meTab(u);
        click(main, R.id.me_lay4);
        messageActivity act = open(messageActivity.class, next(messageActivity.class));
        PullToRefreshListView ptr = act.findViewById(R.id.message_listview);
        ListView lv = ptr.getRefreshableView();
        waitFor(() -> rows(lv) == 10);
        // The newest message heads the list, and an unread title is drawn black, 0xff000000.
        assertEquals("通知11", text(row(lv, 0), R.id.adapter_message_title));
        assertEquals(0xff000000, titleColor(lv, 0));

        clickRow(lv, 0);
        Intent opened = started();
        Map<String, String> m = server.store.find("message", "id", opened.getStringExtra("id"));
        assertEquals("通知11", m.get("title"));
        // Opening a message marks it read on the server and greys its title to 0xff888888. m is
        // read again after the wait, so its isread reflects the server's update.
        waitFor(() -> titleColor(lv, 0) == 0xff888888);
        assertEquals("1", m.get("isread"));
        messageDetailActivity detail = open(messageDetailActivity.class, opened);
        assertEquals("通知内容11", text(detail, R.id.message_detail_content));

        pull(ptr, false);
        waitFor(() -> rows(lv) == 11);
        // The oldest message, 通知1, arrives as row 10 on the second page.
        assertEquals("通知1", text(row(lv, 10), R.id.adapter_message_title));
    }

    @Test
    public void messageWhoseReadMarkFailsLeavesTheNextPullOnTheNextPage() throws Exception {
        Map<String, String> u = newLoggedInUser("收信人");
        for (int i = 1; i <= 11; i++) {
            MeApi.message(server.store, u.get("id"), "通知" + i, "通知内容" + i);
        }
        messageActivity act = open(messageActivity.class);
        PullToRefreshListView ptr = act.findViewById(R.id.message_listview);
        ListView lv = ptr.getRefreshableView();
        waitFor(() -> rows(lv) == 10);

        String url = app.URL;
        // Only the read mark's request fails here; the next pull must still ask for the second
        // page.
        app.URL = "http://127.0.0.1:1"; // no server there: the read mark's request fails
        clickRow(lv, 0);
        waitForToast("网络不给力");
        app.URL = url;
        pull(ptr, false);
        // The test waits for at least 11 rows and then for all calls to finish, so a page loaded
        // twice would show as a count above 11.
        waitFor(() -> rows(lv) >= 11);
        waitForCalls();
        assertEquals(11, rows(lv));
    }

    @Test
    public void mainStartedFromNotificationOpensThatMessage() throws Exception {
        Map<String, String> u = newLoggedInUser("通知读者");
        Map<String, String> m = MeApi.message(server.store, u.get("id"), "报名通知", "有人报名了你的组局");
        // The from and msgid extras make MainActivity open messageDetailActivity for that message,
        // which loads it and marks it read.
        open(MainActivity.class, new Intent(app, MainActivity.class).putExtra("from", "noti").putExtra("msgid", m.get("id")));
        messageDetailActivity detail = open(messageDetailActivity.class, next(messageDetailActivity.class));
        waitFor(() -> "报名通知".equals(text(detail, R.id.message_detail_title)));
        assertEquals("有人报名了你的组局", text(detail, R.id.message_detail_content));
        assertEquals("1", m.get("isread"));
    }

    // ---- helpers ----

    /** MainActivity on its Me tab, once the tab has the user's profile. */
    private MainActivity meTab(Map<String, String> u) throws Exception {
        MainActivity main = openMeTab();
        waitFor(() -> u.get("user_nickname").equals(text(main, R.id.me_name)));
        return main;
    }

    /** The user's favourite of a bangzhu (type "0" small, "1" big) or of a user ("2"). */
    private static void collect(Map<String, String> u, String id, String type) {
        // time is the current time in whole seconds.
        insert("favor", "uid", u.get("id"), "bangzhuid", id, "type", type,
                "time", String.valueOf(System.currentTimeMillis() / 1000));
    }

    private static String chars(int n) {
        // A new char array holds only '\0' characters, so replacing each one gives n copies of 字;
        // n counts characters, not bytes.
        return new String(new char[n]).replace('\0', '字');
    }

    /** The list of myinvitationActivity's tab (0 organised, 1 enrolled); both fragments use fg_d3_list. */
    private static ListView tabList(myinvitationActivity a, int tab) {
        // Each tab's fragment is a child of myinvitation_fg_content in tab order. Both fragments
        // use the same list id, so the list is searched for inside one child only.
        View fg = ((ViewGroup) a.findViewById(R.id.myinvitation_fg_content)).getChildAt(tab);
        return ((PullToRefreshListView) fg.findViewById(R.id.fg_d3_list)).getRefreshableView();
    }

    private static int titleColor(ListView lv, int i) {
        // The title's current colour is what changes when a message is marked read.
        return ((TextView) row(lv, i).findViewById(R.id.adapter_message_title)).getCurrentTextColor();
    }

    /** Drags the picker up by the given number of rows (it shows five rows), as a finger does in two steps. */
    private static void drag(PickerView p, int rows) {
        // A zero height would give a zero drag, so the picker must already be laid out.
        assertTrue(p.getHeight() > 0);
        // A negative dy moves the finger up by one fifth of the height per row; for example, a
        // 250-pixel picker dragged 2 rows gives dy of -100.
        float dy = -rows * p.getHeight() / 5f;
        long t = SystemClock.uptimeMillis();
        float x = p.getWidth() / 2f;
        float y = p.getHeight() / 2f;
        // A down, two moves and an up are sent 10 ms apart, all sharing down time t, with the
        // finger halfway to its end point after the first move.
        p.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        p.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x, y + dy / 2, 0));
        p.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x, y + dy, 0));
        p.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, x, y + dy, 0));
    }
}
