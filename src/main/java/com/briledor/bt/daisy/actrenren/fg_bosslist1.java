/*
 * Shows a paged list of entries from the server in a pull-up-to-load list, and lets each row be
 * marked or unmarked as a favorite. The fragment posts a page number and the host activity's tag
 * to bangpaidetailapi. Parsed rows are appended to data_big on the UI thread, and Adapter1 renders
 * them. Tapping a row's heart shows a full-screen progress popup, then calls either
 * collectbangzhuapi or delcollectapi. Each of those callbacks dismisses the popup and flips the
 * row's "isfavor" value. data_big is only ever appended to, so a row index captured at click time
 * still points at the same row when a callback returns.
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

public class fg_bosslist1 extends Fragment {

    /**
     * Instance of screenUtil whose field name hides the class name, so screenUtil.backgroundAlpha
     * below is an instance call on this object.
     */
    private screenUtil screenUtil = new screenUtil();
    /**
     * Every loaded row as a string map keyed by the server field names, plus "isfavor"; rows
     * accumulate across pages and are never removed.
     */
    private List<Map<String, String>> data_big = new ArrayList<Map<String, String>>();
    private View view;

    private PullToRefreshListView boss_list1;
    private Adapter1 adapter1;
    private RelativeLayout fg_bosslist1_lay;
    /**
     * Full-screen progress overlay shown while a favorite request is in flight; it is created by
     * initpop, which must run before any heart can be tapped.
     */
    private PopupWindow pop_progress;


    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fg_bosslist1, container, false);


        boss_list1 = (PullToRefreshListView) view.findViewById(R.id.boss_list1);
        fg_bosslist1_lay= (RelativeLayout) view.findViewById(R.id.fg_bosslist1_lay);

        // The adapter reads data_big directly, so it only needs a notify after rows are appended.
        adapter1 = new Adapter1(getActivity());
        boss_list1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent i = new Intent(getActivity(), bossActivity.class);
                // The list's click position runs one ahead of data_big, so position 1 maps to
                // index 0; dropping the -1 would open the wrong entry and throw on the last row.
                i.putExtra("bangzhu_id", data_big.get(position-1).get("bangzhu_big_id"));
                i.putExtra("bangzhu_type", "big");
                i.putExtra("bangzhu_name", data_big.get(position-1).get("bangzhu_big_realname"));
                // isfavor is passed on as the raw "0"/"1" string stored for the row.
                i.putExtra("isfavor", data_big.get(position-1).get("isfavor"));
                startActivity(i);
                getActivity().overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
            }
        });
        // 设置下拉刷新文本
        ILoadingLayout startLabels = boss_list1
                .getLoadingLayoutProxy(true, false);
        startLabels.setPullLabel("下拉刷新...");// 刚下拉时，显示的提示
        startLabels.setRefreshingLabel("正在载入...");// 刷新时
        startLabels.setReleaseLabel("放开刷新...");// 下来达到一定距离时，显示的提示

        // 设置上拉加载文本
        ILoadingLayout endLabels = boss_list1.getLoadingLayoutProxy(false, true);
        endLabels.setPullLabel("上拉刷新...");// 刚上拉时，显示的提示
        endLabels.setRefreshingLabel("正在载入...");// 刷新时
        endLabels.setReleaseLabel("放开刷新...");// 上拉达到一定距离时，显示的提示


        String lasttime = DateUtils.formatDateTime(
                getActivity().getApplicationContext(), System.currentTimeMillis(),
                DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
        boss_list1.getLoadingLayoutProxy().setLastUpdatedLabel("最后更新" + lasttime);
        // Only pull-up loading is enabled, so onPullDownToRefresh below is never reached and stays
        // empty.
        boss_list1.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        boss_list1.setAdapter(adapter1);
        boss_list1.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {

            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // page is bumped before the request; every failure path decrements it again, so
                // the next pull retries the same page.
                page++;
                get_bangpaidetailapi();
            }
        });


        //弹出框
        initpop();
        // Initial load for page 1, issued after the popup exists and the adapter is attached.
        get_bangpaidetailapi();
        return view;
    }

    private void initpop() {
        View vv = View.inflate(getActivity(), R.layout.pop_progress, null);
        // The popup's content view is inflated without a parent; width and height are set
        // explicitly because a PopupWindow built this way would otherwise have no size.
        pop_progress = new PopupWindow(vv);
        pop_progress.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        pop_progress.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
    }


    /**
     * Current page requested from the server, starting at 1 and shared by the load request and its
     * callbacks.
     */
    int page = 1;

    private void get_bangpaidetailapi() {

        // The HTTP client and base URL come from the application object, so the host's application
        // must be BtApplication.
        final OkHttpClient c = ((BtApplication) getActivity().getApplication().getApplicationContext()).getclient();
        String url = ((BtApplication) getActivity().getApplication().getApplicationContext()).URL + "/home/Index/bangpaidetailapi";

        // Posts page, a fixed type of "1" and the host's tag, so this fragment must be hosted by
        // bossListActivity or the cast throws.
        RequestBody body = new FormEncodingBuilder().add("page", String.valueOf(page)).add("type", "1").add("tag", ((bossListActivity) getActivity()).tag).build();
        Request request = new Request.Builder().url(url).post(body).build();
        c.newCall(request).enqueue(new Callback() {

            String count;
            String islogin;
            String bangzhu_big_id;
            String isfavor;
            String bangzhu_big_bigimage;
            String bangzhu_big_collectnum;
            String bangzhu_big_tag;
            String bangzhu_big_realname;

            int codestate;

            @Override
            public void onFailure(Request request, IOException e) {
                // OkHttp calls onFailure off the main thread; the page counter is rolled back
                // here, and the UI work is posted to the activity only if the fragment is still
                // attached.
                page--;
                final Activity a = getActivity();
                if (a != null) {
                    a.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new screenUtil().showAlert("网络不给力", true, a);
                            // Ends the pull-up spinner, which would otherwise stay visible after a
                            // failed load.
                            boss_list1.onRefreshComplete();
                        }
                    });
                }
            }

            @Override
            public void onResponse(Response response) throws IOException {

                try {
                    // The body is read once into a JSONObject; any missing key or malformed JSON
                    // throws JSONException and lands in the catch below, skipping the whole page.
                    JSONObject js = new JSONObject(response.body().string());
                    Log.e("js", js.toString());
                    count = js.getString("count");
                    islogin = js.getString("islogin");
                    // Missing "bangzhulist" also counts as a parse failure and rolls back the page
                    // counter.
                    final JSONArray biglifebanglist = js.getJSONArray("bangzhulist");
                    // Rows are collected into a local list on the network thread and only merged
                    // into data_big on the UI thread, so the adapter's list is never changed off
                    // the main thread.
                    final List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
                    for (int i = 0; i < biglifebanglist.length(); i++) {

                        bangzhu_big_id = biglifebanglist.getJSONObject(i).getString("bangzhu_big_id");
                        bangzhu_big_bigimage = biglifebanglist.getJSONObject(i).getString("bangzhu_big_bigimage");
                        bangzhu_big_collectnum = biglifebanglist.getJSONObject(i).getString("bangzhu_big_collectnum");
                        bangzhu_big_tag = biglifebanglist.getJSONObject(i).getString("bangzhu_big_tag");
                        bangzhu_big_realname = biglifebanglist.getJSONObject(i).getString("bangzhu_big_realname");
                        // When islogin is "0", every row gets isfavor "1", which the adapter draws
                        // as the not-liked icon, without reading the per-item value.
                        if (islogin.equals("0")) {
                            isfavor = "1";
                        } else {
                            isfavor = biglifebanglist.getJSONObject(i).getString("isfavor");
                        }
                        Map<String, String> map = new HashMap<String, String>();
                        map.put("bangzhu_big_id", bangzhu_big_id);
                        map.put("bangzhu_big_bigimage", bangzhu_big_bigimage);
                        map.put("bangzhu_big_collectnum", bangzhu_big_collectnum);
                        map.put("bangzhu_big_tag", bangzhu_big_tag);
                        map.put("bangzhu_big_realname", bangzhu_big_realname);
                        map.put("isfavor", isfavor);
                        rows.add(map);
                    }
                    // A detached fragment returns null here, and the parsed page is then dropped
                    // silently.
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // addAll with an empty list is harmless, so the merge runs before
                                // checking whether the page had rows.
                                data_big.addAll(rows);
                                boss_list1.onRefreshComplete();
                                if(biglifebanglist.length()>0){
                                    adapter1.notifyDataSetChanged();
                                }
                                else {
                                    // An empty page means the end was reached; stepping page back
                                    // keeps the next pull asking for the same page (e.g. page 3
                                    // empty → page back to 2 → next pull asks for 3 again).
                                    page--;
                                }
                            }
                        });
                    }

                } catch (JSONException e) {
                    // Parse errors roll back the page like network errors do, then stop the
                    // spinner on the UI thread if still attached.
                    page--;
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                boss_list1.onRefreshComplete();
                            }
                        });
                    }
                    e.printStackTrace();
                }
            }
        });
    }


    class Adapter1 extends BaseAdapter {
        private LayoutInflater mInflater;
        /**
         * One listener is shared by every row; it finds the row through the position stored in the
         * heart view's tag.
         */
        likeclick likeclick = new likeclick();


        public Adapter1(Context context) {
            this.mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // Row count follows data_big directly; getItem and getItemId return placeholders, so
            // callers must index data_big instead.
            return data_big.size();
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
            ViewHolder holder;
            // Standard view recycling: new rows inflate adapter_d1 and cache their child views in
            // a ViewHolder tag, and recycled rows reuse that holder.
            if (convertView == null) {

                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.adapter_d1, null);

                holder.count = (TextView) convertView.findViewById(R.id.adapter_d1_count);
                holder.type = (TextView) convertView.findViewById(R.id.adapter_d1_type);
                holder.title = (TextView) convertView.findViewById(R.id.adpter_d1_title);
                holder.like = (ImageView) convertView.findViewById(R.id.adpter_d1_like);
                holder.bg = (ImageView) convertView.findViewById(R.id.adapter_d1_bg);

                holder.adapter_d1_des = (RelativeLayout) convertView.findViewById(R.id.adapter_d1_des);
                holder.adapter_d1_des2 = (RelativeLayout) convertView.findViewById(R.id.adapter_d1_des2);


                convertView.setTag(holder);

            } else {
                holder = (ViewHolder) convertView.getTag();

            }

            // Both description blocks are hidden on every bind, including recycled rows, so none
            // stays visible from an earlier use.
            holder.adapter_d1_des.setVisibility(View.GONE);
            holder.adapter_d1_des2.setVisibility(View.GONE);

            holder.count.setText(data_big.get(position).get("bangzhu_big_collectnum") + "人已收藏");


            // isfavor "1" draws the not-liked icon and "0" the solid liked icon; the click handler
            // below uses the same mapping.
            if (data_big.get(position).get("isfavor").equals("1")) {
                holder.like.setImageDrawable(getResources().getDrawable(R.drawable.like_no));
            } else {
                holder.like.setImageDrawable(getResources().getDrawable(R.drawable.like_yes_solid));
            }
            // The tag is reset on every bind because recycled views move between positions; a
            // stale tag would toggle the wrong row.
            holder.like.setTag(position);
            holder.like.setOnClickListener(likeclick);
            // The row's relative image path is joined to the base URL with "/" and handed with the
            // ImageView to cache_oneimg, which starts a new task on each bind.
            new cache_oneimg(holder.bg, getActivity()).execute(((BtApplication) getActivity().getApplicationContext()).URL + "/" + data_big.get(position).get("bangzhu_big_bigimage"));

            return convertView;
        }

        private final class ViewHolder {

            public TextView count, type, title;
            public ImageView like, bg;

            public RelativeLayout adapter_d1_des, adapter_d1_des2;


        }

        class likeclick implements View.OnClickListener {

            @Override
            public void onClick(View v) {


                // The popup is centered over the fragment's root layout before the request starts;
                // every callback path of both favorite requests dismisses it.
                pop_progress.showAtLocation(fg_bosslist1_lay, Gravity.CENTER, 0, 0);
                pop_progress.update();
                screenUtil.backgroundAlpha(getActivity(), (float) 1);

                // Row marked "0" (liked) sends a delete request; any other value sends a collect
                // request.
                if(data_big.get((Integer)v.getTag()).get("isfavor").equals("0")){
                    get_delcollectapi((Integer) v.getTag());
                }
                else {
                    get_collectbangzhuapi((Integer) v.getTag());
                }

            }
        }
    }


    /**
     * Adds a row to favorites; position is an index into data_big captured at click time.
     */
    private void get_collectbangzhuapi(final int position) {
        final OkHttpClient c = ((BtApplication) getActivity().getApplication().getApplicationContext()).getclient();
        String url = ((BtApplication) getActivity().getApplication().getApplicationContext()).URL + "/home/Leader/collectbangzhuapi";

        // Sends the row's bangzhu_big_id with a fixed type of "1".
        RequestBody body = new FormEncodingBuilder().add("bangzhuid", data_big.get(position).get("bangzhu_big_id")).add("type", "1").build();
        Request request = new Request.Builder().url(url).post(body).build();
        c.newCall(request).enqueue(new Callback() {

            String msg;
            // state starts empty so that, when parsing fails, the UI step below takes the error
            // branch and does not change the row.
            String state = "", user_id, user_nickname, user_image, isfavor, bangzhu_small_tag,
                    bangzhu_small_position;
            int codestate;

            @Override
            public void onFailure(Request request, IOException e) {
                final Activity a = getActivity();
                if (a != null) {
                    a.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Runs on the UI thread: it clears the overlay and restores full
                            // background opacity before the alert is shown.
                            pop_progress.dismiss();
                            screenUtil.backgroundAlpha(a, (float) 1);
                            new screenUtil().showAlert("网络不给力", true, a);
                        }
                    });
                }
            }

            @Override
            public void onResponse(Response response) throws IOException {

                try {

                    Log.e("response", response.toString());
                    final JSONObject js = new JSONObject(response.body().string());
                    Log.e("js", js.toString());
                    state = js.getString("state");
                    // "00000" is the success code; only on other codes is a server message read to
                    // show the user.
                    if (!state.equals("00000")) {
                        msg = js.getString("msg");
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                final Activity a = getActivity();
                if (a != null) {
                    a.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            pop_progress.dismiss();
                            screenUtil.backgroundAlpha(a, (float) 1);

                            if (state.equals("00000")) {
                                // On success the row becomes "0", which the adapter draws as
                                // liked; notify refreshes the icon.
                                data_big.get(position).put("isfavor", "0");
                                adapter1.notifyDataSetChanged();

                            } else {

                                new screenUtil().showAlert(msg, true, a);

                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Mirror of get_collectbangzhuapi against delcollectapi, with the same request fields and
     * callback flow but the opposite end value.
     */
    private void get_delcollectapi(final int postion){
        final OkHttpClient c = ((BtApplication) getActivity().getApplication().getApplicationContext()).getclient();
        String url = ((BtApplication) getActivity().getApplication().getApplicationContext()).URL + "/home/Leader/delcollectapi";

        RequestBody body = new FormEncodingBuilder().add("bangzhuid", data_big.get(postion).get("bangzhu_big_id")).add("type", "1").build();
        Request request = new Request.Builder().url(url).post(body).build();
        c.newCall(request).enqueue(new Callback() {

            String msg;
            String state = "", user_id, user_nickname, user_image, isfavor, bangzhu_small_tag,
                    bangzhu_small_position;
            int codestate;

            @Override
            public void onFailure(Request request, IOException e) {
                final Activity a = getActivity();
                if (a != null) {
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

                try {




                    Log.e("response", response.toString());
                    final JSONObject js = new JSONObject(response.body().string());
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
                        @Override
                        public void run() {

                            pop_progress.dismiss();
                            screenUtil.backgroundAlpha(a, (float) 1);

                            if (state.equals("00000")) {
                                // On success the row becomes "1", which the adapter draws as not
                                // liked.
                                data_big.get(postion).put("isfavor", "1");
                                adapter1.notifyDataSetChanged();

                            } else {

                                // The alert shows whatever message the server returned with a
                                // non-success state.
                                new screenUtil().showAlert(msg, true, a);

                            }
                        }
                    });
                }
            }
        });
    }
}
