/*
 * Shows a pull-to-refresh list of recommended entries under an auto-scrolling image carousel, and
 * lets the user collect or uncollect each entry. onCreateView builds the list, its header and
 * labels, then starts two independent requests: getlb fills the carousel from carouselapi, and
 * get_recommendapi fills data_boss page by page from recommendapi. Replies are parsed on OkHttp's
 * callback thread into local rows. The shared lists data and data_boss are changed only inside
 * runOnUiThread, and only while the fragment still has an activity. A tap on a row's heart shows
 * pop_progress, stores the row index in select_position and calls get_collectbangzhuapi or
 * get_delcollectapi, whose replies flip isfavor, adjust the collect count and dismiss the popup.
 */
package com.briledor.bt.daisy.actdiscover;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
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
import com.briledor.bt.daisy.widget.CircleFlowIndicator;
import com.briledor.bt.daisy.widget.myViewFlow;
import com.squareup.okhttp.RequestBody;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class fg_d1 extends Fragment {

    private View view;
    /**
     * Pull-to-refresh wrapper; the real ListView behind it, from getRefreshableView, carries the
     * carousel header.
     */
    private PullToRefreshListView fg_d1_list;
    /**
     * Root layout that pop_progress is centred on when a heart is tapped.
     */
    private RelativeLayout fg_d1_lay;
    private Adapter adapter_boss;
    /**
     * Full-screen progress popup built by initpop; it must exist before any heart tap, and both
     * collect callbacks dismiss it.
     */
    private PopupWindow pop_progress;
    private com.briledor.bt.daisy.util.screenUtil screenUtil = new com.briledor.bt.daisy.util.screenUtil();
    /**
     * Recommended rows, each a map of string fields from recommendapi plus isfavor; index i here
     * is list position i + 2.
     */
    private List<Map<String, String>> data_boss = new ArrayList<Map<String, String>>();
    /**
     * Carousel rows with keys id, type and img, replaced as a whole by getlb's UI-thread runnable.
     */
    private List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
    private ArrayList<ImageEntity> imageList = new ArrayList<ImageEntity>();
    /**
     * Number of carousel images from the last getlb reply; it sizes the view flow's side buffer
     * and its start position.
     */
    private int imgcount;
    private myViewFlow one_viewflow;
    private CircleFlowIndicator one_viewflowindic;
    private ImageAdapter adapter;

    /**
     * 1-based page sent to recommendapi. Pull-down sets it to 1 and pull-up adds 1 before the
     * request, and an empty or failed reply takes 1 off, so the next pull-up asks for the same
     * page again.
     */
    int page = 1;
    /**
     * Index into data_boss of the last tapped heart, -1 until the first tap; both collect requests
     * and their replies read it.
     */
    int select_position = -1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated once per view creation; the list, the header views and the popup are all looked
        // up or built from here before the method returns.
        view = inflater.inflate(R.layout.fg_d1, container, false);

        fg_d1_list = (PullToRefreshListView) view.findViewById(R.id.fg_d1_list);
        fg_d1_lay = (RelativeLayout) view.findViewById(R.id.fg_d1_lay);
        adapter_boss = new Adapter(getActivity());
        fg_d1_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {

                try {
                    // the list has two header rows before the first item
                    Intent i = new Intent(getActivity(), bossActivity.class);
                    // Tapping one of the header rows (position 0 or 1) gives index -2 or -1, which
                    // throws and is caught below, so nothing opens; position 2 opens data_boss
                    // entry 0.
                    i.putExtra("bangzhu_id", data_boss.get(position - 2).get("bangzhu_big_id"));
                    // Rows in this list always open bossActivity with type "big", the same type
                    // the carousel uses for its type "0" slides.
                    i.putExtra("bangzhu_type", "big");
                    i.putExtra("bangzhu_name", data_boss.get(position - 2).get("bangzhu_big_realname"));
                    i.putExtra("isfavor", data_boss.get(position - 2).get("isfavor"));
                    startActivity(i);
                    getActivity().overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
                } catch (Exception e) {
                }

            }
        });

        // Proxy for the top loading layout only (pull-down); the next proxy covers the bottom one
        // (pull-up).
        ILoadingLayout startLabels = fg_d1_list.getLoadingLayoutProxy(true, false);
        startLabels.setPullLabel("下拉刷新...");// 刚下拉时，显示的提示
        startLabels.setRefreshingLabel("正在载入...");// 刷新时
        startLabels.setReleaseLabel("放开刷新...");// 下拉达到一定距离时，显示的提示

        ILoadingLayout endLabels = fg_d1_list.getLoadingLayoutProxy(false, true);
        endLabels.setPullLabel("上拉刷新...");// 刚上拉时，显示的提示
        endLabels.setRefreshingLabel("正在载入...");// 刷新时
        endLabels.setReleaseLabel("放开刷新...");// 上拉达到一定距离时，显示的提示

        // Computed once, when the view is created, and shown as the last-updated text on both
        // loading layouts.
        String lasttime = DateUtils.formatDateTime(getActivity().getApplicationContext(),
                System.currentTimeMillis(), DateUtils.FORMAT_SHOW_DATE
                        | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_MONTH);
        fg_d1_list.getLoadingLayoutProxy().setLastUpdatedLabel("最后更新" + lasttime);// 最后更新
        // BOTH turns on pull-down and pull-up, so both callbacks of the OnRefreshListener2 below
        // can fire.
        fg_d1_list.setMode(PullToRefreshBase.Mode.BOTH);

        fg_d1_list.setAdapter(adapter_boss);
        fg_d1_list.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Resetting to 1 makes get_recommendapi's reply replace data_boss instead of
                // appending to it.
                page = 1;
                // The carousel is reloaded on every refresh, pull-up included, and its runnable
                // rebuilds the ImageAdapter each time.
                getlb();
                get_recommendapi();

            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // The form body reads page when the request is built, so the increment must come
                // before the call; for example page 2 becomes 3 and page=3 is posted.
                page++;
                getlb();
                get_recommendapi();
            }
        });

        // Must run before the touch listener below, because setheader is what assigns one_viewflow
        // and one_viewflowindic.
        setheader();
        // Returning false lets the view flow still handle every touch. On ACTION_CANCEL the event
        // object is rewritten to ACTION_UP before the view's own onTouchEvent receives it, so the
        // flow sees the gesture end as a lift, not a cancel.
        one_viewflow.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        Log.e("TAG", "ACTION_DOWN.............");
                        break;

                    case MotionEvent.ACTION_UP:
                        Log.e("TAG", "ACTION_UP.............");
                        break;

                    case MotionEvent.ACTION_MOVE:
                        Log.e("TAG", "ACTION_MOVE.............");
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        Log.e("TAG", "ACTION_CANCEL.............");
                        event.setAction(MotionEvent.ACTION_UP);
                        break;
                }
                return false;
            }

        });

        // Both carousel views stay hidden until getlb receives at least one image; an empty reply
        // leaves them hidden.
        one_viewflowindic.setVisibility(View.GONE);
        one_viewflow.setVisibility(View.GONE);
        // Both requests start together and finish in either order, since each touches only its own
        // list in its UI-thread runnable.
        getlb();
        get_recommendapi();
        // Runs synchronously on the UI thread before the view is returned, so pop_progress exists
        // before any heart can be tapped.
        initpop();
        return view;
    }

    /**
     * Inflates the carousel header and adds it to the inner ListView, which becomes the second
     * header row counted by the item click handler.
     */
    private void setheader() {
        View vv = LayoutInflater.from(getActivity()).inflate(R.layout.header_d1, null);
        one_viewflow = (myViewFlow) vv.findViewById(R.id.one_viewflow);
        one_viewflowindic = (CircleFlowIndicator) vv.findViewById(R.id.one_viewflowindic);
        AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
        vv.setLayoutParams(layoutParams);
        ListView lv = fg_d1_list.getRefreshableView();
        lv.addHeaderView(vv);
        adapter_boss.notifyDataSetChanged();
    }

    /**
     * Binds each data_boss row to an adapter_d1 view. Rows are read straight from data_boss by
     * position, not through getItem.
     */
    class Adapter extends BaseAdapter {
        /**
         * One listener instance is shared by every row; the row index travels in the heart view's
         * tag.
         */
        likeclick likeclick=new likeclick();
        private LayoutInflater mInflater;

        public Adapter(Context context)

        {
            this.mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // Reads the field on each call, so after get_recommendapi swaps in a new list on page
            // 1, notifyDataSetChanged picks up the new size.
            return data_boss.size();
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
            // A recycled view keeps its ViewHolder in its tag, so findViewById runs only when a
            // row view is first inflated.
            if (convertView == null) {

                holder = new ViewHolder();

                convertView = mInflater.inflate(R.layout.adapter_d1, null);
                holder.count = (TextView) convertView.findViewById(R.id.adapter_d1_count);
                holder.type = (TextView) convertView.findViewById(R.id.adapter_d1_type);
                holder.title = (TextView) convertView.findViewById(R.id.adpter_d1_title);
                holder.like = (ImageView) convertView.findViewById(R.id.adpter_d1_like);
                holder.bg = (ImageView) convertView.findViewById(R.id.adapter_d1_bg);
                holder.name = (TextView) convertView.findViewById(R.id.adpter_d1_name);
                holder.city = (TextView) convertView.findViewById(R.id.adaper_d1_city);
                holder.position = (TextView) convertView.findViewById(R.id.adaper_d1_position);
                convertView.setTag(holder);
            } else {

                holder = (ViewHolder) convertView.getTag();
            }

            holder.name.setText(data_boss.get(position).get("bangzhu_big_realname"));
            holder.city.setText(data_boss.get(position).get("bangzhu_big_location"));
            holder.position.setText(data_boss.get(position).get("bangzhu_big_position"));

            holder.title.setText(data_boss.get(position).get("bangzhu_big_title"));
            holder.count.setText(data_boss.get(position).get("bangzhu_big_collectnum") + "人已收藏");
            // A new cache_oneimg starts for each bind, with the base URL, a "/" and the row's
            // image path; for path "a.jpg" the address is URL + "/a.jpg".
            new cache_oneimg(holder.bg, getActivity()).execute(
                    ((BtApplication) getActivity().getApplication().getApplicationContext()).URL
                            + "/" + data_boss.get(position).get("bangzhu_big_bigimage"));
            // isfavor "1" shows the like_no drawable and any other value shows like_yes_solid.
            // Every row from get_recommendapi has isfavor set, and it is "1" when the reply says
            // the user is not logged in.
            if (data_boss.get(position).get("isfavor").equals("1"))// 未喜欢
            {
                holder.like.setImageDrawable(getResources().getDrawable(R.drawable.like_no));
            } else {
                holder.like.setImageDrawable(getResources().getDrawable(R.drawable.like_yes_solid));
            }
            // The tag is reset on every bind, because a recycled view may now show a different
            // row.
            holder.like.setTag(position);
            holder.like.setOnClickListener(likeclick);
            return convertView;
        }

        class likeclick implements View.OnClickListener {

            @Override
            public void onClick(View v) {
                // The popup is shown first and stays up until the chosen request's callback
                // dismisses it on the UI thread.
                pop_progress.showAtLocation(fg_d1_lay, Gravity.CENTER, 0, 0);
                pop_progress.update();
                screenUtil.backgroundAlpha(getActivity(), 1f);
                // Stored in the shared field so the request method and its reply both use this
                // row.
                select_position = (Integer) v.getTag();
                // isfavor "0" sends a delete and anything else sends a collect, so a successful
                // reply flips the value to the other state.
                if (data_boss.get(select_position).get("isfavor").equals("0"))//喜欢了
                {
                    get_delcollectapi();
                }
                else
                {
                    get_collectbangzhuapi();

                }

            }

        }

        /**
         * Per-row view cache; the type field is found here but never set in getView.
         */
        private final class ViewHolder {
            public TextView count;
            public TextView type;
            public TextView title;
            public ImageView like;
            public TextView name;
            public TextView city;
            public TextView position;
            public ImageView bg;
        }

    }

    /**
     * Adds change to bangzhu_big_collectnum for every row whose id matches, so duplicate ids all
     * move together; for example "12" with change -1 becomes "11". A count that is not an integer
     * makes parseInt throw.
     */
    private void update(String id, int change) {
        for (int i = 0; i < data_boss.size(); i++) {
            if (data_boss.get(i).get("bangzhu_big_id").equals(id)) {
                data_boss.get(i)
                        .put("bangzhu_big_collectnum",
                                "" + (Integer.parseInt(data_boss.get(i)
                                        .get("bangzhu_big_collectnum")) + change));
            }

        }
        adapter_boss.notifyDataSetChanged();
    }

    /**
     * 轮播图
     */

    private void getlb() {
        // Asks carouselapi for a JSON array of objects, each with id, image and type.
        Log.e("getlb", "start");
        com.squareup.okhttp.OkHttpClient c = ((BtApplication) getActivity().getApplication()
                .getApplicationContext()).getclient();
        String url = ((BtApplication) getActivity().getApplication().getApplicationContext()).URL
                + "/home/Index/carouselapi";
        com.squareup.okhttp.Request r = new com.squareup.okhttp.Request.Builder().url(url)
                .post(null).build();
        com.squareup.okhttp.Call cc = c.newCall(r);
        cc.enqueue(new com.squareup.okhttp.Callback() {

            // Reused for each array element while parsing; only id, img and type are set.
            String id;
            String type;
            String img;
            String photo;
            int codestate;
            String state;
            String url;

            @Override
            public void onFailure(com.squareup.okhttp.Request request, IOException e) {
                // Shows only a network alert; the carousel keeps whatever it showed before.
                final Activity a = getActivity();
                if (a != null) {
                    a.runOnUiThread(new Runnable() {

                        public void run() {
                            screenUtil s = new screenUtil();
                            s.showAlert("网络不给力", true, a);

                        }
                    });
                }
            }

            @Override
            public void onResponse(com.squareup.okhttp.Response response) throws IOException {
                try {
                    final List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
                    // The body is read once here; a reply that is not a JSON array goes to the
                    // catch below and changes nothing.
                    JSONArray list = new JSONArray(response.body().string());
                    for (int i = 0; i < list.length(); i++) {
                        id = list.getJSONObject(i).getString("id");
                        img = list.getJSONObject(i).getString("image");
                        type = list.getJSONObject(i).getString("type");

                        HashMap<String, Object> m = new HashMap<String, Object>();
                        m.put("id", id);
                        m.put("type", type);
                        m.put("img", img);
                        rows.add(m);
                    }

                    final Activity a = getActivity();
                    if (a != null) {
                        a.runOnUiThread(new Runnable() {

                            public void run() {
                                // Replaced on the UI thread, where the carousel's taps read it.
                                data.clear();
                                data.addAll(rows);
                                // Set on the UI thread together with data, so imgcount and
                                // data.size() agree inside this runnable.
                                imgcount = data.size();
                                if (data.size() > 0) {

                                    ArrayList<String> params = new ArrayList<String>();
                                    for (int j = 0; j < data.size(); j++) {
                                        params.add(((BtApplication) a.getApplication()
                                                .getApplicationContext()).URL
                                                + "/" + data.get(j).get("img").toString());
                                    }

                                    Log.e("imgcount", "" + imgcount);
                                    // The side buffer gets the real image count, while the
                                    // ImageAdapter below reports an unbounded count.
                                    one_viewflow.setmSideBuffer(imgcount);// 实际图片张数
                                    one_viewflow.setTimeSpan(4500);
                                    // Starting at a multiple of the count lands on the first
                                    // image, since ImageAdapter uses position % size; with 3
                                    // images the start is 3000, and 3000 % 3 is 0.
                                    one_viewflow.setSelection(imgcount * 1000); // 设置初始位置
                                    one_viewflow.stopAutoFlowTimer(); // 停止自动翻页
                                    one_viewflow.startAutoFlowTimer(); // 启动自动播放
                                    // params and data are built from the same reply in the same
                                    // order, so index k in both refers to the same slide.
                                    adapter = new ImageAdapter(a.getApplicationContext(), params);
                                    one_viewflow.setAdapter(adapter, 1073741823);
                                    one_viewflow.setFlowIndicator(one_viewflowindic);
                                    one_viewflowindic.setVisibility(View.VISIBLE);
                                    one_viewflow.setVisibility(View.VISIBLE);
                                }
                            }
                        });

                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        });

    }

    /**
     * Carousel adapter whose huge count lets the flow scroll on without end; any position maps to
     * image position % size, so with 3 images position 3001 shows image 1.
     */
    public class ImageAdapter extends BaseAdapter {
        private Context _context;
        private LayoutInflater inflater;
        private ArrayList<String> _list;

        public ImageAdapter(Context context, ArrayList<String> imageList) {
            this._context = context;
            this._list = imageList;
            inflater = LayoutInflater.from(_context);
        }

        @Override
        public int getCount() {
            return Integer.MAX_VALUE;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.one_viewflow, null);
                holder.img = (ImageView) convertView.findViewById(R.id.fgshouye_lunbo_imgView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.img = (ImageView) convertView.findViewById(R.id.fgshouye_lunbo_imgView);
            // Starts a new cache_oneimg load on every bind, including rebinds of a recycled view.
            new cache_oneimg(holder.img, getActivity()).execute(_list.get(position % _list.size()));
            holder.img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads data at tap time with the same modulo as the image, and stays in step
                    // because data and this adapter's list are replaced together in getlb.
                    if (data.get(position % _list.size()).get("type").toString().equals("0"))
                    {
                        // Type "0" slides open bossActivity with no name and isfavor "1"; every
                        // other type opens leHuoDetailActivity with only the id.
                        Intent i = new Intent(getActivity(), bossActivity.class);
                        i.putExtra("bangzhu_id",
                                data.get(position % _list.size()).get("id").toString());
                        i.putExtra("bangzhu_type", "big");
                        i.putExtra("bangzhu_name", "");
                        i.putExtra("isfavor", "1");
                        startActivity(i);
                        getActivity().overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
                    } else {
                        Intent i = new Intent(getActivity(), leHuoDetailActivity.class);
                        i.putExtra("id", data.get(position % _list.size()).get("id").toString());
                        startActivity(i);
                        getActivity().overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
                    }
                }
            });
            return convertView;
        }

        private final class ViewHolder {
            public ImageView img;
        }
    }

    /**
     * Posts page and show=10 to recommendapi. The reply must hold count, islogin and
     * recommendlist; the rows are parsed here and merged into data_boss on the UI thread.
     */
    private void get_recommendapi() {
        com.squareup.okhttp.OkHttpClient c = ((BtApplication) getActivity().getApplication()
                .getApplicationContext()).getclient();
        String url = ((BtApplication) getActivity().getApplication().getApplicationContext()).URL
                + "/home/Index/recommendapi";

        RequestBody body = new com.squareup.okhttp.FormEncodingBuilder()
                .add("page", String.valueOf(page)).add("show", "10").build();

        com.squareup.okhttp.Request r = new com.squareup.okhttp.Request.Builder().url(url)
                .post(body).build();
        com.squareup.okhttp.Call cc = c.newCall(r);
        cc.enqueue(new com.squareup.okhttp.Callback() {

            // Scratch fields reused for each list element; each row is copied into its own map
            // before the next one.
            String count;
            String bangzhu_big_id;
            String bangzhu_big_collectnum;
            String bangzhu_big_bigimage;
            String bangzhu_big_tag;
            String bangzhu_big_title;
            String bangzhu_big_realname;
            String bangzhu_big_location;
            String bangzhu_big_position;
            String isfavor;
            String islogin;
            int codestate;

            @Override
            public void onFailure(com.squareup.okhttp.Request request, IOException e) {
                // Undoes the pull-up increment so a retry asks for the same page. After a failed
                // pull-down, page drops from 1 to 0, so the next pull-up asks for page 1 again and
                // that reply replaces the list.
                page--;
                final Activity a = getActivity();
                if (a != null) {
                    a.runOnUiThread(new Runnable() {

                        public void run() {
                            screenUtil s = new screenUtil();
                            s.showAlert("网络不给力", true, a);
                            // Ends the refresh animation so the user can pull again.
                            fg_d1_list.onRefreshComplete();

                        }
                    });
                }

            }

            @Override
            public void onResponse(com.squareup.okhttp.Response response) throws IOException {
                try {

                    JSONObject js = new JSONObject(response.body().string());
                    Log.e("js", js.toString());
                    // Any of these getString calls throws JSONException when its key is missing,
                    // which sends the whole reply to the catch branch.
                    count = js.getString("count");
                    islogin = js.getString("islogin");
                    final JSONArray recommendlist = js.getJSONArray("recommendlist");
                    final List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
                    for (int i = 0; i < recommendlist.length(); i++) {
                        Map<String, String> m = new HashMap<String, String>();
                        bangzhu_big_id = recommendlist.getJSONObject(i).getString("bangzhu_big_id");
                        bangzhu_big_bigimage = recommendlist.getJSONObject(i).getString(
                                "bangzhu_big_bigimage");
                        bangzhu_big_collectnum = recommendlist.getJSONObject(i).getString(
                                "bangzhu_big_collectnum");
                        bangzhu_big_tag = recommendlist.getJSONObject(i).getString(
                                "bangzhu_big_tag");
                        bangzhu_big_realname = recommendlist.getJSONObject(i).getString(
                                "bangzhu_big_realname");
                        bangzhu_big_title = recommendlist.getJSONObject(i).getString(
                                "bangzhu_big_title");
                        bangzhu_big_location = recommendlist.getJSONObject(i).getString(
                                "bangzhu_big_location");
                        bangzhu_big_position = recommendlist.getJSONObject(i).getString(
                                "bangzhu_big_position");
                        // When not logged in, every row gets isfavor "1", the not-collected state,
                        // so a heart tap goes to get_collectbangzhuapi, and a 20000 reply there
                        // opens loginActivity.
                        if (islogin.equals("0"))// 没登录
                        {

                            isfavor = "1";
                        } else {
                            isfavor = recommendlist.getJSONObject(i).getString("isfavor");
                        }
                        m.put("bangzhu_big_id", bangzhu_big_id);
                        m.put("bangzhu_big_bigimage", bangzhu_big_bigimage);
                        m.put("bangzhu_big_collectnum", bangzhu_big_collectnum);
                        m.put("bangzhu_big_tag", bangzhu_big_tag);
                        m.put("bangzhu_big_realname", bangzhu_big_realname);
                        m.put("bangzhu_big_title", bangzhu_big_title);
                        m.put("bangzhu_big_location", bangzhu_big_location);
                        m.put("bangzhu_big_position", bangzhu_big_position);
                        m.put("isfavor", isfavor);
                        rows.add(m);
                    }
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {

                            public void run() {
                                // page is read when the reply is handled, not when it was sent. On
                                // page 1 a fresh list replaces the old one, so the list is never
                                // empty between the clear and the add.
                                if (page == 1) {
                                    data_boss = new ArrayList<Map<String, String>>();
                                }
                                data_boss.addAll(rows);
                                adapter_boss.notifyDataSetChanged();
                                fg_d1_list.onRefreshComplete();
                                // An empty page takes page back, so after page 3 returns no rows,
                                // page is 2 and the next pull-up asks for page 3 again.
                                if (recommendlist.length() == 0) {
                                    page--;
                                }

                            }
                        });
                    }

                } catch (JSONException e) {

                    if (getActivity() != null) {
                        // Runs only while the fragment is attached, so a parse failure after
                        // detach leaves page advanced. It goes before the list is released, so
                        // no new pull can race it.
                        page--;
                        getActivity().runOnUiThread(new Runnable() {

                            public void run() {
                                // Releases the refresh indicator even though no rows were added.
                                fg_d1_list.onRefreshComplete();

                            }
                        });
                        e.printStackTrace();
                    }
                }
            }

        });
    }

    /**
     * Collects the row at select_position, which likeclick sets before calling. Posts bangzhuid
     * and type "1", then maps the reply state to one of three outcomes on the UI thread.
     */
    private void get_collectbangzhuapi() {

        Log.e("select_position========", "" + select_position);
        com.squareup.okhttp.OkHttpClient c = ((BtApplication) getActivity().getApplication()
                .getApplicationContext()).getclient();
        String url = ((BtApplication) getActivity().getApplication().getApplicationContext()).URL
                + "/home/Leader/collectbangzhuapi";

        RequestBody body = new com.squareup.okhttp.FormEncodingBuilder()
                .add("bangzhuid", data_boss.get(select_position).get("bangzhu_big_id"))
                .add("type", "1").build();

        com.squareup.okhttp.Request r = new com.squareup.okhttp.Request.Builder().url(url)
                .post(body).build();
        com.squareup.okhttp.Call cc = c.newCall(r);
        cc.enqueue(new com.squareup.okhttp.Callback() {

            // state starts empty, so if parsing fails neither the success branch nor the login
            // branch matches, and the alert branch runs.
            String state = "";
            String islogin = "1";
            String msg;
            String user_nickname;
            String user_id;
            String bangzhu_small_tag;
            String user_image;
            String bangzhu_small_position;
            String isfavor;
            int codestate;

            @Override
            public void onFailure(com.squareup.okhttp.Request request, IOException e) {

                final Activity a = getActivity();
                if (a != null) {
                    a.runOnUiThread(new Runnable() {

                        public void run() {
                            // Runs first in every outcome, so the progress popup never outlives
                            // the request while the fragment is attached.
                            pop_progress.dismiss();
                            screenUtil.backgroundAlpha(a, 1f);
                            screenUtil s = new screenUtil();
                            s.showAlert("网络不给力", true, a);

                        }
                    });
                }

            }

            @Override
            public void onResponse(com.squareup.okhttp.Response response) throws IOException {
                try {
                    Log.e("response", response.toString());
                    JSONObject js = new JSONObject(response.body().string());
                    Log.e("js", js.toString());
                    // The state code "00000" is success here; msg is only read for other codes.
                    state = js.getString("state");
                    if (!state.equals("00000")) {
                        msg = js.getString("msg");
                    }

                } catch (JSONException e) {

                    e.printStackTrace();
                }

                final Activity a = getActivity();
                if (a != null) {
                    a.runOnUiThread(new Runnable() {

                        public void run() {
                            pop_progress.dismiss();
                            screenUtil.backgroundAlpha(a, 1f);
                            if (state.equals("00000")) {
                                // Marks the row collected ("0"), then raises its count by 1.
                                // update matches by id, so every row with this id is raised.
                                data_boss.get(select_position).put("isfavor", "0");
                                adapter_boss.notifyDataSetChanged();
                                update(data_boss.get(select_position).get("bangzhu_big_id"), 1);

                            } else if (state.equals("20000")) {
                                // A 20000 reply opens loginActivity and leaves the row unchanged.
                                a.startActivity(new Intent(a, loginActivity.class));
                                a.overridePendingTransition(R.anim.zoomin,
                                        R.anim.zoomout);

                            } else {

                                screenUtil s = new screenUtil();
                                s.showAlert(msg, true, a);
                            }
                        }
                    });
                }

            }
        });

    }

    /**
     * Mirror of get_collectbangzhuapi against delcollectapi: success sets isfavor back to "1" and
     * lowers the count by 1.
     */
    private void get_delcollectapi() {

        Log.e("select_position========", "" + select_position);
        com.squareup.okhttp.OkHttpClient c = ((BtApplication) getActivity().getApplication()
                .getApplicationContext()).getclient();
        String url = ((BtApplication) getActivity().getApplication().getApplicationContext()).URL
                + "/home/Leader/delcollectapi";

        RequestBody body = new com.squareup.okhttp.FormEncodingBuilder()
                .add("bangzhuid", data_boss.get(select_position).get("bangzhu_big_id"))
                .add("type", "1").build();

        com.squareup.okhttp.Request r = new com.squareup.okhttp.Request.Builder().url(url)
                .post(body).build();
        com.squareup.okhttp.Call cc = c.newCall(r);
        cc.enqueue(new com.squareup.okhttp.Callback() {

            // Starts empty for the same reason as in get_collectbangzhuapi: a parse failure falls
            // through to the alert branch.
            String state = "";
            String msg;
            String user_nickname;
            String user_id;
            String bangzhu_small_tag;
            String user_image;
            String bangzhu_small_position;
            String isfavor;
            int codestate;

            @Override
            public void onFailure(com.squareup.okhttp.Request request, IOException e) {

                final Activity a = getActivity();
                if (a != null) {
                    a.runOnUiThread(new Runnable() {

                        public void run() {
                            pop_progress.dismiss();
                            screenUtil.backgroundAlpha(a, 1f);
                            screenUtil s = new screenUtil();
                            s.showAlert("网络不给力", true, a);

                        }
                    });
                }

            }

            @Override
            public void onResponse(com.squareup.okhttp.Response response) throws IOException {
                try {
                    Log.e("response", response.toString());
                    JSONObject js = new JSONObject(response.body().string());
                    Log.e("js", js.toString());
                    state = js.getString("state");
                    if (!state.equals("00000")) {
                        msg = js.getString("msg");
                    }

                } catch (JSONException e) {

                    e.printStackTrace();
                }

                final Activity a = getActivity();
                if (a != null) {
                    a.runOnUiThread(new Runnable() {

                        public void run() {
                            pop_progress.dismiss();
                            screenUtil.backgroundAlpha(a, 1f);
                            if (state.equals("00000")) {
                                // Marks the row not collected, then lowers the count of every row
                                // with this id by 1.
                                data_boss.get(select_position).put("isfavor", "1");
                                adapter_boss.notifyDataSetChanged();
                                update(data_boss.get(select_position).get("bangzhu_big_id"), -1);

                            } else if (state.equals("20000")) {
                                a.startActivity(new Intent(a, loginActivity.class));
                                a.overridePendingTransition(R.anim.zoomin,
                                        R.anim.zoomout);
                            } else {

                                screenUtil s = new screenUtil();
                                s.showAlert(msg, true, a);
                            }
                        }
                    });
                }

            }
        });

    }

    /**
     * Loads the first imgcount URLs in the background, trying the application's memory cache, then
     * its file cache, then the network. Each bitmap it finds or downloads is wrapped in an
     * ImageEntity and appended to imageList. onPostExecute does nothing, so results are seen only
     * through imageList.
     */
    class downbitmap extends AsyncTask<String, Void, Bitmap> {
        private Bitmap result;
        private int width;
        private boolean fromweb = false;
        private boolean fromfile = false;

        @Override
        protected Bitmap doInBackground(String... urls) {

            // memory cache first, then file cache, then network
            for (int i = 0; i < imgcount; i++) {

                result = ((BtApplication) getActivity().getApplication()).memoryCache
                        .getBitmapFromCache(urls[i]);
                if (result == null) {
                    result = ((BtApplication) getActivity().getApplication()).fileCache
                            .getImage(urls[i]);
                    if (result == null) {
                        // A downloaded bitmap is written to both caches, so the next lookup for
                        // that URL is found in memory.
                        fromweb = true;
                        result = BitmapFactory
                                .decodeStream(com.briledor.bt.daisy.cache.Request.HandlerData(urls[i]));
                        ((BtApplication) getActivity().getApplication()).fileCache.saveBitmap(
                                result, urls[i]);
                        ((BtApplication) getActivity().getApplication()).memoryCache
                                .addBitmapToCache(urls[i], result);
                    } else {
                        // A file-cache hit is copied into the memory cache, so later lookups skip
                        // the file.
                        fromfile = true;
                        ((BtApplication) getActivity().getApplication()).memoryCache
                                .addBitmapToCache(urls[i], result);
                    }
                }
                ImageEntity bean = new ImageEntity();
                bean.setImage(result);
                imageList.add(bean);
            }

            return result;
        }

        @Override
        protected void onPostExecute(Bitmap result) {

        }
    }

    /**
     * Holds one Bitmap; downbitmap appends one of these per URL to imageList.
     */
    public class ImageEntity {
        private Bitmap image;

        public Bitmap getImage() {
            return image;
        }

        public void setImage(Bitmap image) {
            this.image = image;
        }
    }

    /**
     * Builds the full-screen progress popup from pop_progress; it is only created here, shown by
     * likeclick and dismissed by the collect callbacks.
     */
    private void initpop() {
        View vv = View.inflate(getActivity(), R.layout.pop_progress, null);
        pop_progress = new PopupWindow(vv);
        pop_progress.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        pop_progress.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
    }
}
