package com.briledor.bt.daisy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.briledor.bt.daisy.actdiscover.bossActivity;
import com.briledor.bt.daisy.actrenren.addAnswerActivity;
import com.briledor.bt.daisy.actrenren.applyBossActivity;
import com.briledor.bt.daisy.actrenren.bossListActivity;
import com.briledor.bt.daisy.actrenren.questionActivity;
import com.briledor.bt.daisy.album.ImgFileListActivity;
import com.briledor.bt.daisy.smalltools.ShowimgdetailActivity;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.squareup.okhttp.Dispatcher;

import org.junit.Before;
import org.junit.Test;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

/** The RenRen tab's jobs: newcomer guide, bangzhu application, help requests and answers, groups. */
public class RenrenTest extends AppTestBase {

    private static final String MD5 = "e10adc3949ba59abbe56e057f20f883e";
    private static int users;

    /**
     * The lists fill their adapters' data on OkHttp's thread and notify the adapters later on the UI thread; a
     * layout pass in between makes ListView throw ("The content of the adapter has changed ..."), on a device
     * too. So that these tests don't fail on that race at random, the app's client runs its calls on the main
     * looper, where waitFor's idling takes them one at a time.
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

    @Test
    public void newcomerGuideShowsPosterAndIntroAndOpensApplication() throws Exception {
        MainActivity main = renren();
        final ImageView post = (ImageView) view(main, R.id.fg_r1_post);
        waitFor(() -> post.getDrawable() instanceof BitmapDrawable);

        String url = shadowOf((WebView) main.findViewById(R.id.fg_r1_web)).getLastLoadedUrl();
        assertEquals(server.url() + "/index.php/Home/Index/intro", url);
        assertTrue(fetch(url).contains(server.store.find("setting", "name", "intro").get("value")));

        main.findViewById(R.id.r1_becomeboss_button).performClick();
        assertEquals(applyBossActivity.class.getName(), started().getComponent().getClassName());
    }

    @Test
    public void applicationGoesThroughThreeStepsAndIsStored() throws Exception {
        String me = newUser("申请人");
        applyBossActivity a = open(applyBossActivity.class);
        fillStep1(a, "申请人甲" + users, "13912345678");
        a.findViewById(R.id.apply_boss_year2).performClick();
        a.findViewById(R.id.apply_boss_next1_lay).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.apply_boss_step2_lay).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.apply_boss_step1_lay).getVisibility());

        type(a, R.id.addbt_edit, repeat("我", 120));
        assertEquals("120字", ((TextView) a.findViewById(R.id.addbt_count)).getText().toString());
        a.findViewById(R.id.apply_boss_next2_lay).performClick();
        waitFor(() -> a.findViewById(R.id.apply_boss_step3_lay).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, a.findViewById(R.id.apply_boss_step2_lay).getVisibility());

        Map<String, String> row = server.store.find("bebangzhu", "realname", "申请人甲" + users);
        assertEquals(me, row.get("uid"));
        assertEquals("3-5年", row.get("worktime"));
        assertEquals("13912345678", row.get("phone"));
        assertEquals(120, row.get("intro").length());

        a.findViewById(R.id.apply_boss_step3_button).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void applicationRefusesMissingFieldsShortIntroAndLoggedOut() throws Exception {
        applyBossActivity a = open(applyBossActivity.class);
        View next1 = a.findViewById(R.id.apply_boss_next1_lay);
        next1.performClick();
        waitForToast("请填写姓名");
        fillStep1(a, "未登录者", "1391234567");
        next1.performClick();
        waitForToast("请选择工作年限");
        a.findViewById(R.id.apply_boss_year1).performClick();
        next1.performClick();
        waitForToast("手机号格式错误，请重新输入");
        assertEquals(View.GONE, a.findViewById(R.id.apply_boss_step2_lay).getVisibility());

        ((EditText) a.findViewById(R.id.apply_boss_phone)).setText("13912345678");
        next1.performClick();
        type(a, R.id.addbt_edit, repeat("短", 99));
        a.findViewById(R.id.apply_boss_next2_lay).performClick();
        waitForToast("请再多写一点自我介绍吧~");

        // the server takes applications only from a logged-in user
        type(a, R.id.addbt_edit, "长");
        a.findViewById(R.id.apply_boss_next2_lay).performClick();
        waitForToast("未登录");
        assertEquals(View.GONE, a.findViewById(R.id.apply_boss_step3_lay).getVisibility());
        assertNull(server.store.find("bebangzhu", "realname", "未登录者"));
    }

    @Test
    public void helpRequestsPageOpenOneAndCollectTheAsker() throws Exception {
        String me = newUser("收藏者");
        MainActivity main = renren();
        main.findViewById(R.id.fg_renren_lay2).performClick();
        final PullToRefreshListView list = (PullToRefreshListView) view(main, R.id.r2_listview);
        waitFor(() -> rows(list) == 10);
        pullUp(list);
        waitFor(() -> rows(list) > 10);
        assertTrue(row(list, R.id.adapter_r2_title, "第一次创业该怎么找方向？") > 10);

        click(list, row(list, R.id.adapter_r2_title, "家长总来投诉怎么办？"));
        Intent i = started();
        assertEquals(questionActivity.class.getName(), i.getComponent().getClassName());
        final questionActivity q = open(questionActivity.class, i);
        waitFor(() -> text(q, R.id.question_title).equals("家长总来投诉怎么办？"));
        assertEquals("王芳", text(q, R.id.question_name));
        assertEquals("中学教师", text(q, R.id.question_sig));
        assertEquals(3, ((AdapterView<?>) q.findViewById(R.id.question_gridview)).getAdapter().getCount());
        ListAdapter answers = ((ListView) q.findViewById(R.id.question_listview)).getAdapter();
        assertEquals("提前和家长沟通作业安排的理由。", rowText(answers, 0, R.id.adapter_invation_detail_content));

        // the asker (user 2) is a small bangzhu: collected as type "0"
        final ImageView like = (ImageView) q.findViewById(R.id.question_like_img);
        like.performClick();
        waitFor(() -> same(like, R.drawable.like_yes_solid));
        assertEquals("0", favor(me, "2").get("type"));
        like.performClick();
        waitFor(() -> same(like, R.drawable.like_yes));
        assertNull(favor(me, "2"));
    }

    @Test
    public void answerWithPhotosThenTheAskerReplies() throws Exception {
        String asker = newUser("提问者");
        String title = "求助" + asker;
        Map<String, String> beg = new LinkedHashMap<>();
        beg.put("uid", asker);
        beg.put("title", title);
        beg.put("content", "内容");
        beg.put("intro", "简介");
        beg.put("images", "");
        beg.put("time", String.valueOf(System.currentTimeMillis() / 1000));
        synchronized (server) {
            server.store.insert("beghelp", beg);
        }
        newUser("回答者");
        questionActivity q = openQuestion(beg.get("id"));
        q.findViewById(R.id.question_answer_button).performClick();
        Intent i = started();
        assertEquals("tohelp", i.getStringExtra("from"));
        addAnswerActivity a = open(addAnswerActivity.class, i);
        ((EditText) a.findViewById(R.id.add_answer_edit)).setText("我的回答");
        pickPhotos(a, 2);
        a.findViewById(R.id.add_answer_complete).performClick();
        waitForToast("发表成功");
        assertTrue(a.isFinishing());
        Map<String, String> answer = server.store.find("helpanswer", "helpcontent", "我的回答");
        assertEquals(beg.get("id"), answer.get("begid"));
        assertEquals(2, answer.get("helpimages").split("；").length);

        // the asker sees the reply button on the answer and replies with two photos
        login(server.store.find("user", "id", asker).get("user_phone"));
        q = openQuestion(beg.get("id"));
        ListView lv = (ListView) q.findViewById(R.id.question_listview);
        View re = lv.getAdapter().getView(0, null, lv).findViewById(R.id.adapter_invation_detail_re);
        assertEquals(View.VISIBLE, re.getVisibility());
        re.performClick();
        i = started();
        assertEquals("answer", i.getStringExtra("from"));
        assertEquals(answer.get("id"), i.getStringExtra("requestid"));
        a = open(addAnswerActivity.class, i);
        ((EditText) a.findViewById(R.id.add_answer_edit)).setText("谢谢回答");
        pickPhotos(a, 2);
        final String[] sent = new String[1];
        app.getclient().interceptors().add(chain -> {
            if (chain.request().urlString().endsWith("/rehelpapi")) {
                okio.Buffer body = new okio.Buffer();
                chain.request().body().writeTo(body);
                sent[0] = body.readUtf8();
            }
            return chain.proceed(chain.request());
        });
        a.findViewById(R.id.add_answer_complete).performClick();
        waitForToast("发表成功");
        // the photos go out joined by "；", as every upload joins them
        String image = URLDecoder.decode(sent[0].replaceAll(".*image=([^&]*).*", "$1"), "UTF-8");
        assertEquals(2, image.split("；").length);
        assertTrue(!image.contains(","));
        assertEquals("1", answer.get("state"));
        assertEquals("谢谢回答", answer.get("recontent"));

        // the reply stands below the answer with both its photos
        q = openQuestion(beg.get("id"));
        ListAdapter rows = ((ListView) q.findViewById(R.id.question_listview)).getAdapter();
        assertEquals(2, rows.getCount());
        assertEquals("我的回答", rowText(rows, 0, R.id.adapter_invation_detail_content));
        assertEquals("谢谢回答", rowText(rows, 1, R.id.adapter_invation_detail_content));
        AdapterView<?> grid = (AdapterView<?>) rows.getView(1, null, lv).findViewById(R.id.adapter_invation_detail_gridview);
        assertEquals(2, grid.getAdapter().getCount());
    }

    @Test
    public void answerRefusesEmptyTextAndTakesNinePhotosAtMost() throws Exception {
        Intent i = new Intent(app, addAnswerActivity.class).putExtra("from", "tohelp").putExtra("requestid", "1");
        addAnswerActivity a = open(addAnswerActivity.class, i);
        a.findViewById(R.id.add_answer_complete).performClick();
        waitForToast("未填写内容");
        assertEquals(View.GONE, a.findViewById(R.id.add_answer_pro).getVisibility());
        assertTrue(!a.isFinishing());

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
        questionActivity q = openQuestion("12");
        assertEquals("2条评论", text(q, R.id.question_pinglun_count));
        assertEquals(0, ((AdapterView<?>) q.findViewById(R.id.question_gridview)).getAdapter().getCount());
        ListView lv = (ListView) q.findViewById(R.id.question_listview);
        ListAdapter rows = lv.getAdapter();
        assertEquals(3, rows.getCount());
        assertEquals("把周末留给家人，手机放一边。", rowText(rows, 0, R.id.adapter_invation_detail_content));
        assertEquals("谢谢，我试试看。", rowText(rows, 1, R.id.adapter_invation_detail_content));
        assertEquals("回复：李明:", rowText(rows, 1, R.id.adapter_invation_detail_rename));
        assertEquals("张伟", rowText(rows, 1, R.id.invation_detail_name));
        assertEquals("和家人讲清楚现在的阶段和计划，取得理解。", rowText(rows, 2, R.id.adapter_invation_detail_content));
        // not the asker: no reply button
        assertEquals(View.GONE, rows.getView(2, null, lv).findViewById(R.id.adapter_invation_detail_re).getVisibility());
    }

    @Test
    public void groupsOpenTheirBangzhuInTwoTabsWithCollect() throws Exception {
        String me = newUser("帮派访客");
        MainActivity main = renren();
        main.findViewById(R.id.fg_renren_lay3).performClick();
        final PullToRefreshListView groups = (PullToRefreshListView) view(main, R.id.r3_list);
        waitFor(() -> rows(groups) >= 4);
        click(groups, row(groups, R.id.adapter_r3_text, "创业"));
        final bossListActivity b = open(bossListActivity.class, started());
        assertEquals("创业", text(b, R.id.bosslist_title));

        final PullToRefreshListView big = (PullToRefreshListView) view(b, R.id.boss_list1);
        waitFor(() -> rows(big) >= 3);
        final ImageView bigLike = (ImageView) rowView(big, 1).findViewById(R.id.adpter_d1_like);
        bigLike.performClick();
        waitFor(() -> same((ImageView) rowView(big, 1).findViewById(R.id.adpter_d1_like), R.drawable.like_yes_solid));
        assertEquals("1", favor(me, "13").get("type"));
        rowView(big, 1).findViewById(R.id.adpter_d1_like).performClick();
        waitFor(() -> same((ImageView) rowView(big, 1).findViewById(R.id.adpter_d1_like), R.drawable.like_no));
        assertNull(favor(me, "13"));
        click(big, 1);
        Intent i = started();
        assertEquals(bossActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("13", i.getStringExtra("bangzhu_id"));
        assertEquals("big", i.getStringExtra("bangzhu_type"));

        b.findViewById(R.id.boss_lay2).performClick();
        final PullToRefreshListView small = (PullToRefreshListView) view(b, R.id.boss_list2);
        waitFor(() -> rows(small) >= 3);
        final View first = rowView(small, 1);
        assertEquals("赵同学", ((TextView) first.findViewById(R.id.adapter_bosslist_name)).getText().toString());
        // the avatar (the owning user's, img/user2.png) loads from the server
        waitFor(() -> ((ImageView) first.findViewById(R.id.adater_bosslist_img)).getDrawable() instanceof BitmapDrawable);
        first.findViewById(R.id.adapter_bosslist_like).performClick();
        waitFor(() -> same((ImageView) rowView(small, 1).findViewById(R.id.adapter_bosslist_like), R.drawable.like_yes_solid));
        assertEquals("0", favor(me, "1").get("type"));
        rowView(small, 1).findViewById(R.id.adapter_bosslist_like).performClick();
        waitFor(() -> same((ImageView) rowView(small, 1).findViewById(R.id.adapter_bosslist_like), R.drawable.like_yes));
        assertNull(favor(me, "1"));
        click(small, 1);
        i = started();
        assertEquals("1", i.getStringExtra("bangzhu_id"));
        assertEquals("small", i.getStringExtra("bangzhu_type"));
        assertEquals("赵同学", i.getStringExtra("bangzhu_name"));
    }

    @Test
    public void groupBangzhuListsPageInBothTabs() throws Exception {
        String tag = "分页帮派" + System.nanoTime();
        for (int n = 0; n < 24; n++) {
            Map<String, String> r = new LinkedHashMap<>();
            for (String k : server.store.find("bangzhu", "id", "1").keySet()) {
                r.put(k, "");
            }
            r.remove("id");
            r.put("type", n < 12 ? "1" : "0");
            r.put("tag", tag);
            r.put("realname", "分页" + n);
            r.put("bigimage", "img/bangzhu1.png");
            synchronized (server) {
                server.store.insert("bangzhu", r);
            }
        }
        bossListActivity b = open(bossListActivity.class, new Intent(app, bossListActivity.class).putExtra("tag", tag));
        final PullToRefreshListView big = (PullToRefreshListView) view(b, R.id.boss_list1);
        waitFor(() -> rows(big) == 10);
        pullUp(big);
        waitFor(() -> rows(big) == 12);

        b.findViewById(R.id.boss_lay2).performClick();
        final PullToRefreshListView small = (PullToRefreshListView) view(b, R.id.boss_list2);
        waitFor(() -> rows(small) == 10);
        pullUp(small);
        waitFor(() -> rows(small) == 12);
        assertEquals("分页23", ((TextView) rowView(small, 12).findViewById(R.id.adapter_bosslist_name)).getText().toString());
    }

    // ---- helpers ----

    /** MainActivity with its RenRen tab shown. */
    private MainActivity renren() throws Exception {
        final MainActivity main = open(MainActivity.class);
        main.findViewById(R.id.main_lay_2).performClick();
        waitFor(() -> main.fgRenRen != null && main.fgRenRen.isVisible());
        return main;
    }

    /** A new ordinary user in the store, logged in; returns its id. */
    private String newUser(String nickname) throws Exception {
        String phone = String.valueOf(13700000000L + (System.currentTimeMillis() % 10000000L) * 10 + users++);
        Map<String, String> u = new LinkedHashMap<>();
        for (String k : server.store.find("user", "id", "1").keySet()) {
            u.put(k, "");
        }
        u.remove("id");
        u.put("user_phone", phone);
        u.put("user_password", MD5);
        u.put("user_nickname", nickname);
        u.put("user_image", "img/user1.png");
        u.put("user_isbangzhu", "0");
        synchronized (server) {
            server.store.insert("user", u);
        }
        login(phone);
        return u.get("id");
    }

    /**
     * Logs in as login(..) does; the prefs go first, as the app's getclient() logs in again from them
     * on every call.
     */
    private void login(String phone) throws Exception {
        app.getSharedPreferences("login", 0).edit().putString("phone", phone).putString("password", MD5)
                .putString("is_login", "yes").commit();
        login(phone, MD5);
    }

    /** The view once the screen (or its fragment) has made it. */
    private View view(final Activity a, final int id) throws Exception {
        waitFor(() -> a.findViewById(id) != null);
        return a.findViewById(id);
    }

    /** Types text at the end of the field, as the keyboard does (the field's own Editable changes). */
    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).getText().append(text);
    }

    private questionActivity openQuestion(String id) throws Exception {
        final questionActivity q = open(questionActivity.class, new Intent(app, questionActivity.class).putExtra("id", id));
        waitFor(() -> q.findViewById(R.id.question_pro).getVisibility() == View.GONE);
        return q;
    }

    private void fillStep1(Activity a, String name, String phone) {
        ((EditText) a.findViewById(R.id.apply_boss_name)).setText(name);
        ((EditText) a.findViewById(R.id.apply_boss_company)).setText("某公司");
        ((EditText) a.findViewById(R.id.apply_boss_position)).setText("经理");
        ((EditText) a.findViewById(R.id.apply_boss_phone)).setText(phone);
    }

    /** Taps the add tile and returns n new small PNG files from the picker, as it does. */
    private void pickPhotos(addAnswerActivity a, int n) throws Exception {
        AdapterView<?> grid = (AdapterView<?>) a.findViewById(R.id.addanswer_gridview);
        int count = grid.getAdapter().getCount();
        cell(grid, count - 1).performClick();
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(ImgFileListActivity.class.getName(), pick.getComponent().getClassName());
        assertEquals(10 - count, pick.getIntExtra("leftnum", 0));
        ArrayList<String> files = new ArrayList<>();
        for (int k = 0; k < n; k++) {
            File f = File.createTempFile("renren", ".png");
            f.deleteOnExit();
            BufferedImage img = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
            img.setRGB(0, 0, 0xff0000 + k);
            ImageIO.write(img, "png", f);
            files.add(f.getAbsolutePath());
        }
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().putStringArrayListExtra("files", files));
        assertEquals(count + n, grid.getAdapter().getCount());
    }

    /** The image view of a grid cell as the adapter binds it. */
    private static View cell(AdapterView<?> grid, int pos) {
        return grid.getAdapter().getView(pos, null, grid).findViewById(R.id.adapter_boss3_img);
    }

    /** Pulls the list up past the release distance from its end, as a finger does. */
    private void pullUp(PullToRefreshBase<?> v) throws Exception {
        if (v.getRefreshableView() instanceof ListView) {
            ListView lv = (ListView) v.getRefreshableView();
            lv.setSelection(lv.getCount() - 1);
            shadowOf(Looper.getMainLooper()).idle();
        }
        float step = 200 * app.getResources().getDisplayMetrics().density;
        long t = SystemClock.uptimeMillis();
        float[] ys = {400 + step, 400 + step - 20, 400, 400 - step};
        for (int k = 0; k < ys.length; k++) {
            int action = k == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + k, action, 100, ys[k], 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + ys.length, MotionEvent.ACTION_UP, 100, ys[ys.length - 1], 0));
    }

    /** Data rows of a pull-to-refresh list (without its header row). */
    private static int rows(PullToRefreshListView list) {
        return list.getRefreshableView().getAdapter().getCount() - 1;
    }

    /** The list position (header counted) of the row whose text view id shows text. */
    private static int row(PullToRefreshListView list, int id, String text) {
        for (int p = 1; p <= rows(list); p++) {
            if (((TextView) rowView(list, p).findViewById(id)).getText().toString().equals(text)) {
                return p;
            }
        }
        throw new AssertionError("no row " + text);
    }

    private static View rowView(PullToRefreshListView list, int pos) {
        ListView lv = list.getRefreshableView();
        return lv.getAdapter().getView(pos, null, lv);
    }

    private static void click(PullToRefreshListView list, int pos) {
        ListView lv = list.getRefreshableView();
        lv.performItemClick(rowView(list, pos), pos, 0);
    }

    private static String rowText(ListAdapter rows, int pos, int id) {
        return ((TextView) rows.getView(pos, null, null).findViewById(id)).getText().toString();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private boolean same(ImageView v, int drawable) {
        return v.getDrawable().getConstantState().equals(app.getResources().getDrawable(drawable).getConstantState());
    }

    private static Map<String, String> favor(String uid, String bangzhuid) {
        synchronized (server) {
            for (Map<String, String> f : server.store.all("favor", "uid", uid)) {
                if (f.get("bangzhuid").equals(bangzhuid)) {
                    return f;
                }
            }
        }
        return null;
    }

    private static String repeat(String s, int n) {
        StringBuilder sb = new StringBuilder();
        for (int k = 0; k < n; k++) {
            sb.append(s);
        }
        return sb.toString();
    }

    private static String fetch(String url) throws Exception {
        try (InputStream in = new URL(url).openStream(); Scanner sc = new Scanner(in, StandardCharsets.UTF_8.name())) {
            return sc.useDelimiter("\\A").next();
        }
    }
}
