package com.briledor.bt.daisy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.briledor.bt.daisy.actdiscover.bossActivity;
import com.briledor.bt.daisy.actdiscover.fg_d1;
import com.briledor.bt.daisy.actdiscover.leHuoDetailActivity;
import com.briledor.bt.daisy.widget.myViewFlow;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;

import java.time.Duration;

/** The Discover tab's lists: 帮推 (carousel + recommended), 人物, and collecting a bangzhu from them. */
public class DiscoverTest extends DiscoverTestBase {

    @Test
    public void bangtuiCarouselPlaysAndListPagesAndOpensBangzhu() throws Exception {
        MainActivity main = discover(0);
        fg_d1 d1 = main.fgDiscover.fg_d1;
        PullToRefreshListView ptr = d1.getView().findViewById(R.id.fg_d1_list);
        ListView list = ptr.getRefreshableView();
        myViewFlow flow = d1.getView().findViewById(R.id.one_viewflow);
        waitFor(() -> rows(list) == 10 && flow.getVisibility() == View.VISIBLE);
        assertEquals("韩老师", text(row(list, 0), R.id.adpter_d1_name));
        assertTrue(text(row(list, 0), R.id.adapter_d1_count).matches("\\d+人已收藏"));

        // the carousel shows its 4th image (a lohas article) first, then plays on to the 1st (bangzhu 13)
        flow.getChildAt(0).findViewById(R.id.fgshouye_lunbo_imgView).performClick();
        Intent lohas = started();
        assertEquals(leHuoDetailActivity.class.getName(), lohas.getComponent().getClassName());
        assertEquals("2", lohas.getStringExtra("id"));
        int at = flow.getSelectedItemPosition();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4500));
        assertEquals(at + 1, flow.getSelectedItemPosition());
        flow.getChildAt(0).findViewById(R.id.fgshouye_lunbo_imgView).performClick();
        Intent boss = started();
        assertEquals(bossActivity.class.getName(), boss.getComponent().getClassName());
        assertEquals("13", boss.getStringExtra("bangzhu_id"));

        pull(ptr, false);
        waitFor(() -> rows(list) == 12);
        pull(ptr, true);
        waitFor(() -> rows(list) == 10);

        // rows sit after the pull-to-refresh header and the carousel
        list.performItemClick(row(list, 1), 3, 0);
        Intent i = started();
        assertEquals(bossActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("14", i.getStringExtra("bangzhu_id"));
        assertEquals("big", i.getStringExtra("bangzhu_type"));
        assertEquals("杨老师", i.getStringExtra("bangzhu_name"));
        assertEquals("1", i.getStringExtra("isfavor"));
    }

    @Test
    public void collectAndUncollectFromBangtuiAndRenwuLists() throws Exception {
        String uid = loginNewUser();
        MainActivity main = discover(0);
        ListView list = ((PullToRefreshListView) main.findViewById(R.id.fg_d1_list)).getRefreshableView();
        waitFor(() -> rows(list) == 10);
        int before = Integer.parseInt(text(row(list, 2), R.id.adapter_d1_count).replace("人已收藏", ""));

        row(list, 2).findViewById(R.id.adpter_d1_like).performClick();
        waitFor(() -> drawableRes(row(list, 2), R.id.adpter_d1_like) == R.drawable.like_yes_solid);
        assertTrue(favored(uid, "15", "1"));
        assertEquals((before + 1) + "人已收藏", text(row(list, 2), R.id.adapter_d1_count));

        row(list, 2).findViewById(R.id.adpter_d1_like).performClick();
        waitFor(() -> drawableRes(row(list, 2), R.id.adpter_d1_like) == R.drawable.like_no);
        assertTrue(!favored(uid, "15", "1"));
        assertEquals(before + "人已收藏", text(row(list, 2), R.id.adapter_d1_count));

        // 人物
        tab(main, 1);
        ListView list2 = ((PullToRefreshListView) main.findViewById(R.id.fg_d2_list)).getRefreshableView();
        waitFor(() -> rows(list2) == 10);
        row(list2, 3).findViewById(R.id.adpter_d1_like).performClick();
        waitFor(() -> drawableRes(row(list2, 3), R.id.adpter_d1_like) == R.drawable.like_yes_solid);
        assertTrue(favored(uid, "16", "1"));
        row(list2, 3).findViewById(R.id.adpter_d1_like).performClick();
        waitFor(() -> drawableRes(row(list2, 3), R.id.adpter_d1_like) == R.drawable.like_no);
        assertTrue(!favored(uid, "16", "1"));
    }

    @Test
    public void loggedOutCollectOpensLogin() throws Exception {
        MainActivity main = discover(0);
        ListView list = ((PullToRefreshListView) main.findViewById(R.id.fg_d1_list)).getRefreshableView();
        waitFor(() -> rows(list) == 10);
        row(list, 0).findViewById(R.id.adpter_d1_like).performClick();
        waitFor(() -> {
            Intent i = started();
            return i != null && i.getComponent().getClassName().equals(loginActivity.class.getName());
        });
        assertEquals(R.drawable.like_no, drawableRes(row(list, 0), R.id.adpter_d1_like));

        tab(main, 1);
        ListView list2 = ((PullToRefreshListView) main.findViewById(R.id.fg_d2_list)).getRefreshableView();
        waitFor(() -> rows(list2) == 10);
        row(list2, 0).findViewById(R.id.adpter_d1_like).performClick();
        waitFor(() -> {
            Intent i = started();
            return i != null && i.getComponent().getClassName().equals(loginActivity.class.getName());
        });
    }

    @Test
    public void renwuListPagesAndOpensBangzhu() throws Exception {
        MainActivity main = discover(1);
        PullToRefreshListView ptr = main.findViewById(R.id.fg_d2_list);
        ListView list = ptr.getRefreshableView();
        waitFor(() -> rows(list) == 10);
        assertEquals("韩老师的创业之路", text(row(list, 0), R.id.adpter_d1_title));
        assertEquals("北京", text(row(list, 0), R.id.adaper_d1_city));

        pull(ptr, false);
        waitFor(() -> rows(list) == 12);
        assertEquals("严老师", text(row(list, 11), R.id.adpter_d1_name));

        list.performItemClick(row(list, 11), 12, 0);
        Intent i = started();
        assertEquals(bossActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("24", i.getStringExtra("bangzhu_id"));
        assertEquals("严老师", i.getStringExtra("bangzhu_name"));
    }
}
