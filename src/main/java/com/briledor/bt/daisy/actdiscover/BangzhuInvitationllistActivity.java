/*
 * Shows a paginated, pull-to-refresh list of invitations for the id passed in the Intent. onCreate
 * sets up the list and makes the first request. Pulling down resets page to 1, pulling up
 * increments it, and both call get_invitelistapi, which posts the id, type and page to the server.
 * Its callback parses rows on the network thread, then on the UI thread replaces or appends to
 * arr, which the inner Adapter reads to build each row. page is shared state: failures, parse
 * errors and empty pages step it back, so the next pull asks for the same page again.
 */
package com.briledor.bt.daisy.actdiscover;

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

public class BangzhuInvitationllistActivity extends Activity{
	private Adapter adapter_list;
	private PullToRefreshListView list;
	/**
	 * 1-based page number. It is raised before a pull-up request and lowered again if that request
	 * fails or returns nothing.
	 */
	private int page=1;
	private String id,bangzhu_type;
	/**
	 * Formats invite_time, after its conversion to milliseconds, for each row's description.
	 */
	SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm");
	/**
	 * Rows backing the adapter, keyed as built in onResponse. They are only changed inside
	 * runOnUiThread, so the adapter never sees a list that is half updated.
	 */
	private List<Map<String, String>> arr=new ArrayList<Map<String,String>>();
	
	public void back(View v){
		finish();
		overridePendingTransition(R.anim.backin, R.anim.backout);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bangzhuinvitationlist);	
		Intent intent=getIntent();
		// get_invitelistapi calls bangzhu_type.equals, so a missing "bangzhu_type" extra throws
		// there.
		id=intent.getStringExtra("id");
		bangzhu_type=intent.getStringExtra("bangzhu_type");
		adapter_list = new Adapter(BangzhuInvitationllistActivity.this);
		list=(PullToRefreshListView) findViewById(R.id.bangzhuinvitationlist_list);
		// The (true, false) proxy changes only the pull-down header labels; the (false, true)
		// proxy below changes only the pull-up footer labels.
		ILoadingLayout startLabels = list.getLoadingLayoutProxy(true, false);
		startLabels.setPullLabel("下拉刷新...");
		startLabels.setRefreshingLabel("正在载入...");
		startLabels.setReleaseLabel("放开刷新...");
		// Setup the loading label
		// 设置加载标签
		ILoadingLayout endLabels = list.getLoadingLayoutProxy(false, true);
		endLabels.setPullLabel("上拉刷新...");
		endLabels.setRefreshingLabel("正在载入...");
		endLabels.setReleaseLabel("放开刷新...");
		String lasttime = DateUtils.formatDateTime(getApplicationContext(),
				System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME
						| DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
		// This label is set once, at creation, and later refreshes do not update it.
		list.getLoadingLayoutProxy().setLastUpdatedLabel("最后更新" + lasttime);// 更新最后更新的时间
		// BOTH enables pulls in both directions, which go to the two OnRefreshListener2 methods
		// below.
		list.setMode(PullToRefreshBase.Mode.BOTH);
		list.setAdapter(adapter_list);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent,
					View view, int position, long id) {
							Intent i=new Intent(BangzhuInvitationllistActivity.this,invationDetailActivity.class);
							// The refresh header occupies list position 0, so data rows are
							// shifted by one. Tapping the first invitation gives position 1, which
							// reads arr.get(0).
							i.putExtra("id", arr.get(position-1).get("invite_id"));
							i.putExtra("isfaovr", "1");
							startActivity(i);
							overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
					}
				});
		list.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				// Resetting to page 1 makes the response clear arr before adding rows.
				page=1;
				get_invitelistapi();		
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// For example, if page 3 comes back empty, the callback lowers page to 2, and the
				// next pull-up requests page 3 again.
				page=page+1;
				get_invitelistapi();
			}

		});
		page=1;
		get_invitelistapi();
	}

	/**
	 * Reads arr directly by position. getItem and getItemId return placeholders, so callers index
	 * arr themselves, as the click listener does.
	 */
	class Adapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public Adapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return arr.size();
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
			// Child views are looked up once per inflated row and kept in the tag, so recycled
			// rows skip findViewById.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.adapter_d3, null);
				holder.name = (TextView) convertView.findViewById(R.id.adapter_d3_name);
				holder.position = (TextView) convertView.findViewById(R.id.adapter_d3_position);
				holder.des = (TextView) convertView.findViewById(R.id.adapter_d3_dec);
				holder.huodong = (TextView) convertView.findViewById(R.id.adapter_d3_huodong);
				holder.like=(ImageView) convertView.findViewById(R.id.adapter_d3_like);
				holder.img=(ImageView) convertView.findViewById(R.id.adapter_d3_img);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
				holder.name.setText(arr.get(position).get("user_realname"));
				holder.position.setText(arr.get(position).get("user_position"));
				holder.huodong.setText(arr.get(position).get("invite_title"));
				String cost,gengder,renshu;
				// An invite_cost of "0" selects the first label; any other value selects "AA".
				if(arr.get(position).get("invite_cost").equals("0")){
					cost="我请客";
				}else{
					cost="AA";
				}
				
				// "0" and "1" select the two single-gender labels; any other value, including an
				// empty string, selects the unrestricted one.
				if(arr.get(position).get("invite_gengder").equals("0")){
					gengder="仅限女士";
				}else if(arr.get(position).get("invite_gengder").equals("1")){
					gengder="仅限男士";
				}else{
					gengder="男女不限";
				}
				
				if(arr.get(position).get("invite_num").equals("0")){
					renshu="仅限一人";
				}else{
					renshu="人数不限";
				}
				
				// invite_time holds seconds and is multiplied by 1000 because Date takes
				// milliseconds. A non-numeric value makes parseLong throw here.
				holder.des.setText(sdf.format(new Date(Long.parseLong(arr.get(position).get("invite_time"))*1000))+" "+cost+" "+gengder+" "+renshu);
				// A new cache_oneimg task is started on every getView call. Its URL is the
				// application base URL joined by "/" to the row's user_image.
				new cache_oneimg(holder.img, BangzhuInvitationllistActivity.this).execute(((BtApplication)getApplicationContext()).URL+"/"+arr.get(position).get("user_image"));
				holder.like.setVisibility(View.GONE);
			return convertView;
		}

		private final class ViewHolder {
			public TextView title;
			public TextView count;
			public TextView type;
			public ImageView img;
			public TextView name;
			public TextView position;
			public TextView des;
			public TextView huodong;
			public ImageView like;
		}

	}
	/**
	 * Sends form fields bangzhuid=id, type="1" when bangzhu_type is "big" and "0" otherwise, the
	 * current page, and show=10 as the page size. enqueue runs the callback off the UI thread, so
	 * all view updates go through runOnUiThread.
	 */
	private void get_invitelistapi() {
		OkHttpClient client=((BtApplication)getApplication().getApplicationContext()).getclient();
		String url=((BtApplication)getApplication().getApplicationContext()).URL+"/home/Leader/myinvitelist";
		RequestBody body=new FormEncodingBuilder().add("bangzhuid", id).add("type", bangzhu_type.equals("big")?"1":"0").add("page", String.valueOf(page)).add("show", "10").build();
		Request request=new Request.Builder().url(url).post(body).build();
		Call call=client.newCall(request);
		call.enqueue(new Callback() {

			// These are scratch fields, overwritten on each loop pass. The user_* values come from
			// the top level of the response and are copied into every row.
			String user_realname, user_position, user_image;
			int codestate;
			String invite_id, invite_uid, invite_num, invite_gengder,invite_cost, invite_time, invite_location,
					invite_title, invite_sendtime, count,isfavor,islogin;

			@Override
			public void onFailure(Request arg0, IOException arg1) {
				// Undoes the pull-up increment so the failed page is requested again.
				page--;
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						new screenUtil().showAlert("网络不给力", true,
								BangzhuInvitationllistActivity.this);
						list.onRefreshComplete();
					}
				});

			}

			@Override
			public void onResponse(Response response) throws IOException {
				try {
					// The response must have user_realname, user_position, user_image and an
					// invitelist array. Each element must have every key read below; a missing key
					// throws JSONException and the catch branch runs.
					JSONObject js = new JSONObject(response.body().string());
					Log.e("js", js.toString());
					final List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
					user_realname=js.getString("user_realname");
					user_position=js.getString("user_position");
					user_image=js.getString("user_image");
					final JSONArray list = js.getJSONArray("invitelist");
					for (int i = 0; i < list.length(); i++) {
						invite_id = list.getJSONObject(i)
								.getString("invite_id");
						invite_uid = list.getJSONObject(i).getString(
								"invite_uid");
						invite_num = list.getJSONObject(i).getString(
								"invite_num");
						// The server key "invite_gender" is stored under "invite_gengder", the key
						// getView reads.
						invite_gengder = list.getJSONObject(i).getString(
								"invite_gender");
						invite_cost = list.getJSONObject(i).getString(
								"invite_cost");
						invite_time = list.getJSONObject(i).getString(
								"invite_time");
						invite_location = list.getJSONObject(i).getString(
								"invite_location");
						invite_title = list.getJSONObject(i).getString(
								"invite_title");
						invite_sendtime = list.getJSONObject(i).getString(
								"invite_sendtime");
						Map<String, String> map = new HashMap<String, String>();
						map.put("invite_id", invite_id);
						map.put("invite_uid", invite_uid);
						map.put("invite_num", invite_num);
						map.put("invite_gengder", invite_gengder);
						map.put("invite_cost", invite_cost);
						map.put("invite_time", invite_time);
						map.put("invite_location", invite_location);
						map.put("invite_title", invite_title);
						map.put("invite_sendtime", invite_sendtime);
						map.put("user_image", user_image);
						map.put("user_realname", user_realname);
						map.put("user_position", user_position);
						rows.add(map);
					}
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							// Page 1 replaces the contents; later pages are appended.
							if (page == 1) {// 初次加载移除全部
								arr.removeAll(arr);
							}
							arr.addAll(rows);
							adapter_list.notifyDataSetChanged();
							// The explicit this.list is needed because the local JSONArray named
							// list hides the view field in this scope.
							BangzhuInvitationllistActivity.this.list.onRefreshComplete();// 加载完成
							// Here list is the JSONArray, so an empty page undoes the increment.
							if (list.length() == 0) {//返回内容为空页数减1
								page--;
							}
						}
					});
				} catch (JSONException e) {
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							// The JSONArray local is out of scope in the catch block, so list here
							// is the activity's view field.
							list.onRefreshComplete();// 加载完成
						}
					});
					// A parse error also steps page back, just as a network failure does.
					page--;
					e.printStackTrace();
				}
			}

		});
	}
	/**
	 * Stores this activity as the application's nowcontext each time it starts, before calling
	 * super.onStart.
	 */
	@Override
	protected void onStart() {
		((BtApplication) getApplicationContext()).nowcontext = BangzhuInvitationllistActivity.this;
		super.onStart();
	}
}
