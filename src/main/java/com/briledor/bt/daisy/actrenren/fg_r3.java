/*
 * Shows bangpai entries fetched page by page from the bangpaiapi endpoint, appending a new page
 * each time the user pulls up at the end of the list, and opens bossListActivity for a tapped
 * row's bangpai_tag. onCreateView sets up the list and loads page 1. Each pull-up increments page
 * and calls get_bangpaiapi, whose OkHttp callback parses the reply off the UI thread and appends
 * the rows to data on the UI thread. Adapter draws every row from data, which only grows and is
 * never reset while the fragment lives.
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

public class fg_r3 extends Fragment{
    private View view;

    private PullToRefreshListView r3_list;
    private Adapter adapter;
    /**
     * Rows shown by Adapter, one map per bangpai entry, keyed by the JSON field names; rows are
     * appended only on the UI thread.
     */
    private List<Map<String ,String>> data=new ArrayList<>();
    /**
     * Page sent with the next request, starting at 1. For example, a pull-up from 1 asks for page
     * 2, and an empty reply or a failure puts it back to 1.
     */
    int page =1;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fg_r3,container,false);
        r3_list = (PullToRefreshListView)view.findViewById(R.id.r3_list);
        adapter = new Adapter(getActivity());
        r3_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Intent intent =new Intent(getActivity(),bossListActivity.class);
                // The click position is one ahead of the data index, so position 1 passes the
                // bangpai_tag of data.get(0).
                intent.putExtra("tag",data.get(i-1).get("bangpai_tag"));
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.zoomin,R.anim.zoomout);
            }
        });
        ILoadingLayout startLabels1
                = r3_list.getLoadingLayoutProxy(true, false);
        startLabels1.setPullLabel("下拉刷新...");
        startLabels1.setRefreshingLabel("正在载入...");
        startLabels1.setReleaseLabel("放开刷新...");

        ILoadingLayout endLabels1
                = r3_list.getLoadingLayoutProxy(false, true);
        endLabels1.setPullLabel("上拉刷新...");
        endLabels1.setRefreshingLabel("正在载入...");
        endLabels1.setReleaseLabel("放开刷新...");
        String lasttime = DateUtils.formatDateTime(getActivity().getApplicationContext(),System.currentTimeMillis(),DateUtils.FORMAT_SHOW_TIME|DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_ABBREV_ALL);

        r3_list.getLoadingLayoutProxy().setLastUpdatedLabel("最后更新"+lasttime);

        // Only the end of the list can be pulled, so the list only pages forward, and pages
        // already loaded are never requested again.
        r3_list.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        r3_list.setAdapter(adapter);
        r3_list.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
            }
            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                page++;
                get_bangpaiapi();
            }
        });
        // Initial load of page 1. data starts empty, so these rows simply become the list.
        get_bangpaiapi();
        return view;
    }

    /**
     * Posts the current page with show=10 to the bangpaiapi endpoint on the application's shared
     * OkHttpClient and returns at once. page is read here, so callers update it first.
     */
    private void get_bangpaiapi(){
        OkHttpClient client =((BtApplication)getActivity().getApplication().getApplicationContext()).getclient();
        String url =((BtApplication)getActivity().getApplication().getApplicationContext()).URL+"/home/Index/bangpaiapi";
        RequestBody body = new FormEncodingBuilder().add("page",String.valueOf(page)).add("show","10").build();
        Request r = new Request.Builder().url(url).post(body).build();
        client.newCall(r).enqueue(new Callback() {
            // Scratch fields for parsed values. Each row's values are copied into its own map
            // before the next iteration overwrites them.
            int codestate;
            String islogin;
            String count;
            String bangpai_id;String bangpai_tag;String bangpai_image;String bangpai_order;
            String user_image;

            @Override
            public void onFailure(Request request, IOException e) {
                // Undo the pull-up increment so the same page is requested again on the next pull.
                page--;
                // The callback runs on an OkHttp background thread and the fragment may have
                // detached, so the alert and indicator are posted to the UI thread only while
                // attached; the runnable uses the activity seen here.
                final Activity a = getActivity();
                if (a!=null) {
                    a.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        new screenUtil().showAlert("网络不给力", true, a);
                                                        r3_list.onRefreshComplete();

                                                    }
                                                }
                    );
                }


            }

            @Override
            public void onResponse(Response response) throws IOException {
                try {
                    // A missing "count", "bangpailist" or row key throws JSONException. Rows
                    // parsed before the bad entry are dropped.
                    final JSONObject js = new JSONObject(response.body().string());
                    Log.e("js",js.toString());
                    count = js.getString("count");
                    final JSONArray bangpailist = js.getJSONArray("bangpailist");
                    final List<Map<String,String>> rows = new ArrayList<Map<String,String>>();
                    for (int i=0;i<bangpailist.length();i++){
                        bangpai_id = bangpailist.getJSONObject(i).getString("bangpai_id");
                        bangpai_tag = bangpailist.getJSONObject(i).getString("bangpai_tag");
                        bangpai_image = bangpailist.getJSONObject(i).getString("bangpai_image");
                        bangpai_order = bangpailist.getJSONObject(i).getString("bangpai_order");
                        Map<String,String> map=new HashMap<String, String>();
                                        map.put("bangpai_id",bangpai_id);map.put("bangpai_tag",bangpai_tag);map.put("bangpai_image",bangpai_image);map.put("bangpai_order",bangpai_order);
                                        rows.add(map);
                    }
                    if (getActivity()!=null){
                        getActivity().runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            // Rows are appended whatever the page size. An empty
                                                            // page adds nothing, and only a non-empty page
                                                            // triggers notifyDataSetChanged.
                                                            data.addAll(rows);
                                                            r3_list.onRefreshComplete();
                                                            // An empty page means there is nothing more to load
                                                            if (bangpailist.length()>0){
                                                                adapter.notifyDataSetChanged();
                                                            }else {
                                                                // For example, page 3 returning nothing goes back to
                                                                // 2, so the next pull-up asks for page 3 again.
                                                                page--;
                                                            }
                                                        }
                                                    }
                        );
                    }
                } catch (JSONException e) {
                    // The page step-back and the stack trace sit inside this check, so a parse
                    // failure after the fragment detaches leaves page advanced.
                    if (getActivity()!=null) {
                        getActivity().runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {

                                                            r3_list.onRefreshComplete();
                                                        }
                                                    }
                        );
                        page--;

                        e.printStackTrace();
                    }
                }
            }
        });
    }
    /**
     * Draws data rows with the adapter_r3 layout. getCount follows data.size(), while getItem and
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
                convertView = mInflater.inflate(R.layout.adapter_r3, null);
                holder.title = (TextView) convertView.findViewById(R.id.adapter_r3_text);
                holder.img = (ImageView) convertView.findViewById(R.id.adapter_r3_img);
                convertView.setTag(holder);
            }else {
                holder = (ViewHolder)convertView.getTag();
            }
            holder.title.setText(data.get(i).get("bangpai_tag"));
            // Every row starts a cache_oneimg load of the server URL, a slash and bangpai_image
            // into this row's ImageView. The URL is taken from the activity's application context,
            // cast to BtApplication.
            cache_oneimg cache_oneimg = new cache_oneimg(holder.img, getActivity());
            cache_oneimg.execute(((BtApplication) getActivity().getApplicationContext()).URL + "/" + data.get(i).get("bangpai_image"));

            return convertView;
        }
        private final class ViewHolder {
            public TextView type;
            public ImageView bg;
            public TextView count;
            public ImageView img;
            public TextView title;
        }
    }


}
