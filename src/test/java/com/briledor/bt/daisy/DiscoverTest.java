/*
 * Robolectric tests drive MainActivity's Discover tab against AppTestBase's test server. Each test
 * waits for list rows to load, then asserts on row text, heart drawables, rows of the favor table
 * and the intents that taps start. A test opens a tab through showDiscoverTab with its index: 0
 * for 帮推, 1 for 人物, 2 for 组局 and 4 for 视野. It waits for the first page of ten rows, then pulls,
 * taps or collects. Tests that change the store either use a fresh user or put the removed rows
 * back in a finally block.
 */
package com.briledor.bt.daisy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.briledor.bt.daisy.actdiscover.bossActivity;
import com.briledor.bt.daisy.actdiscover.fg_d1;
import com.briledor.bt.daisy.actdiscover.leHuoDetailActivity;
import com.briledor.bt.daisy.widget.myViewFlow;
import com.handmark.pulltorefresh.library.PullToRefreshExpandableListView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.ToIntFunction;

/** The Discover tab's lists: 帮推 (carousel + recommended), 人物, 组局, 视野, and collecting a bangzhu from them. */
public class DiscoverTest extends AppTestBase {

    @Test
    public void bangtuiCarouselPlaysAndListPagesAndOpensBangzhu() throws Exception {
        // Tab 0's fragment fg_d1 holds both the carousel and the pull-to-refresh list, so both
        // views are found inside its view.
        MainActivity main = showDiscoverTab(open(MainActivity.class), 0);
        fg_d1 d1 = main.fgDiscover.fg_d1;
        PullToRefreshListView ptr = d1.getView().findViewById(R.id.fg_d1_list);
        ListView list = ptr.getRefreshableView();
        myViewFlow flow = d1.getView().findViewById(R.id.one_viewflow);
        // The carousel and the first page of ten rows are awaited together, so no assertion runs
        // before both are shown.
        waitFor(() -> rows(list) == 10 && flow.getVisibility() == View.VISIBLE);
        assertEquals("韩老师", text(row(list, 0), R.id.adpter_d1_name));
        // Only the shape of the count is checked, a number followed by 人已收藏, because other tests
        // may add favourites.
        assertTrue(text(row(list, 0), R.id.adapter_d1_count).matches("\\d+人已收藏"));

        // the carousel shows its 4th image (a lohas article) first, then plays on to the 1st (bangzhu 13)
        click(flow.getChildAt(0), R.id.fgshouye_lunbo_imgView);
        // The first slide shown is a lohas article, and tapping it starts leHuoDetailActivity with
        // id 2 as a string extra.
        assertEquals("2", next(leHuoDetailActivity.class).getStringExtra("id"));
        int at = flow.getSelectedItemPosition();
        // Advancing the main looper clock by 4.5 seconds lets the carousel step once, so the
        // selected position must be exactly one higher.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4500));
        assertEquals(at + 1, flow.getSelectedItemPosition());
        click(flow.getChildAt(0), R.id.fgshouye_lunbo_imgView);
        assertEquals("13", next(bossActivity.class).getStringExtra("bangzhu_id"));

        // Pulling up loads the next page, and 10 rows plus the remaining 2 give 12; pulling down
        // then refreshes back to the first 10.
        pull(ptr, false);
        waitFor(() -> rows(list) == 12);
        pull(ptr, true);
        waitFor(() -> rows(list) == 10);

        // rows sit after the pull-to-refresh header and the carousel
        clickRow(list, 1);
        // bossActivity receives the bangzhu's id, type, name and favour flag, all as string
        // extras.
        Intent i = next(bossActivity.class);
        assertEquals("14", i.getStringExtra("bangzhu_id"));
        assertEquals("big", i.getStringExtra("bangzhu_type"));
        assertEquals("杨老师", i.getStringExtra("bangzhu_name"));
        assertEquals("1", i.getStringExtra("isfavor"));
    }

    @Test
    public void collectAndUncollectFromBangtuiAndRenwuLists() throws Exception {
        // A fresh user has no favourites, so each heart starts at like_no and favor returns null
        // before the first tap.
        String uid = newLoggedInUser("收藏者").get("id");
        MainActivity main = showDiscoverTab(open(MainActivity.class), 0);
        ListView list = list(main, R.id.fg_d1_list);
        waitFor(() -> rows(list) == 10);
        // The count with its suffix stripped is the baseline that the toggle must raise by one and
        // then restore.
        int before = Integer.parseInt(text(row(list, 2), R.id.adapter_d1_count).replace("人已收藏", ""));

        click(row(list, 2), R.id.adpter_d1_like);
        waitFor(() -> drawableRes(row(list, 2), R.id.adpter_d1_like) == R.drawable.like_yes_solid);
        // Type 1 in the stored favourite marks a big bangzhu, the same code MeTest's collect uses.
        assertEquals("1", favor(uid, "15").get("type"));
        assertEquals((before + 1) + "人已收藏", text(row(list, 2), R.id.adapter_d1_count));

        click(row(list, 2), R.id.adpter_d1_like);
        waitFor(() -> drawableRes(row(list, 2), R.id.adpter_d1_like) == R.drawable.like_no);
        assertNull(favor(uid, "15"));
        assertEquals(before + "人已收藏", text(row(list, 2), R.id.adapter_d1_count));

        // 人物
        showDiscoverTab(main, 1);
        // The 人物 rows reuse the 帮推 row ids, so the same heart id is tapped here.
        ListView list2 = list(main, R.id.fg_d2_list);
        waitFor(() -> rows(list2) == 10);
        click(row(list2, 3), R.id.adpter_d1_like);
        waitFor(() -> drawableRes(row(list2, 3), R.id.adpter_d1_like) == R.drawable.like_yes_solid);
        assertEquals("1", favor(uid, "16").get("type"));
        click(row(list2, 3), R.id.adpter_d1_like);
        waitFor(() -> drawableRes(row(list2, 3), R.id.adpter_d1_like) == R.drawable.like_no);
        assertNull(favor(uid, "16"));
    }

    @Test
    public void loggedOutCollectOpensLogin() throws Exception {
        // No user is logged in here, so a heart tap opens loginActivity instead of storing a
        // favourite.
        MainActivity main = showDiscoverTab(open(MainActivity.class), 0);
        ListView list = list(main, R.id.fg_d1_list);
        waitFor(() -> rows(list) == 10);
        click(row(list, 0), R.id.adpter_d1_like);
        waitForNext(loginActivity.class);
        // Nothing was stored, so the heart must still show like_no.
        assertEquals(R.drawable.like_no, drawableRes(row(list, 0), R.id.adpter_d1_like));

        showDiscoverTab(main, 1);
        ListView list2 = list(main, R.id.fg_d2_list);
        waitFor(() -> rows(list2) == 10);
        click(row(list2, 0), R.id.adpter_d1_like);
        waitForNext(loginActivity.class);
    }

    @Test
    public void renwuListPagesAndOpensBangzhu() throws Exception {
        // Tab 1 is 人物, and its list is looked up on the activity rather than inside a fragment.
        MainActivity main = showDiscoverTab(open(MainActivity.class), 1);
        PullToRefreshListView ptr = main.findViewById(R.id.fg_d2_list);
        ListView list = ptr.getRefreshableView();
        waitFor(() -> rows(list) == 10);
        assertEquals("韩老师的创业之路", text(row(list, 0), R.id.adpter_d1_title));
        assertEquals("北京", text(row(list, 0), R.id.adaper_d1_city));

        pull(ptr, false);
        waitFor(() -> rows(list) == 12);
        // The second page appends two rows, so index 11 is the last row.
        assertEquals("严老师", text(row(list, 11), R.id.adpter_d1_name));

        clickRow(list, 11);
        Intent i = next(bossActivity.class);
        assertEquals("24", i.getStringExtra("bangzhu_id"));
        assertEquals("严老师", i.getStringExtra("bangzhu_name"));
    }

    @Test
    public void heartAnsweredAfterLeavingTheList() throws Exception {
        final String uid = newLoggedInUser("离开者").get("id");
        // collected before: 杨老师 (14, 帮推 row 1), 尤老师 (17, 人物 row 4), small bangzhu 1 (组局 品茶闲谈)
        insert("favor", "uid", uid, "bangzhuid", "14", "type", "1", "time", "1500000000");
        insert("favor", "uid", uid, "bangzhuid", "17", "type", "1", "time", "1500000000");
        insert("favor", "uid", uid, "bangzhuid", "1", "type", "0", "time", "1500000000");

        heartThenLeave(0, R.id.fg_d1_list, l -> 2, R.id.adpter_d1_like, () -> favor(uid, "15") != null);
        heartThenLeave(0, R.id.fg_d1_list, l -> 1, R.id.adpter_d1_like, () -> favor(uid, "14") == null);
        heartThenLeave(1, R.id.fg_d2_list, l -> 3, R.id.adpter_d1_like, () -> favor(uid, "16") != null);
        heartThenLeave(1, R.id.fg_d2_list, l -> 4, R.id.adpter_d1_like, () -> favor(uid, "17") == null);
        // 组局 rows are found by their activity title rather than by a fixed index.
        heartThenLeave(2, R.id.fg_d3_list, l -> indexOf(l, R.id.adapter_d3_huodong, "城市骑行"), R.id.adapter_d3_like,
                () -> favor(uid, "13") != null);
        heartThenLeave(2, R.id.fg_d3_list, l -> indexOf(l, R.id.adapter_d3_huodong, "品茶闲谈"), R.id.adapter_d3_like,
                () -> favor(uid, "1") == null);
    }

    @Test
    public void shiyeOfChildrenOnlyLoads() throws Exception {
        List<Map<String, String>> sights = server.store.table("sight");
        List<Map<String, String>> all;
        // The sight list is edited in place under the server's monitor; the copy in all lets the
        // finally block restore it even when an assertion fails.
        synchronized (server) {
            all = new ArrayList<>(sights);
            // no group (sight_isbig "1") yet: the first page holds children only
            sights.removeIf(r -> r.get("isbig").equals("1"));
        }
        try {
            MainActivity main = showDiscoverTab(open(MainActivity.class), 4);
            // No row count can be awaited when none should appear, so the test waits for the page
            // request itself to finish.
            waitForCalls();
            ExpandableListView list = ((PullToRefreshExpandableListView) main.findViewById(R.id.fg_d5_list))
                    .getRefreshableView();
            // With children but no group rows, the expandable adapter must report zero groups.
            assertEquals(0, list.getExpandableListAdapter().getGroupCount());
        } finally {
            synchronized (server) {
                sights.clear();
                sights.addAll(all);
            }
        }
    }

    /**
     * Opens a Discover list tab and taps the heart of a data row; once the server has answered, and before the app has
     * shown the answer, the user leaves MainActivity; then runs what the answer posted.
     */
    private void heartThenLeave(int tab, int listId, ToIntFunction<ListView> row, int heart, Callable<Boolean> answered)
            throws Exception {
        // The controller is built directly, instead of through open, so the test can drive the
        // activity through destroy.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        ListView list = list(showDiscoverTab(c.get(), tab), listId);
        waitFor(() -> rows(list) == 10);
        // The row index is chosen only after the list has loaded, because the 组局 lookups read row
        // text.
        click(row(list, row.applyAsInt(list)), heart);
        ThreadPoolExecutor calls = calls();
        // Both conditions must hold: the store shows the server's answer, and no request is still
        // running on the executor. The wait is done off the main looper so the app has not yet
        // shown the answer.
        waitOffLooper(() -> answered.call() && calls.getActiveCount() == 0);
        assertTrue(answered.call());
        // The activity is torn down while the answer is still queued; idling afterwards runs that
        // answer against the destroyed screen, and the test fails if it throws.
        c.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
