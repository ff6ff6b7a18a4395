/*
 * Shows a paged list of help requests fetched from the server's beghelplistapi endpoint in a
 * pull-to-refresh list, and opens a request's detail screen when a row is tapped. onCreateView
 * wires up the list, its labels and its listeners, then loads the first page. Each pull either
 * resets page to 1 or advances it, and get_beghelplistapi posts that page number. The OkHttp
 * callback parses the reply off the UI thread and hands the rows to the UI thread, which puts them
 * in data and refreshes Adapter, which draws each row straight from data. The page counter is
 * stepped back when a request fails, when the reply cannot be parsed, or when a page comes back
 * empty.
 */
package com.briledor.bt.daisy.actrenren;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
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
import com.briledor.bt.daisy.actdiscover.addBTActivity;
import com.briledor.bt.daisy.cache.cache_oneimg;
import com.briledor.bt.daisy.util.screenUtil;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class fg_r2 extends Fragment{


    private View view;

    private PullToRefreshListView r2_listview;
    private Adapter adapter;
    /**
     * Rows shown by Adapter, one map per help request, keyed by the JSON field names. It is only
     * changed on the UI thread, and a page-1 reply assigns a new list here rather than clearing
     * the old one.
     */
    private List<Map<String ,String>> data=new ArrayList<>();
    /**
     * Page number sent with the next request, starting at 1. It is incremented before a pull-up
     * request and decremented when that request yields nothing. For example, a pull-up from 2 asks
     * for page 3, and an empty or failed reply puts it back to 2.
     */
    int page =1;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fg_r2,container,false);

        r2_listview = (PullToRefreshListView) view.findViewById(R.id.r2_listview);
        view.findViewById(R.id.r2_help_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), addBTActivity.class).putExtra("from", "fg_r2"));
                getActivity().overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
            }
        });
        adapter = new Adapter(getActivity());

        // Labels for the top (pull-down) indicator; the next block sets the bottom (pull-up) one.
        ILoadingLayout startLabels1
                = r2_listview.getLoadingLayoutProxy(true, false);
        startLabels1.setPullLabel("下拉刷新...");
        startLabels1.setRefreshingLabel("正在载入...");
        startLabels1.setReleaseLabel("放开刷新...");

        ILoadingLayout endLabels1
                = r2_listview.getLoadingLayoutProxy(false, true);
        endLabels1.setPullLabel("上拉刷新...");
        endLabels1.setRefreshingLabel("正在载入...");
        endLabels1.setReleaseLabel("放开刷新...");
        // The last-updated text is formatted once, when the view is created, and later loads do
        // not change it.
        String lasttime = DateUtils.formatDateTime(getActivity().getApplicationContext(),System.currentTimeMillis(),DateUtils.FORMAT_SHOW_TIME|DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_ABBREV_ALL);

        r2_listview.getLoadingLayoutProxy().setLastUpdatedLabel("最后更新"+lasttime);

        // BOTH lets both gestures fire, reaching the page reset and the next-page handlers below.
        r2_listview.setMode(PullToRefreshBase.Mode.BOTH);
        r2_listview.setAdapter(adapter);
        r2_listview.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // A pull-down restarts at page 1. The reply then replaces the whole list on the UI
                // thread.
                page=1;
                get_beghelplistapi();

            }
            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Advance before the call so the request asks for the next page; the callback
                // undoes this on failure or on an empty page.
                page++;
                get_beghelplistapi();

            }
        });
        r2_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent i = new Intent(getActivity(),questionActivity.class);
                // The click position is one ahead of the data index, so tapping position 1 passes
                // the request_help_id of data.get(0).
                i.putExtra("id",data.get(position-1).get("request_help_id"));
                getActivity().startActivity(i);
                getActivity().overridePendingTransition(R.anim.zoomin,R.anim.zoomout);
            }
        });
        // The initial load goes out with page 1, so the page==1 branch in the callback replaces
        // data with the first page.
        get_beghelplistapi();
        return view;
    }


    /**
     * Posts the current page with show=10 to the beghelplistapi endpoint on the application's
     * shared OkHttpClient and returns at once; the result arrives in the enqueued Callback. page
     * is read while the body is built, so callers must set it before calling.
     */
    private void get_beghelplistapi(){
        OkHttpClient client =((BtApplication)getActivity().getApplication().getApplicationContext()).getclient();
        String url =((BtApplication)getActivity().getApplication().getApplicationContext()).URL+"/home/Index/beghelplistapi";
        RequestBody body = new FormEncodingBuilder().add("page",String.valueOf(page)).add("show","10").build();
        Request r = new Request.Builder().url(url).post(body).build();
        client.newCall(r).enqueue(new Callback() {
            // Scratch fields for parsed values. Each row's values are copied into a fresh map
            // before the next iteration overwrites them.
            int codestate;
            String islogin;
            String count;
            String request_help_id;String request_help_uid;String request_help_title;String request_help_content;
            String user_image;
            @Override
            public void onFailure(Request request, IOException e) {
                // Undo the increment made before this request. A failed pull-down leaves page at
                // 0, so the next pull-up asks for page 1.
                page--;
                // OkHttp calls back on a background thread, and the fragment may have detached by
                // then. UI work is therefore posted to the UI thread, and only while getActivity()
                // is non-null; the runnable uses the activity seen here.
                final Activity a = getActivity();
                if (a!=null) {
                    a.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        new screenUtil().showAlert("网络不给力", true, a);
                                                        r2_listview.onRefreshComplete();
                                                    }
                                                }
                    );
                }

            }

            @Override
            public void onResponse(Response response) throws IOException {
                try {
                    // Any missing key makes getString or getJSONArray throw JSONException. That
                    // lands in the catch below, so a partial reply adds no rows.
                    final JSONObject js = new JSONObject(response.body().string());
                    Log.e("js",js.toString());
                    count = js.getString("count");
                    final JSONArray helplist = js.getJSONArray("helplist");
                    final List<Map<String,String>> rows = new ArrayList<Map<String,String>>();
                    for (int i=0;i<helplist.length();i++){
                        request_help_id = helplist.getJSONObject(i).getString("request_help_id");
                        request_help_uid = helplist.getJSONObject(i).getString("request_help_uid");
                        request_help_title = helplist.getJSONObject(i).getString("request_help_title");
                        request_help_content = helplist.getJSONObject(i).getString("request_help_content");
                        user_image = helplist.getJSONObject(i).getString("user_image");
                        Map<String,String> map=new HashMap<String, String>();
                        map.put("request_help_id",request_help_id);map.put("request_help_uid",request_help_uid);map.put("request_help_title",request_help_title);map.put("request_help_content",request_help_content);map.put("user_image",user_image);
                        // Rows are collected on the callback thread and added to the list on the
                        // UI thread, where the list is told to redraw.
                        rows.add(map);
                    }
                    if (getActivity()!=null){
                        getActivity().runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            // Assigning a new list instead of clearing keeps
                                                            // only the fresh first page. Adapter reads the data
                                                            // field on every call, so it sees the new list after
                                                            // notifyDataSetChanged.
                                                            if (page==1){
                                                                data=new ArrayList<Map<String, String>>();
                                                            }
                                                            data.addAll(rows);
                                                            adapter.notifyDataSetChanged();
                                                            r2_listview.onRefreshComplete();
                                                            // An empty page means there is nothing more to load
                                                            if (helplist.length()==0){
                                                                // For example, page 4 returning nothing sets page
                                                                // back to 3, so the next pull-up asks for page 4
                                                                // again.
                                                                page--;

                                                            }
                                                        }
                                                    }
                        );
                    }
                } catch (JSONException e) {
                    // An unparsable reply steps the page back and closes the indicator, the same
                    // way as a network failure.
                    page--;
                    if (getActivity()!=null){
                        getActivity().runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            r2_listview.onRefreshComplete();
                                                        }
                                                    }
                        );
                    }
                    e.printStackTrace();
                }
            }
        });
    }


    /**
     * Draws data rows with the adapter_r2 layout. getCount follows data.size(), while getItem and
     * getItemId return null and 0, so rows are read from data by position.
     */
    class Adapter extends BaseAdapter {
        private LayoutInflater mInflater;
        public Adapter(Context context){
            this.mInflater = LayoutInflater.from(context);
        }
        @Override
        public int getCount() {
            return data.size();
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
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            ViewHolder holder = null;
            // A row is inflated only when no recycled view is passed in. Its child views are
            // cached in a ViewHolder stored as the tag, so recycled rows skip findViewById.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.adapter_r2, null);
                holder.content = (TextView) convertView.findViewById(R.id.adapter_r2_content);
                holder.title = (TextView) convertView.findViewById(R.id.adapter_r2_title);
                holder.img = (ImageView) convertView.findViewById(R.id.adapter_r2_img);
                convertView.setTag(holder);
            }else {
                holder = (ViewHolder)convertView.getTag();
            }
            holder.content.setText(data.get(i).get("request_help_content"));
            holder.title.setText(data.get(i).get("request_help_title"));
            // An empty user_image shows the bundled test drawable. Otherwise the image path is
            // appended to the server URL after a slash and handed to cache_oneimg along with this
            // row's ImageView.
            if (data.get(i).get("user_image").equals("")){
                holder.img.setImageResource(R.drawable.test);
            }else{

                cache_oneimg cache_oneimg = new cache_oneimg(holder.img, getActivity());
                cache_oneimg.execute(((BtApplication)getActivity().getApplication().getApplicationContext()).URL+"/"+data.get(i).get("user_image"));
            }
            return convertView;
        }
        private final class ViewHolder {
            public TextView type;
            public ImageView bg;
            public TextView content;
            public ImageView img;
            public TextView title;
        }
    }
}
