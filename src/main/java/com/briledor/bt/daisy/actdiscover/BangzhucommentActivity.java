/*
 * Shows a pull-to-refresh list of replies for one help item, chosen by the "id" and "bangzhu_type"
 * intent extras. get_bangzhureplysapi posts the item id, type and page to the server. Its callback
 * parses each reply into a flat string map off the main thread, then replaces or extends
 * data_comment on the UI thread. Adapter2 draws data_comment, a row being either a lone unanswered
 * comment or a comment paired with its answer. An answer button opens the answer screen, and a
 * RESULT_OK return reloads page one.
 */
package com.briledor.bt.daisy.actdiscover;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.briledor.bt.daisy.BtApplication;
import com.briledor.bt.daisy.R;
import com.briledor.bt.daisy.actrenren.addAnswerActivity;
import com.briledor.bt.daisy.cache.cache_oneimg;
import com.briledor.bt.daisy.util.screenUtil;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BangzhucommentActivity extends Activity {

    /**
     * Written by the network callback from the server's "isself" field and read by getView; only
     * "0" shows the answer button, so the default "1" keeps it hidden until the first response
     * arrives.
     */
    private String isself = "1";
    private PullToRefreshListView list;
    private Adapter2 adapter2;
    private String id;
    private String bangzhu_type;
    /**
     * One-based page number sent with each request; pull-down resets it to 1, pull-up advances it,
     * and failed loads step it back by one.
     */
    private int page = 1;
    /**
     * Backing list for Adapter2, touched only on the UI thread; a page-one response swaps in a new
     * list and later pages are appended.
     */
    private List<Map<String, String>> data_comment = new ArrayList<>();
    private ProgressBar bangzhucomment_pro;
    private screenUtil screenUtil = new screenUtil();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bangzhucomment);


        adapter2 = new Adapter2(this);
        bangzhucomment_pro = (ProgressBar) findViewById(R.id.bangzhucomment_pro);

        // Both extras are used unchecked: get_bangzhureplysapi calls equals on bangzhu_type, and
        // id goes straight into the form body.
        bangzhu_type = getIntent().getStringExtra("bangzhu_type");
        id = getIntent().getStringExtra("id");
        list = (PullToRefreshListView) findViewById(R.id.bangzhucomment_list);
        list.setAdapter(adapter2);

        // The last-updated label is built once here from the current time and is not refreshed
        // after later loads.
        String lasttime = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(),
                DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
        list.getLoadingLayoutProxy()
                .setLastUpdatedLabel("最后更新" + lasttime);
        // BOTH enables pull-down to reload from the top and pull-up to fetch the next page, each
        // routed to the listener below.
        list.setMode(PullToRefreshBase.Mode.BOTH);
        list.setAdapter(adapter2);
        //设置刷新时调用的监听事件
        list.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                page = 1;
                get_bangzhureplysapi();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                page++;
                get_bangzhureplysapi();
            }
        });
        // Initial load of page one; the progress bar is shown by the request method itself.
        get_bangzhureplysapi();
    }

    public void back(View v) {
        this.finish();
        overridePendingTransition(R.anim.backin, R.anim.backout);
    }

    /**
     * Fetches one page of replies and merges it into data_comment; every exit path hides the
     * progress bar and ends the list's refresh state on the UI thread.
     */
    private void get_bangzhureplysapi() {
        bangzhucomment_pro.setVisibility(View.VISIBLE);
        // Maps the help kind to the server's type code: "big" becomes "1" and anything else "0",
        // so type2 is always one of the two values the parser below checks.
        String type = "0";
        if (bangzhu_type.equals("big")) {
            type = "1";
        }
        final String type2 = type;
        final OkHttpClient c = ((BtApplication) this.getApplication().getApplicationContext()).getclient();
        String url = ((BtApplication) this.getApplication().getApplicationContext()).URL + "/home/Leader/bangzhureplysapi";
        // Form fields: the help item id, the type code, the current page as text and a fixed page
        // size of 10.
        final RequestBody body = new FormEncodingBuilder()
                .add("bangzhuid", id)
                .add("type", type)
                .add("page", page + "")
                .add("show", "10")
                .build();
        c.newCall(new Request.Builder().url(url).post(body).build()).enqueue(new Callback() {
            // Scratch fields reused for every reply in the loop; each map takes the current values
            // before the next iteration overwrites them.
            int codestate;
            String bangzhu_reply_id;
            String count;
            String bangzhu_reply_uid;
            String bangzhu_reply_content;
            String bangzhu_reply_addtime;
            String bangzhu_reply_recontent;
            String bangzhu_reply_retime;
            String bangzhu_reply_restate;
            String bangzhu_reply_adminid;
            String bangzhu_reply_state;
            String user_nickname;
            String user_image;
            String bangzhu_relaname;
            String bangzhu_image;
            String islogin;

            @Override
            public void onFailure(Request request, IOException e) {
                // Steps the page back so that after a failed pull-up the next pull-up requests the
                // same page again.
                page--;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Shows an alert on the UI thread, since this callback does not run on it.
                        new screenUtil().showAlert("网络不给力", true, BangzhucommentActivity.this);
                        bangzhucomment_pro.setVisibility(View.GONE);
                        list.onRefreshComplete();
                    }
                });
            }

            @Override
            public void onResponse(Response response) throws IOException {
                try {
                    // A body that is not a JSON object, or lacks "isself" or "replys", throws
                    // JSONException and goes to the catch below; the IOException that string() can
                    // raise leaves this method instead.
                    JSONObject js = new JSONObject(response.body().string());
                    Log.e("js", js.toString());
                    final List<Map<String, String>> rows = new ArrayList<>();
                    // Set before the rows are merged, so rows that redraw in between already use
                    // the new answer-button visibility.
                    isself = js.getString("isself");
                    JSONArray replys = js.getJSONArray("replys");
                    for (int i = 0; i < replys.length(); i++) {
                        // Big and small replies carry the same data under different key prefixes;
                        // both branches store it under one set of neutral keys so the adapter
                        // never needs to know the type.
                        if (type2.equals("1")) {//大帮助
                            bangzhu_reply_id = replys.getJSONObject(i).getString("bangzhu_big_reply_id");
                            bangzhu_reply_uid = replys.getJSONObject(i).getString("bangzhu_big_reply_uid");
                            bangzhu_reply_content = replys.getJSONObject(i).getString("bangzhu_big_reply_content");
                            bangzhu_reply_addtime = replys.getJSONObject(i).getString("bangzhu_big_reply_addtime");
                            bangzhu_reply_recontent = replys.getJSONObject(i).getString("bangzhu_big_reply_recontent");
                            bangzhu_reply_retime = replys.getJSONObject(i).getString("bangzhu_big_reply_retime");
                            bangzhu_reply_restate = replys.getJSONObject(i).getString("bangzhu_big_reply_restate");
                            bangzhu_reply_adminid = replys.getJSONObject(i).getString("bangzhu_big_reply_adminid");
                            bangzhu_reply_state = replys.getJSONObject(i).getString("bangzhu_big_reply_state");
                            user_nickname = replys.getJSONObject(i).getString("user_nickname");
                            user_image = replys.getJSONObject(i).getString("user_image");
                        } else if (type2.equals("0")) {//小帮助
                            bangzhu_reply_id = replys.getJSONObject(i).getString("bangzhu_small_reply_id");
                            bangzhu_reply_uid = replys.getJSONObject(i).getString("bangzhu_small_reply_uid");
                            bangzhu_reply_content = replys.getJSONObject(i).getString("bangzhu_small_reply_content");
                            bangzhu_reply_addtime = replys.getJSONObject(i).getString("bangzhu_small_reply_addtime");
                            bangzhu_reply_recontent = replys.getJSONObject(i).getString("bangzhu_small_reply_recontent");
                            bangzhu_reply_retime = replys.getJSONObject(i).getString("bangzhu_small_reply_retime");
                            bangzhu_reply_restate = replys.getJSONObject(i).getString("bangzhu_small_reply_restate");
                            bangzhu_reply_adminid = replys.getJSONObject(i).getString("bangzhu_small_reply_adminid");
                            bangzhu_reply_state = replys.getJSONObject(i).getString("bangzhu_small_reply_state");
                            user_nickname = replys.getJSONObject(i).getString("user_nickname");
                            user_image = replys.getJSONObject(i).getString("user_image");
                        }
                        // These two keys are read outside the branch, so they are shared by both
                        // reply types and name and picture the answering party.
                        bangzhu_relaname = replys.getJSONObject(i).getString("bangzhu_relaname");
                        bangzhu_image = replys.getJSONObject(i).getString("bangzhu_image");


                        HashMap<String, String> map = new HashMap<>();
                        map.put("bangzhu_reply_id", bangzhu_reply_id);
                        map.put("bangzhu_reply_uid", bangzhu_reply_uid);
                        map.put("bangzhu_reply_content", bangzhu_reply_content);
                        map.put("bangzhu_reply_addtime", bangzhu_reply_addtime);
                        map.put("bangzhu_reply_recontent", bangzhu_reply_recontent);
                        map.put("bangzhu_reply_retime", bangzhu_reply_retime);
                        map.put("bangzhu_reply_restate", bangzhu_reply_restate);
                        map.put("bangzhu_reply_adminid", bangzhu_reply_adminid);
                        map.put("bangzhu_reply_state", bangzhu_reply_state);
                        map.put("user_nickname", user_nickname);
                        map.put("user_image", user_image);
                        map.put("bangzhu_relaname", bangzhu_relaname);
                        map.put("bangzhu_image", bangzhu_image);
                        rows.add(map);
                    }
                    // The merge runs on the UI thread because data_comment and the adapter are
                    // only touched there.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The page value is read when this runnable runs, not when the request
                            // was sent; page one replaces the whole list so a pull-down drops
                            // older pages.
                            if (page == 1) {
                                data_comment = new ArrayList<>();
                            }
                            data_comment.addAll(rows);
                            bangzhucomment_pro.setVisibility(View.GONE);
                            adapter2.notifyDataSetChanged();
                            list.onRefreshComplete();
                        }
                    });
                } catch (JSONException e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            bangzhucomment_pro.setVisibility(View.GONE);
                            list.onRefreshComplete();
                        }
                    });
                    // A malformed response steps the page back, as on network failure.
                    page--;
                }
            }
        });
    }

    /**
     * Records this activity as the application's current context on every start, before the super
     * call.
     */
    @Override
    protected void onStart() {
        BtApplication top = (BtApplication) this.getApplicationContext();
        top.nowcontext = this;
        super.onStart();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 999 comes from the answer button below; a successful answer reloads page
        // one so the reply shows as answered.
        if (requestCode == 999 && resultCode == Activity.RESULT_OK) {
            page = 1;
            get_bangzhureplysapi();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Renders data_comment; an empty list yields one placeholder row, and otherwise each row shows
     * one of two layouts chosen by the "bangzhu_reply_restate" value.
     */
    class Adapter2 extends BaseAdapter {
        private LayoutInflater mInflater;

        public Adapter2(Context context) {
            this.mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // An empty list still reports one row so the placeholder text can show; three replies
            // report 3.
            return data_comment.size() == 0 ? 1 : data_comment.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(final int position, View view, ViewGroup viewGroup) {

            // The placeholder view is inflated fresh and gets no ViewHolder tag, which matters
            // when it is later offered for recycling.
            if (data_comment.size() == 0) {
                view = mInflater.inflate(R.layout.adapter_nocomment, null);
                TextView txt = (TextView) view.findViewById(R.id.nocomment_text);
                txt.setText("暂时没有评价");
                return view;
            }

            // havecon ends true only for a recycled view whose tag is a ViewHolder.
            Boolean havecon = false;
            ViewHolder holder;
            // A recycled placeholder has no tag, so getTag returns null and reading holder.name
            // throws; the catch then forces a fresh inflate instead of reusing that view.
            try {
                if (view == null) {
                    havecon = false;
                } else {
                    holder = (ViewHolder) view.getTag();
                    // throws if the recycled view carries no holder
                    TextView name = holder.name;
                    havecon = true;
                }
            } catch (Exception e) {
                havecon = false;
            }
            if (!havecon) {
                holder = new ViewHolder();
                view = mInflater.inflate(R.layout.adapter_boss1_comment, null);
                holder.name = (TextView) view.findViewById(R.id.boss1_comment_name);
                holder.content = (TextView) view.findViewById(R.id.boss1_comment_ccontent);
                holder.img = (ImageView) view.findViewById(R.id.boss1_comment_touxiang);
                holder.line = view.findViewById(R.id.adapter_boss1_comment_line);
                holder.name2 = (TextView) view.findViewById(R.id.boss1_comment_name2);
                holder.content2 = (TextView) view.findViewById(R.id.boss1_comment_ccontent2);
                holder.img2 = (ImageView) view.findViewById(R.id.boss1_comment_touxiang2);
                holder.line2 = view.findViewById(R.id.adapter_boss1_comment_line2);
                holder.l2 = (LinearLayout) view.findViewById(R.id.boss1_comment_l2);
                holder.re = (TextView) view.findViewById(R.id.adapter_boss1_comment_re);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            // "0" marks a comment with no answer yet: only the first block is used, filled with
            // the commenter's data, and the second block l2 is hidden.
            if (data_comment.get(position).get("bangzhu_reply_restate").equals("0")) {//未回复
                holder.l2.setVisibility(View.GONE);
                if(isself.equals("0")){
                    holder.re.setVisibility(View.VISIBLE);
                    // The reply id rides on the button's tag so the click listener reads it from
                    // the clicked view rather than capturing position.
                    holder.re.setTag(data_comment.get(position).get("bangzhu_reply_id"));
                    holder.re.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent i = new Intent(BangzhucommentActivity.this, addAnswerActivity.class);
                            i.putExtra("id", view.getTag().toString());
                            // Started for a result with code 999, which onActivityResult uses to
                            // reload page one.
                            startActivityForResult(i, 999);
                            overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
                        }
                    });
                }else{
                    holder.re.setVisibility(View.GONE);
                }
                // The divider is hidden only on the final row; with 4 replies, position 3 hides
                // it.
                if (position == data_comment.size() - 1) {
                    holder.line.setVisibility(View.GONE);
                } else {
                    holder.line.setVisibility(View.VISIBLE);
                }
                DateFormat format1 = new SimpleDateFormat("yyyy-MM-dd");
                // Server times are epoch seconds as text; appending "000" turns them into
                // milliseconds, so "1700000000" becomes 1700000000000 before formatting. A
                // non-numeric value makes parseLong throw.
                String addddate = format1.format(new Date(Long.parseLong(data_comment.get(position).get("bangzhu_reply_addtime") + "000")));
                holder.name.setText(data_comment.get(position).get("user_nickname") + "   " + addddate);
                // An empty image path falls back to a bundled drawable; otherwise the server's
                // base URL, a slash and the relative path form the image address.
                if (data_comment.get(position).get("user_image").equals("")) {
                    holder.img.setImageResource(R.drawable.test);
                } else {
                    new cache_oneimg(holder.img, BangzhucommentActivity.this).execute(((BtApplication) getApplicationContext()).URL + "/" + data_comment.get(position).get("user_image"));
                }
                holder.content.setText(data_comment.get(position).get("bangzhu_reply_content"));
                holder.line2.setVisibility(View.GONE);
            } else {//已回复
                // Answered row: the second block holds the commenter's original comment, and the
                // first block holds the answer, so the answer appears above the comment it
                // answers.
                holder.l2.setVisibility(View.VISIBLE);
                holder.re.setVisibility(View.GONE);
                holder.line.setVisibility(View.VISIBLE);
                DateFormat format1 = new SimpleDateFormat("yyyy-MM-dd");
                String addddate = format1.format(new Date(Long.parseLong(data_comment.get(position).get("bangzhu_reply_addtime") + "000")));
                holder.name2.setText(data_comment.get(position).get("user_nickname") + "   " + addddate);
                if (data_comment.get(position).get("user_image").equals("")) {
                    holder.img2.setImageResource(R.drawable.test);
                } else {
                    new cache_oneimg(holder.img2, BangzhucommentActivity.this).execute(((BtApplication) getApplicationContext()).URL + "/" + data_comment.get(position).get("user_image"));
                }
                holder.content2.setText(data_comment.get(position).get("bangzhu_reply_content"));
                // In this layout the outer divider line2 is the one hidden on the last row, while
                // line stays visible between the two blocks.
                if (position == data_comment.size() - 1) {
                    holder.line2.setVisibility(View.GONE);
                } else {
                    holder.line2.setVisibility(View.VISIBLE);
                }


                // Same seconds-to-milliseconds conversion, applied to the answer time.
                addddate = format1.format(new Date(Long.parseLong(data_comment.get(position).get("bangzhu_reply_retime") + "000")));
                holder.name.setText(data_comment.get(position).get("bangzhu_relaname") + "   " + addddate);
                if (data_comment.get(position).get("bangzhu_image").equals("")) {
                    holder.img.setImageResource(R.drawable.test);
                } else {
                    new cache_oneimg(holder.img, BangzhucommentActivity.this).execute(((BtApplication) getApplicationContext()).URL + "/" + data_comment.get(position).get("bangzhu_image"));
                }
                // The answer text starts with a fixed prefix and the commenter's nickname, then a
                // newline and the answer content.
                holder.content.setText("回复" + data_comment.get(position).get("user_nickname") + ":\n" + data_comment.get(position).get("bangzhu_reply_recontent"));
            }
            return view;
        }

        /**
         * Caches the views of the comment layout so a recycled row skips findViewById; getView
         * fills only the fields it looks up, and its tag also marks a view as reusable.
         */
        private final class ViewHolder {
            public TextView type;
            public TextView content;
            public ImageView bg;
            public ImageView img;
            public TextView name;
            public View line;

            public TextView type2;
            public TextView content2;
            public ImageView bg2;
            public ImageView img2;
            public TextView name2;
            public View line2;
            public LinearLayout l2;
            public TextView re;
        }
    }
}
