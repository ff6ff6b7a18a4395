/*
 * Shows the user's messages in a pull-to-refresh list that grows one page at a time. onCreate
 * loads page 1, and each pull from the bottom raises page and posts it to the mymessagelistapi
 * endpoint. Responses are parsed on OkHttp's callback thread into row maps, which are appended to
 * the shared data list and redrawn only inside runOnUiThread. Tapping a row opens
 * messageDetailActivity with that row's fields and also posts to messagedetailapi, whose success
 * marks the matching rows read so the adapter greys them. The page counter is stepped back after a
 * network or parse failure, or after a successful empty page, so the next pull repeats that page.
 */
package com.briledor.bt.daisy.actme;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.briledor.bt.daisy.BtApplication;
import com.briledor.bt.daisy.R;
import com.briledor.bt.daisy.util.screenUtil;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class messageActivity extends Activity {
    private PullToRefreshListView message_listview;
    private Adapter adapter;
    /**
     * Rows behind the adapter, one map per message keyed by the server's JSON field names; pages
     * are appended in load order, and both the click handler and read-marking index into it
     * directly.
     */
    private List<Map<String, String>> data = new ArrayList<Map<String, String>>();
    /**
     * Formats the list's send times; the pattern puts two spaces between date and time.
     */
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd  HH:mm");
    /**
     * Number of the last page requested; starts at 1 for the load in onCreate, is incremented
     * before each pull-up load and decremented when that load yields nothing, so a repeated pull
     * asks for the same page again instead of skipping ahead.
     */
    int page = 1;
    private String deleteid;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message);
        message_listview= (PullToRefreshListView) findViewById(R.id.message_listview);
        adapter=new Adapter(this);
        // getLoadingLayoutProxy(true, false) addresses only the header used when pulling from the
        // start, and (false, true) only the footer used when pulling from the end; each gets its
        // own three labels.
        ILoadingLayout startLabels = message_listview.getLoadingLayoutProxy(true, false);
        startLabels.setPullLabel("下拉刷新...");
        startLabels.setRefreshingLabel("正在载入...");
        startLabels.setReleaseLabel("放开刷新...");
        ILoadingLayout endLabels = message_listview.getLoadingLayoutProxy(false, true);
        endLabels.setPullLabel("上拉刷新...");
        endLabels.setRefreshingLabel("正在载入...");
        endLabels.setReleaseLabel("放开刷新...");
        // The last-updated label is stamped once here with the opening time and is not changed by
        // later loads.
        String lasttime = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(),DateUtils.FORMAT_SHOW_TIME| DateUtils.FORMAT_SHOW_DATE| DateUtils.FORMAT_ABBREV_ALL);

        message_listview.getLoadingLayoutProxy().setLastUpdatedLabel("最后更新"+lasttime);
        // With only PULL_FROM_END enabled, the pull-up handler is the one that loads more rows;
        // the pull-down handler is left empty.
        message_listview.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        message_listview.setAdapter(adapter);
        message_listview.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {}
            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Increment first so the request below asks for the next page; the response
                // callbacks step it back if nothing usable arrives.
                page++;
                get_mymessagelistapi();
            }
        });
        message_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // list positions are offset by one for the refresh header
                Intent i = new Intent(messageActivity.this,messageDetailActivity.class);
                i.putExtra("title",data.get(position-1).get("message_title"));
                i.putExtra("content",data.get(position-1).get("message_content"));
                i.putExtra("time",data.get(position-1).get("message_sendtime"));
                i.putExtra("id",data.get(position-1).get("message_id"));
                // Sends the read request alongside opening the detail screen; its reply updates
                // this list's row, while messageDetailActivity issues its own request for the same
                // id.
                get_messagedetailapi(data.get(position-1).get("message_id"));
                startActivity(i);
                overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
            }
        });
        // Initial load of page 1; later pages come only from pulling up.
        get_mymessagelistapi();
    }

    /**
     * Public with a single View parameter, the form that android:onClick in a layout requires;
     * closes the screen with the back animation pair.
     */
    public void back(View v){
        this.finish();
        overridePendingTransition(R.anim.backin, R.anim.backout);
    }

    private void get_mymessagelistapi(){
        // The shared OkHttpClient and the base URL come from the BtApplication instance; the
        // endpoint path is appended to URL.
        OkHttpClient c  = ((BtApplication) getApplication().getApplicationContext()).getclient();
        String url=((BtApplication) getApplication().getApplicationContext()).URL+"/home/User/mymessagelistapi";
        // Asks for 10 rows of the current page; page is read now, so a later pull cannot change
        // this request.
        RequestBody body = new FormEncodingBuilder()
                .add("page", String.valueOf(page))
                .add("show","10")
                .build();
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();
        // enqueue runs the call off the main thread and both callbacks run on an OkHttp worker,
        // which is why view and list updates below are posted with runOnUiThread.
        c.newCall(request).enqueue(new com.squareup.okhttp.Callback() {
            String state;
            String msg;
            int codestate;
            String message_id;
            String message_title;
            String message_summary;
            String message_content;
            String message_sendtime;
            String message_type;
            String message_isread;
            String message_isdel;
            String message_uid;

            @Override
            public void onFailure(Request request, IOException e) {
                messageActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new screenUtil().showAlert("网络不给力", true, messageActivity.this);
                        message_listview.onRefreshComplete();
                        // Undo the increment from onPullUpToRefresh so the next pull asks for the
                        // same page; on the onCreate load this takes page from 1 to 0, and the
                        // next pull requests page 1 again.
                        page--;
                    }
                });
            }

            @Override
            public void onResponse(Response response) throws IOException {
                JSONObject js;
                try {
                    js = new JSONObject(response.body().string());
                    Log.e("js",js.toString());
                    state=js.getString("state");
                    // msg is read only when state is not "00000", the value treated as success; on
                    // success it stays null and is not shown.
                    if(!state.equals("00000")){
                        msg=js.getString("msg");
                    }
                    // msglist is required even on a non-success state; if it is absent,
                    // getJSONArray throws and the catch block steps page back.
                    JSONArray msglist=js.getJSONArray("msglist");
                    // Rows are built in a local list and handed to the UI thread in one step, so
                    // data never holds part of a page and is changed only on the main thread.
                    final List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
                    for(int i=0;i<msglist.length();i++) {
                        // A row missing any of these keys throws, which stops the loop and drops
                        // the whole page.
                        message_id=msglist.getJSONObject(i).getString("message_id");
                        message_title=msglist.getJSONObject(i).getString("message_title");
                        message_summary=msglist.getJSONObject(i).getString("message_summary");
                        message_content=msglist.getJSONObject(i).getString("message_content");
                        message_sendtime=msglist.getJSONObject(i).getString("message_sendtime");
                        message_type=msglist.getJSONObject(i).getString("message_type");
                        message_isread=msglist.getJSONObject(i).getString("message_isread");
                        message_isdel=msglist.getJSONObject(i).getString("message_isdel");

                        Map<String, String> map=new HashMap<String, String>();
                        map.put("message_id",message_id);
                        map.put("message_title",message_title);
                        map.put("message_summary",message_summary);
                        map.put("message_content",message_content);
                        map.put("message_sendtime",message_sendtime);
                        map.put("message_type",message_type);
                        map.put("message_isread",message_isread);
                        map.put("message_isdel",message_isdel);
                        rows.add(map);
                    }
                    messageActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Rows are appended even when state is not "00000", as long as msglist
                            // parsed.
                            data.addAll(rows);
                            adapter.notifyDataSetChanged();
                            if (state.equals("00000")) {
                                // A successful empty page means the end was passed: for example
                                // page 4 returns no rows, page drops back to 3, and the next pull
                                // requests 4 again.
                                if (msglist.length()==0){
                                    page--;
                                }
                            }else{
                                new screenUtil().showAlert(msg,true,messageActivity.this);
                            }
                            // Runs on every parsed path so the footer spinner stops; the catch
                            // block and onFailure do the same.
                            message_listview.onRefreshComplete();
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                    messageActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            message_listview.onRefreshComplete();
                        }
                    });
                    // Steps page back for a body that is not valid JSON or lacks state or msglist,
                    // so the next pull repeats that page.
                    page--;
                }
            }
        });
    }

    /**
     * Tells the server a message was opened; on a "00000" reply it sets message_isread to "1" in
     * every row carrying the returned message_id, which the adapter then draws grey.
     */
    private void get_messagedetailapi(String id){
        OkHttpClient c  = ((BtApplication) getApplication().getApplicationContext()).getclient();
        String url=((BtApplication) getApplication().getApplicationContext()).URL+"/home/User/messagedetailapi";
        RequestBody body = new FormEncodingBuilder()
                .add("msgid", id)
                .build();
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();
        c.newCall(request).enqueue(new com.squareup.okhttp.Callback() {
            String state;
            String msg;
            int codestate;
            String message_id;
            @Override
            public void onFailure(Request request, IOException e) {
                messageActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new screenUtil().showAlert("网络不给力", true, messageActivity.this);
                        message_listview.onRefreshComplete();
                    }
                });
            }

            @Override
            public void onResponse(Response response) throws IOException {
                JSONObject js;
                try {
                    js = new JSONObject(response.body().string());
                    Log.e("js",js.toString());
                    state=js.getString("state");
                    if(!state.equals("00000")){
                        msg=js.getString("msg");
                    }
                    JSONObject msgdetail=js.getJSONObject("msgdetail");
                    // Each pass reads the same key, so message_id ends as msgdetail's message_id;
                    // an empty msgdetail skips the loop, leaves message_id null and no row matches
                    // below.
                    for(int i=0;i<msgdetail.length();i++) {
                        message_id=msgdetail.getString("message_id");
                    }
                    messageActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (state.equals("00000")) {
                                // mark the opened message as read
                                for (int i = 0; i < data.size(); i++) {
                                    // Matches by the id the server returned, not the one sent;
                                    // every row with that id is marked, duplicates included.
                                    if (data.get(i).get("message_id").equals(message_id)) {
                                        data.get(i).put("message_isread", "1");
                                    }
                                }
                                adapter.notifyDataSetChanged();
                            }
                        }
                    });
                } catch (JSONException e) {
                    // A reply that is not JSON or lacks state or msgdetail leaves the row's read
                    // state unchanged.
                    e.printStackTrace();
                    messageActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                        }
                    });
                }
            }
        });
    }

    private void get_delmessageapi(){
        OkHttpClient c  = ((BtApplication) getApplication().getApplicationContext()).getclient();
        String url=((BtApplication) getApplication().getApplicationContext()).URL+"/home/User/delmessageapi";
        RequestBody body = new FormEncodingBuilder()
                .add("msgid", deleteid)
                .build();
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();
        c.newCall(request).enqueue(new com.squareup.okhttp.Callback() {
            String state;
            String msg;
            int codestate;
            String bangzhu_small_tag;
            String bangzhu_small_position;
            String isfavor;
            String user_id;
            String user_nickname;
            String user_image;

            @Override
            public void onFailure(Request request, IOException e) {
                messageActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new screenUtil().showAlert("网络不给力", true, messageActivity.this);
                    }
                });
            }

            @Override
            public void onResponse(Response response) throws IOException {
                JSONObject js;
                try {
                    js = new JSONObject(response.body().string());
                    Log.e("js",js.toString());
                    state=js.getString("state");
                    if(!state.equals("00000")){
                        msg=js.getString("msg");
                    }
                    messageActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (state.equals("00000")) {
                                data.remove(Integer.parseInt(deleteid));
                                adapter.notifyDataSetChanged();
                            }else{
                                new screenUtil().showAlert(msg,true,messageActivity.this);
                            }
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

    }

    @Override
    protected void onStart() {
        // Stores this activity as the application's nowcontext each time it starts, so whichever
        // screen started last replaces the previous value.
        BtApplication btapplication = (BtApplication) getApplicationContext();
        btapplication.nowcontext =this;
        super.onStart();
    }

    /**
     * Draws each entry of data as one row; getItem and getItemId return null and 0, so the click
     * handler reads data by position instead.
     */
    class Adapter extends BaseAdapter {

        private LayoutInflater mInflater;
        public Adapter(Context context){
            this.mInflater = LayoutInflater.from(context);
        }
        @Override
        public int getCount() {
            // Counts only message rows; the list view adds its refresh header on top of these.
            return data.size();
        }
        @Override
        public Object getItem(int position) {
            return null;
        }
        @Override
        public long getItemId(int position) {
            return 0;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // Inflate and look up the three text views once per new row view and keep them in the
            // tag; recycled views reuse the cached holder.
            if (convertView == null) {
                holder=new ViewHolder();
                convertView = mInflater.inflate(R.layout.adapter_message, null);
                holder.time = (TextView)convertView.findViewById(R.id.adapter_message_time);
                holder.title = (TextView)convertView.findViewById(R.id.adapter_message_title);
                holder.content = (TextView)convertView.findViewById(R.id.adapter_message_content);
                convertView.setTag(holder);
            }else {
                holder = (ViewHolder)convertView.getTag();
            }
            // Unread is exactly "0", drawn black; any other value, including the "1" set after
            // opening, is drawn grey.
            if(data.get(position).get("message_isread").equals("0")){
                holder.title.setTextColor(Color.parseColor("#000000"));
                holder.content.setTextColor(Color.parseColor("#000000"));
            }else{
                holder.title.setTextColor(Color.parseColor("#888888"));
                holder.content.setTextColor(Color.parseColor("#888888"));
            }
            holder.title.setText(data.get(position).get("message_title"));
            holder.content.setText(data.get(position).get("message_summary"));
            // send time is given in seconds
            holder.time.setText(sdf.format(new Date(Long.parseLong(data.get(position).get("message_sendtime")) * 1000)));
            return convertView;
        }

        /**
         * Holds the looked-up views for one row view so getView skips findViewById when a view is
         * reused.
         */
        private final class ViewHolder {
            public TextView time;
            public TextView title;
            public TextView content;
            public ImageView img;
        }
    }
}
