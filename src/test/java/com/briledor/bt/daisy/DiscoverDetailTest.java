package com.briledor.bt.daisy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.briledor.bt.daisy.actdiscover.commentInvationActivity;
import com.briledor.bt.daisy.actdiscover.enrollInvationActivity;
import com.briledor.bt.daisy.actdiscover.invationDetailActivity;
import com.briledor.bt.daisy.actdiscover.leHuoDetailActivity;
import com.briledor.bt.daisy.actdiscover.shiYeDetailActivity;
import com.briledor.bt.daisy.widget.myViewFlow;
import com.handmark.pulltorefresh.library.PullToRefreshExpandableListView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

/** The Discover tab's 组局 (invitations and their detail), 乐活 (lohas) and 视野 (sights). */
public class DiscoverDetailTest extends DiscoverTestBase {

    /** Opens the 组局 tab and waits for its first page. */
    ListView zuju(PullToRefreshListView[] ptr) throws Exception {
        MainActivity main = discover(2);
        ptr[0] = main.findViewById(R.id.fg_d3_list);
        ListView list = ptr[0].getRefreshableView();
        waitFor(() -> rows(list) == 10);
        return list;
    }

    /** From the 组局 tab, opens the invitation with this title (on its first page) and waits for its detail. */
    invationDetailActivity invitation(String title) throws Exception {
        ListView list = zuju(new PullToRefreshListView[1]);
        int i = indexOf(list, R.id.adapter_d3_huodong, title);
        list.performItemClick(row(list, i), list.getHeaderViewsCount() + i, 0);
        invationDetailActivity d = open(invationDetailActivity.class, started());
        waitFor(() -> text(d.getWindow().getDecorView(), R.id.invation_detail_huodong_title).equals(title));
        return d;
    }

    static String date(long seconds) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(seconds * 1000));
    }

    @Test
    public void zujuListPagesHeartAndOpensInvitation() throws Exception {
        String uid = loginNewUser();
        PullToRefreshListView[] ptr = new PullToRefreshListView[1];
        ListView list = zuju(ptr);
        int total = server.store.table("invite").size();
        pull(ptr[0], false);
        waitFor(() -> rows(list) == Math.min(total, 20));

        // 城市骑行 is posted by user 3, big bangzhu 13
        int i = indexOf(list, R.id.adapter_d3_huodong, "城市骑行");
        assertEquals("张伟", text(row(list, i), R.id.adapter_d3_name));
        assertEquals("投资人", text(row(list, i), R.id.adapter_d3_position));
        assertEquals(date(1484265600) + " 我请客 仅限女士 仅限一人", text(row(list, i), R.id.adapter_d3_dec));

        row(list, i).findViewById(R.id.adapter_d3_like).performClick();
        waitFor(() -> drawableRes(row(list, i), R.id.adapter_d3_like) == R.drawable.like_yes_solid);
        assertTrue(favored(uid, "13", "1"));
        row(list, i).findViewById(R.id.adapter_d3_like).performClick();
        waitFor(() -> drawableRes(row(list, i), R.id.adapter_d3_like) == R.drawable.like_yes);
        assertTrue(!favored(uid, "13", "1"));

        list.performItemClick(row(list, i), list.getHeaderViewsCount() + i, 0);
        Intent open = started();
        assertEquals(invationDetailActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("12", open.getStringExtra("id"));
        assertEquals("1", open.getStringExtra("isfaovr"));
    }

    @Test
    public void invitationDetailShowsItsContentFavouritesAndShares() throws Exception {
        String uid = loginNewUser();
        // 品茶闲谈 (invite 11) is posted by user 2, small bangzhu 1
        invationDetailActivity d = invitation("品茶闲谈");
        View v = d.getWindow().getDecorView();
        assertEquals("王芳", text(v, R.id.adapter_d3_name));
        assertEquals("时间：" + date(1484179200), text(v, R.id.invation_detail_time));
        assertEquals("地点：杭州西湖区", text(v, R.id.invation_detail_address));
        assertEquals("「品茶闲谈」找几位朋友一起参加，欢迎报名，见面详聊。", text(v, R.id.invation_detail_content));

        v.findViewById(R.id.adapter_d3_like).performClick();
        waitFor(() -> drawableRes(v, R.id.adapter_d3_like) == R.drawable.like_yes_solid);
        assertTrue(favored(uid, "1", "0"));
        v.findViewById(R.id.adapter_d3_like).performClick();
        waitFor(() -> drawableRes(v, R.id.adapter_d3_like) == R.drawable.like_yes);
        assertTrue(!favored(uid, "1", "0"));

        // the title bar's third word is 分享 (android:onClick="showShare")
        ((ViewGroup) v.findViewById(R.id.invation_detail_titlebar)).getChildAt(2).performClick();
        String url = app.URL + "/yaoqing.html?inviteid=11";
        assertEquals("品茶闲谈  -[帮拖]|" + url + " " + url, shared(started()));
        assertTrue(fetch(url).contains("品茶闲谈"));
    }

    @Test
    public void commentAndEnrolShowAfterwards() throws Exception {
        String uid = loginNewUser();
        invationDetailActivity d = invitation("夜跑五公里");
        ListView replies = d.findViewById(R.id.invation_detail_list);

        d.findViewById(R.id.invation_detail_button_1).performClick();
        Intent toComment = started();
        commentInvationActivity c = open(commentInvationActivity.class, toComment);
        c.findViewById(R.id.comment_invation_submit).performClick();
        waitForToast("评论内容为空");
        String words = "我也想去，算我一个" + uid;
        ((EditText) c.findViewById(R.id.comment_invation_edit)).setText(words);
        c.findViewById(R.id.comment_invation_submit).performClick();
        waitForToast("评论成功");
        assertTrue(c.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(c).getResultCode());
        assertEquals(1, server.store.all("invitereply", "uid", uid).size());

        shadowOf(d).receiveResult(toComment, Activity.RESULT_OK, null);
        waitFor(() -> indexOf(replies, R.id.adapter_invation_detail_content, words) >= 0);
        assertEquals(rows(replies) - 1, indexOf(replies, R.id.adapter_invation_detail_content, words));
        assertTrue(text(row(replies, rows(replies) - 1), R.id.invation_detail_name).startsWith("测试"));

        d.findViewById(R.id.invation_detail_button_2).performClick();
        enrollInvationActivity e = open(enrollInvationActivity.class, started());
        ((EditText) e.findViewById(R.id.enroll_invation_edit_1)).setText("想一起聊聊");
        ((EditText) e.findViewById(R.id.enroll_invation_edit_2)).setText("做产品的");
        e.findViewById(R.id.enroll_invation_submit).performClick();
        waitForToast("报名成功");
        assertTrue(e.isFinishing());
        Map<String, String> enroll = server.store.find("enroll", "uid", uid);
        assertEquals("9", enroll.get("inviteid"));
        assertEquals("想一起聊聊", enroll.get("content"));
        assertEquals("做产品的", enroll.get("intro"));
    }

    @Test
    public void loggedOutDetailSendsToLogin() throws Exception {
        invationDetailActivity d = invitation("桌游局");
        String login = loginActivity.class.getName();
        d.findViewById(R.id.invation_detail_button_1).performClick();
        assertEquals(login, started().getComponent().getClassName());
        d.findViewById(R.id.invation_detail_button_2).performClick();
        assertEquals(login, started().getComponent().getClassName());
        d.findViewById(R.id.adapter_d3_like).performClick();
        waitFor(() -> {
            Intent i = started();
            return i != null && i.getComponent().getClassName().equals(login);
        });
    }

    @Test
    public void lehuoListPagesAndOpensArticleWithBannerAndShare() throws Exception {
        MainActivity main = discover(3);
        PullToRefreshListView ptr = main.findViewById(R.id.fg_d4_list);
        ListView list = ptr.getRefreshableView();
        waitFor(() -> rows(list) == 10);
        assertEquals("北京798艺术区看展第1期", text(row(list, 0), R.id.adapter_d4_title));
        assertEquals("北京·798艺术区", text(row(list, 0), R.id.adapter_d4_address_1));
        assertEquals("展览", text(row(list, 0), R.id.adapter_d4_type));
        pull(ptr, false);
        waitFor(() -> rows(list) == 12);

        list.performItemClick(row(list, 11), list.getHeaderViewsCount() + 11, 0);
        leHuoDetailActivity d = open(leHuoDetailActivity.class, started());
        View v = d.getWindow().getDecorView();
        waitFor(() -> text(v, R.id.lehuo_detail_title).equals("南京老门东体验第12期"));
        assertEquals("2016.06.21 14:00", text(v, R.id.lehuo_detail_time));
        assertEquals("南京·老门东", text(v, R.id.lehuo_detail_address));
        assertEquals("建议提前半小时到场，自带水杯。", text(v, R.id.leihuo_detail_tips));
        assertEquals("手作", text(v, R.id.lehuo_tag1));
        myViewFlow banner = d.findViewById(R.id.one_viewflow3);
        assertEquals(3, banner.getAdapter().getCount());
        assertEquals(View.VISIBLE, banner.getVisibility());

        d.findViewById(R.id.lehuo_detail_share).performClick();
        String url = app.URL + "/lehuo.html?lehuoid=12";
        assertEquals("南京老门东体验第12期  -[帮拖]|" + url + " " + url, shared(started()));
        assertTrue(fetch(url).contains("南京老门东体验第12期"));
    }

    @Test
    public void shiyeGroupsPageAndOpenSightPageWithShare() throws Exception {
        MainActivity main = discover(4);
        PullToRefreshExpandableListView ptr = main.findViewById(R.id.fg_d5_list);
        ExpandableListView list = ptr.getRefreshableView();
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
        assertEquals("教育视野之2：行业里的那些人和事", text(d.getWindow().getDecorView(), R.id.shiye_detail_title));
        String page = shadowOf((WebView) d.findViewById(R.id.shiye_detail_webview)).getLastLoadedUrl();
        assertEquals(app.URL + "/index.php/Home/Index/sightdetail?sightid=8", page);
        assertTrue(fetch(page).contains("一篇关于教育的深度文章，第2篇。"));

        d.findViewById(R.id.shiye_detail_share).performClick();
        String url = app.URL + "/shiye.html?sightid=8";
        assertEquals("教育视野之2：行业里的那些人和事  -[帮拖]|" + url + " " + url, shared(started()));
        assertTrue(fetch(url).contains("教育视野之2"));
    }
}
