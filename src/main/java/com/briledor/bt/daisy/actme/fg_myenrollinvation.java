/*
 * Shows the invitations returned by the server's zuju_enroll endpoint in a pull-to-refresh list,
 * ten per page. onCreateView wires up the list, its labels and click handling, then loads page 1.
 * Pulling down resets page to 1 and pulling up advances it, and both call get_invitelistapi. That
 * method posts the page number with OkHttp, parses the JSON "list" into string maps on the network
 * thread, then on the UI thread replaces or extends data_boss and tells the Adapter to redraw. The
 * shared page counter steps back by one when a request fails, and also, while the fragment still
 * has an Activity, when a reply fails to parse or holds no rows.
 */
package com.briledor.bt.daisy.actme;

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
import com.briledor.bt.daisy.actdiscover.invationDetailActivity;
import com.briledor.bt.daisy.cache.cache_oneimg;
import com.briledor.bt.daisy.util.screenUtil;
import com.squareup.okhttp.Call;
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

public class fg_myenrollinvation extends Fragment
{
    private View view;
    private PullToRefreshListView fg_d3_list;
    private Adapter adapter;

    screenUtil screenUtil=new screenUtil();
    /**
     * Rows currently shown, one map per invitation. It is only changed inside UI-thread runnables,
     * so the Adapter always reads it on the same thread that changes it.
     */
    private List<Map<String, String>> data_boss=new ArrayList<Map<String, String>>();

    /**
     * Formats invite_time for the row's description line as year-month-day hour:minute.
     */
    SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm");

    /**
     * One-based number of the last page requested. It is sent with every request and decides
     * whether a reply replaces or extends data_boss.
     */
    int page=1;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        view=inflater.inflate(R.layout.fg_d3, container,false);
        fg_d3_list=(PullToRefreshListView)view.findViewById(R.id.fg_d3_list);
        adapter=new Adapter(getActivity());
        fg_d3_list.setAdapter(adapter);

        fg_d3_list.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                Intent i=new Intent(getActivity(), invationDetailActivity.class);



                // The position reported by the refresh list counts one leading row ahead of the
                // data, so position - 1 is the matching index into data_boss. The Adapter's
                // getItem returns null, so the row is read from data_boss directly.
                i.putExtra("id", data_boss.get(position - 1).get("invite_id"));
                i.putExtra("isfaovr", data_boss.get(position - 1).get("isfavor"));
                i.putExtra("from","myinvation");
                startActivity(i);
                getActivity().overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
            }
        });
        // The first proxy (true, false) covers the pull-down header and the second (false, true)
        // covers the pull-up footer, so each end gets its own labels.
        ILoadingLayout startLabels1=fg_d3_list
                .getLoadingLayoutProxy(true, false);
        startLabels1.setPullLabel("下拉刷新...");// 刚下拉时，显示的提示
        startLabels1.setRefreshingLabel("正在载入...");// 刷新时
        startLabels1.setReleaseLabel("放开刷新...");// 下来达到一定距离时，显示的提示
        ILoadingLayout endLabels1=fg_d3_list
                .getLoadingLayoutProxy(false, true);
        endLabels1.setPullLabel("上拉刷新...");// 刚上拉时，显示的提示
        endLabels1.setRefreshingLabel("正在载入...");// 刷新时
        endLabels1.setReleaseLabel("放开刷新...");// 上拉达到一定距离时，显示的提示
        // 上次更新时间的label
        String lasttime= DateUtils.formatDateTime(
                getActivity().getApplicationContext(),
                System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME
                        | DateUtils.FORMAT_SHOW_DATE
                        | DateUtils.FORMAT_ABBREV_ALL);
        fg_d3_list.getLoadingLayoutProxy().setLastUpdatedLabel(
                "最后更新" + lasttime);

        // BOTH enables pulling from either end. Without it, only one of the two OnRefreshListener2
        // callbacks below would ever fire.
        fg_d3_list.setMode(PullToRefreshBase.Mode.BOTH);
        fg_d3_list.setAdapter(adapter);
        fg_d3_list
                .setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>()
                {

                    @Override
                    public void onPullDownToRefresh(
                            PullToRefreshBase<ListView> refreshView)
                    {
                        // Going back to page 1 makes the reply replace the whole list rather than
                        // append to it.
                        page = 1;
                        get_invitelistapi();

                    }

                    @Override
                    public void onPullUpToRefresh(
                            PullToRefreshBase<ListView> refreshView)
                    {
                        // Pulling up asks for the next page. For example, page 2 becomes 3, and
                        // the reply's rows are appended after the ones already shown.
                        page++;
                        get_invitelistapi();

                    }

                });
        // The initial load runs with page still at 1, so it fills an empty list.
        get_invitelistapi();

        return view;
    }


    private void get_invitelistapi()
    {

        // The OkHttpClient and base URL both come from the shared BtApplication, so every screen
        // sends its requests through the same client.
        OkHttpClient c=((BtApplication)getActivity().getApplication().getApplicationContext()).getclient();

        String url=((BtApplication)getActivity().getApplication().getApplicationContext()).URL + "/home/user/zuju_enroll";

        // The form sends the current page number and a page size of 10 rows.
        RequestBody body=new FormEncodingBuilder()
                .add("page", String.valueOf(page))
                .add("show", "10")
                .build();
        Request request=new Request.Builder().url(url).post(body).build();
        Call call=c.newCall(request);
        // Both callbacks run off the UI thread. Any change to the list or its refresh state is
        // therefore posted back through runOnUiThread.
        call.enqueue(new Callback() {
            // These fields are reused as scratch space for each parsed row before that row's map
            // is built.
            String count,invite_id,invite_title,invite_uid,invite_gengder,
                    invite_num,invite_cost,invite_time,invite_sendtime,
                    invite_location,user_image,user_realname,user_position,islogin,isfavor;
            int codestate;
            @Override
            public void onFailure(Request request, IOException e) {
                // This undoes the step taken before the request. For example, a pull-up moves page
                // from 3 to 4, the call fails, and page returns to 3, so the next pull-up asks for
                // page 4 again.
                page--;
                // The fragment may be detached by the time the reply arrives, and getActivity()
                // then returns null; the Activity is taken once, so the runnable has it too.
                final Activity a=getActivity();
                if(a!=null)
                    a.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new screenUtil().showAlert("网络不给力", true, a);
                            fg_d3_list.onRefreshComplete();
                        }
                    });
            }

            @Override
            public void onResponse(Response response) throws IOException {
                JSONObject js= null;
                try {

                    // The whole body is read as one string. If the body or the "list" array is not
                    // valid JSON, a JSONException is thrown and handled by the catch below.
                    js = new JSONObject(response.body().string());
                    Log.e("js",js.toString());
                    final JSONArray list = js.getJSONArray("list");
                    // Rows are collected in a local list and handed to the UI thread in one step,
                    // so data_boss never holds a half-parsed page.
                    final List<Map<String, String>> rows = new ArrayList<Map<String, String>>();

                    for(int i=0;i<list.length();i++)
                    {
                        // getString throws if a key is missing. That aborts the rest of the batch,
                        // and the rows collected so far are dropped.
                        invite_id=list.getJSONObject(i).getString("invite_id");
                        invite_uid=list.getJSONObject(i).getString("invite_uid");
                        invite_num=list.getJSONObject(i).getString("invite_num");
                        invite_gengder=list.getJSONObject(i).getString("invite_gender");
                        invite_cost=list.getJSONObject(i).getString("invite_cost");
                        invite_time=list.getJSONObject(i).getString("invite_time");
                        invite_location=list.getJSONObject(i).getString("invite_location");
                        invite_title=list.getJSONObject(i).getString("invite_title");
                        invite_sendtime=list.getJSONObject(i).getString("invite_sendtime");
                        user_image=list.getJSONObject(i).getString("user_image");
                        user_realname=list.getJSONObject(i).getString("user_nickname");
                        user_position=list.getJSONObject(i).getString("user_position");


                        Map<String ,String> map=new HashMap<String, String>();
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
                        map.put("isfavor",isfavor);
                        rows.add(map);
                    }

                    // If the fragment has lost its Activity, the parsed rows are discarded and the
                    // list is left as it was.
                    if(getActivity()!=null)
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                    // A reply to page 1 empties data_boss first, so a pull-down
                                    // replaces the list rather than duplicating it.
                                    if(page==1)
                                        data_boss.removeAll(data_boss);
                                    data_boss.addAll(rows);
                                    adapter.notifyDataSetChanged();
                                    fg_d3_list.onRefreshComplete();
                                    // An empty page means there are no more rows. Stepping back
                                    // keeps page on the last page that had data. For example, if
                                    // page 5 comes back empty, page returns to 4.
                                    if(list.length()==0)
                                        page--;
                            }
                        });

                } catch (JSONException e) {
                    // The refresh indicator is stopped and the page is rolled back only while an
                    // Activity is present. Without one, page keeps the value that failed.
                    if(getActivity()!=null)
                    {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                fg_d3_list.onRefreshComplete();
                            }
                        });
                        page--;
                        e.printStackTrace();
                    }
                }

            }

        });
    }

    /**
     * Binds data_boss to list rows. Each row shows a name, a position, the invitation title, a
     * line built from the time and coded terms, and an avatar.
     */
    class Adapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public Adapter(Context context)
        {
            this.mInflater=LayoutInflater.from(context);
        }


        @Override
        public int getCount()
        {
            // The row count follows data_boss, so notifyDataSetChanged after each reply resizes
            // the list.
            return data_boss.size();

        }

        @Override
        public Object getItem(int arg0)
        {
            return null;
        }

        @Override
        public long getItemId(int arg0)
        {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            ViewHolder holder=null;
            // A new row view is inflated only when none is being recycled. Its child views are
            // cached in a ViewHolder kept as the view's tag, so recycled rows skip findViewById.
            if (convertView==null)
            {
                holder=new ViewHolder();
                convertView=mInflater.inflate(R.layout.adapter_d3, null);//关联布局文件
                holder.name=(TextView)convertView.findViewById(R.id.adapter_d3_name);
                holder.position=(TextView)convertView.findViewById(R.id.adapter_d3_position);
                holder.des=(TextView)convertView.findViewById(R.id.adapter_d3_dec);
                holder.huodong=(TextView)convertView.findViewById(R.id.adapter_d3_huodong);
                holder.like=(ImageView)convertView.findViewById(R.id.adapter_d3_like);

                holder.img=(ImageView)convertView.findViewById(R.id.adapter_d3_img);
                convertView.setTag(holder);
            }
            else
            {
                holder=(ViewHolder) convertView.getTag();
            }
            holder.name.setText(data_boss.get(position).get("user_realname"));
            holder.position.setText(data_boss.get(position).get("user_position"));
            holder.huodong.setText(data_boss.get(position).get("invite_title"));

            String cost="";
            // A cost code of "0" shows the treat label and "1" shows the AA label. Any other code
            // leaves the cost text empty.
            if(data_boss.get(position).get("invite_cost").equals("0"))
                cost="我请客";
            else if(data_boss.get(position).get("invite_cost").equals("1"))
                cost="AA";
            String object="";
            // A gender code of "0" means women only and "1" means men only. Any other value means
            // either gender is welcome.
            if(data_boss.get(position).get("invite_gengder").equals("0"))
                object="仅限女士";
            else if(data_boss.get(position).get("invite_gengder").equals("1"))
                object="仅限男士";
            else
                object="男女不限";
            String renshu="";
            // Only the code "0" limits the invitation to one person. Every other value shows no
            // limit.
            if(data_boss.get(position).get("invite_num").equals("0"))
                renshu="仅限一人";
            else
                renshu="人数不限";


            // invite_time is taken as seconds and multiplied by 1000 for Date's milliseconds. For
            // example, "90" becomes 90000 ms. A non-numeric value makes parseLong throw.
            holder.des.setText(sdf.format(new Date(Long.parseLong(data_boss.get(position).get("invite_time"))*1000))+" "+cost+" "+object+" "+renshu);
            // A new cache_oneimg is created on every bind. It is given the row's ImageView, and
            // the image address is formed by joining the app's base URL, a slash and user_image.
            cache_oneimg cache_oneimg=new cache_oneimg(holder.img,getActivity());
            cache_oneimg.execute(((BtApplication)getActivity().getApplicationContext()).URL+"/"+data_boss.get(position).get("user_image"));

            // The like icon is always hidden in this list.
            holder.like.setVisibility(View.GONE);
            return convertView;
        }

        private final class ViewHolder
        {
            public ImageView img,like;
            public TextView name,position,des,huodong,title,count,type;

        }
    }


}
