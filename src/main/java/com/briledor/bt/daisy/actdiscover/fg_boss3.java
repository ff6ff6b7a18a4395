/*
 * Shows one person's header (name, position, avatar) above a three-column image grid, filled from
 * a form-posted "lifeapi" request and trimmed by a "dellifeapi" request. onCreateView wires the
 * views, the pull-up listener and both popups, then fetches; each reply is parsed on the OkHttp
 * thread into row maps, and those rows are merged into data_img on the UI thread, which the
 * Adapter then renders. A tap passes every row to lifeDetailActivity as parallel string lists, and
 * a long press opens a delete confirmation only when the server's "isself" flag is "0". The host
 * activity must be a bossActivity, because it supplies bangzhu_type, bangzhu_id and
 * startresultactivity.
 */
package com.briledor.bt.daisy.actdiscover;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.briledor.bt.daisy.BtApplication;
import com.briledor.bt.daisy.R;
import com.briledor.bt.daisy.cache.cache_oneimg;
import com.briledor.bt.daisy.util.screenUtil;
import com.briledor.bt.daisy.widget.CircleImageView;
import com.briledor.bt.daisy.widget.MyGridView;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every request and click handler casts getActivity() to bossActivity and BtApplication, so the
 * fragment only works inside a bossActivity whose application is a BtApplication.
 */
public class fg_boss3 extends Fragment {


    private View view;
    private CircleImageView boss3_tuoxiang;
    private TextView boss3_name;
    private TextView boss3_position;
    private MyGridView boss3_gridview;
    private ProgressBar boss3_pro;
    private PullToRefreshScrollView boss3_refreshview;


    private DisplayMetrics dm;
    private int screenwidth;
    /**
     * One map per grid cell, keyed life_id, life_image, life_time, bangzhu_life_zannum,
     * bangzhu_life_describe, iszan, life_state and zanimagearr (an ArrayList of user image paths);
     * it is replaced or changed only inside UI-thread runnables, so the adapter never sees it
     * mid-update.
     */
    private List<Map> data_img = new ArrayList<>();
    /**
     * Row count of the last reply's "life" array, written on the network thread and read on the UI
     * thread to decide whether page steps back.
     */
    private int listcount = 0;
    /**
     * Page number posted with each list request; reply handlers step it back by one on failure or
     * on an empty reply.
     */
    private int page = 1;
    private Adapter adapter;

    private PopupWindow pop_progress;

    private screenUtil screenuUtil;
    private RelativeLayout boss3_lay;
    private PopupWindow pop_delete;
    private TextView pop_delete_text;
    private TextView pop_delete_ok;
    private TextView pop_delete_cancel;
    /**
     * Starts as "1" and is overwritten by each list reply; only the value "0" lets a long press
     * open the delete popup.
     */
    private String isself = "1";
    /**
     * Grid position captured by the long press and used when the delete is confirmed, since the
     * popup's OK button has no position of its own.
     */
    private int nowposition;
    private String  bangzhurealname;
    private String  bangzhuposition;
    private String bangzhuimage;
    File tempFile;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fg_boss3, container, false);
        boss3_tuoxiang=(CircleImageView)view.findViewById(R.id.boss3_tuoxiang);
        boss3_name=(TextView)view.findViewById(R.id.boss3_name);
        boss3_position=(TextView)view.findViewById(R.id.boss3_position);
        boss3_gridview=(MyGridView)view.findViewById(R.id.boss3_gridview);
        boss3_pro=(ProgressBar)view.findViewById(R.id.boss3_pro);
        boss3_refreshview=(PullToRefreshScrollView)view.findViewById(R.id.boss3_refreshview);
        boss3_lay=(RelativeLayout)view.findViewById(R.id.boss3_lay);

        // The raw screen width in pixels drives both the column width and each cell's image size
        // in the adapter.
        dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenwidth = dm.widthPixels;

        adapter = new Adapter(getActivity());
        boss3_gridview.setAdapter(adapter);
        // Three columns share the width, e.g. 1080 pixels gives 360 per column.
        boss3_gridview.setColumnWidth(screenwidth / 3);



        screenuUtil=new screenUtil();
        // Flattens every row, not just the tapped one, so the detail screen can page through all
        // loaded items starting at "position".
        boss3_gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if(((bossActivity)getActivity()).bangzhu_type.equals("big")){

                }
                Intent ii=new Intent(getActivity(),lifeDetailActivity.class);
                ArrayList<String> lifeidarr=new ArrayList<>();
                ArrayList<String> lifeimgarr=new ArrayList<>();
                ArrayList<String> lifetimearr=new ArrayList<>();
                ArrayList<String> lifezannumarr=new ArrayList<>();
                ArrayList<String> lifedescribearr=new ArrayList<>();
                ArrayList<String> lifeiszanarr=new ArrayList<>();
                ArrayList<String> zanimagearr=new ArrayList<String>();
                // Seven lists are filled in step, so index i in each refers to the same row.
                for(int i=0;i<data_img.size();i++){
                    lifeidarr.add(data_img.get(i).get("life_id").toString());
                    lifeimgarr.add(data_img.get(i).get("life_image").toString());
                    lifetimearr.add(data_img.get(i).get("life_time").toString());
                    lifezannumarr.add(data_img.get(i).get("bangzhu_life_zannum").toString());
                    lifedescribearr.add(data_img.get(i).get("bangzhu_life_describe").toString());
                    lifeiszanarr.add(data_img.get(i).get("iszan").toString());
                    // Joins one row's liker images with commas, e.g. ["a.jpg","b.jpg"] becomes
                    // "a.jpg,b.jpg", and a row with no likers adds "" so the list keeps one entry
                    // per row.
                    String s="";
                    for(int j=0;j<((ArrayList<String>)data_img.get(i).get("zanimagearr")).size();j++){
                        if(s.equals("")){
                            s=((ArrayList<String>)data_img.get(i).get("zanimagearr")).get(j);
                        }else {
                            s=s+","+((ArrayList<String>)data_img.get(i).get("zanimagearr")).get(j);
                        }
                    }
                    zanimagearr.add(s);
                }

                ii.putStringArrayListExtra("id",lifeidarr);
                ii.putStringArrayListExtra("image",lifeimgarr);
                ii.putStringArrayListExtra("lifetime",lifetimearr);
                ii.putStringArrayListExtra("zannum",lifezannumarr);
                ii.putStringArrayListExtra("describe",lifedescribearr);
                ii.putStringArrayListExtra("iszan",lifeiszanarr);
                // Passes on the last server value, so before the first reply arrives it is still
                // "1".
                ii.putExtra("isself",isself);
                ii.putExtra("position",position);
                ii.putExtra("bangzhuid",((bossActivity)getActivity()).bangzhu_id);
                ii.putExtra("name",bangzhurealname);
                ii.putExtra("zanimagearr",zanimagearr);
                ((bossActivity)getActivity()).startresultactivity(ii,998);

                getActivity().overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
            }
        });



        // Long press is honoured only for the "0" flag; nowposition must be set before the popup
        // shows, because the OK button reads it later.
        boss3_gridview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                if(isself!=null){
                    if(isself.equals("0")){
                        nowposition=position;
                        pop_delete.showAtLocation(boss3_lay, Gravity.BOTTOM, 0,0);
                        pop_delete.update();
                        // The background is dimmed here and restored to full alpha by either popup
                        // button or by the delete reply.
                        screenuUtil.backgroundAlpha(getActivity(), 0.7f);
                    }
                }
                // Returning true consumes the long press, so the item click listener does not also
                // fire for the same touch.
                return true;
            }
        });



        // The first proxy sets labels for the pull-from-start header and the second for the
        // pull-from-end footer.
        final ILoadingLayout startLabels1 = boss3_refreshview.getLoadingLayoutProxy(true, false);
        startLabels1.setPullLabel("下拉刷新...");// 刚下拉时，显示的提示
        startLabels1.setRefreshingLabel("正在载入...");// 刷新时
        startLabels1.setReleaseLabel("放开刷新...");// 下拉达到一定距离时，显示的提示
        final ILoadingLayout endLabels1 = boss3_refreshview.getLoadingLayoutProxy(false, true);
        endLabels1.setPullLabel("上拉刷新...");// 刚上拉时，显示的提示
        endLabels1.setRefreshingLabel("正在载入...");// 刷新时
        endLabels1.setReleaseLabel("放开刷新...");// 上拉达到一定距离时，显示的提示
        String lasttime = DateUtils.formatDateTime(getActivity().getApplicationContext(), System.currentTimeMillis(),
                DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE
                        | DateUtils.FORMAT_ABBREV_ALL);
        boss3_refreshview.getLoadingLayoutProxy().setLastUpdatedLabel("最后更新" + lasttime);
        // Only pulling from the end triggers a refresh, so of the two listener methods only
        // onPullUpToRefresh is called.
        boss3_refreshview.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        boss3_refreshview.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ScrollView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView) {

            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView) {
                // Each pull-up bumps page and fires a list request; the reply or failure handler
                // ends the refresh animation with onRefreshComplete.
                page++;
                get_lifeapi();
            }

        });

        // Both popups must exist before a long press or a delete confirmation can show them.
        initpop();
        initpop_delete();

        // The first fetch starts as the view is created, so the grid is empty until its reply
        // lands.
        get_lifeapi();

        return view;
    }
    /**
     * Public entry for callers outside the fragment to restart the list from page 1.
     */
    public void reload(){
        page=1;
        get_lifeapi();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
    /**
     * Full-screen popup shown while a delete request is running; it is dismissed by either delete
     * callback.
     */
    private void initpop(){
        View vv=View.inflate(getActivity(),R.layout.pop_progress,null);
        pop_progress=new PopupWindow(vv);
        pop_progress.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        pop_progress.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
    }



    /**
     * Posts bangzhuid, type, page and a show value, then parses the reply into rows off the UI
     * thread and hands them to a UI runnable that merges them into data_img and fills the header
     * views.
     */
    private void get_lifeapi() {
        String typeFlag = "0";
        // bangzhu_type "big" maps to "1" and anything else to "0"; the parser below reads
        // differently prefixed JSON keys for each.
        if (((bossActivity) getActivity()).bangzhu_type.equals("big")) {
            typeFlag = "1";
        }else{
            typeFlag = "0";
        }
        page=1;
        // A final copy is needed so the anonymous callback can read the type when it parses the
        // reply.
        final String type = typeFlag;

        OkHttpClient c = ((BtApplication) getActivity().getApplication().getApplicationContext()).getclient();
        String url = ((BtApplication) getActivity().getApplication().getApplicationContext()).URL + "/home/Leader/lifeapi/";
        RequestBody body;

        body = new FormEncodingBuilder()
                .add("bangzhuid", ((bossActivity) getActivity()).bangzhu_id)
                .add("show", "99999")
                .add("type", type + "")
                .add("page", page + "")
                .build();

        c.newCall(new Request.Builder()
                .url(url)
                .post(body)
                .build()).enqueue(new Callback() {
            // These callback fields hold the current row's values while parsing and are
            // overwritten on each loop pass.
            int codestate;
            String state,msg,angzhu_life_time,bangzhu_life_image,bangzhu_life_state,bangzhu_small_bigimage,bangzhu_small_story,count;
            String bangzhu_life_id="",bangzhu_life_zannum="",bangzhu_life_describe="";
            JSONArray list;

            @Override
            public void onFailure(Request request, IOException e) {
                // A null activity means the fragment has detached, and the failure is dropped
                // without touching any view.
                final Activity a = getActivity();
                if (a != null) {
                    a.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Runs on the UI thread so page and the refresh view change together;
                            // onRefreshComplete stops the pull animation.
                            page--;
                            boss3_refreshview.onRefreshComplete();
                            boss3_pro.setVisibility(View.GONE);
                            screenUtil screen = new screenUtil();
                            screen.showAlert("网络不给力", true, a);
                        }
                    });
                }
            }

            @Override
            public void onResponse(Response response) throws IOException {
                JSONObject js;

                try {
                    Log.e("response", response.toString());
                    // body().string() reads the whole reply; a body that is not a JSON object
                    // throws JSONException and lands in the catch below.
                    js = new JSONObject(response.body().string());
                    Log.e("js", js.toString());
                    // Rows are built in a local list on the network thread and only merged into
                    // data_img inside the UI runnable.
                    final List<Map> rows = new ArrayList<>();

                            // isself, count and the three header strings are required keys; any
                            // one missing throws JSONException and skips the whole update.
                            isself=js.getString("isself");
                            count=js.getString("count");
                            try{
                                // A missing or non-array "life" key is treated as zero rows rather
                                // than an error, so the header still updates.
                                list=js.getJSONArray("life");
                                listcount=list.length();
                            }catch (Exception ex){
                                listcount=0;
                            }

                            bangzhurealname=js.getString("bangzhu_realname");
                            bangzhuposition=js.getString("bangzhu_position");
                            bangzhuimage=js.getString("bangzhu_image");

                            for(int i=0;i<listcount;i++){
                                ArrayList<String> zanimagearr=new ArrayList<String>();
                                // type is always "0" or "1", so one branch always runs, e.g. type
                                // "1" reads bangzhu_big_life_id where "0" would read
                                // bangzhu_small_life_id.
                                if(type.equals("1")) {
                                    bangzhu_life_id = list.getJSONObject(i).getString("bangzhu_big_life_id");
                                    bangzhu_life_image = list.getJSONObject(i).getString("bangzhu_big_life_image");
                                    angzhu_life_time = list.getJSONObject(i).getString("bangzhu_big_life_time");
                                    bangzhu_life_zannum = list.getJSONObject(i).getString("bangzhu_big_life_zannum");
                                    bangzhu_life_describe = list.getJSONObject(i).getString("bangzhu_big_life_describe");
                                }else if(type.equals("0")){
                                    bangzhu_life_id = list.getJSONObject(i).getString("bangzhu_small_life_id");
                                    bangzhu_life_image = list.getJSONObject(i).getString("bangzhu_small_life_image");
                                    angzhu_life_time = list.getJSONObject(i).getString("bangzhu_small_life_time");
                                    bangzhu_life_zannum = list.getJSONObject(i).getString("bangzhu_small_life_zannum");
                                    bangzhu_life_describe = list.getJSONObject(i).getString("bangzhu_small_life_describe");
                                }

                                // Each row must carry a "zanimage" array of objects with
                                // "user_image"; one bad row throws and discards the whole page.
                                JSONArray zanimage=list.getJSONObject(i).getJSONArray("zanimage");
                                for(int zi=0;zi<zanimage.length();zi++){
                                    zanimagearr.add(zanimage.getJSONObject(zi).getString("user_image"));
                                }

                                Map map = new HashMap();
                                map.put("life_id",bangzhu_life_id);
                                map.put("life_image",bangzhu_life_image);
                                map.put("life_time",angzhu_life_time);
                                map.put("bangzhu_life_zannum",bangzhu_life_zannum);
                                map.put("bangzhu_life_describe",bangzhu_life_describe);
                                map.put("iszan",list.getJSONObject(i).getString("iszan"));
                                map.put("life_state",bangzhu_life_state);
                                map.put("zanimagearr",zanimagearr);
                                rows.add(map);

                            }


                    // Re-read after parsing because the fragment may have detached while the reply
                    // was in flight.
                    final Activity a = getActivity();
                    if (a != null) {
                        a.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // On page 1 the list is replaced by a fresh one; on later pages
                                // the new rows are appended to the ones already shown.
                                if (page == 1) {
                                    data_img = new ArrayList<>();
                                }
                                data_img.addAll(rows);
                                boss3_refreshview.onRefreshComplete();
                                boss3_pro.setVisibility(View.GONE);
                                adapter.notifyDataSetChanged();
                                // An empty reply steps page back, e.g. page 2 with no rows returns
                                // page to 1.
                                if(listcount==0){
                                    page--;
                                }

                                // Each header update has its own catch so a failure in one, such
                                // as the avatar load, leaves the others applied.
                                try{
                                    boss3_name.setText(bangzhurealname);
                                }catch (Exception ex){}
                                try{
                                    boss3_position.setText(bangzhuposition);
                                }catch (Exception ex){}
                                try {
                                    new cache_oneimg(boss3_tuoxiang, a)
                                            .execute(((BtApplication)a.getApplicationContext()).URL +
                                                    "/" + bangzhuimage);
                                }catch (Exception ex){}
                            }
                        });

                    }
                } catch (JSONException e) {
                    // This decrement runs on the network thread, before the UI runnable below is
                    // posted.
                    page--;
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                boss3_pro.setVisibility(View.GONE);
                                boss3_refreshview.onRefreshComplete();

                            }
                        });
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Deletes the row at position on the server and, only when the reply's state is "00000",
     * removes the same index from data_img.
     */
    private void get_dellifeapi(final int position) {


        OkHttpClient c = ((BtApplication) getActivity().getApplication().getApplicationContext()).getclient();
        String url = ((BtApplication) getActivity().getApplication().getApplicationContext()).URL + "/home/Leader/dellifeapi/";
        RequestBody body;

        // The id is read when the request is built, so the row at this position is the one sent
        // even if the list changes while waiting.
        body = new FormEncodingBuilder()
                .add("lifeid", data_img.get(position).get("life_id").toString())
                .build();

        c.newCall(new Request.Builder()
                .url(url)
                .post(body)
                .build()).enqueue(new Callback() {
            // state and msg are fields so the UI runnable can read what the network thread parsed.
            int codestate;
            String state,msg,angzhu_big_life_time,bangzhu_big_life_image,bangzhu_big_life_state,bangzhu_small_bigimage,bangzhu_small_story,count;
            String bangzhu_big_life_id="";

            JSONArray list;

            @Override
            public void onFailure(Request request, IOException e) {
                final Activity a = getActivity();
                if (a != null) {
                    a.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Every outcome dismisses the progress popup and restores the
                            // background alpha dimmed by the delete flow.
                            pop_progress.dismiss();
                            screenuUtil.backgroundAlpha(a, 1f);
                            screenUtil screen = new screenUtil();
                            screen.showAlert("网络不给力", true, a);
                        }
                    });
                }
            }

            @Override
            public void onResponse(Response response) throws IOException {
                JSONObject js;

                try {
                    Log.e("response", response.toString());
                    js = new JSONObject(response.body().string());
                    Log.e("js", js.toString());

                    state=js.getString("state");
                    // msg is read only on a non-success state, and that is the only case where the
                    // runnable shows it.
                    if(!state.equals("00000")){
                        msg=js.getString("msg");
                    }






                    final Activity a = getActivity();
                    if (a != null) {
                        a.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                pop_progress.dismiss();
                                screenuUtil.backgroundAlpha(a, 1f);
                                // Removal uses the position captured at confirm time, so a list
                                // reloaded between confirm and reply can lose a different row.
                                if(state.equals("00000")){
                                    data_img.remove(position);
                                    adapter.notifyDataSetChanged();
                                }else{
                                    screenuUtil.showAlert(msg, true, a);
                                }

                            }
                        });
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Not the reply expected (an error page, or no state): as on failure.
                    onFailure(response.request(), null);
                }
            }
        });
    }

    /**
     * Bottom sheet with OK and Cancel; being focusable, it takes touch and key input while shown.
     */
    private void initpop_delete(){
        View vvv=View.inflate(getActivity(),R.layout.pop_delete,null);
        pop_delete=new PopupWindow(vvv);
        pop_delete.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        pop_delete.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        pop_delete.setFocusable(true);
        pop_delete_text=(TextView)vvv.findViewById(R.id.pop_delete_text);
        pop_delete_ok=(TextView)vvv.findViewById(R.id.pop_delete_ok);
        pop_delete_cancel=(TextView)vvv.findViewById(R.id.pop_delete_cancel);
        pop_delete_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel undoes the dimming applied by the long press and closes the sheet without
                // any request.
                screenuUtil.backgroundAlpha(getActivity(), 1f);
                pop_delete.dismiss();

            }
        });
        pop_delete_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The request is only enqueued here; its reply handler runs on the UI thread after
                // this click returns, so the progress popup is already up when that handler
                // dismisses it.
                get_dellifeapi(nowposition);
                pop_progress.showAtLocation(boss3_lay, Gravity.CENTER, 0, 0);
                pop_progress.update();
                screenuUtil.backgroundAlpha(getActivity(), 0.7f);
                pop_delete.dismiss();
            }
        });


    }


    /**
     * Any result for request 998, whatever its resultCode, refetches the list so changes made on
     * the detail screen show up.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode==998){
            get_lifeapi();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }



    /**
     * Binds data_img rows to square image cells; getItem and getItemId return placeholders, so
     * callers read data_img by position directly.
     */
    class Adapter extends BaseAdapter {
        private LayoutInflater mInflater;


        public Adapter(Context context) {
            this.mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return data_img.size();

        }

        @Override
        public Object getItem(int arg0) {
            return null;
        }

        @Override
        public long getItemId(int arg0) {
            return 0;
        }

        /**
         * Reuses the recycled cell and its ViewHolder when one is passed in, inflating a new cell
         * only when convertView is null.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.adapter_boss3, null);
                holder.img = (ImageView) convertView.findViewById(R.id.adapter_boss3_img);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Cells are square: the width is the column width less 20 dp converted to pixels, e.g.
            // 360 minus that margin on a 1080-pixel screen, and the height copies it.
            ViewGroup.LayoutParams lp = holder.img.getLayoutParams();
            lp.width = screenwidth / 3 - screenuUtil.dip2px(getActivity(), 20f);
            lp.height = lp.width;
            holder.img.setLayoutParams(lp);

            // Each bind starts a fresh image load from the server base URL plus the row's
            // life_image path, including binds of recycled cells.
            new cache_oneimg(holder.img,
                    getActivity())
                    .execute(((BtApplication)getActivity().
                            getApplicationContext()).URL + "/" + data_img.get(position).get("life_image"));
            return convertView;
        }

        private final class ViewHolder {
            public ImageView img;
        }
    }








}
