/*
 * Drives the settings-related screens end to end against the test server. Each test clicks views
 * by id, takes the intent that the click produced with next, and opens that activity from it.
 * Results are checked in the widgets, in the pages the WebViews load and, for feedback, in the
 * server's store. The store is read while holding the server object's lock, which BackendServer
 * also holds while its handlers change the tables.
 */
package com.briledor.bt.daisy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ListView;

import com.briledor.bt.daisy.actme.feedbackActivity;
import com.briledor.bt.daisy.actme.problemActivity;
import com.briledor.bt.daisy.actme.problemDetailActivity;
import com.briledor.bt.daisy.actme.settingActivity;
import com.briledor.bt.daisy.actme.webviewActivity;

import java.util.Random;

import org.junit.Test;

/** Feedback, and the settings screen with its cache, FAQ and pages. */
public class SettingTest extends AppTestBase {

    /**
     * An empty send must be refused with a toast before any text is typed. The user's own phone is
     * appended to the text so that the store lookup by content finds this test's report.
     */
    @Test
    public void feedbackIsSentAndListedAndEmptyTextRefused() throws Exception {
        String phone = newLoggedInUser("反馈").get("user_phone");
        MainActivity main = openMeTab();
        click(main, R.id.me_lay6);
        feedbackActivity f = open(feedbackActivity.class, next(feedbackActivity.class));
        click(f, R.id.feedback_send);
        waitForToast("输入内容为空");

        String content = "希望增加夜间模式 " + phone;
        type(f, R.id.feedback_edit, content);
        click(f, R.id.feedback_send);
        ListView list = (ListView) f.findViewById(R.id.feedback_list);
        // The row appears only after the send completes, so the test polls until the list holds
        // exactly one entry.
        waitFor(() -> rows(list) == 1);
        assertEquals(content, text(row(list, 0), R.id.adapter_feedback_text));
        assertEquals("", text(f, R.id.feedback_edit));
        // The stored report's uid must equal the id of the user who logged in, so the feedback is
        // tied to that user.
        synchronized (server) {
            assertEquals(userField(phone, "id"), server.store.find("report", "content", content).get("uid"));
        }
    }

    @Test
    public void cacheSizeShowsAndClears() throws Exception {
        // Random pixels from a fixed seed give a file that compresses poorly and is the same on
        // every run. A flat bitmap could shrink so much that the label rounds to 0.00MB.
        Bitmap noise = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        Random r = new Random(1);
        for (int y = 0; y < 400; y++) {
            for (int x = 0; x < 400; x++) {
                // The alpha byte is forced to 0xff. nextInt(0xffffff) gives RGB values from 0 to
                // 0xfffffe.
                noise.setPixel(x, y, 0xff000000 | r.nextInt(0xffffff));
            }
        }
        String url = server.url() + "/img/user1.png";
        app.fileCache.saveBitmap(noise, url);
        MainActivity main = openMeTab();
        click(main, R.id.me_lay5);
        settingActivity s = open(settingActivity.class, next(settingActivity.class));
        String size = text(s, R.id.setting_cachesize);
        // The label is matched as digits, a dot, two digits and MB, for example 1.23MB.
        assertTrue(size, size.matches("\\d+\\.\\d\\dMB"));
        assertNotEquals("0.00MB", size);

        click(s, R.id.setting_clear_lay);
        // Clearing is checked without waitFor, so the label must read 0.00MB as soon as the click
        // returns. The entry saved under url must also be gone.
        assertEquals("0.00MB", text(s, R.id.setting_cachesize));
        assertNull(app.fileCache.getImage(url));
    }

    @Test
    public void faqListOpensAnAnswerPage() throws Exception {
        settingActivity s = open(settingActivity.class);
        click(s, R.id.setting_problem_lay);
        problemActivity p = open(problemActivity.class, next(problemActivity.class));
        ListView list = (ListView) p.findViewById(R.id.problem_list);
        // The list is taken as loaded once problem_pro is GONE.
        waitFor(() -> p.findViewById(R.id.problem_pro).getVisibility() == View.GONE);
        assertTrue(rows(list) >= 4);
        assertEquals("忘记密码怎么办？", text(row(list, 1), R.id.problem_title));
        clickRow(list, 1);

        Intent i = next(problemDetailActivity.class);
        // The second row, at index 1, must carry the id "2".
        assertEquals("2", i.getStringExtra("id"));
        problemDetailActivity d = open(problemDetailActivity.class, i);
        assertEquals("忘记密码怎么办？", text(d, R.id.problem_detail_title));
        // The expected path begins with a doubled slash. The server collapses repeated slashes
        // when it matches handlers.
        assertPage(d, R.id.problem_detail_webview, "//index.php/Home/Index/problemdetail?id=2", "输入手机号获取验证码");
    }

    @Test
    public void aboutAndProvisionPagesLoad() throws Exception {
        settingActivity s = open(settingActivity.class);
        click(s, R.id.setting_aboutus_lay);
        webviewActivity about = open(webviewActivity.class, next(webviewActivity.class));
        assertEquals("关于我们", text(about, R.id.webview_title));
        assertPage(about, R.id.webview_wb, "/index.php/Home/Index/abortus", "关于我们");

        // The second click goes to the same settings activity s without opening it again.
        click(s, R.id.setting_service_lay);
        webviewActivity terms = open(webviewActivity.class, next(webviewActivity.class));
        assertEquals("服务及隐私条款", text(terms, R.id.webview_title));
        assertPage(terms, R.id.webview_wb, "/index.php/Home/Index/provision", "不会向第三方透露");
    }
}
