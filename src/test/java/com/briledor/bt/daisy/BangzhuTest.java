/*
 * Drives the bangzhu profile screen and the screens it opens in Robolectric against the test
 * server from AppTestBase, checking both what the views show and what lands in server.store. Each
 * test builds the opening Intent with bossRow, opens the activity, and then waits on view
 * conditions, because the replies arrive off the main thread. Store reads happen under
 * synchronized(server), and holding that lock also holds back the server's replies, so a test can
 * act before a response lands. The private helpers at the end flatten view trees to text, click
 * views by their label, seed life photos and write solid-colour PNG files.
 */
package com.briledor.bt.daisy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.briledor.bt.daisy.actdiscover.BangzhuInvitationllistActivity;
import com.briledor.bt.daisy.actdiscover.BangzhucommentActivity;
import com.briledor.bt.daisy.actdiscover.addBTActivity;
import com.briledor.bt.daisy.actdiscover.bossActivity;
import com.briledor.bt.daisy.actdiscover.imageviewerActivity;
import com.briledor.bt.daisy.actdiscover.invationDetailActivity;
import com.briledor.bt.daisy.actdiscover.lifeDetailActivity;
import com.briledor.bt.daisy.actrenren.addAnswerActivity;
import com.briledor.bt.daisy.album.ImgFileListActivity;
import com.briledor.bt.daisy.smalltools.ShowimgdetailActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadPoolExecutor;

import javax.imageio.ImageIO;

/** The bangzhu page: profile, story, life photos, invitations, reviews, help requests, big image. */
public class BangzhuTest extends AppTestBase {

    @Test
    public void profileShowsDetailsPointsReviewsInvitationsAndCollects() throws Exception {
        login("13800000001", MD5_123456);
        // The nanoTime suffix makes the title unique, so the invite-list check can only match the
        // row this test adds.
        String title = "韩老师的饭局" + System.nanoTime();
        invite("3", title);
        // As the list rows do, the page is opened with the viewer's isfavor ("0" = already collected).
        boolean was = favor("1", "13") != null;
        bossActivity boss = open(bossActivity.class, bossRow("13", "big", "韩老师").putExtra("isfavor", was ? "0" : "1"));
        TextView count = (TextView) boss.findViewById(R.id.boss1_collection_count);
        // The collection count is filled in from the server's reply, so every later assertion
        // waits for it to appear.
        waitFor(() -> count.getText().length() > 0);

        assertEquals("韩老师", text(boss, R.id.boss1_name));
        assertEquals("创始人", text(boss, R.id.boss1_position));
        assertEquals("北京", text(boss, R.id.boss1_address));
        assertEquals("创业方面的经验分享", text(boss, R.id.fg_boss1_canhelp));
        assertTrue(rowTexts((AdapterView<?>) boss.findViewById(R.id.boss1_point_list)).contains("找对合伙人"));
        assertTrue(rowTexts((AdapterView<?>) boss.findViewById(R.id.boss1_invite_list)).contains(title));
        // The store is read under the server's lock, and the expected label counts its rows: with
        // 4 reviews for bangzhu 13 the link must read 查看4条评价, and the last stored review must be
        // among the list rows.
        synchronized (server) {
            List<Map<String, String>> reviews = server.store.all("bangzhureply", "bangzhuid", "13");
            assertEquals("查看" + reviews.size() + "条评价", text(boss, R.id.boss1_more_comment));
            assertTrue(rowTexts((AdapterView<?>) boss.findViewById(R.id.boss1_comment_list))
                    .contains(reviews.get(reviews.size() - 1).get("content")));
        }

        // The suffix is stripped to get the number, so 5人已收藏 gives 5. If the bangzhu was already
        // collected, the first tap expects 4; otherwise it expects 6. The second tap must bring
        // back 5 and the original favor row, so the test leaves the store as it found it.
        int n = Integer.parseInt(count.getText().toString().replace("人已收藏", ""));
        click(boss, R.id.boss_collect);
        waitFor(() -> count.getText().toString().equals((was ? n - 1 : n + 1) + "人已收藏"));
        assertEquals(!was, favor("1", "13") != null);
        click(boss, R.id.boss_collect);
        waitFor(() -> count.getText().toString().equals(n + "人已收藏"));
        assertEquals(was, favor("1", "13") != null);
    }

    @Test
    public void profileShownAgainListsEachRowOnce() throws Exception {
        bossActivity boss = open(bossActivity.class, bossRow("13", "big", "韩老师"));
        waitFor(() -> text(boss, R.id.boss1_collection_count).length() > 0);
        String invites = rowTexts((AdapterView<?>) boss.findViewById(R.id.boss1_invite_list));
        String points = rowTexts((AdapterView<?>) boss.findViewById(R.id.boss1_point_list));
        assertTrue(invites.length() > 0 && points.length() > 0);

        // Its view made again (as a pager or the back stack does): the info loads again.
        FragmentManager fm = boss.getSupportFragmentManager();
        // Detaching and attaching the fragment destroys and rebuilds its view without the
        // activity. executePendingTransactions applies each step at once, so the wait below sees
        // the rebuilt view.
        Fragment page = fm.findFragmentById(R.id.boss_fg_content);
        fm.beginTransaction().detach(page).commit();
        fm.executePendingTransactions();
        fm.beginTransaction().attach(page).commit();
        fm.executePendingTransactions();
        waitFor(() -> text(boss, R.id.boss1_collection_count).length() > 0);
        // The strings captured before the reload must match exactly; rows appended rather than
        // replaced would make the text longer.
        assertEquals(invites, rowTexts((AdapterView<?>) boss.findViewById(R.id.boss1_invite_list)));
        assertEquals(points, rowTexts((AdapterView<?>) boss.findViewById(R.id.boss1_point_list)));
    }

    @Test
    public void leavingTheProfileEarlyCrashesNothing() throws Exception {
        // On a phone, an exception on any thread ends the app.
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        // The previous default handler is saved and put back in finally, so later tests keep
        // normal handling of uncaught exceptions.
        Thread.UncaughtExceptionHandler was = Thread.getDefaultUncaughtExceptionHandler();
        // Every uncaught exception from any thread is collected rather than lost; the final check
        // compares the list's toString with "[]", meaning none were collected.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
        try {
            // The executor's completed-task count shows when both page requests have been
            // answered.
            ThreadPoolExecutor calls = calls();
            ActivityController<bossActivity> shown;
            // The server answers once the lock is let go: one page is left at once, before its reply...
            synchronized (server) {
                shown = Robolectric.buildActivity(bossActivity.class, bossRow("13", "big", "韩老师")).setup();
                // This second page is destroyed while the lock is still held, so its request
                // cannot be answered before it is gone.
                Robolectric.buildActivity(bossActivity.class, bossRow("13", "big", "韩老师")).setup()
                        .pause().stop().destroy();
            }
            // ...the other with its reply in, before the UI thread has shown it.
            waitOffLooper(() -> calls.getCompletedTaskCount() >= 2);
            // The page is destroyed first, and then idling the looper runs the queued reply
            // against the destroyed activity.
            shown.pause().stop().destroy();
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(600); // past the pages' half-second scroll timer
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(was);
        }
        // An empty list prints as "[]", so any crash from either page shows up here with its
        // exception text.
        assertEquals("[]", crashes.toString());
    }

    @Test
    public void turnedPageShowsOneTabAtATime() throws Exception {
        ActivityController<bossActivity> c = Robolectric.buildActivity(bossActivity.class,
                bossRow("1", "small", "赵同学")).setup();
        // The 生活 tab is picked before the recreate, so the system has a non-default fragment to
        // restore.
        click(c.get(), R.id.boss_tab3);
        // Turning the phone makes the page again, and the system brings its tabs back.
        c.recreate();
        click(c.get(), R.id.boss_tab2);
        shadowOf(Looper.getMainLooper()).idle();
        // Counting visible children of the content container catches fragments restored beside the
        // one tab2 shows; exactly one may be visible.
        ViewGroup content = (ViewGroup) c.get().findViewById(R.id.boss_fg_content);
        int shown = 0;
        for (int i = 0; i < content.getChildCount(); i++) {
            shown += content.getChildAt(i).getVisibility() == View.VISIBLE ? 1 : 0;
        }
        assertEquals(1, shown);
        assertTrue(c.get().findViewById(R.id.fg_boss2_web).isShown());
    }

    @Test
    public void storyTabShowsTheStoryPage() throws Exception {
        bossActivity boss = open(bossActivity.class, bossRow("1", "small", "赵同学"));
        click(boss, R.id.boss_tab2);
        waitFor(() -> boss.findViewById(R.id.fg_boss2_web) != null);

        // assertPage checks both the web view's URL path and the story text it loads.
        assertPage(boss, R.id.fg_boss2_web, "/index.php/Home/Leader/story?bangzhuid=1",
                "赵同学从北京起步，在创业行业做了3年创始人。");
    }

    @Test
    public void lifeTabOpensAPhotoAndTheBangzhuDeletesOne() throws Exception {
        String mine = "周末读书" + System.nanoTime();
        Map<String, String> photo = life("1", mine);
        // One like row by user 1 on the new photo makes the detail show 1人赞过 and exactly one child
        // in its like layout.
        insert("lifezan", "lifeid", photo.get("id"), "uid", "1", "time", "1453010000");
        // This account owns bangzhu 1 for the test's purposes: its long press offers deletion,
        // which a different viewer's does not.
        login("13800000002", MD5_123456);
        bossActivity boss = open(bossActivity.class, bossRow("1", "small", "赵同学"));
        click(boss, R.id.boss_tab3);
        // The grid is compared with the store's count, not a fixed number, because other tests may
        // add life photos for bangzhu 1.
        waitFor(() -> boss.findViewById(R.id.boss3_gridview) != null
                && ((GridView) boss.findViewById(R.id.boss3_gridview)).getAdapter().getCount() == lifeCount("1"));
        GridView grid = (GridView) boss.findViewById(R.id.boss3_gridview);
        assertEquals("赵同学", text(boss, R.id.boss3_name));

        // Position 0 is expected to be the photo just inserted, as the detail row's text check
        // below confirms.
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        Intent detailIntent = next(lifeDetailActivity.class);
        lifeDetailActivity detail = open(lifeDetailActivity.class, detailIntent);
        View row = row((ListView) detail.findViewById(R.id.life_detail_list), 0);
        assertTrue(texts(row).contains(mine));
        assertTrue(texts(row).contains("1人赞过"));
        assertEquals(1, ((ViewGroup) row.findViewById(R.id.adapter_life_detail_zanlay)).getChildCount());
        // The title-bar word is wired with android:onClick, so it is found by its text rather than
        // by an id.
        clickText(detail.getWindow().getDecorView(), "返回");

        // Back on the page (result 998), the grid is fetched again: a photo added meanwhile shows.
        String newer = "新照片" + System.nanoTime();
        life("1", newer);
        // The detail's own Intent is delivered back with RESULT_CANCELED, and the page's result
        // handling refetches the grid. The wait therefore needs the count to include the photo
        // inserted meanwhile.
        shadowOf(boss).receiveResult(detailIntent, Activity.RESULT_CANCELED, null);
        waitFor(() -> grid.getAdapter().getCount() == lifeCount("1"));

        int before = grid.getAdapter().getCount();
        // The listener is called directly with position 0, which is now the newer photo, as the
        // store check at the end proves.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getAdapter().getView(0, null, grid), 0, 0);
        PopupWindow pop = shadowOf(app).getLatestPopupWindow();
        assertTrue(pop.isShowing());
        click(pop.getContentView(), R.id.pop_delete_ok);
        // The deletion is confirmed when the grid is one shorter, for example 6 becoming 5.
        waitFor(() -> grid.getAdapter().getCount() == before - 1);
        synchronized (server) {
            assertNull(server.store.find("bangzhulife", "describe", newer));
        }
    }

    @Test
    public void deleteAnsweredWithAnErrorPageFreesTheScreen() throws Exception {
        login("13800000002", MD5_123456);
        bossActivity boss = open(bossActivity.class, bossRow("1", "small", "赵同学"));
        GridView grid = lifeTab(boss);
        app.URL = server.url() + "/down"; // from here the server answers with its "not found" page
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getAdapter().getView(0, null, grid), 0, 0);
        click(shadowOf(app).getLatestPopupWindow().getContentView(), R.id.pop_delete_ok);
        // After the confirm tap, the newest popup is the progress popup, not the confirm dialog.
        PopupWindow progress = shadowOf(app).getLatestPopupWindow();
        assertTrue(progress.isShowing());
        waitFor(() -> !progress.isShowing());
        // The window is dimmed while the progress popup shows, so alpha 1 proves it was brightened
        // again after the failure.
        assertEquals(1f, boss.getWindow().getAttributes().alpha, 0f);
        assertEquals("网络不给力", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cameraShotComesBackToTheScreenMadeAgain() throws Exception {
        ActivityController<addBTActivity> c = Robolectric.buildActivity(addBTActivity.class,
                new Intent(app, addBTActivity.class).putExtra("from", "fg_r2")).setup();
        GridView grid = (GridView) c.get().findViewById(R.id.addbt_gridview);
        // The first cell of a grid with no photos is the add tile, and tapping it opens the photo
        // source popup.
        click(grid.getAdapter().getView(0, null, grid), R.id.adapter_boss3_img);
        click(shadowOf(app).getLatestPopupWindow().getContentView(), R.id.pop_revirse_touxiang_takephoto_text);
        Intent camera = started();
        // A real PNG is written to the path the camera Intent asks for, so a file exists there as
        // if the camera had saved it.
        png(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), 0x33CC33);

        // Short of memory, the system destroys the screen while the camera is in front and makes it again.
        c.recreate();
        // The camera Intent is delivered to the recreated activity. A count of 2 means the photo
        // plus the add tile, so the shot survived the recreate.
        shadowOf(c.get()).receiveResult(camera, Activity.RESULT_OK, null);
        grid = (GridView) c.get().findViewById(R.id.addbt_gridview);
        assertEquals(2, grid.getAdapter().getCount());
    }

    @Test
    public void allInvitationsListOpensAnInvitation() throws Exception {
        String title = "一起喝咖啡" + System.nanoTime();
        // User 3 is the account behind big bangzhu 13, so its invite appears on that profile.
        Map<String, String> invite = invite("3", title);
        bossActivity boss = open(bossActivity.class, bossRow("13", "big", "韩老师"));
        waitFor(() -> boss.findViewById(R.id.boss1_more_invitation) != null);
        click(boss, R.id.boss1_more_invitation);
        BangzhuInvitationllistActivity all = open(BangzhuInvitationllistActivity.class,
                next(BangzhuInvitationllistActivity.class));
        ListView list = list(all, R.id.bangzhuinvitationlist_list);
        waitFor(() -> rows(list) > 0);
        // The newest invitation is expected first, so row 0 holds the one just added along with
        // the host's name and its flags.
        assertTrue(texts(row(list, 0)).contains(title));
        assertTrue(texts(row(list, 0)).contains("韩老师"));
        assertTrue(texts(row(list, 0)).contains("我请客 仅限男士 仅限一人"));

        clickRow(list, 0);
        assertEquals(invite.get("id"), next(invationDetailActivity.class).getStringExtra("id"));
    }

    @Test
    public void theBangzhuAnswersAReviewAndTheAnswerShows() throws Exception {
        String review = "想请教产品定价" + System.nanoTime();
        // The review is stored unanswered, with an empty recontent and restate "0", so the owner
        // sees the reply button.
        Map<String, String> r = insert("bangzhureply", "bangzhuid", "1", "uid", "1", "title", "",
                "content", review, "intro", "产品经理", "addtime", "1453500000", "recontent", "", "retime", "",
                "restate", "0", "adminid", "0", "state", "1");
        login("13800000002", MD5_123456);
        bossActivity boss = open(bossActivity.class, bossRow("1", "small", "赵同学"));
        waitFor(() -> boss.findViewById(R.id.boss1_more_comment) != null
                && text(boss, R.id.boss1_more_comment).startsWith("查看"));
        click(boss, R.id.boss1_more_comment);
        BangzhucommentActivity comments = open(BangzhucommentActivity.class, started());
        ListView list = list(comments, R.id.bangzhucomment_list);
        waitFor(() -> rows(list) > 0 && texts(row(list, 0)).contains(review));

        View re = row(list, 0).findViewById(R.id.adapter_boss1_comment_re);
        // The reply button is visible only to the bangzhu's own account; the test for other
        // viewers checks that it is gone for them.
        assertEquals(View.VISIBLE, re.getVisibility());
        re.performClick();
        Intent ai = started();
        assertEquals(r.get("id"), ai.getStringExtra("id"));
        addAnswerActivity answer = open(addAnswerActivity.class, ai);
        type(answer, R.id.add_answer_edit, "先算清成本再定价");
        click(answer, R.id.add_answer_complete);
        waitForToast("回复成功");
        assertTrue(answer.isFinishing());

        // Feeding RESULT_OK back to the comment list makes it reload, and the answer then shows
        // under the reviewer's name.
        shadowOf(comments).receiveResult(ai, Activity.RESULT_OK, null);
        waitFor(() -> texts(row(list, 0)).contains("回复李明:\n先算清成本再定价"));
        synchronized (server) {
            // restate becomes "1" once the answer is stored.
            assertEquals("1", server.store.find("bangzhureply", "id", r.get("id")).get("restate"));
        }
    }

    @Test
    public void applyingForHelpFromThePageShowsAmongItsReviews() throws Exception {
        login("13800000001", MD5_123456);
        // Opened, as from the 帮推 carousel, with no name: the page shows the server's.
        bossActivity boss = open(bossActivity.class, bossRow("13", "big", ""));
        waitFor(() -> "韩老师".equals(text(boss, R.id.boss1_name)));
        click(boss, R.id.boss_apply);
        addBTActivity add = open(addBTActivity.class, started());
        // The help title is built from the name the server returned, because the Intent carried an
        // empty name.
        assertEquals("请韩老师帮忙", text(add, R.id.add_bt_title));

        String content = "怎么找到第一个投资人" + System.nanoTime();
        type(add, R.id.addbt_edit1, content);
        type(add, R.id.addbt_edit2, "做了两年产品");
        click(add, R.id.addbt_submit2);
        waitForToast("发表成功");
        assertTrue(add.isFinishing());

        // The profile must still be alive behind the closed form before its review link is used.
        waitFor(() -> boss.findViewById(R.id.boss1_more_comment) != null);
        click(boss, R.id.boss1_more_comment);
        BangzhucommentActivity comments = open(BangzhucommentActivity.class, started());
        ListView list = list(comments, R.id.bangzhucomment_list);
        waitFor(() -> rows(list) > 0 && texts(row(list, 0)).contains(content));
    }

    @Test
    public void helpRequestSendsThePickedPhotosLessTheDeletedOne() throws Exception {
        login("13800000001", MD5_123456);
        // The files go to external storage so the image picker lists them.
        File a = png(new File(Environment.getExternalStorageDirectory(), "help_a.png"), 0xCC3333);
        File b = png(new File(Environment.getExternalStorageDirectory(), "help_b.png"), 0x3366CC);
        // The help flow, which the RenRen tab's 求助 list opens; it wants a title.
        MainActivity main = renren();
        click(main, R.id.fg_renren_lay2);
        waitFor(() -> main.findViewById(R.id.r2_help_button) != null);
        click(main, R.id.r2_help_button);
        addBTActivity add = open(addBTActivity.class, next(addBTActivity.class));
        // Submitting with no title must be refused before anything is sent.
        click(add, R.id.addbt_submit2);
        assertEquals("未填写标题", ShadowToast.getTextOfLatestToast());
        String title = "求推荐设计师" + System.nanoTime();
        type(add, R.id.add_bt_problem_title, title);
        type(add, R.id.addbt_edit1, "想做一个品牌标志");
        type(add, R.id.addbt_edit2, "刚开始创业");
        GridView grid = (GridView) add.findViewById(R.id.addbt_gridview);

        click(grid.getAdapter().getView(0, null, grid), R.id.adapter_boss3_img);
        click(shadowOf(app).getLatestPopupWindow().getContentView(), R.id.pop_revirse_touxiang_selectphoto_text);
        Intent pi = started();
        // With no photos picked yet, all 9 slots are left.
        assertEquals(9, pi.getIntExtra("leftnum", 0));
        ImgFileListActivity picker = open(ImgFileListActivity.class, pi);
        GridView files = (GridView) picker.findViewById(R.id.imgfilelist_grid);
        waitFor(() -> files.getAdapter().getCount() >= 2);
        // Each file is selected by matching its absolute path against the picker's items; a path
        // the picker did not list is simply not clicked.
        for (File f : new File[] {a, b}) {
            for (int p = 0; p < files.getAdapter().getCount(); p++) {
                if (files.getAdapter().getItem(p).equals(f.getAbsolutePath())) {
                    files.performItemClick(files.getAdapter().getView(p, null, files), p, p);
                }
            }
        }
        click(picker, R.id.imgfilelist_ok);
        // The picker's own result code and Intent are forwarded. A count of 3 is 2 photos plus the
        // add tile.
        shadowOf(add).receiveResult(pi, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertEquals(3, grid.getAdapter().getCount());

        // Preview the first photo and delete it.
        click(grid.getAdapter().getView(0, null, grid), R.id.adapter_boss3_img);
        Intent si = started();
        // The preview receives the first photo's path, so the order in which photos were picked is
        // kept.
        assertEquals(a.getAbsolutePath(), si.getStringExtra("image"));
        ShowimgdetailActivity show = open(ShowimgdetailActivity.class, si);
        clickText(show.getWindow().getDecorView(), "删除");
        shadowOf(add).receiveResult(si, shadowOf(show).getResultCode(), null);
        // Deleting in the preview drops one photo, leaving photo b and the add tile.
        assertEquals(2, grid.getAdapter().getCount());

        click(add, R.id.addbt_submit2);
        waitForToast("发表成功");
        String images;
        synchronized (server) {
            Map<String, String> help = server.store.find("beghelp", "title", title);
            assertEquals("想做一个品牌标志", help.get("content"));
            images = help.get("images");
        }
        // The stored images are split on the full-width ；, and one entry means only b was sent.
        assertEquals(1, images.split("；").length);
    }

    @Test
    public void emptyHelpFieldsAndVisitorsAreRefused() throws Exception {
        // Nobody is logged in here, and the row count is taken first so the refusal can be checked
        // as no change.
        int before = count("bangzhureply");
        Intent apply = new Intent(app, addBTActivity.class).putExtra("from", "bossActivity")
                .putExtra("name", "韩老师").putExtra("type", "big").putExtra("bangzhuid", "13");
        addBTActivity add = open(addBTActivity.class, apply);
        click(add, R.id.addbt_submit2);
        assertEquals("未填写问题详情", ShadowToast.getTextOfLatestToast());
        type(add, R.id.addbt_edit1, "请教融资");
        // The second submit button runs the same field checks, this time on the self-introduction
        // field.
        click(add, R.id.addbt_submit);
        assertEquals("未填写自我介绍", ShadowToast.getTextOfLatestToast());
        // Filled in, but nobody is logged in: the server refuses and nothing is stored.
        type(add, R.id.addbt_edit2, "创业者");
        click(add, R.id.addbt_submit2);
        waitForToast("未登录");
        // The 未登录 reply means the server stored nothing, so the count is unchanged.
        assertEquals(before, count("bangzhureply"));

        // A visitor's collect tap opens the login screen.
        bossActivity boss = open(bossActivity.class, bossRow("13", "big", "韩老师"));
        click(boss, R.id.boss_collect);
        next(loginActivity.class);
    }

    @Test
    public void otherViewersCannotDeletePhotosOrAnswerReviews() throws Exception {
        login("13800000001", MD5_123456);
        bossActivity boss = open(bossActivity.class, bossRow("13", "big", "韩老师"));
        GridView grid = lifeTab(boss);
        // The newest popup is captured before the long press, so a popup that shows afterwards can
        // be told apart from an earlier one.
        PopupWindow last = shadowOf(app).getLatestPopupWindow();
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getAdapter().getView(0, null, grid), 0, 0);
        PopupWindow now = shadowOf(app).getLatestPopupWindow();
        // Either no new popup appeared, or the one that did is not showing; in both cases deletion
        // was not offered.
        assertTrue(now == last || !now.isShowing());

        BangzhucommentActivity comments = open(BangzhucommentActivity.class,
                new Intent(app, BangzhucommentActivity.class).putExtra("id", "13").putExtra("bangzhu_type", "big"));
        ListView list = list(comments, R.id.bangzhucomment_list);
        // Rows, not the placeholder that stands for an empty list.
        waitFor(() -> row(list, 0).findViewById(R.id.adapter_boss1_comment_re) != null);
        // Every review row must hide its reply button for a viewer who does not own bangzhu 13.
        for (int i = 0; i < rows(list); i++) {
            assertEquals(View.GONE, row(list, i).findViewById(R.id.adapter_boss1_comment_re).getVisibility());
        }
    }

    @Test
    public void bigImageOpensInTheViewerAndSaves() throws Exception {
        bossActivity boss = open(bossActivity.class, bossRow("13", "big", "韩老师"));
        // The page sets bangzhu_bigimage once its info has loaded, and only then does the image
        // tap have a URL to pass on.
        waitFor(() -> boss.bangzhu_bigimage != null);
        click(boss, R.id.boss_bigimage);
        Intent vi = started();
        // The viewer receives the relative path as stored, not a full URL.
        assertEquals("img/bangzhu13.png", vi.getStringExtra("url"));

        imageviewerActivity viewer = open(imageviewerActivity.class, vi);
        waitFor(() -> ((ImageView) viewer.findViewById(R.id.image)).getDrawable() != null);
        click(viewer, R.id.downloadbut);
        waitForToast("下载成功");
    }

    /** The Intent a bangzhu list row (fg_d1, fg_bosslist1/2) builds for a bangzhu not yet collected. */
    private Intent bossRow(String id, String type, String name) {
        // isfavor "1" stands for not yet collected; a caller can call putExtra("isfavor", …) again
        // on the returned Intent, which replaces this value, as the first test does.
        return new Intent(app, bossActivity.class).putExtra("bangzhu_id", id).putExtra("bangzhu_type", type)
                .putExtra("bangzhu_name", name).putExtra("isfavor", "1");
    }

    /** Opens the page's 生活 tab and waits for its photos. */
    private GridView lifeTab(bossActivity boss) throws Exception {
        click(boss, R.id.boss_tab3);
        // The wait needs at least one photo, because callers long-press position 0.
        waitFor(() -> boss.findViewById(R.id.boss3_gridview) != null
                && ((GridView) boss.findViewById(R.id.boss3_gridview)).getAdapter().getCount() > 0);
        return (GridView) boss.findViewById(R.id.boss3_gridview);
    }

    private Map<String, String> life(String bangzhuid, String describe) {
        // The inserted row is returned with its id, which callers use to attach likes to the
        // photo.
        return insert("bangzhulife", "bangzhuid", bangzhuid, "image", "img/life1.png", "describe", describe,
                "time", "1467331200", "state", "1");
    }

    private int lifeCount(String bangzhuid) {
        synchronized (server) {
            // Life photos are counted under the server's lock so the count matches what the server
            // will return.
            return server.store.all("bangzhulife", "bangzhuid", bangzhuid).size();
        }
    }

    private int count(String table) {
        synchronized (server) {
            return server.store.table(table).size();
        }
    }

    /** The texts of every row the list's adapter makes. */
    private static String rowTexts(AdapterView<?> list) {
        // Each row is built through getView with a null convertView for every position, so rows
        // off screen are included too; each row's text ends with a newline.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            sb.append(texts(list.getAdapter().getView(i, null, list))).append('\n');
        }
        return sb.toString();
    }

    /** The texts of the visible TextViews under v. */
    private static String texts(View v) {
        // Hidden views give "", so labels that are not visible never match. A row with a visible
        // name 王芳 and a hidden tag gives "王芳\n\n".
        if (v.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (v instanceof TextView) {
            return ((TextView) v).getText().toString();
        }
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                sb.append(texts(((ViewGroup) v).getChildAt(i))).append('\n');
            }
        }
        return sb.toString();
    }

    /** Clicks the view that shows this text (title-bar words wired with android:onClick). */
    private static boolean clickText(View v, String text) {
        // The search is depth-first and stops at the first match that performClick reports as
        // handled. A matching view with no click listener returns false, so the search goes on to
        // later views.
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) {
            return v.performClick();
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (clickText(((ViewGroup) v).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static File png(File f, int rgb) throws Exception {
        // A 40 by 40 image filled with one colour is written as a PNG, and the file is returned so
        // calls can be chained.
        BufferedImage img = new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 40; y++) {
            for (int x = 0; x < 40; x++) {
                img.setRGB(x, y, rgb);
            }
        }
        ImageIO.write(img, "png", f);
        return f;
    }
}
