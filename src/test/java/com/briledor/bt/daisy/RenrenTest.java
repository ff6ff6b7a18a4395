/*
 * Exercises the RenRen tab and the screens it leads to against the store of the AppTestBase
 * server: the newcomer guide, the three-step bangzhu application, help requests with answers and
 * replies, and the group lists of big and small bangzhu. Tests act on views and then wait for
 * views, toasts or store rows, so assertions follow the replies. The helpers at the end wait for
 * fragment views, type through the field's Editable, fill the first application step and hand the
 * photo picker real PNG files; pickPhotos takes the last grid cell as the add tile. Some tests add
 * interceptors to the app's OkHttp client to read or break one request, and one adds store rows
 * under the server's lock and removes them in finally.
 */
package com.briledor.bt.daisy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.briledor.bt.daisy.actdiscover.bossActivity;
import com.briledor.bt.daisy.actrenren.addAnswerActivity;
import com.briledor.bt.daisy.actrenren.applyBossActivity;
import com.briledor.bt.daisy.actrenren.bossListActivity;
import com.briledor.bt.daisy.actrenren.fg_r1;
import com.briledor.bt.daisy.actrenren.questionActivity;
import com.briledor.bt.daisy.album.ImgFileListActivity;
import com.briledor.bt.daisy.smalltools.ShowimgdetailActivity;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.ResponseBody;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import javax.imageio.ImageIO;

/** The RenRen tab's jobs: newcomer guide, bangzhu application, help requests and answers, groups. */
public class RenrenTest extends AppTestBase {

    @Test
    public void newcomerGuideShowsPosterAndIntroAndOpensApplication() throws Exception {
        // The tab's views live in a fragment and appear only after it is made, hence view() rather
        // than a plain findViewById.
        MainActivity main = renren();
        final ImageView post = (ImageView) view(main, R.id.fg_r1_post);
        // The poster counts as loaded once a BitmapDrawable is set; the intro page is compared
        // with the intro setting stored on the server.
        waitFor(() -> post.getDrawable() instanceof BitmapDrawable);
        assertPage(main, R.id.fg_r1_web, "/index.php/Home/Index/intro",
                server.store.find("setting", "name", "intro").get("value"));

        click(main, R.id.r1_becomeboss_button);
        next(applyBossActivity.class);
    }

    @Test
    public void applicationGoesThroughThreeStepsAndIsStored() throws Exception {
        // The user's id goes into the real name so the stored application can be found uniquely.
        String me = newLoggedInUser("申请人").get("id");
        applyBossActivity a = open(applyBossActivity.class);
        fillStep1(a, "申请人甲" + me, "13912345678");
        // year2 is stored as 3-5年; with a year chosen and a valid phone, step 1 hides and step 2
        // shows at once, with no wait.
        click(a, R.id.apply_boss_year2);
        click(a, R.id.apply_boss_next1_lay);
        assertEquals(View.VISIBLE, a.findViewById(R.id.apply_boss_step2_lay).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.apply_boss_step1_lay).getVisibility());

        // 120 characters typed through the Editable make the counter show 120字.
        typeOnKeyboard(a, R.id.addbt_edit, repeat("我", 120));
        assertEquals("120字", text(a, R.id.addbt_count));
        // Step 2 submits to the server, so step 3 is waited for; it appears only after the reply.
        click(a, R.id.apply_boss_next2_lay);
        waitFor(() -> a.findViewById(R.id.apply_boss_step3_lay).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, a.findViewById(R.id.apply_boss_step2_lay).getVisibility());

        // The stored row ties the application to the logged-in user and keeps the work-years
        // label, the phone and the full 120-character intro.
        Map<String, String> row = server.store.find("bebangzhu", "realname", "申请人甲" + me);
        assertEquals(me, row.get("uid"));
        assertEquals("3-5年", row.get("worktime"));
        assertEquals("13912345678", row.get("phone"));
        assertEquals(120, row.get("intro").length());

        // The step 3 button only closes the screen.
        click(a, R.id.apply_boss_step3_button);
        assertTrue(a.isFinishing());
    }

    @Test
    public void applicationRefusesMissingFieldsShortIntroAndLoggedOut() throws Exception {
        // Logged out, with nothing filled: the checks fire one at a time, name first, then work
        // years, then phone, each with its own toast.
        applyBossActivity a = open(applyBossActivity.class);
        click(a, R.id.apply_boss_next1_lay);
        waitForToast("请填写姓名");
        // The phone has ten digits, one short of a valid number, so it trips the format check once
        // a year is chosen.
        fillStep1(a, "未登录者", "1391234567");
        click(a, R.id.apply_boss_next1_lay);
        waitForToast("请选择工作年限");
        click(a, R.id.apply_boss_year1);
        click(a, R.id.apply_boss_next1_lay);
        waitForToast("手机号格式错误，请重新输入");
        // Each refusal in step 1 leaves step 2 hidden.
        assertEquals(View.GONE, a.findViewById(R.id.apply_boss_step2_lay).getVisibility());

        type(a, R.id.apply_boss_phone, "13912345678");
        click(a, R.id.apply_boss_next1_lay);
        // 99 characters are refused as too short; one more makes 100, which passes the length
        // check and reaches the server.
        typeOnKeyboard(a, R.id.addbt_edit, repeat("短", 99));
        click(a, R.id.apply_boss_next2_lay);
        waitForToast("请再多写一点自我介绍吧~");

        // the server takes applications only from a logged-in user
        typeOnKeyboard(a, R.id.addbt_edit, "长");
        click(a, R.id.apply_boss_next2_lay);
        waitForToast("未登录");
        // With the server refusing, step 3 stays hidden and no application row exists.
        assertEquals(View.GONE, a.findViewById(R.id.apply_boss_step3_lay).getVisibility());
        assertNull(server.store.find("bebangzhu", "realname", "未登录者"));
    }

    @Test
    public void helpRequestsPageOpenOneAndCollectTheAsker() throws Exception {
        String me = newLoggedInUser("收藏者").get("id");
        MainActivity main = renren();
        click(main, R.id.fg_renren_lay2);
        // The pull-to-refresh view wraps the real ListView, which is what rows, indexOf and
        // clickRow read.
        PullToRefreshListView ptr = (PullToRefreshListView) view(main, R.id.r2_listview);
        ListView list = ptr.getRefreshableView();
        // The first page holds 10 requests; pull with false appends the next page, so a request
        // outside the first page must then sit at index 10 or later.
        waitFor(() -> rows(list) == 10);
        pull(ptr, false);
        waitFor(() -> rows(list) > 10);
        assertTrue(indexOf(list, R.id.adapter_r2_title, "第一次创业该怎么找方向？") >= 10);

        // Tapping the row starts questionActivity, which the test builds from that intent.
        clickRow(list, indexOf(list, R.id.adapter_r2_title, "家长总来投诉怎么办？"));
        final questionActivity q = open(questionActivity.class, next(questionActivity.class));
        waitFor(() -> text(q, R.id.question_title).equals("家长总来投诉怎么办？"));
        assertEquals("王芳", text(q, R.id.question_name));
        assertEquals("中学教师", text(q, R.id.question_sig));
        // This request has three images in its grid, and its first answer heads the answer list.
        assertEquals(3, ((AdapterView<?>) q.findViewById(R.id.question_gridview)).getAdapter().getCount());
        ListView answers = q.findViewById(R.id.question_listview);
        assertEquals("提前和家长沟通作业安排的理由。", text(row(answers, 0), R.id.adapter_invation_detail_content));

        // the asker (user 2) is a small bangzhu: collected as type "0"
        View v = q.getWindow().getDecorView();
        // One tap stores a favour for the asker and shows like_yes_solid; a second tap deletes
        // that favour and shows like_yes again.
        click(v, R.id.question_like_img);
        waitFor(() -> drawableRes(v, R.id.question_like_img) == R.drawable.like_yes_solid);
        assertEquals("0", favor(me, "2").get("type"));
        click(v, R.id.question_like_img);
        waitFor(() -> drawableRes(v, R.id.question_like_img) == R.drawable.like_yes);
        assertNull(favor(me, "2"));
    }

    @Test
    public void answerWithPhotosThenTheAskerReplies() throws Exception {
        // A fresh asker and a help request inserted straight into the store, with no images and
        // the current time in Unix seconds, so this test owns the question.
        Map<String, String> asker = newUser("提问者");
        Map<String, String> beg = insert("beghelp", "uid", asker.get("id"), "title", "求助" + asker.get("id"),
                "content", "内容", "intro", "简介", "images", "", "time", String.valueOf(System.currentTimeMillis() / 1000));
        newLoggedInUser("回答者");
        // openQuestion returns only once the loading view is gone, so the answer list is filled.
        questionActivity q = openQuestion(beg.get("id"));
        click(q, R.id.question_answer_button);
        // The answer button starts the editor with from=tohelp; started() gives that intent.
        Intent i = started();
        assertEquals("tohelp", i.getStringExtra("from"));
        addAnswerActivity a = open(addAnswerActivity.class, i);
        type(a, R.id.add_answer_edit, "我的回答");
        pickPhotos(a, 2);
        click(a, R.id.add_answer_complete);
        waitForToast("发表成功");
        assertTrue(a.isFinishing());
        Map<String, String> answer = server.store.find("helpanswer", "helpcontent", "我的回答");
        assertEquals(beg.get("id"), answer.get("begid"));
        // The two photos are stored joined by a full-width semicolon, so splitting on it gives two
        // paths.
        assertEquals(2, answer.get("helpimages").split("；").length);

        // the asker sees the reply button on the answer and replies with two photos
        login(asker.get("user_phone"), MD5_123456);
        q = openQuestion(beg.get("id"));
        ListView lv = q.findViewById(R.id.question_listview);
        // The reply button shows only to the asker; its tap starts the editor with from=answer and
        // the answer's id as requestid.
        View re = row(lv, 0).findViewById(R.id.adapter_invation_detail_re);
        assertEquals(View.VISIBLE, re.getVisibility());
        re.performClick();
        i = started();
        assertEquals("answer", i.getStringExtra("from"));
        assertEquals(answer.get("id"), i.getStringExtra("requestid"));
        a = open(addAnswerActivity.class, i);
        type(a, R.id.add_answer_edit, "谢谢回答");
        pickPhotos(a, 2);
        final String[] sent = new String[1];
        // The interceptor copies the rehelpapi request body into sent so its image field can be
        // checked, and passes every request on unchanged.
        app.getclient().interceptors().add(chain -> {
            if (chain.request().urlString().endsWith("/rehelpapi")) {
                okio.Buffer body = new okio.Buffer();
                chain.request().body().writeTo(body);
                sent[0] = body.readUtf8();
            }
            return chain.proceed(chain.request());
        });
        // the answer's own "发表成功" is still the latest toast
        ShadowToast.reset();
        click(a, R.id.add_answer_complete);
        waitForToast("发表成功");
        // the photos go out joined by "；", as every upload joins them
        String image = URLDecoder.decode(sent[0].replaceAll(".*image=([^&]*).*", "$1"), "UTF-8");
        assertEquals(2, image.split("；").length);
        // answer was read from the store before the reply, so these fields pass only if that same
        // map now holds state 1 and the reply's text.
        assertEquals("1", answer.get("state"));
        assertEquals("谢谢回答", answer.get("recontent"));

        // the reply stands below the answer with both its photos
        ListView rows = openQuestion(beg.get("id")).findViewById(R.id.question_listview);
        // Two rows: the answer, then the reply beneath it with its own two-photo grid.
        assertEquals(2, rows(rows));
        assertEquals("我的回答", text(row(rows, 0), R.id.adapter_invation_detail_content));
        assertEquals("谢谢回答", text(row(rows, 1), R.id.adapter_invation_detail_content));
        AdapterView<?> grid = (AdapterView<?>) row(rows, 1).findViewById(R.id.adapter_invation_detail_gridview);
        assertEquals(2, grid.getAdapter().getCount());
    }

    @Test
    public void answerRefusesEmptyTextAndTakesNinePhotosAtMost() throws Exception {
        // Started directly with a request id; empty text is refused before any request, so the
        // progress view stays hidden and the screen stays open.
        Intent i = new Intent(app, addAnswerActivity.class).putExtra("from", "tohelp").putExtra("requestid", "1");
        addAnswerActivity a = open(addAnswerActivity.class, i);
        click(a, R.id.add_answer_complete);
        waitForToast("未填写内容");
        assertEquals(View.GONE, a.findViewById(R.id.add_answer_pro).getVisibility());
        assertTrue(!a.isFinishing());

        // The grid holds the photos plus an add tile. With 8 photos the tile at 8 shows; a ninth
        // photo makes 10 cells and hides the tile at 9, so nine photos is the limit.
        pickPhotos(a, 8);
        AdapterView<?> grid = (AdapterView<?>) a.findViewById(R.id.addanswer_gridview);
        assertEquals(View.VISIBLE, cell(grid, 8).getVisibility());
        pickPhotos(a, 1);
        assertEquals(10, grid.getAdapter().getCount());
        assertEquals(View.GONE, cell(grid, 9).getVisibility());

        // a photo opened and deleted in the viewer leaves the grid; the add tile shows again
        cell(grid, 0).performClick();
        Intent show = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(ShowimgdetailActivity.class.getName(), show.getComponent().getClassName());
        shadowOf(a).receiveResult(show, 2899, null);
        assertEquals(9, grid.getAdapter().getCount());
        assertEquals(View.VISIBLE, cell(grid, 8).getVisibility());
    }

    @Test
    public void answersListReplyBelowItsAnswerCountAnswersAndNoEmptyImage() throws Exception {
        // Question 12 in the seeded data has two answers and no images; one answer has a reply
        // placed right after it, so 2条评论 counts answers while the list shows 3 rows.
        questionActivity q = openQuestion("12");
        assertEquals("2条评论", text(q, R.id.question_pinglun_count));
        assertEquals(0, ((AdapterView<?>) q.findViewById(R.id.question_gridview)).getAdapter().getCount());
        ListView lv = q.findViewById(R.id.question_listview);
        assertEquals(3, rows(lv));
        assertEquals("把周末留给家人，手机放一边。", text(row(lv, 0), R.id.adapter_invation_detail_content));
        assertEquals("谢谢，我试试看。", text(row(lv, 1), R.id.adapter_invation_detail_content));
        // A reply row names the person it answers in rename and the replier in the name field.
        assertEquals("回复：李明:", text(row(lv, 1), R.id.adapter_invation_detail_rename));
        assertEquals("张伟", text(row(lv, 1), R.id.invation_detail_name));
        assertEquals("和家人讲清楚现在的阶段和计划，取得理解。", text(row(lv, 2), R.id.adapter_invation_detail_content));
        // not the asker: no reply button
        assertEquals(View.GONE, row(lv, 2).findViewById(R.id.adapter_invation_detail_re).getVisibility());
    }

    @Test
    public void groupsOpenTheirBangzhuInTwoTabsWithCollect() throws Exception {
        String me = newLoggedInUser("帮派访客").get("id");
        MainActivity main = renren();
        click(main, R.id.fg_renren_lay3);
        ListView groups = ((PullToRefreshListView) view(main, R.id.r3_list)).getRefreshableView();
        // At least four groups load; the 创业 row starts bossListActivity, whose title shows that
        // tag.
        waitFor(() -> rows(groups) >= 4);
        clickRow(groups, indexOf(groups, R.id.adapter_r3_text, "创业"));
        final bossListActivity b = open(bossListActivity.class, started());
        assertEquals("创业", text(b, R.id.bosslist_title));

        // The first tab lists big bangzhu. Its like stores a favour of type 1 for bangzhu 13, and
        // the un-liked icon here is like_no, not the small tab's like_yes.
        ListView big = ((PullToRefreshListView) view(b, R.id.boss_list1)).getRefreshableView();
        waitFor(() -> rows(big) >= 3);
        click(row(big, 0), R.id.adpter_d1_like);
        waitFor(() -> drawableRes(row(big, 0), R.id.adpter_d1_like) == R.drawable.like_yes_solid);
        assertEquals("1", favor(me, "13").get("type"));
        click(row(big, 0), R.id.adpter_d1_like);
        waitFor(() -> drawableRes(row(big, 0), R.id.adpter_d1_like) == R.drawable.like_no);
        assertNull(favor(me, "13"));
        // Tapping a big row starts bossActivity with the id, the type big and the stored real
        // name.
        clickRow(big, 0);
        Intent i = next(bossActivity.class);
        assertEquals("13", i.getStringExtra("bangzhu_id"));
        assertEquals("big", i.getStringExtra("bangzhu_type"));
        assertEquals(server.store.find("bangzhu", "id", "13").get("realname"), i.getStringExtra("bangzhu_name"));

        // The second tab lists small bangzhu, and favours made there have type 0.
        click(b, R.id.boss_lay2);
        ListView small = ((PullToRefreshListView) view(b, R.id.boss_list2)).getRefreshableView();
        waitFor(() -> rows(small) >= 3);
        final View first = row(small, 0);
        assertEquals("赵同学", text(first, R.id.adapter_bosslist_name));
        // the avatar (the owning user's, img/user2.png) loads from the server
        waitFor(() -> ((ImageView) first.findViewById(R.id.adater_bosslist_img)).getDrawable() instanceof BitmapDrawable);
        click(first, R.id.adapter_bosslist_like);
        waitFor(() -> drawableRes(row(small, 0), R.id.adapter_bosslist_like) == R.drawable.like_yes_solid);
        assertEquals("0", favor(me, "1").get("type"));
        click(row(small, 0), R.id.adapter_bosslist_like);
        waitFor(() -> drawableRes(row(small, 0), R.id.adapter_bosslist_like) == R.drawable.like_yes);
        assertNull(favor(me, "1"));
        // A small row passes the same extras with the type small.
        clickRow(small, 0);
        i = started();
        assertEquals("1", i.getStringExtra("bangzhu_id"));
        assertEquals("small", i.getStringExtra("bangzhu_type"));
        assertEquals("赵同学", i.getStringExtra("bangzhu_name"));
    }

    @Test
    public void newcomerGuideLeftBeforeItsPosterReplyRuns() throws Exception {
        // calls() gives the executor that runs the requests; its completed-task count shows that
        // the poster reply has arrived.
        ThreadPoolExecutor calls = calls();
        // A bare FragmentActivity hosts fg_r1 alone, so the fragment can be destroyed while its
        // reply is still queued.
        ActivityController<FragmentActivity> c = Robolectric.buildActivity(FragmentActivity.class).setup();
        c.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, new fg_r1()).commit();
        // Running the pending transactions attaches the fragment now, which starts its poster
        // request.
        c.get().getSupportFragmentManager().executePendingTransactions();
        // the poster reply is in and its runnable waits on the main looper when the user leaves
        waitOffLooper(() -> calls.getCompletedTaskCount() > 0);
        c.pause().stop().destroy();
        // the runnable finds its fragment gone and still runs without a crash
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void helpRequestsRefreshEndsOnABrokenReply() throws Exception {
        MainActivity main = renren();
        click(main, R.id.fg_renren_lay2);
        PullToRefreshListView ptr = (PullToRefreshListView) view(main, R.id.r2_listview);
        waitFor(() -> rows(ptr.getRefreshableView()) == 10);
        // From here on, every beghelplistapi reply has its body replaced by an HTML page, which
        // cannot be read as a list.
        app.getclient().interceptors().add(chain -> chain.request().urlString().endsWith("/beghelplistapi")
                ? chain.proceed(chain.request()).newBuilder()
                        .body(ResponseBody.create(MediaType.parse("text/html"), "<html>502</html>")).build()
                : chain.proceed(chain.request()));
        // pull with true refreshes from the top. The label at child 0 shows, then hides when the
        // broken reply ends the refresh, and the 10 rows stay.
        pull(ptr, true);
        // the refreshing label above the list
        View label = ptr.getChildAt(0);
        assertEquals(View.VISIBLE, label.getVisibility());
        waitFor(() -> label.getVisibility() == View.GONE);
        assertEquals(10, rows(ptr.getRefreshableView()));
    }

    @Test
    public void groupScreenRecreatedKeepsOneListPerTab() throws Exception {
        // The tag 创业 picks the group. The small tab is chosen, and waitForCalls lets its loads
        // finish both before and after recreation.
        ActivityController<bossListActivity> c = Robolectric.buildActivity(bossListActivity.class,
                new Intent(app, bossListActivity.class).putExtra("tag", "创业")).setup();
        click(c.get(), R.id.boss_lay2);
        waitForCalls();
        c.recreate();
        waitForCalls();
        ViewGroup content = c.get().findViewById(R.id.boss_content);
        // The content must hold exactly two lists, one per tab; the loop counts the visible ones,
        // and only the chosen tab may show.
        assertEquals(2, content.getChildCount());
        int shown = 0;
        for (int n = 0; n < content.getChildCount(); n++) {
            shown += content.getChildAt(n).getVisibility() == View.VISIBLE ? 1 : 0;
        }
        assertEquals(1, shown);
    }

    @Test
    public void groupBangzhuListsPageInBothTabs() throws Exception {
        // nanoTime makes the tag unique, so only the 24 rows added here match it.
        String tag = "分页帮派" + System.nanoTime();
        List<Map<String, String>> added = new ArrayList<>();
        // Rows are added while holding the server's monitor, as they are removed in finally.
        synchronized (server) {
            for (int n = 0; n < 24; n++) {
                Map<String, String> r = new LinkedHashMap<>();
                // Each row copies bangzhu 1's column names with empty values and drops id so
                // insert assigns one; rows 0 to 11 are type 1 (big) and rows 12 to 23 type 0
                // (small).
                for (String k : server.store.find("bangzhu", "id", "1").keySet()) {
                    r.put(k, "");
                }
                r.remove("id");
                r.put("type", n < 12 ? "1" : "0");
                r.put("tag", tag);
                r.put("realname", "分页" + n);
                r.put("bigimage", "img/bangzhu1.png");
                added.add(server.store.insert("bangzhu", r));
            }
        }
        try {
            bossListActivity b = open(bossListActivity.class, new Intent(app, bossListActivity.class).putExtra("tag", tag));
            PullToRefreshListView big = (PullToRefreshListView) view(b, R.id.boss_list1);
            // Pages hold 10 rows, so each tab shows 10, and a pull with false loads the other 2 of
            // its 12. Small row 11 is 分页23, the last one added, so the order follows insertion.
            waitFor(() -> rows(big.getRefreshableView()) == 10);
            pull(big, false);
            waitFor(() -> rows(big.getRefreshableView()) == 12);

            click(b, R.id.boss_lay2);
            PullToRefreshListView small = (PullToRefreshListView) view(b, R.id.boss_list2);
            waitFor(() -> rows(small.getRefreshableView()) == 10);
            pull(small, false);
            waitFor(() -> rows(small.getRefreshableView()) == 12);
            assertEquals("分页23", text(row(small.getRefreshableView(), 11), R.id.adapter_bosslist_name));
        } finally {
            // the rows would add to the lists that other tests count (12 big bangzhu in 人物)
            synchronized (server) {
                // The maps returned by insert are the ones removed from the bangzhu table.
                server.store.table("bangzhu").removeAll(added);
            }
        }
    }

    // ---- helpers ----

    /** The view once the screen (or its fragment) has made it. */
    private View view(final Activity a, final int id) throws Exception {
        // Polls until the view exists, then looks it up again to return it.
        waitFor(() -> a.findViewById(id) != null);
        return a.findViewById(id);
    }

    /**
     * Types text at the end of the field, as the keyboard does: the field's own Editable changes (the application's
     * counter reads the text it saw before a change, which setText replaces).
     */
    private static void typeOnKeyboard(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).getText().append(text);
    }

    private questionActivity openQuestion(String id) throws Exception {
        // Opens the question screen for a request id and waits until its progress view is GONE,
        // which marks the question reply as handled.
        final questionActivity q = open(questionActivity.class, new Intent(app, questionActivity.class).putExtra("id", id));
        waitFor(() -> q.findViewById(R.id.question_pro).getVisibility() == View.GONE);
        return q;
    }

    private static void fillStep1(Activity a, String name, String phone) {
        // Fills only the four text fields; the work-years choice is left to the caller, so a test
        // can reach the missing-years check.
        type(a, R.id.apply_boss_name, name);
        type(a, R.id.apply_boss_company, "某公司");
        type(a, R.id.apply_boss_position, "经理");
        type(a, R.id.apply_boss_phone, phone);
    }

    /** Taps the add tile and returns n new small PNG files from the picker, as it does. */
    private void pickPhotos(addAnswerActivity a, int n) throws Exception {
        AdapterView<?> grid = (AdapterView<?>) a.findViewById(R.id.addanswer_gridview);
        int count = grid.getAdapter().getCount();
        // The add tile is the last cell. The picker is told 10 minus the cell count, which is 9
        // minus the photos: no photos gives 9, 8 photos gives 1.
        cell(grid, count - 1).performClick();
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(ImgFileListActivity.class.getName(), pick.getComponent().getClassName());
        assertEquals(10 - count, pick.getIntExtra("leftnum", 0));
        ArrayList<String> files = new ArrayList<>();
        for (int k = 0; k < n; k++) {
            // Each file is a real 8 by 8 PNG whose first pixel differs by k, so the files differ;
            // deleteOnExit removes them when the JVM ends.
            File f = File.createTempFile("renren", ".png");
            f.deleteOnExit();
            BufferedImage img = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
            img.setRGB(0, 0, 0xff0000 + k);
            ImageIO.write(img, "png", f);
            files.add(f.getAbsolutePath());
        }
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().putStringArrayListExtra("files", files));
        // The grid grows by exactly n and keeps one cell for the tile, which stays even when
        // hidden at nine photos.
        assertEquals(count + n, grid.getAdapter().getCount());
    }

    /** The image view of a grid cell as the adapter binds it. */
    private static View cell(AdapterView<?> grid, int pos) {
        // getView with a null convertView binds a fresh view, so the check sees what the adapter
        // sets for that position, whatever is on screen.
        return grid.getAdapter().getView(pos, null, grid).findViewById(R.id.adapter_boss3_img);
    }

    private static String repeat(String s, int n) {
        // n NUL characters each become s, so s is repeated n times; n of 0 gives an empty string.
        return new String(new char[n]).replace("\0", s);
    }
}
