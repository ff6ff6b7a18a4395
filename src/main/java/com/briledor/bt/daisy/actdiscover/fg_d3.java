/*
 * Shows a paged, pull-to-refresh list of invitations loaded by POST from the server, opens a
 * detail screen for a tapped row, and lets the user toggle a favourite mark on each row.
 * onCreateView sets up the list and its refresh listener, then requests the first page.
 * get_invitelistapi parses the reply into string maps and, on the UI thread, replaces or extends
 * data_boss, which the inner Adapter reads for its count and rows. Tapping a row's heart calls
 * get_delcollectapi or get_collectbangzhuapi, chosen by the row's "isfavor" value; on success,
 * each changes the icon and the stored flag. The page counter is shared by the refresh listener
 * and the callbacks: pull-down resets it to 1, pull-up raises it, and a failed request, an empty
 * page or a parse error steps it back.
 */
package com.briledor.bt.daisy.actdiscover;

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
import com.briledor.bt.daisy.loginActivity;
import com.briledor.bt.daisy.util.screenUtil;
import com.squareup.okhttp.Callback;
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

public class fg_d3 extends Fragment {
    private View view;

    /**
     * One map of strings per invitation row, in list order. In the shown code it changes only
     * inside runOnUiThread blocks, and the adapter and click handlers index into it directly.
     */
    private List<Map<String,String>> data_boss=new ArrayList<Map<String,String>>();
    private PullToRefreshListView fg_d3_list;

    private Adapter adapter;

    /**
     * Formats each row's invite_time for the description line, in the device's default time zone.
     */
    SimpleDateFormat sdf = new SimpleDateFormat( "yyyy-MM-dd HH:mm" );
    /**
     * 1-based page number posted to the server; page 1 means the reply replaces the list instead
     * of being appended.
     */
    int page=1;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,  Bundle savedInstanceState) {
        // attachToRoot is false because the fragment returns the view and the framework attaches
        // it.
        view= inflater.inflate(R.layout.fg_d3,
                container, false);

        fg_d3_list=(PullToRefreshListView)view.findViewById(R.id.fg_d3_list);
        adapter=new Adapter(getActivity());
        fg_d3_list.setAdapter(adapter);
        fg_d3_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent i=new Intent(getActivity(), invationDetailActivity.class);
                // The list's click position is one ahead of data_boss, so a click at position 1
                // reads row 0.
                i.putExtra("id",data_boss.get(position-1).get("invite_id"));
                // The extra is put under the key "isfaovr", so the receiving activity must read
                // that exact key to get the flag.
                i.putExtra("isfaovr",data_boss.get(position-1).get("isfavor"));
                startActivity(i);

                getActivity().overridePendingTransition(R.anim.zoomin,R.anim.zoomout);

            }
        });

        // The (true, false) proxy covers only the pull-down header; the (false, true) proxy below
        // covers only the pull-up footer.
        final ILoadingLayout startLabels1 = fg_d3_list.getLoadingLayoutProxy(
                true, false);
        startLabels1.setPullLabel("下拉刷新...");// 刚下拉时，显示的提示
        startLabels1.setRefreshingLabel("正在载入...");// 刷新时
        startLabels1.setReleaseLabel("放开刷新...");// 下来达到一定距离时，显示的提示

        final ILoadingLayout endLabels1 = fg_d3_list.getLoadingLayoutProxy(false, true);
        endLabels1.setPullLabel("上拉刷新...");// 刚上拉时，显示的提示
        endLabels1.setRefreshingLabel("正在载入...");// 刷新时
        endLabels1.setReleaseLabel("放开刷新...");// 上拉达到一定距离时，显示的提示

        // The last-updated text is built once, when the view is created; no other shown code
        // updates it.
        String lasttime=DateUtils.formatDateTime(getActivity().getApplicationContext(), System.currentTimeMillis(),
                DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
        fg_d3_list.getLoadingLayoutProxy().setLastUpdatedLabel("最后更新"+lasttime);

        // BOTH enables pull-down and pull-up, so both callbacks of the listener below can fire.
        fg_d3_list.setMode(PullToRefreshBase.Mode.BOTH);

        fg_d3_list.setAdapter(adapter);

        fg_d3_list.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Resetting to 1 makes the response handler clear the list before adding the new
                // rows.
                page=1;
                get_invitelistapi();

            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // The page is raised before the request is sent; onFailure, an empty reply or a
                // parse error lowers it again.
                page++;
                get_invitelistapi();
            }
        });
        //请求网络
        get_invitelistapi();

        return view;
    }

    /**
     * Reads data_boss directly. getItem returns null and getItemId returns 0, so any code that
     * needs a row's data uses data_boss, not these methods.
     */
    class Adapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public Adapter(Context context) {
            this.mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return data_boss.size();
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
        public View getView(final int position,  View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // A holder is built only when a row view is first inflated and is kept as its tag;
            // recycled views reuse it and skip the findViewById calls.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.adapter_d3, null);
                holder.name=(TextView)convertView.findViewById(R.id.adapter_d3_name);
                holder.title=(TextView)convertView.findViewById(R.id.adapter_d3_position);
                holder.des=(TextView)convertView.findViewById(R.id.adapter_d3_dec);
                holder.huodong=(TextView)convertView.findViewById(R.id.adapter_d3_huodong);
                holder.like=(ImageView)convertView.findViewById(R.id.adapter_d3_like);
                holder.img=(ImageView)convertView.findViewById(R.id.adapter_d3_img);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Unlike the row-click listener, getView receives the data index itself, so position
            // is used without shifting.
            holder.name.setText(data_boss.get(position).get("user_realname"));
            holder.title.setText(data_boss.get(position).get("user_position"));
            holder.huodong.setText(data_boss.get(position).get("invite_title"));
            //我请客 AA
            String cost="";
            // An invite_cost of "0" reads as treating the guest and "1" as AA; any other value
            // leaves the cost text empty, which leaves a double space in the description.
            if(data_boss.get(position).get("invite_cost").equals("0")){
                cost="我请客";
            }else if(data_boss.get(position).get("invite_cost").equals("1")){
                cost="AA";
            }
            //限女生 限男生 不限
            String object="";
            // The map key is spelled invite_gengder, matching what the parser stores. "0" means
            // women only, "1" men only, and any other value means either gender.
            if(data_boss.get(position).get("invite_gengder").equals("0")){
                object="仅限女士";
            }else if(data_boss.get(position).get("invite_gengder").equals("1")){
                object="仅限男士";
            }else{
                object="男女不限";
            }
            String renshu="";
            // Only "0" means a single person; every other value reads as no limit.
            if(data_boss.get(position).get("invite_num").equals("0")){
                renshu="仅限一人";
            }else{
                renshu="人数不限";
            }
            // invite_time is read as seconds and scaled by 1000 for Date, so "90" becomes 90000
            // ms. A non-numeric value throws NumberFormatException here.
            holder.des.setText(
                    sdf.format(new Date(Long.parseLong(data_boss.get(position).get("invite_time"))*1000))+" "
                    +cost+" "
                    +object+" "+renshu

            );
            // A new loader is created and started on every bind, using the base URL from the
            // application plus "/" and the row's user_image path.
            cache_oneimg c = new cache_oneimg(holder.img,getActivity());
            c.execute(((BtApplication) getActivity().getApplicationContext()).URL+"/"+data_boss.get(position).get("user_image"));
            // "0" means favourited, which shows the solid heart; any other value shows the
            // outline.
            if(data_boss.get(position).get("isfavor").equals("0")){
                holder.like.setImageDrawable(getResources().getDrawable(R.drawable.like_yes_solid));
            }else{
                holder.like.setImageDrawable(getResources().getDrawable(R.drawable.like_yes));
            }
            // The row index is stored on the icon as text and read back on click, so a recycled
            // icon reports the row it was most recently bound to.
            holder.like.setTag(""+position);
            holder.like.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position=Integer.parseInt(v.getTag().toString());
                    // A favourited row sends the remove call; any other state sends the add call.
                    if(data_boss.get(position).get("isfavor").equals("0")){
                        get_delcollectapi(position, (ImageView) v);
                    }else{
                        get_collectbangzhuapi(position, (ImageView) v);
                    }
                }
            });
            return convertView;
        }

        /**
         * Holds the views found for an inflated row so that later binds can reuse them.
         */
        private final class ViewHolder {
            public TextView name;
            public TextView count;
            public TextView title;
            public TextView des;
            public TextView type;
            public TextView huodong;//活动名
            public ImageView img;
            public ImageView like;
        }
    }
    //获取邀请列表
    private void get_invitelistapi() {
        // Uses getActivity() without a null check, so it must run while the fragment is attached;
        // the client and base URL come from the application object.
        OkHttpClient c = ((BtApplication) getActivity().getApplication().getApplicationContext()).getclient();
        String url = ((BtApplication) getActivity().getApplication().getApplicationContext()).URL + "/home/Index/invitelistapi";
        // Asks for the current page with 10 rows per page.
        RequestBody body = new FormEncodingBuilder().add("page", String.valueOf(page)).add("show", "10").build();
        Request request=new Request.Builder().url(url).post(body).build();

        // OkHttp runs these callbacks off the main thread, so every change to the list or its
        // views is posted with runOnUiThread.
        c.newCall(request).enqueue(new Callback() {
            // These fields hold the values of the row being parsed and are overwritten on each
            // loop pass; the row's map is what keeps them.
            String count,islogin,invite_id,invite_uid,invite_num, invite_gengder,invite_cost,invite_time,invite_location,invite_title,invite_sendtime,user_image,user_realname,user_position,isfavor;
            int codestate;

            @Override
            public void onFailure(Request request, IOException e) {
                // Undoes the page step so the next pull asks for the same page again.
                page--;
                final Activity a=getActivity();
                // A detached fragment has no activity; then neither the alert nor
                // onRefreshComplete runs.
                if(a!=null){
                    a.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new screenUtil().showAlert("网络不给力",true,a);
                            fg_d3_list.onRefreshComplete();
                        }
                    });
                }
            }

            @Override
            public void onResponse(Response response) throws IOException {
                try {
                    // A malformed body throws JSONException, caught below; an IOException from
                    // reading the body propagates out of onResponse.
                    JSONObject js=new JSONObject(response.body().string());
                    Log.e("js",js.toString());
                    final List<Map<String,String>> rows=new ArrayList<Map<String,String>>();
                    count=js.getString("count");
                    // getString throws JSONException for a missing key, so one absent field
                    // discards the whole page.
                    islogin=js.getString("islogin");

                    // Declared final so the UI runnable can check its length for the end-of-data
                    // case.
                    final JSONArray list=js.getJSONArray("invitelist");
                    for(int i=0;i<list.length();i++){
                        invite_id=list.getJSONObject(i).getString("invite_id");
                        invite_uid=list.getJSONObject(i).getString("invite_uid");
                        invite_num=list.getJSONObject(i).getString("invite_num");
                        // The JSON key invite_gender is stored under invite_gengder, the key the
                        // adapter reads.
                        invite_gengder=list.getJSONObject(i).getString("invite_gender");
                        invite_cost=list.getJSONObject(i).getString("invite_cost");
                        invite_time=list.getJSONObject(i).getString("invite_time");
                        invite_location=list.getJSONObject(i).getString("invite_location");
                        invite_title=list.getJSONObject(i).getString("invite_title");
                        invite_sendtime=list.getJSONObject(i).getString("invite_sendtime");
                        user_image=list.getJSONObject(i).getString("user_image");
                        user_realname=list.getJSONObject(i).getString("user_realname");
                        user_position=list.getJSONObject(i).getString("user_position");
                        // When islogin is "0", every row gets "1", so each heart shows the outline
                        // and a tap goes to get_collectbangzhuapi.
                        if(islogin.equals("0")){
                            isfavor="1";//未登录，直接视为未收藏
                        }else{
                            isfavor=list.getJSONObject(i).getString("isfavor");
                        }
                        // Each row gets its own map, so changing one row's isfavor affects no
                        // other row.
                        Map<String,String> map=new HashMap<String, String>();
                        map.put("invite_id",invite_id);
                        map.put("invite_uid",invite_uid);
                        map.put("invite_num",invite_num);
                        map.put("invite_gengder",invite_gengder);
                        map.put("invite_cost",invite_cost);
                        map.put("invite_time",invite_time);
                        map.put("invite_location",invite_location);

                        map.put("invite_title",invite_title);

                        map.put("invite_sendtime",invite_sendtime);
                        map.put("user_image",user_image);
                        map.put("user_realname",user_realname);
                        map.put("user_position",user_position);
                        map.put("isfavor", isfavor);
                        map.put("bangzhuid", list.getJSONObject(i).getString("bangzhuid"));
                        // The server's type is lowered by one before it is stored, so "2" is kept
                        // as "1", and that stored value is posted unchanged as "type" by both
                        // favourite calls. A non-numeric type throws NumberFormatException, which
                        // the JSONException handler does not catch.
                        map.put("type", "" + (Integer.parseInt(list.getJSONObject(i).getString("type")) - 1));
                        rows.add(map);
                    }

                    // The rows are fully built on the network thread and handed over in one step,
                    // so the list never shows a partly parsed page.
                    if(getActivity()!=null){
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The first page replaces the list and later pages are appended.
                                // This must happen before the rows are added.
                                if(page==1){
                                    // removeAll with the list itself as the argument removes every
                                    // element.
                                    data_boss.removeAll(data_boss);
                                }
                                data_boss.addAll(rows);
                                // Tells the list to re-read getCount and rebind the visible rows.
                                adapter.notifyDataSetChanged();
                                fg_d3_list.onRefreshComplete();
                                // An empty page means the end of the data. page is stepped back so
                                // the next pull-up asks for the same page again.
                                if(list.length()==0){
                                    // For example, if page 3 comes back empty, page returns to 2,
                                    // and the next pull-up raises it to 3 and asks again.
                                    page--;
                                }
                            }
                        });
                    }
                } catch (final JSONException e) {
                    if(getActivity()!=null) {
                        // After a parse failure, a later pull-up asks for the same page again.
                        // Stepped back before the list is released, so no new pull can race it.
                        page--;
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                fg_d3_list.onRefreshComplete();
                            }
                        });

                        e.printStackTrace();
                    }
                }
            }
        });
    }

    //收藏
    private void get_collectbangzhuapi(final int position,final ImageView v) {
        // position is a data_boss index, and the request posts that row's bangzhuid and stored
        // type. The adapter calls this for rows whose isfavor is not "0".
        OkHttpClient c = ((BtApplication) getActivity().getApplication().getApplicationContext()).getclient();
        String url = ((BtApplication) getActivity().getApplication().getApplicationContext()).URL + "/home/Leader/collectbangzhuapi";
        RequestBody body = new FormEncodingBuilder().add("bangzhuid", data_boss.get(position).get("bangzhuid")).add("type", data_boss.get(position).get("type")).build();

        Request request=new Request.Builder().url(url).post(body).build();
        c.newCall(request).enqueue(new Callback() {
            int codestate;
            String msg;
            // state starts empty, so if parsing fails, neither the "00000" nor the "20000" branch
            // matches.
            String state = "";

            @Override
            public void onFailure(Request request, IOException e) {
                final Activity a=getActivity();
                if(a==null){
                    return;
                }
                a.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new screenUtil().showAlert("网络不给力",true,a);
                    }
                });
            }

            @Override
            public void onResponse(Response response) throws IOException {
                try {
                    Log.e("response",response.toString());
                    JSONObject js = new JSONObject(response.body().string());
                    Log.e("js", js.toString());
                    state=js.getString("state");
                    // msg is read only for non-success states; the last branch below shows it.
                    if(!state.equals("00000")) {
                        msg = js.getString("msg");

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // This runs even after a JSONException. state then stays "" and the final else
                // branch runs. Once the screen is left there is no activity, and nothing is shown.
                final Activity a=getActivity();
                if(a==null){
                    return;
                }
                a.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // "00000" marks success, "20000" leads to the login screen, and any other
                        // state shows the server's message.
                        if(state.equals("00000")){
                            v.setImageDrawable(a.getResources().getDrawable(R.drawable.like_yes_solid));
                            // Setting "0" makes the next tap on this heart send the remove call. v
                            // is the icon whose tag holds this same position.
                            data_boss.get(position).put("isfavor", "0");
                        }else if(state.equals("20000")){
                            //未登录，跳转至登录页面

                            a.startActivity(new Intent(a, loginActivity.class));
                            a.overridePendingTransition(R.anim.zoomin,R.anim.zoomout);
                        }else{
                            new screenUtil().showAlert(msg, true, a);
                        }
                    }
                });
            }
        });
    }

    //取消收藏
    private void get_delcollectapi(final int position, final ImageView v) {
        // Mirrors get_collectbangzhuapi with the remove endpoint and the opposite result: success
        // shows the outline heart and stores "1".
        OkHttpClient c = ((BtApplication) getActivity().getApplicationContext()).getclient();
        String url = ((BtApplication) getActivity().getApplicationContext()).URL + "/home/Leader/delcollectapi";
        RequestBody body = new FormEncodingBuilder().add("bangzhuid", data_boss.get(position).get("bangzhuid")).add("type", data_boss.get(position).get("type")).build();

        Request request=new Request.Builder().url(url).post(body).build();
        c.newCall(request).enqueue(new Callback() {
            int codestate;
            String msg;
            String state = "";

            @Override
            public void onFailure(Request request, IOException e) {
                final Activity a=getActivity();
                if(a==null){
                    return;
                }
                a.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new screenUtil().showAlert("网络不给力",true,a);
                    }
                });
            }

            @Override
            public void onResponse(Response response) throws IOException {
                try {
                    Log.e("response",response.toString());
                    JSONObject js = new JSONObject(response.body().string());
                    Log.e("js", js.toString());
                    state=js.getString("state");
                    // As in the add call, msg is kept only when the state is not success.
                    if(!state.equals("00000")) {
                        msg = js.getString("msg");

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // A JSONException leaves state empty, so the final branch runs; with a detached
                // fragment nothing is shown.
                final Activity a=getActivity();
                if(a==null){
                    return;
                }
                a.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(state.equals("00000")){
                            v.setImageDrawable(a.getResources().getDrawable(R.drawable.like_yes));
                            // Setting "1" makes the next tap on this heart send the add call
                            // again.
                            data_boss.get(position).put("isfavor", "1");
                        }else if(state.equals("20000")){
                            //未登录，跳转至登录页面

                            a.startActivity(new Intent(a, loginActivity.class));
                            a.overridePendingTransition(R.anim.zoomin,R.anim.zoomout);
                        }else{
                            new screenUtil().showAlert(msg, true, a);
                        }
                    }
                });

            }
        });
    }
}
