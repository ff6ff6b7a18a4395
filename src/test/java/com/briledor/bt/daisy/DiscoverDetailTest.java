/*
 * Exercises the Discover tab's invitation list and detail, the lohas articles and the sight groups
 * in Robolectric against the test server, asserting on view text, drawables and rows in
 * server.store. zuju opens the 组局 list and invitation opens one of its rows by title, which most
 * invitation tests build on. shared reads back what a share hands on, and waitForFreed checks the
 * failure path once the base URL points at an error page. The tests rely on seeded data with known
 * ids, titles and page sizes, such as ten rows on the first page.
 */
package com.briledor.bt.daisy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.briledor.bt.daisy.actdiscover.commentInvationActivity;
import com.briledor.bt.daisy.actdiscover.enrollInvationActivity;
import com.briledor.bt.daisy.actdiscover.invationDetailActivity;
import com.briledor.bt.daisy.actdiscover.leHuoDetailActivity;
import com.briledor.bt.daisy.actdiscover.shiYeDetailActivity;
import com.briledor.bt.daisy.widget.myViewFlow;
import com.handmark.pulltorefresh.library.PullToRefreshExpandableListView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/** The Discover tab's 组局 (invitations and their detail), 乐活 (lohas) and 视野 (sights). */
public class DiscoverDetailTest extends AppTestBase {

    /** Opens the 组局 tab and waits for its first page. */
    private PullToRefreshListView zuju() throws Exception {
        // Discover tab index 2 is the 组局 list, and its first page must hold exactly 10 rows before
        // anything continues.
        PullToRefreshListView ptr = showDiscoverTab(open(MainActivity.class), 2).findViewById(R.id.fg_d3_list);
        waitFor(() -> rows(ptr.getRefreshableView()) == 10);
        return ptr;
    }

    /** From the 组局 tab, opens the invitation with this title (on its first page) and waits for its detail. */
    private invationDetailActivity invitation(String title) throws Exception {
        ListView list = zuju().getRefreshableView();
        // The row is found by its title text, so the title must be on the first page or indexOf
        // will not find it.
        clickRow(list, indexOf(list, R.id.adapter_d3_huodong, title));
        invationDetailActivity d = open(invationDetailActivity.class, started());
        // The detail fills in after its reply arrives, so waiting for the title makes the other
        // fields ready too.
        waitFor(() -> text(d, R.id.invation_detail_huodong_title).equals(title));
        return d;
    }

    /** The text that a share (OnekeyShare: Android's share sheet) hands on. */
    private static String shared(Intent chooser) {
        // The chooser wraps the actual send Intent in EXTRA_INTENT. Its subject and text are
        // joined with a bar, giving for example "品茶闲谈  -[帮拖]|url url".
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        return send.getStringExtra(Intent.EXTRA_SUBJECT) + "|" + send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void zujuListPagesHeartAndOpensInvitation() throws Exception {
        String uid = newLoggedInUser("测试").get("id");
        PullToRefreshListView ptr = zuju();
        ListView list = ptr.getRefreshableView();
        int total = server.store.table("invite").size();
        pull(ptr, false);
        // Pulling up loads the second page, so the list holds the store total capped at 20: 14
        // invites give 14, and 30 give 20.
        waitFor(() -> rows(list) == Math.min(total, 20));

        // 城市骑行 is posted by user 3, big bangzhu 13
        int i = indexOf(list, R.id.adapter_d3_huodong, "城市骑行");
        assertEquals("张伟", text(row(list, i), R.id.adapter_d3_name));
        assertEquals("投资人", text(row(list, i), R.id.adapter_d3_position));
        // The description joins the formatted date with the invite's flags in one string.
        assertEquals(date(1484265600) + " 我请客 仅限女士 仅限一人", text(row(list, i), R.id.adapter_d3_dec));

        click(row(list, i), R.id.adapter_d3_like);
        waitFor(() -> drawableRes(row(list, i), R.id.adapter_d3_like) == R.drawable.like_yes_solid);
        // A big bangzhu's heart stores a favor of type "1"; the small bangzhu in the next test
        // stores "0".
        assertEquals("1", favor(uid, "13").get("type"));
        click(row(list, i), R.id.adapter_d3_like);
        waitFor(() -> drawableRes(row(list, i), R.id.adapter_d3_like) == R.drawable.like_yes);
        // The second tap removes the favor row again, so the heart toggles in the store as well as
        // in its drawable.
        assertNull(favor(uid, "13"));

        clickRow(list, i);
        Intent open = next(invationDetailActivity.class);
        assertEquals("12", open.getStringExtra("id"));
        // The extra is read under the key isfaovr, as spelled, and "1" marks a bangzhu not yet
        // collected.
        assertEquals("1", open.getStringExtra("isfaovr"));
    }

    @Test
    public void invitationDetailShowsItsContentFavouritesAndShares() throws Exception {
        String uid = newLoggedInUser("测试").get("id");
        // 品茶闲谈 (invite 11) is posted by user 2, small bangzhu 1
        invationDetailActivity d = invitation("品茶闲谈");
        View v = d.getWindow().getDecorView();
        assertEquals("王芳", text(v, R.id.adapter_d3_name));
        assertEquals("时间：" + date(1484179200), text(v, R.id.invation_detail_time));
        assertEquals("地点：杭州西湖区", text(v, R.id.invation_detail_address));
        assertEquals("「品茶闲谈」找几位朋友一起参加，欢迎报名，见面详聊。", text(v, R.id.invation_detail_content));

        click(v, R.id.adapter_d3_like);
        waitFor(() -> drawableRes(v, R.id.adapter_d3_like) == R.drawable.like_yes_solid);
        assertEquals("0", favor(uid, "1").get("type"));
        click(v, R.id.adapter_d3_like);
        waitFor(() -> drawableRes(v, R.id.adapter_d3_like) == R.drawable.like_yes);
        assertNull(favor(uid, "1"));

        // An ordinary user's invitation names no bangzhu: its heart is refused and stores nothing.
        Map<String, String> inv = invite(newUser("普通用户").get("id"), "普通用户的局");
        invationDetailActivity o = open(invationDetailActivity.class,
                new Intent(app, invationDetailActivity.class).putExtra("id", inv.get("id")).putExtra("isfaovr", "1"));
        waitFor(() -> text(o, R.id.invation_detail_huodong_title).equals("普通用户的局"));
        click(o, R.id.adapter_d3_like);
        waitForToast("收藏对象不存在");
        // No favor rows are left for this user, which also confirms the earlier hearts were
        // undone.
        assertTrue(server.store.all("favor", "uid", uid).isEmpty());

        // the title bar's third word is 分享 (android:onClick="showShare")
        ((ViewGroup) v.findViewById(R.id.invation_detail_titlebar)).getChildAt(2).performClick();
        // The shared link is built from the current base URL and the invite id, and it appears
        // twice in the text.
        String url = app.URL + "/yaoqing.html?inviteid=11";
        assertEquals("品茶闲谈  -[帮拖]|" + url + " " + url, shared(started()));
        // Fetching the link checks that the server actually serves a page for the shared
        // invitation.
        assertTrue(fetch(url).contains("品茶闲谈"));
    }

    @Test
    public void commentAndEnrolShowAfterwards() throws Exception {
        String uid = newLoggedInUser("测试").get("id");
        invationDetailActivity d = invitation("夜跑五公里");
        ListView replies = d.findViewById(R.id.invation_detail_list);

        click(d, R.id.invation_detail_button_1);
        Intent toComment = started();
        commentInvationActivity c = open(commentInvationActivity.class, toComment);
        click(c, R.id.comment_invation_submit);
        waitForToast("评论内容为空");
        String words = "我也想去，算我一个" + uid;
        type(c, R.id.comment_invation_edit, words);
        click(c, R.id.comment_invation_submit);
        waitForToast("评论成功");
        assertTrue(c.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(c).getResultCode());
        // Exactly one reply row exists for this new user, so the comment was stored once.
        assertEquals(1, server.store.all("invitereply", "uid", uid).size());

        shadowOf(d).receiveResult(toComment, Activity.RESULT_OK, null);
        // RESULT_OK makes the detail reload its replies, and the new comment must be the last row.
        waitFor(() -> indexOf(replies, R.id.adapter_invation_detail_content, words) >= 0);
        assertEquals(rows(replies) - 1, indexOf(replies, R.id.adapter_invation_detail_content, words));
        assertTrue(text(row(replies, rows(replies) - 1), R.id.invation_detail_name).startsWith("测试"));

        click(d, R.id.invation_detail_button_2);
        enrollInvationActivity e = open(enrollInvationActivity.class, started());
        type(e, R.id.enroll_invation_edit_1, "想一起聊聊");
        type(e, R.id.enroll_invation_edit_2, "做产品的");
        click(e, R.id.enroll_invation_submit);
        waitForToast("报名成功");
        assertTrue(e.isFinishing());
        Map<String, String> enroll = server.store.find("enroll", "uid", uid);
        // The enrolment is stored against invite 9, the invitation opened above.
        assertEquals("9", enroll.get("inviteid"));
        assertEquals("想一起聊聊", enroll.get("content"));
        assertEquals("做产品的", enroll.get("intro"));
    }

    @Test
    public void loggedOutDetailSendsToLogin() throws Exception {
        invationDetailActivity d = invitation("桌游局");
        click(d, R.id.invation_detail_button_1);
        next(loginActivity.class);
        click(d, R.id.invation_detail_button_2);
        next(loginActivity.class);
        click(d, R.id.adapter_d3_like);
        // The heart reaches the login screen only after an asynchronous step, unlike the two
        // buttons, so it is waited for.
        waitForNext(loginActivity.class);
    }

    @Test
    public void heartTappedBeforeTheDetailLoadsDoesNothing() throws Exception {
        invationDetailActivity d;
        // The server answers once the lock is let go, after the tap.
        synchronized (server) {
            d = open(invationDetailActivity.class,
                    new Intent(app, invationDetailActivity.class).putExtra("id", "11").putExtra("isfaovr", "1"));
            click(d, R.id.adapter_d3_like);
        }
        // A tap made before the detail has loaded must open no popup; the detail then still loads
        // normally.
        assertNull(shadowOf(app).getLatestPopupWindow());
        waitFor(() -> text(d, R.id.invation_detail_huodong_title).equals("品茶闲谈"));
    }

    @Test
    public void commentAndEnrolAnsweredWithAnErrorPageFreeTheScreen() throws Exception {
        newLoggedInUser("测试");
        commentInvationActivity c = open(commentInvationActivity.class,
                new Intent(app, commentInvationActivity.class).putExtra("id", "9"));
        // Both screens are opened before the base URL changes, so only their submits hit the error
        // page.
        enrollInvationActivity e = open(enrollInvationActivity.class,
                new Intent(app, enrollInvationActivity.class).putExtra("id", "9"));
        app.URL = server.url() + "/down"; // from here the server answers with its "not found" page

        type(c, R.id.comment_invation_edit, "算我一个");
        click(c, R.id.comment_invation_submit);
        waitForFreed(c);
        type(e, R.id.enroll_invation_edit_1, "想一起聊聊");
        type(e, R.id.enroll_invation_edit_2, "做产品的");
        click(e, R.id.enroll_invation_submit);
        waitForFreed(e);
    }

    /** Waits for the progress popup just shown to go; the screen is bright again and told of the failure. */
    private void waitForFreed(Activity a) throws Exception {
        // The newest popup right after a submit is the progress popup.
        PopupWindow progress = shadowOf(app).getLatestPopupWindow();
        assertTrue(progress.isShowing());
        waitFor(() -> !progress.isShowing());
        assertEquals(1f, a.getWindow().getAttributes().alpha, 0f);
        assertEquals("网络不给力", ShadowToast.getTextOfLatestToast());
        // Toasts are cleared so the next call reads only its own failure message.
        ShadowToast.reset();
    }

    @Test
    public void lehuoListPagesAndOpensArticleWithBannerAndShare() throws Exception {
        MainActivity main = showDiscoverTab(open(MainActivity.class), 3);
        PullToRefreshListView ptr = main.findViewById(R.id.fg_d4_list);
        ListView list = ptr.getRefreshableView();
        // The first page holds 10 articles, and pulling up adds a second page of 2, making 12.
        waitFor(() -> rows(list) == 10);
        assertEquals("北京798艺术区看展第1期", text(row(list, 0), R.id.adapter_d4_title));
        assertEquals("北京·798艺术区", text(row(list, 0), R.id.adapter_d4_address_1));
        assertEquals("展览", text(row(list, 0), R.id.adapter_d4_type));
        pull(ptr, false);
        waitFor(() -> rows(list) == 12);

        // Row 11 is the twelfth article, the only one on the second page.
        clickRow(list, 11);
        leHuoDetailActivity d = open(leHuoDetailActivity.class, started());
        waitFor(() -> text(d, R.id.lehuo_detail_title).equals("南京老门东体验第12期"));
        assertEquals("2016.06.21 14:00", text(d, R.id.lehuo_detail_time));
        assertEquals("南京·老门东", text(d, R.id.lehuo_detail_address));
        assertEquals("建议提前半小时到场，自带水杯。", text(d, R.id.leihuo_detail_tips));
        assertEquals("手作", text(d, R.id.lehuo_tag1));
        myViewFlow banner = d.findViewById(R.id.one_viewflow3);
        // The banner holds three images and is shown, not hidden.
        assertEquals(3, banner.getAdapter().getCount());
        assertEquals(View.VISIBLE, banner.getVisibility());

        click(d, R.id.lehuo_detail_share);
        String url = app.URL + "/lehuo.html?lehuoid=12";
        assertEquals("南京老门东体验第12期  -[帮拖]|" + url + " " + url, shared(started()));
        assertTrue(fetch(url).contains("南京老门东体验第12期"));
    }

    @Test
    public void shiyeGroupsPageAndOpenSightPageWithShare() throws Exception {
        MainActivity main = showDiscoverTab(open(MainActivity.class), 4);
        PullToRefreshExpandableListView ptr = main.findViewById(R.id.fg_d5_list);
        ExpandableListView list = ptr.getRefreshableView();
        // The first page has 5 groups with the last one expanded, and pulling up adds groups 5 and
        // 6 with 3 children and 1 child.
        waitFor(() -> list.getExpandableListAdapter().getGroupCount() == 5);
        assertEquals(3, list.getExpandableListAdapter().getChildrenCount(2));
        assertTrue(list.isGroupExpanded(4));
        pull(ptr, false);
        waitFor(() -> list.getExpandableListAdapter().getGroupCount() == 7);
        assertEquals(3, list.getExpandableListAdapter().getChildrenCount(5));
        assertEquals(1, list.getExpandableListAdapter().getChildrenCount(6));

        // 教育视野之2 (sight 8): group 2, child 1
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(2, 1)), 0);
        Intent open = started();
        assertEquals("8", open.getStringExtra("sight_id"));
        shiYeDetailActivity d = open(shiYeDetailActivity.class, open);
        assertEquals("教育视野之2：行业里的那些人和事", text(d, R.id.shiye_detail_title));
        // assertPage checks the web view's URL path and the article text it shows.
        assertPage(d, R.id.shiye_detail_webview, "/index.php/Home/Index/sightdetail?sightid=8", "一篇关于教育的深度文章，第2篇。");

        click(d, R.id.shiye_detail_share);
        String url = app.URL + "/shiye.html?sightid=8";
        // The share subject is the sight's full title, followed by the link twice.
        assertEquals("教育视野之2：行业里的那些人和事  -[帮拖]|" + url + " " + url, shared(started()));
        assertTrue(fetch(url).contains("教育视野之2"));
    }
}
