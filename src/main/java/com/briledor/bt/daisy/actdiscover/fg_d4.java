/*
 * Shows a paged, pull-to-refresh list of entries fetched by form POST from the server's lohasapi
 * endpoint, and opens a detail screen for a tapped row. onCreateView wires the list, its adapter
 * and both pull directions, then loads page 1. get_lohasapi sends the current page with a page
 * size of 10 and parses the JSON reply on OkHttp's callback thread. Parsed rows are appended to
 * data_boss on the UI thread, where the inner Adapter reads them by index. The page field is
 * shared state: pull-down sets it to 1, pull-up increments it, and failures or empty replies step
 * it back.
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

public class fg_d4 extends Fragment {
	private View view;
	private PullToRefreshListView fg_d4_list;
	private Adapter adapter;
	/**
	 * Rows shown by the list, one map per entry keyed by the JSON field names; the adapter reads
	 * this field directly, so replacing the list object is picked up on the next notify.
	 */
	private List<Map<String, String>> data_boss = new ArrayList<Map<String, String>>();
	int page = 1;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fg_d4, container, false);
		fg_d4_list = (PullToRefreshListView) view.findViewById(R.id.fg_d4_list);
		adapter = new Adapter(getActivity());
		fg_d4_list.setAdapter(adapter);
		fg_d4_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent i = new Intent(getActivity(), leHuoDetailActivity.class);
				// The click position runs one ahead of data_boss, so the first row (position 1)
				// maps to index 0; that row's lehuo_id goes to the detail screen as the extra
				// "id".
				i.putExtra("id",
						data_boss.get(position - 1).get("lehuo_id"));
				startActivity(i);

				getActivity().overridePendingTransition(R.anim.zoomin,
						R.anim.zoomout);
			}

		});

		// 设置PullRefreshListView下拉与上拉时的加载提示
		ILoadingLayout startLabels = fg_d4_list.getLoadingLayoutProxy(true,
				false);
		startLabels.setPullLabel("下拉刷新...");// 刚下拉时，显示的提示
		startLabels.setRefreshingLabel("正在载入...");// 刷新时
		startLabels.setReleaseLabel("放开刷新...");// 释放按钮时
		ILoadingLayout endLabels = fg_d4_list.getLoadingLayoutProxy(false,
				true);
		endLabels.setPullLabel("上拉刷新...");// 刚上拉时，显示的提示
		endLabels.setRefreshingLabel("正在载入...");// 刷新时
		endLabels.setReleaseLabel("放开刷新...");// 释放按钮时
		// The last-updated text is formatted once, when the view is built, from the current time
		// with date and time abbreviated; refreshes do not change it.
		String lasttime = DateUtils.formatDateTime(getActivity()
				.getApplicationContext(), System.currentTimeMillis(),
				DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE
						| DateUtils.FORMAT_ABBREV_ALL);
		fg_d4_list.getLoadingLayoutProxy().setLastUpdatedLabel("最后更新"+lasttime);
		// BOTH enables pull-down and pull-up, which call the two listener methods below.
		fg_d4_list.setMode(PullToRefreshBase.Mode.BOTH);
		fg_d4_list
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
					// 下拉刷新
					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// Pull-down restarts at page 1, which makes the reply replace the list
						// instead of appending to it.
						page = 1;
						get_lohasapi();
					}

					// 上拉刷新
					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// Pull-up asks for the next page; for example, with page 2 loaded this
						// requests page 3, and a failed or empty reply brings page back to 2.
						page++;
						get_lohasapi();
					}
				});

		get_lohasapi();

		return view;
	}

	/**
	 * Posts page and show as form fields to the BtApplication base URL plus /home/Index/lohasapi,
	 * using the client from getclient(), and returns at once; the callback handles the reply.
	 */
	private void get_lohasapi() {
		OkHttpClient c = ((BtApplication) getActivity().getApplication()
				.getApplicationContext()).getclient();

		String url = ((BtApplication) getActivity().getApplication()
				.getApplicationContext()).URL + "/home/Index/lohasapi";
		RequestBody body = new FormEncodingBuilder()
				.add("page", String.valueOf(page)).add("show", "10").build();
		Request request = new Request.Builder().url(url).post(body).build();
		c.newCall(request).enqueue(new Callback() {
			String islogin;
			String count;
			String lehuo_id, lehuo_tag, lehuo_title, lehuo_bigimage,
					lehuo_location;
			int codestate;

			@Override
			public void onFailure(Request request, IOException e) {
				// Undoes the pull-up increment so a retry asks for the same page; this runs even
				// when the fragment is detached.
				page--;
				final Activity a=getActivity();
				// getActivity() is null once the fragment is detached, and then neither the alert
				// nor the end of the refresh animation happens.
				if(a!=null){
				a.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						new screenUtil().showAlert("网络不给力",
								true, a);
						fg_d4_list.onRefreshComplete();
					}
				});}
			}

			@Override
			public void onResponse(Response response) throws IOException {
				try {
					// The reply must hold a count string and a lohaslist array whose items each
					// carry all five lehuo_ fields; one missing field throws JSONException and
					// drops the whole page.
					JSONObject js = new JSONObject(response.body().string());
					Log.e("js", js.toString());
					// Rows are collected in a local list off the UI thread and only appended to
					// data_boss on the UI thread, so the adapter never sees a partly filled list.
					final List<Map<String, String>> rows = new ArrayList<Map<String, String>>();

					count = js.getString("count");
					final JSONArray list = js.getJSONArray("lohaslist");
					for (int i = 0; i < list.length(); i++) {
						lehuo_id = list.getJSONObject(i).getString("lehuo_id");
						lehuo_tag = list.getJSONObject(i).getString("lehuo_tag");
						lehuo_title = list.getJSONObject(i).getString(
								"lehuo_title");
						lehuo_bigimage = list.getJSONObject(i).getString(
								"lehuo_bigimage");
						lehuo_location = list.getJSONObject(i).getString(
								"lehuo_location");

						Map<String, String> map = new HashMap<String, String>();
						map.put("lehuo_id", lehuo_id);
						map.put("lehuo_tag", lehuo_tag);
						map.put("lehuo_title", lehuo_title);
						map.put("lehuo_bigimage", lehuo_bigimage);
						map.put("lehuo_location", lehuo_location);

						rows.add(map);
					}

					if (getActivity() != null) {
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// page is read when the runnable runs; page 1 starts a fresh list,
								// and any other page is appended.
								if (page == 1) {
									data_boss = new ArrayList<Map<String, String>>();
								}
								data_boss.addAll(rows);
								adapter.notifyDataSetChanged();
								fg_d4_list.onRefreshComplete();
								// An empty page adds no rows and steps page back, so the next
								// pull-up asks for the same page again.
								if (list.length() == 0) {
									page--;
								}
							}
						});
					}
				} catch (JSONException e) {

					if (getActivity() != null) {
						// Stepped back before the list is released, so no new pull can race it.
						page--;
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								fg_d4_list.onRefreshComplete();

							}
						});
						e.printStackTrace();
					}
				}
			}
		});
	}

	/**
	 * Builds one row view per data_boss entry from adapter_d4, reusing recycled views through a
	 * ViewHolder kept in the view tag.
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
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// A null convertView means no recycled row, so the layout is inflated and its views
			// are looked up once and stored in the holder.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.adapter_d4, null);
				holder.title = (TextView) convertView
						.findViewById(R.id.adapter_d4_title);
				holder.address1 = (TextView) convertView
						.findViewById(R.id.adapter_d4_address_1);
				holder.address2 = (TextView) convertView
						.findViewById(R.id.adapter_d4_address_2);
				holder.address3 = (TextView) convertView
						.findViewById(R.id.adapter_d4_address_3);
				holder.type = (TextView) convertView
						.findViewById(R.id.adapter_d4_type);
				holder.bg = (ImageView) convertView
						.findViewById(R.id.adapter_d4_img);
				
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.title.setText(data_boss.get(position).get("lehuo_title"));
			holder.address1.setText(data_boss.get(position).get("lehuo_location"));
			
			holder.type.setText(data_boss.get(position).get("lehuo_tag"));

			// lehuo_bigimage may hold several paths separated by a full-width semicolon; only the
			// first is loaded, as a path under the base URL. For example, a.jpg；b.jpg loads
			// URL/a.jpg.
			String imgurl = data_boss.get(position).get("lehuo_bigimage")
					.split("；")[0];
			// A new cache_oneimg task starts on every bind, recycled rows included.
			new cache_oneimg(holder.bg, getActivity())
					.execute(((BtApplication) getActivity()
							.getApplicationContext()).URL + "/" + imgurl);

			return convertView;
		}

		private final class ViewHolder {
			public TextView title, address1, address2, address3, type;
			public ImageView bg, like;
		}
	}
}
