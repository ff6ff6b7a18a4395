/*
 * Shows a paged list of small group leaders that loads more rows on pull-up, and lets the user
 * favorite or unfavorite each row. onCreateView sets up the list, its labels and click handlers,
 * then loads page 1 with get_bangpaidetailapi. Each pull-up raises page and calls it again; its
 * OkHttp callback parses rows off the main thread and appends them to data_small on the UI thread.
 * data_small is the one store that the adapter, the row click handler and both favorite calls
 * index by row. A heart tap shows pop_progress, then a favorite call posts the change and, on
 * success, flips that row's isfavor and redraws.
 */
package com.briledor.bt.daisy.actrenren;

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
import com.briledor.bt.daisy.actdiscover.bossActivity;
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

/*小组长*/
public class fg_bosslist2 extends Fragment {
    private View view;
    private Adapter2 adapter2;
    private PullToRefreshListView boss_list2;
    private RelativeLayout bosslist2_lay;
    private PopupWindow pop_progress;
    /**
     * This instance serves the backgroundAlpha calls in likeclick and the favorite callbacks,
     * while every alert creates its own screenUtil.
     */
    private screenUtil screenUtil = new screenUtil();

    /**
     * Rows are kept in server order and appended page by page, each map holding the
     * bangzhu_small_* fields, user_image and isfavor. isfavor is "0" when the leader is favorited
     * and "1" when not, as the collect and delete callbacks set it. The list is only changed on
     * the UI thread.
     */
    private List<Map<String,String>> data_small = new ArrayList<>();
    /**
     * Last page requested, starting at 1. It is raised before each load and lowered when the load
     * fails, can't be parsed or returns no rows, so the next pull retries the same number: if page
     * 3 is empty, page drops back to 2 and the next pull asks for 3 again.
     */
    int page = 1;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fg_bosslist2 , container, false);
        boss_list2 = (PullToRefreshListView)view.findViewById(R.id.boss_list2);
        bosslist2_lay = (RelativeLayout)view.findViewById(R.id.bosslist2_lay);
        adapter2 = new Adapter2(getActivity());
        boss_list2.setAdapter(adapter2);
        boss_list2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent i = new Intent(getActivity(),bossActivity.class);
                // Click positions here run one ahead of data_small indices, so position 1 reads
                // row 0. The favorite calls instead get plain data_small indices from the heart's
                // tag.
                i.putExtra("bangzhu_id",data_small.get(position-1).get("bangzhu_small_id"));
                i.putExtra("bangzhu_type", "small");
                i.putExtra("bangzhu_name", data_small.get(position - 1).get("bangzhu_small_realname"));
                i.putExtra("isfavor", data_small.get(position - 1).get("isfavor"));
                startActivity(i);
                getActivity().overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
            }
        });

        // getLoadingLayoutProxy(true, false) addresses only the header loading view and (false,
        // true) only the footer, so each end gets its own label texts.
        ILoadingLayout headerLabels = boss_list2.getLoadingLayoutProxy(true, false);
        headerLabels.setPullLabel("下拉刷新...");// 刚下拉时，显示的提示
        headerLabels.setRefreshingLabel("正在载入...");// 刷新时
        headerLabels.setReleaseLabel("放开刷新...");// 下来达到一定距离时，显示的提示

        ILoadingLayout footerLabels = boss_list2.getLoadingLayoutProxy(false, true);
        footerLabels.setPullLabel("上拉刷新...");
        footerLabels.setRefreshingLabel("正在载入...");
        footerLabels.setReleaseLabel("放开刷新...");

        String lasttime = DateUtils.formatDateTime(getActivity().getApplicationContext(), System.currentTimeMillis(),
                DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
        // The no-argument proxy covers both ends, so both show the same last-updated text, taken
        // once when the view is built and not refreshed by later loads.
        boss_list2.getLoadingLayoutProxy().setLastUpdatedLabel("最后更新" + lasttime);
        // Only pulling from the end starts a refresh, which is why onPullDownToRefresh is empty
        // and each pull-up loads the next page.
        boss_list2.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        boss_list2.setAdapter(adapter2);
        boss_list2.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {

            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // page is raised before the call so the request asks for the next page; the
                // callback lowers it again if nothing usable comes back.
                page++;
                get_bangpaidetailapi();
            }
        });
        // The popup must exist before any heart tap, since likeclick shows it and the favorite
        // callbacks dismiss it.
        initpop();
        get_bangpaidetailapi();
        return  view;
    }
    /*初始化pop*/
    private void initpop(){
        // The popup is built once at full-screen size and not shown here; likeclick centers it
        // over bosslist2_lay.
        View popView = View.inflate(getActivity() , R.layout.pop_progress , null);
        pop_progress = new PopupWindow(popView);
        pop_progress.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        pop_progress.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
    }

    /*底部接口*/
    private void get_bangpaidetailapi(){
        // Client and base URL come from the BtApplication instance, and the host activity must be
        // a bossListActivity, whose tag field is sent as a filter.
        OkHttpClient client = ((BtApplication)getActivity().getApplication().getApplicationContext()).getclient();
        String url = ((BtApplication)getActivity().getApplication().getApplicationContext()).URL+"/home/Index/bangpaidetailapi";
        RequestBody body = new FormEncodingBuilder()
                .add("page", String.valueOf(page))
                .add("type","0")
                .add("tag",((bossListActivity)getActivity()).tag)
                .build();
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();
        // enqueue runs the callback on an OkHttp worker thread, so every list and adapter change
        // below is posted back with runOnUiThread.
        client.newCall(request).enqueue(new Callback() {
            String bangzhu_small_id;
            String bangzhu_small_realname;
            String bangzhu_small_collectnum;
            String bangzhu_small_tag;
            String bangzhu_small_position;
            String user_image;
            String count;
            String islogin;
            String isfavor;
            int codestate;

            @Override
            public void onFailure(Request request, IOException e) {
                // Undoing the increment makes the next pull ask for the same page;
                // onRefreshComplete is still needed to hide the footer spinner.
                page--;
                final Activity a = getActivity();
                // getActivity() is null once the fragment is detached, and then no UI is touched.
                if(a!=null){
                    a.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new screenUtil().showAlert("网络不给力" , true , a);
                            boss_list2.onRefreshComplete();
                        }
                    });
                }
            }

            @Override
            public void onResponse(Response response) throws IOException {
                try {
                    // Expects an object with count, islogin and a bangzhulist array. A non-JSON
                    // body or any missing key throws JSONException and drops the whole page.
                    JSONObject js = new JSONObject(response.body().string());
                    Log.e("js",js.toString());
                    count = js.getString("count");
                    islogin = js.getString("islogin");
                    /*先取总小组长数据*/
                    final JSONArray smalllifebanglist= js.getJSONArray("bangzhulist");
                    // Rows are built in a local list on the network thread and handed over in one
                    // addAll on the UI thread, so the adapter never sees a half-filled page.
                    final List<Map<String,String>> rows = new ArrayList<Map<String,String>>();
                    for(int i=0;i<smalllifebanglist.length();i++){
                        bangzhu_small_id = smalllifebanglist.getJSONObject(i).getString("bangzhu_small_id");
                        bangzhu_small_realname = smalllifebanglist.getJSONObject(i).getString("bangzhu_small_realname");
                        bangzhu_small_collectnum = smalllifebanglist.getJSONObject(i).getString("bangzhu_small_collectnum");
                        bangzhu_small_tag = smalllifebanglist.getJSONObject(i).getString("bangzhu_small_tag");
                        bangzhu_small_position = smalllifebanglist.getJSONObject(i).getString("bangzhu_small_position");
                        user_image = smalllifebanglist.getJSONObject(i).getString("user_image");
                        /*如果未登陆，默认全部未收藏*/
                        if(islogin.equals("0")){
                            isfavor = "1";
                        }
                        else{
                            isfavor = smalllifebanglist.getJSONObject(i).getString("isfavor");
                        }

                        Map<String,String>map = new HashMap<>();
                        map.put("bangzhu_small_id",bangzhu_small_id);
                        map.put("bangzhu_small_realname",bangzhu_small_realname);
                        map.put("bangzhu_small_collectnum",bangzhu_small_collectnum);
                        map.put("bangzhu_small_tag",bangzhu_small_tag);
                        map.put("bangzhu_small_position",bangzhu_small_position);
                        map.put("user_image",user_image);
                        map.put("isfavor", isfavor);
                        rows.add(map);
                    }
                    if(getActivity()!=null){
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                data_small.addAll(rows);
                                boss_list2.onRefreshComplete();
                                // An empty array means no further pages: nothing is appended, page
                                // steps back, and the adapter is notified only when rows arrived.
                                if(smalllifebanglist.length()>0){
                                    adapter2.notifyDataSetChanged();
                                }
                                else{
                                    page--;
                                }
                            }
                        });
                    }
                } catch (JSONException e) {
                    // A parse failure is handled like a network failure for paging, without an
                    // alert, and the spinner is still cleared.
                    page--;
                    if(getActivity()!=null){
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                boss_list2.onRefreshComplete();
                            }
                        });
                    }
                    e.printStackTrace();
                }
            }
        });
    }
    /*收藏bangzhu*/
    private void get_collectbangzhuapi(final int position){
        // position is a data_small index taken from the heart's tag; that row's leader id is
        // posted with type 0.
        OkHttpClient client = ((BtApplication)getActivity().getApplication().getApplicationContext()).getclient();
        String url = ((BtApplication)getActivity().getApplication().getApplicationContext()).URL+"/home/Leader/collectbangzhuapi";
        RequestBody body = new FormEncodingBuilder()
                .add("bangzhuid",data_small.get(position).get("bangzhu_small_id"))
                .add("type","0")
                .build();
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();
        client.newCall(request).enqueue(new Callback() {
            // state stays empty if parsing fails, so only a parsed "00000" counts as success and
            // anything else takes the alert branch with msg.
            String state = "";
            String msg;
            String user_id;
            String bangzhu_small_position;
            String user_image;
            String user_nickname;
            String isfavor;
            String bangzhu_small_tag;

            int codestate;
            @Override
            public void onFailure(Request request, IOException e) {
                final Activity a = getActivity();
                if(a!=null){
                    a.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            pop_progress.dismiss();
                            screenUtil.backgroundAlpha(a, 1);
                            new screenUtil().showAlert("网络不给力" , true , a);
                        }
                    });
                }
            }

            @Override
            public void onResponse(Response response) throws IOException {

                try {
                    Log.e("response",response.toString());
                    JSONObject js = new JSONObject(response.body().string());
                    Log.e("js",js.toString());
                    state = js.getString("state");
                    // msg is read only for a non-success state; on success it stays unset and is
                    // not used.
                    if(!state.equals("00000")){
                        msg = js.getString("msg");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                final Activity a = getActivity();
                if(a!=null){
                    a.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The progress popup shown by likeclick is dismissed on every outcome:
                            // success, error state or network failure.
                            pop_progress.dismiss();
                            screenUtil.backgroundAlpha(a, 1);
                            if(state.equals("00000")){
                                // Success marks the row favorited ("0") locally without
                                // refetching, so the collect count shown in the row does not
                                // change.
                                data_small.get(position).put("isfavor","0");
                                adapter2.notifyDataSetChanged();
                            }else{
                                new screenUtil().showAlert(msg, true, a);
                            }
                        }
                    });
                }
            }
        });
    }
    /*取消收藏*/
    private void get_delcollectapi(final int postion){
        // Same flow as get_collectbangzhuapi but posts to delcollectapi; postion is the same kind
        // of data_small index.
        OkHttpClient client = ((BtApplication)getActivity().getApplication().getApplicationContext()).getclient();
        String url = ((BtApplication)getActivity().getApplication().getApplicationContext()).URL+"/home/Leader/delcollectapi";
        RequestBody body = new FormEncodingBuilder()
                .add("bangzhuid", data_small.get(postion).get("bangzhu_small_id"))
                .add("type","0")
                .build();
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();
        client.newCall(request).enqueue(new Callback() {
            String state = "";
            String msg;
            String user_id;
            String bangzhu_small_position;
            String user_image;
            String user_nickname;
            String isfavor;
            String bangzhu_small_tag;
            int codestate;
            @Override
            public void onFailure(Request request, IOException e) {
                final Activity a = getActivity();
                if(a!=null){
                    a.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            pop_progress.dismiss();
                            screenUtil.backgroundAlpha(a, 1);
                            new screenUtil().showAlert("网络不给力" , true , a);
                        }
                    });
                }
            }

            @Override
            public void onResponse(Response response) throws IOException {

                try {
                    Log.e("response",response.toString());
                    JSONObject js = new JSONObject(response.body().string());
                    Log.e("js",js.toString());
                    state = js.getString("state");
                    if(!state.equals("00000")){
                        msg = js.getString("msg");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                final Activity a = getActivity();
                if(a!=null){
                    a.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            pop_progress.dismiss();
                            screenUtil.backgroundAlpha(a, 1);
                            if(state.equals("00000")){
                                // Success marks the row not favorited ("1"), so the heart shows
                                // like_yes on redraw.
                                data_small.get(postion).put("isfavor", "1");
                                adapter2.notifyDataSetChanged();
                            }
                            else{
                                new screenUtil().showAlert(msg, true, a);
                            }
                        }
                    });
                }
            }
        });
    }
    /**
     * Rows are read straight from data_small by position. getItem and getItemId return
     * placeholders, so callers must index data_small themselves.
     */
    class Adapter2  extends BaseAdapter {
        private LayoutInflater mInflater;
        likeclick likeclick = new likeclick();
        public Adapter2(Context context) {
            this.mInflater = LayoutInflater.from(context);
        }
        @Override
        public int getCount() {
            return data_small.size();
        }
        @Override
        public Object getItem(int arg0) {
            return null;
        }
        @Override
        public long getItemId(int arg0) {
            return 0;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Holder reuse: each recycled row view is inflated and looked up once, then fetched
            // back from its tag.
            if (convertView == null) {
                holder=new ViewHolder();
                convertView = mInflater.inflate(R.layout.adapter_bosslist_small , null);
                holder.count = (TextView)convertView.findViewById(R.id.adapter_bosslist_count);
                holder.name = (TextView)convertView.findViewById(R.id.adapter_bosslist_name);
                holder.position = (TextView)convertView.findViewById(R.id.adapter_bosslist_position);
                holder.img = (ImageView)convertView.findViewById(R.id.adater_bosslist_img);
                holder.like = (ImageView)convertView.findViewById(R.id.adapter_bosslist_like);
                convertView.setTag(holder);
            }else {
                holder = (ViewHolder)convertView.getTag();
            }
            /*设定头像*/
            new cache_oneimg(holder.img,getActivity()).execute(((BtApplication)getActivity().getApplication().getApplicationContext()).URL+"/"+data_small.get(position).get("user_image"));
            holder.name.setText(data_small.get(position).get("bangzhu_small_realname"));
            holder.position.setText(data_small.get(position).get("bangzhu_small_position"));
            holder.count.setText(data_small.get(position).get("bangzhu_small_collectnum") + "人已收藏");
            // isfavor "1" (not favorited) shows like_yes; any other value shows like_yes_solid.
            if(data_small.get(position).get("isfavor").equals("1")){
                holder.like.setImageDrawable(getResources().getDrawable(R.drawable.like_yes));
            }
            else{
                holder.like.setImageDrawable(getResources().getDrawable(R.drawable.like_yes_solid));
            }
            // The row index is stored on the heart view's tag so the one shared likeclick knows
            // which row was tapped. It is reset on every bind because recycled views move between
            // rows.
            holder.like.setTag(position);
            holder.like.setOnClickListener(likeclick);
            return convertView;
        }
        private final class ViewHolder {
            public ImageView bg;
            public TextView count;
            public TextView name;
            public TextView position;
            public ImageView img;
            public ImageView like;

        }
        /**
         * Shows the progress popup, then picks the request from the row's current isfavor: "0"
         * removes the favorite, and any other value adds it.
         */
        class likeclick implements View.OnClickListener {
            @Override
            public void onClick(View v) {
                pop_progress.showAtLocation(bosslist2_lay, Gravity.CENTER, 0, 0);
                pop_progress.update();
                screenUtil.backgroundAlpha(getActivity(),1);
                if(data_small.get((Integer) v.getTag()).get("isfavor").equals("0")){
                    get_delcollectapi((Integer) v.getTag());
                }
                else{
                    get_collectbangzhuapi((Integer)v.getTag());
                }
            }
        }
    }
}
