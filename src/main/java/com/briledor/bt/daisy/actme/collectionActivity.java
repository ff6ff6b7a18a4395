/*
 * Shows the user's collected entries as a paged list that grows by pulling up, fetching ten
 * entries per page from the mycollectlistapi endpoint. onCreate sets up the pull-to-refresh list
 * and requests page 1. Each pull-up raises page and requests again, and a failed, unparsable or
 * empty reply lowers it back so the same page is asked for next time. Replies are parsed off the
 * main thread into flat string maps, with keys that are shared by all three favor_type values,
 * then appended to data on the UI thread. The adapter draws rows from data, and a tap opens
 * bossActivity or collectionDetailActivity according to the row's favor_type.
 */
package com.briledor.bt.daisy.actme;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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

public class collectionActivity extends Activity {
    /**
     * Rows shown by the list, one map per collected entry; the code only appends to it, on the UI
     * thread, and the adapter and click handler read it.
     */
    private List<Map<String, String>> data = new ArrayList<Map<String, String>>();
    private PullToRefreshListView collection_listview;
    private Adapter adapter;

    /**
     * Page last requested. It starts at 1, pull-up increments it before the request, and failures
     * or empty pages decrement it; for example, a pull-up moves it from 1 to 2, an empty reply
     * returns it to 1, and the next pull asks for page 2 again.
     */
    int page =1;// 表示第几页




	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_collection);
		this.collection_listview=(PullToRefreshListView)this.findViewById(R.id.collection_listview);
        adapter = new Adapter(this);

        //加载中的提示
        ILoadingLayout startLabels = collection_listview
                .getLoadingLayoutProxy(true, false);
        startLabels.setPullLabel("下拉刷新...");
        startLabels.setRefreshingLabel("正在载入...");
        startLabels.setReleaseLabel("放开刷新...");
        ILoadingLayout endLabels = collection_listview
                .getLoadingLayoutProxy(false, true);
        endLabels.setPullLabel("上拉刷新...");
        endLabels.setRefreshingLabel("正在载入...");
        endLabels.setReleaseLabel("放开刷新...");
        // Computed once here, so the last-updated label shows when the screen was created, not
        // when a page last arrived.
        String lasttime=DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME|DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_ABBREV_ALL);
        collection_listview.getLoadingLayoutProxy()
                .setLastUpdatedLabel("最后更新"+lasttime);

        // Only the pull-up gesture is enabled, which is why the pull-down handler is left empty.
        collection_listview.setMode(PullToRefreshBase.Mode.PULL_FROM_END);


        collection_listview.setAdapter(adapter);

        collection_listview
                .setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

                    @Override
                    public void onPullDownToRefresh(
                            PullToRefreshBase<ListView> refreshView) {

                    }

                    @Override
                    public void onPullUpToRefresh(
                            PullToRefreshBase<ListView> refreshView) {
                        // Incremented before the request so the form carries the next page; the
                        // handlers undo it on network failure, an unparsable reply or an empty
                        // page.
                        page++;

                        get_mycollectlistapi();

                    }
                });
        collection_listview.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				//进入需要判断收藏的类型

				 if (data.get(position - 1).get("favor_type").equals("0")){

					 Intent i = new Intent(collectionActivity.this,bossActivity.class);
						i.putExtra("bangzhu_id", data.get(position - 1).get("favor_bangzhuid"));
						i.putExtra("bangzhu_type", "small");
						i.putExtra("bangzhu_name", data.get(position - 1).get("realname"));
						i.putExtra("isfavor", "0");
						startActivity(i);
		                overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
				 }else if (data.get(position - 1).get("favor_type").equals("1")){

					 Intent i = new Intent(collectionActivity.this,bossActivity.class);
						i.putExtra("bangzhu_id", data.get(position - 1).get("favor_bangzhuid"));
						i.putExtra("bangzhu_type", "big");
						i.putExtra("bangzhu_name", data.get(position - 1).get("realname"));
						i.putExtra("isfavor", "0");
						startActivity(i);
		                overridePendingTransition(R.anim.zoomin, R.anim.zoomout);

				 }else if (data.get(position - 1).get("favor_type").equals("2")){
					Intent i = new Intent(collectionActivity.this,collectionDetailActivity.class);
					i.putExtra("realname", data.get(position - 1).get("realname"));
					i.putExtra("position", data.get(position - 1).get("position"));
					i.putExtra("bigimage", data.get(position - 1).get("bigimage"));
					i.putExtra("collectnum", data.get(position - 1).get("collectnum"));
					i.putExtra("place", data.get(position - 1).get("place"));
					i.putExtra("company", data.get(position - 1).get("company"));
					startActivity(i);
			        overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
				 }
			}

        });

        // Loads page 1 once on creation; later pages come only from the pull-up handler.
        get_mycollectlistapi();

	}

	/**
	 * Posts page and a fixed page size of 10 to mycollectlistapi using the application's shared
	 * OkHttpClient and base URL. Enqueuing makes the call return at once, and results arrive
	 * through the callback below.
	 */
	private void get_mycollectlistapi() {

		OkHttpClient client=((BtApplication) getApplication()
				.getApplicationContext()).getclient();
		String url = ((BtApplication) getApplication()
				.getApplicationContext()).URL+"/home/User/mycollectlistapi";

		RequestBody requestBody = new FormEncodingBuilder()
				.add("page", String.valueOf(page))
				.add("show", "10")
				.build();

		Request request = new Request.Builder().url(url).post(requestBody)
				.build();

		client.newCall(request).enqueue(new Callback() {
			@Override
			public void onFailure(Request request, IOException e) {
				// Callbacks run on OkHttp's worker thread, so the alert, the end of the refresh
				// spinner and the page rollback are posted to the UI thread.
				collectionActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						new screenUtil().showAlert("网络不给力", true, collectionActivity.this);
						collection_listview.onRefreshComplete();
						page--;
					}
				});
			}
			// state and msg are fields of the callback rather than locals so that the runnable
			// posted later can read them.
			int codestate;
			String state;
			String msg;



	        String user_nickname;
	        String user_position;
	        String user_image;
	        String user_collectnum;
	        String user_province;
	        String user_city;
	        String user_company;

	        String bangzhu_small_realname;
	        String bangzhu_small_position;
	        String bangzhu_small_bigimage;
	        String bangzhu_small_collectnum;

	        String bangzhu_big_realname;
	        String bangzhu_big_position;
	        String bangzhu_big_bigimage;
	        String bangzhu_big_collectnum;


	        String favor_bangzhuid;
			String favor_type;
			String favor_state;
			String favor_time;
			String favor_uid;

			@Override
			public void onResponse(Response response) throws IOException {
                try {
					// The whole body is read as one string. A body that is not a JSON object, or
					// that lacks state or favorlist, throws JSONException and ends in the catch
					// below.
					JSONObject js=new JSONObject(response.body().string());
					Log.e("js", js.toString());
                    state = js.getString("state");

					if (state.equals("00000")) {

					}
					else
					{
						// msg is read only for a state other than "00000", and it is shown as the
						// alert after the rows are added.
						msg = js.getString("msg");

					}

					// favorlist is parsed whatever the state. Rows go into a local list here and
					// join data only on the UI thread.
					final JSONArray list = js.getJSONArray("favorlist");
					final List<Map<String, String>> rows = new ArrayList<Map<String, String>>();

					for (int i = 0; i < list.length(); i++) {
						// Each entry's bangzhuinfo object has fields named by favor_type:
						// bangzhu_small_* for 0, bangzhu_big_* for 1 and user_* for 2.
						favor_type = list.getJSONObject(i).getString("favor_type");
						favor_uid = list.getJSONObject(i).getString("favor_uid");
						favor_bangzhuid = list.getJSONObject(i).getString("favor_bangzhuid");
						favor_state = list.getJSONObject(i).getString("favor_state");
						favor_time = list.getJSONObject(i).getString("favor_time");


						if (favor_type.equals("0")){

					         bangzhu_small_realname=list.getJSONObject(i).getJSONObject("bangzhuinfo").getString("bangzhu_small_realname");
					         bangzhu_small_position=list.getJSONObject(i).getJSONObject("bangzhuinfo").getString("bangzhu_small_position");
					         bangzhu_small_bigimage=list.getJSONObject(i).getJSONObject("bangzhuinfo").getString("bangzhu_small_bigimage");
					         bangzhu_small_collectnum=list.getJSONObject(i).getJSONObject("bangzhuinfo").getString("bangzhu_small_collectnum");

						}else if (favor_type.equals("1")){

					         bangzhu_big_realname=list.getJSONObject(i).getJSONObject("bangzhuinfo").getString("bangzhu_big_realname");
					         bangzhu_big_position=list.getJSONObject(i).getJSONObject("bangzhuinfo").getString("bangzhu_big_position");
					         bangzhu_big_bigimage=list.getJSONObject(i).getJSONObject("bangzhuinfo").getString("bangzhu_big_bigimage");
					         bangzhu_big_collectnum=list.getJSONObject(i).getJSONObject("bangzhuinfo").getString("bangzhu_big_collectnum");

						}else if (favor_type.equals("2")){

					         user_nickname=list.getJSONObject(i).getJSONObject("bangzhuinfo").getString("user_nickname");
					         user_position=list.getJSONObject(i).getJSONObject("bangzhuinfo").getString("user_position");
					         user_image=list.getJSONObject(i).getJSONObject("bangzhuinfo").getString("user_image");
					         user_collectnum=list.getJSONObject(i).getJSONObject("bangzhuinfo").getString("user_collectnum");
					         user_province=list.getJSONObject(i).getJSONObject("bangzhuinfo").getString("user_province");
					         user_city=list.getJSONObject(i).getJSONObject("bangzhuinfo").getString("user_city");
					         user_company=list.getJSONObject(i).getJSONObject("bangzhuinfo").getString("user_company");

						}


						// Type-specific values are copied under shared keys, so the adapter and
						// click handler read realname, position, bigimage and collectnum without
						// checking the type. Only type 2 adds company and place, which is the
						// province and city joined with no separator, e.g. "A" and "B" give "AB".
						Map<String, String> map = new HashMap<String, String>();
						map.put("favor_bangzhuid", favor_bangzhuid);
						map.put("favor_type", favor_type);
						map.put("favor_state", favor_state);
						map.put("favor_time", favor_time);

					    if (favor_type.equals("0")){
							map.put("realname", bangzhu_small_realname);
							map.put("position", bangzhu_small_position);
							map.put("bigimage", bangzhu_small_bigimage);
							map.put("collectnum", bangzhu_small_collectnum);
					    }
					    else if (favor_type.equals("1")){
							map.put("realname", bangzhu_big_realname);
							map.put("position", bangzhu_big_position);
							map.put("bigimage", bangzhu_big_bigimage);
							map.put("collectnum", bangzhu_big_collectnum);
					    }else if (favor_type.equals("2")){
							map.put("realname", user_nickname);
							map.put("position", user_position);
							map.put("bigimage", user_image);
							map.put("collectnum", user_collectnum);
							map.put("place", user_province+user_city);
							map.put("company", user_company);
					    }
						rows.add(map);
					}

					// Appending and notifying together on the UI thread keeps the adapter's count
					// in step with data.
					collectionActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							data.addAll(rows);
							adapter.notifyDataSetChanged();
                            if (state.equals("00000")) {
	    			            // With a "00000" state, an empty page adds nothing and rolls the
	    			            // page number back; any other state shows msg and keeps the page.
	    			            if (list.length()==0)
	    			            {
	    			            	page--;
	    			            }
							}
							else
							{
								new screenUtil().showAlert(msg, true, collectionActivity.this);
							}
							// Ends the pull-up spinner in every outcome of a parsed reply.
							collection_listview.onRefreshComplete();
						}
					});
				} catch (JSONException e) {
					// An unparsable reply adds no rows and rolls the page back the same way a
					// network failure does, but shows no alert.
					e.printStackTrace();
					collectionActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							collection_listview.onRefreshComplete();
							page--;
						}
					});
				}
			}
		});
	}


	/**
	 * Finishes the screen with the backin/backout transition pair.
	 */
	public  void back(View view)
	{
		finish();
        overridePendingTransition(R.anim.backin, R.anim.backout);
	}

    /**
     * Binds each map in data to an adapter_bosslist_small row. getItem and getItemId return fixed
     * values, so callers read rows from data directly, as the click handler does.
     */
    class Adapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public Adapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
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
            // A row view is inflated only when none is offered for recycling, and its child views
            // are cached in a ViewHolder tag so recycled rows skip the lookups.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.adapter_bosslist_small, null);
                holder.name = (TextView) convertView.findViewById(R.id.adapter_bosslist_name);
                holder.position = (TextView) convertView.findViewById(R.id.adapter_bosslist_position);
                holder.count = (TextView) convertView.findViewById(R.id.adapter_bosslist_count);
                holder.like = (ImageView) convertView.findViewById(R.id.adapter_bosslist_like);
                holder.touxiang = (ImageView) convertView.findViewById(R.id.adater_bosslist_img);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // The like icon of the shared row layout is hidden on every bind.
            holder.like.setVisibility(View.GONE);

            holder.name.setText(data.get(position).get("realname"));
            holder.position.setText(data.get(position).get("position"));
            holder.count.setText(data.get(position).get("collectnum")+"人已收藏");
            // Every bind starts an image load by calling execute on cache_oneimg, with the base
            // URL, a slash and the stored bigimage path, into the row's touxiang view.
            new cache_oneimg(holder.touxiang,collectionActivity.this).execute(((BtApplication) getApplicationContext()).URL+"/"+data.get(position).get("bigimage"));
            return convertView;
        }

        private final class ViewHolder {
            public TextView name;
            public TextView position;
            public TextView count;
            public ImageView like;
            public ImageView touxiang;

        }

    }

	@Override
	protected void onStart() {
		((BtApplication) getApplicationContext()).nowcontext = this;
		super.onStart();
	}

}
