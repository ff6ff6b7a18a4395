/*
 * Shows a paged, pull-to-refresh list of entries fetched from the server's lifebangapi endpoint,
 * and lets the user collect or uncollect each entry. onCreateView wires up the list, adapter and
 * refresh listener, builds the progress popup, then loads the first page. get_lifebangapi posts
 * the current page number and, on the UI thread, either replaces data_boss (page 1) or appends to
 * it. Tapping a heart records the row in select_position, shows the popup and calls
 * get_collectbangzhuapi or get_delcollectapi, whose responses flip that row's isfavor value and
 * redraw. All three requests use the application's OkHttp client and post their UI work back with
 * runOnUiThread.
 */
package com.briledor.bt.daisy.actdiscover;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.briledor.bt.daisy.BtApplication;
import com.briledor.bt.daisy.R;
import com.briledor.bt.daisy.cache.cache_oneimg;
import com.briledor.bt.daisy.loginActivity;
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

public class fg_d2 extends Fragment{
    /**
     * Helper instance used only for the backgroundAlpha calls; the alert calls further down create
     * a new screenUtil each time.
     */
    private screenUtil screenUtil = new screenUtil();
    private View view;
    private PopupWindow pop_progress;

    private PullToRefreshListView fg_d2_list;
    private RelativeLayout fg_d2_lay;
    /**
     * Rows backing the adapter, one map per entry keyed by the JSON field names plus isfavor. It
     * is only changed on the UI thread; a page-1 load swaps in a fresh list rather than clearing
     * this one.
     */
    private List<Map<String, String>> data_boss = new ArrayList<Map<String, String>>();
    private Adapter adapter;
    /**
     * Page number sent to lifebangapi. Pull-down sets it to 1 and pull-up adds one. It steps back
     * by one when a load fails or a successful page comes back empty, so the next pull-up asks for
     * the same page again: page 3 empty sets it to 2, and the next pull-up requests 3 again.
     */
    int page = 1;
    /**
     * Index into data_boss of the row whose heart was tapped last. likeclick sets it before a
     * collect request is sent, and the response handler reads it again to update that row. It
     * stays -1 until the first tap.
     */
    int select_position =-1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fg_d2,container,false);
        fg_d2_list=(PullToRefreshListView)view.findViewById(R.id.fg_d2_list);
        fg_d2_lay = (RelativeLayout) view.findViewById(R.id.fg_d2_lay);

        // The adapter has no list of its own; it reads data_boss directly, so a
        // notifyDataSetChanged after changing data_boss is enough to redraw.
        adapter = new Adapter(getActivity());
        fg_d2_list.setAdapter(adapter);
        fg_d2_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The refreshable list reports positions shifted by one relative to data_boss, so
                // tapping position 1 opens entry 0. The extras pass that entry's id, name and
                // isfavor, with the type fixed to "big".
                Intent i = new Intent(getActivity(),bossActivity.class);
                i.putExtra("bangzhu_id", data_boss.get(position-1).get("bangzhu_big_id"));
                i.putExtra("bangzhu_type","big");
                i.putExtra("bangzhu_name",data_boss.get(position-1).get("bangzhu_big_realname"));
                i.putExtra("isfavor",data_boss.get(position-1).get("isfavor"));
                startActivity(i);
                getActivity().overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
            }
        });

        // Labels for the top (pull-down) indicator; the proxy below covers only the bottom end.
        ILoadingLayout startLabels1 = fg_d2_list
                .getLoadingLayoutProxy(true, false);
        startLabels1.setPullLabel("下拉刷新...");// 刚下拉时，显示的提示
        startLabels1.setRefreshingLabel("正在载入...");// 刷新时
        startLabels1.setReleaseLabel("放开刷新...");// 下来达到一定距离时，显示的提示

        ILoadingLayout endLabels1 = fg_d2_list
                .getLoadingLayoutProxy(false, true);
        endLabels1.setPullLabel("上拉刷新...");// 刚上拉时，显示的提示
        endLabels1.setRefreshingLabel("正在载入...");// 刷新时
        endLabels1.setReleaseLabel("放开刷新...");// 上拉达到一定距离时，显示的提示

        // The last-updated text is computed once, when the view is created, and later loads leave
        // it unchanged.
        String lasttime = DateUtils.formatDateTime(getActivity()
                .getApplicationContext(), System.currentTimeMillis(),
                DateUtils.FORMAT_SHOW_TIME
                        | DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
        fg_d2_list.getLoadingLayoutProxy().setLastUpdatedLabel(
                "最后更新" + lasttime);

        // Enables refreshing from both ends: pull-down reloads from page 1, pull-up loads the next
        // page.
        fg_d2_list.setMode(PullToRefreshBase.Mode.BOTH);

        fg_d2_list.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {//下拉页面
                // Resetting to 1 makes the response handler replace data_boss instead of appending
                // to it.
                page = 1;
                //刷新列表api
                get_lifebangapi();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {//上拉
                //刷新列表api
                page++;
                // page is already advanced here; if the request fails or returns nothing, the
                // callbacks undo this increment.
                get_lifebangapi();
            }
        });
        // The popup must exist before any heart can be tapped, because likeclick shows it
        // unconditionally.
        initpop();
        // First load runs with page still at its initial value of 1, so it fills an empty list.
        get_lifebangapi();
        return view;
    }

    /**
     * Binds each data_boss row to an adapter_d1 item view: texts, a remotely loaded background
     * image and a heart toggle that shares one click listener.
     */
    class Adapter extends BaseAdapter {
        private LayoutInflater mInflater;
        likeclick likeclick = new likeclick();

        public Adapter(Context context) {
            this.mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return data_boss.size();
        }

        @Override
        public Object getItem(int i) {
            // getItem and getItemId carry no data; the click handlers index data_boss themselves.
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup viewGroup) {
            ViewHolder holder;
            // Inflated views are reused, and their looked-up children are kept in a ViewHolder
            // tag, so findViewById runs only once per new view.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.adapter_d1, null);
                holder.count = (TextView) convertView.findViewById(R.id.adapter_d1_count);
                holder.type = (TextView) convertView.findViewById(R.id.adapter_d1_type);
                holder.title = (TextView) convertView.findViewById(R.id.adpter_d1_title);
                holder.like = (ImageView) convertView.findViewById(R.id.adpter_d1_like);
                holder.bg = (ImageView) convertView.findViewById(R.id.adapter_d1_bg);
                holder.city = (TextView) convertView.findViewById(R.id.adaper_d1_city);
                holder.name = (TextView) convertView.findViewById(R.id.adpter_d1_name);
                holder.position = (TextView) convertView.findViewById(R.id.adaper_d1_position);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.count.setText(data_boss.get(position).get("bangzhu_big_collectnum")+"人已收藏");
            holder.name.setText(data_boss.get(position).get("bangzhu_big_realname"));
            holder.title.setText(data_boss.get(position).get("bangzhu_big_title"));
            holder.city.setText(data_boss.get(position).get("bangzhu_big_location"));

            holder.position.setText(data_boss.get(position).get("bangzhu_big_position"));

            // A new cache_oneimg is created on every bind, given the row's bg view and the full
            // image URL: the application's base URL, a slash, then the entry's bigimage path.
            cache_oneimg cache_oneimg = new com.briledor.bt.daisy.cache.cache_oneimg(holder.bg, getActivity());
            cache_oneimg.execute(((BtApplication)getActivity().getApplicationContext()).URL+"/"+data_boss.get(position).get("bangzhu_big_bigimage"));

            // In this code, isfavor "1" marks an entry as not collected (hollow heart) and "0" as
            // collected (solid heart); the collect and uncollect handlers below set it the same
            // way.
            if(data_boss.get(position).get("isfavor").equals("1")){
                holder.like.setImageDrawable(getResources().getDrawable(R.drawable.like_no));
            }else {
                holder.like.setImageDrawable(getResources().getDrawable(R.drawable.like_yes_solid));
            }
            // The row index travels on the heart view's tag, because one likeclick instance serves
            // every row.
            holder.like.setTag(position);
            holder.like.setOnClickListener(likeclick);
            return convertView;
        }
        private final class ViewHolder {
            public TextView count;
            public TextView type;
            public TextView name;
            public TextView title;
            public TextView position;
            public TextView city;
            public ImageView like;
            public ImageView bg;
        }
        /**
         * Handles a heart tap: it blocks the screen with the progress popup, records the tapped
         * row and sends whichever request toggles its current state.
         */
        class likeclick implements View.OnClickListener {
            @Override
            public void onClick(View v) {
                pop_progress.showAtLocation(fg_d2_lay, Gravity.CENTER, 0, 0);
                pop_progress.update();
                screenUtil.backgroundAlpha(getActivity(), (float) 1);
                select_position = (Integer) v.getTag();
                // isfavor "0" means already collected, so the tap uncollects it; any other value
                // sends a collect request.
                if(data_boss.get(select_position).get("isfavor").equals("0")){
                    get_delcollectapi();
                }else{
                    get_collectbangzhuapi();
                }
            }
        }
    }

    /**
     * Loads one page of entries for the current page value and merges it into data_boss. A network
     * failure or an unparseable body rolls page back by one. Every path that still has an activity
     * ends the refresh indicator.
     */
    private void get_lifebangapi() {
        Log.e("page=========",page+"");
        OkHttpClient c = ((BtApplication) this.getActivity().getApplication().getApplicationContext()).getclient();
        String url =  ((BtApplication) this.getActivity().getApplication().getApplicationContext()).URL + "/home/Index/lifebangapi";

        // Posts page, show=10 and type=1 as form fields.
        RequestBody body = new FormEncodingBuilder()
                .add("page", String.valueOf(page))
                .add("show", "10")
                .add("type", "1")
                .build();

        Request request = new Request.Builder().url(url)
                .post(body)
                .build();

        // OkHttp runs these callbacks off the UI thread, so the list and the adapter are only
        // touched inside runOnUiThread. Each call gets its own Callback, so the parsed-value
        // fields below are not shared between requests.
        c.newCall(request).enqueue(new Callback() {
            int codestate;
            String msg,state,count,islogin,bangzhu_big_id,bangzhu_big_bigimage,bangzhu_big_collectnum,bangzhu_big_tag,bangzhu_big_realname,bangzhu_big_title,bangzhu_big_position,bangzhu_big_location,isfavor;
            @Override
            public void onFailure(Request request, IOException e) {
                // Undoes the increment made by a pull-up, so the failed page is requested again
                // next time.
                page--;
                // getActivity returns null once the fragment is detached; in that case the UI
                // update is skipped.
                final Activity a=getActivity();
                if(a!=null) {
                    a.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new screenUtil().showAlert("网络不给力",true,a);
                            fg_d2_list.onRefreshComplete();
                        }
                    });
                }
            }

            @Override
            public void onResponse(Response response) throws IOException {
                JSONObject js = null;
                try {
                    // The body string is read once here; the JSON parsing after it throws
                    // JSONException if any field it reads is missing.
                    js = new JSONObject(response.body().string());
                    Log.e("js",js.toString());
                    state = js.getString("state");
                    // msg is only read when state is not the success code "00000", so it stays
                    // null on success.
                    if(!state.equals("00000")){
                        msg = js.getString("msg");
                    }
                    // Rows are collected into a local list on the background thread and only added
                    // to data_boss on the UI thread.
                    final List<Map<String, String>> rows = new ArrayList<Map<String, String>>();

                    count = js.getString("count");
                    islogin = js.getString("islogin");
                    final JSONArray banglist = js.getJSONArray("banglist");
                    for(int i=0;i<banglist.length();i++){

                        bangzhu_big_id =banglist.getJSONObject(i).getString("bangzhu_big_id");
                        bangzhu_big_bigimage = banglist.getJSONObject(i).getString("bangzhu_big_bigimage");
                        bangzhu_big_collectnum = banglist.getJSONObject(i).getString("bangzhu_big_collectnum");
                        bangzhu_big_tag= banglist.getJSONObject(i).getString("bangzhu_big_tag");
                        bangzhu_big_realname = banglist.getJSONObject(i).getString("bangzhu_big_realname");
                        bangzhu_big_title= banglist.getJSONObject(i).getString("bangzhu_big_title");
                        bangzhu_big_position = banglist.getJSONObject(i).getString("bangzhu_big_position");
                        bangzhu_big_location= banglist.getJSONObject(i).getString("bangzhu_big_location");

                        // When the server reports islogin "0", every row is marked "1" (not
                        // collected), whatever the item holds; tapping a heart then sends a
                        // collect request.
                        if(islogin.equals("0")){
                            isfavor="1";
                        }else{
                            isfavor = banglist.getJSONObject(i).getString("isfavor");
                        }

                        Map<String, String> map = new HashMap<String, String>();
                        map.put("bangzhu_big_id", bangzhu_big_id);
                        map.put("bangzhu_big_bigimage", bangzhu_big_bigimage);
                        map.put("bangzhu_big_collectnum", bangzhu_big_collectnum);
                        map.put("bangzhu_big_tag",bangzhu_big_tag);
                        map.put("bangzhu_big_realname", bangzhu_big_realname);
                        map.put("bangzhu_big_title", bangzhu_big_title);
                        map.put("bangzhu_big_position", bangzhu_big_position);
                        map.put("bangzhu_big_location", bangzhu_big_location);
                        map.put("isfavor", isfavor);
                        rows.add(map);
                    }

                    final Activity a=getActivity();
                    if(a!=null) {
                        a.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Page 1 means a fresh load, so the old rows are dropped before
                                // appending. A pull-up on page 2 keeps the first page's rows and
                                // adds the new ones after them.
                                if(page==1){
                                    data_boss = new ArrayList<>();
                                }
                                data_boss.addAll(rows);
                                adapter.notifyDataSetChanged();
                                fg_d2_list.onRefreshComplete();
                                // A successful but empty page rolls page back, so pull-up keeps
                                // asking for the same page instead of skipping ahead; a
                                // non-success state shows the server's msg.
                                if(state.equals("00000")){
                                    if(banglist.length()==0){
                                        page--;
                                    }
                                }else{
                                    new screenUtil().showAlert(msg,true,a);
                                }
                            }
                        });
                    }
                } catch (JSONException e) {
                    // A malformed body is treated like a failed request: the page number is rolled
                    // back and the indicator is cleared. A refusal without the list fields comes
                    // here too, and its msg is shown.
                    page--;
                    e.printStackTrace();
                    final Activity a=getActivity();
                    if(a!=null) {
                        a.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                fg_d2_list.onRefreshComplete();
                                if(msg!=null){
                                    new screenUtil().showAlert(msg,true,a);
                                }
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Sends a collect request for the row at select_position. On success it marks that row as
     * collected ("0"); state "20000" opens the login screen, and any other state shows msg. Every
     * outcome dismisses the popup when an activity is attached.
     */
    private void get_collectbangzhuapi(){
        Log.e("select_position========",select_position+"");
        OkHttpClient c = ((BtApplication) this.getActivity().getApplication().getApplicationContext()).getclient();
        String url =  ((BtApplication) this.getActivity().getApplication().getApplicationContext()).URL + "/home/Leader/collectbangzhuapi";

        RequestBody body = new FormEncodingBuilder()
                .add("bangzhuid", data_boss.get(select_position).get("bangzhu_big_id"))
                .add("type", "1")
                .build();

        Request request = new Request.Builder().url(url)
                .post(body)
                .build();

        c.newCall(request).enqueue(new Callback() {
            int codestate;
            // state starts as "" so that, if the body cannot be parsed, the UI step still runs and
            // falls through to the alert branch.
            String msg, state = "",user_id,user_nickname,user_image,bangzhu_small_tag,bangzhu_small_position,isfavor;
            @Override
            public void onFailure(Request request, IOException e) {
                final Activity a=getActivity();
                if(a!=null) {
                    a.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The popup shown by likeclick is dismissed on failure too; otherwise
                            // it would keep covering the screen.
                            pop_progress.dismiss();
                            screenUtil.backgroundAlpha(a, (float) 1);
                            new screenUtil().showAlert("网络不给力",true,a);
                        }
                    });
                }
            }

            @Override
            public void onResponse(Response response) throws IOException {
                JSONObject js = null;
                try {
                    Log.e("response",response.toString());
                    js = new JSONObject(response.body().string());
                    Log.e("js",js.toString());
                    state = js.getString("state");
                    if(!state.equals("00000")){
                        msg = js.getString("msg");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                final Activity a=getActivity();
                if(a!=null) {
                    a.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            pop_progress.dismiss();
                            screenUtil.backgroundAlpha(a, (float) 1);
                            // Only a "00000" state changes local data. The change is made on the
                            // UI thread to the row recorded when the heart was tapped.
                            if(state.equals("00000")){
                                data_boss.get(select_position).put("isfavor","0");
                                adapter.notifyDataSetChanged();
                            }else if(state.equals("20000")){
                                a.startActivity(new Intent(a,loginActivity.class));
                                a.overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
                            }else{
                                new screenUtil().showAlert(msg,true,a);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Mirror of get_collectbangzhuapi against delcollectapi, with the same state handling. Success
     * sets the row's isfavor back to "1" (not collected), so its heart turns hollow.
     */
    private void get_delcollectapi(){
        Log.e("select_position========",select_position+"");
        OkHttpClient c = ((BtApplication) this.getActivity().getApplication().getApplicationContext()).getclient();
        String url =  ((BtApplication) this.getActivity().getApplication().getApplicationContext()).URL + "/home/Leader/delcollectapi";

        RequestBody body = new FormEncodingBuilder()
                .add("bangzhuid", data_boss.get(select_position).get("bangzhu_big_id"))
                .add("type","1")
                .build();

        Request request = new Request.Builder().url(url)
                .post(body)
                .build();


        c.newCall(request).enqueue(new Callback() {
            int codestate;
            String msg, state = "",user_id,user_nickname,user_image,bangzhu_small_tag,bangzhu_small_position,isfavor;
            @Override
            public void onFailure(Request request, IOException e) {
                final Activity a=getActivity();
                if(a!=null) {
                    a.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            pop_progress.dismiss();
                            screenUtil.backgroundAlpha(a, (float) 1);
                            new screenUtil().showAlert("网络不给力", true, a);
                        }
                    });
                }
            }

            @Override
            public void onResponse(Response response) throws IOException {
                JSONObject js = null;
                try {
                    Log.e("response", response.toString());
                    js = new JSONObject(response.body().string());
                    Log.e("js",js.toString());
                    state = js.getString("state");
                    if(!state.equals("00000")){
                        msg = js.getString("msg");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                final Activity a=getActivity();
                if(a!=null) {
                    a.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            pop_progress.dismiss();
                            screenUtil.backgroundAlpha(a, (float) 1);
                            if(state.equals("00000")){
                                // Setting "1" means the next tap on this heart sends a collect
                                // request again.
                                data_boss.get(select_position).put("isfavor","1");
                                adapter.notifyDataSetChanged();
                            }else if(state.equals("20000")){
                                a.startActivity(new Intent(a,loginActivity.class));
                                a.overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
                            }else{
                                new screenUtil().showAlert(msg,true,a);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Builds the full-screen progress popup once per view creation; likeclick shows it, and each
     * collect or uncollect callback dismisses it.
     */
    private void initpop() {
        View vv = View.inflate(getActivity(), R.layout.pop_progress, null);
        pop_progress = new PopupWindow(vv);
        // FILL_PARENT in both dimensions makes the popup cover the whole window, blocking taps
        // while a toggle request is pending.
        pop_progress.setHeight(ViewGroup.LayoutParams.FILL_PARENT);
        pop_progress.setWidth(ViewGroup.LayoutParams.FILL_PARENT);
    }
}
