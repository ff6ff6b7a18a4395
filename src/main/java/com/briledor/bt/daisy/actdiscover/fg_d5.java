/*
 * Shows a paged, pull-to-refresh expandable list built from the server's sightlistapi reply.
 * Entries whose sight_isbig is "1" become group headers, and the other entries become children of
 * a group. onCreateView wires the list and its adapter, sets click handlers that open
 * shiYeDetailActivity with an entry's id, title, content and image, and loads page 1.
 * get_sightlistapi posts the current page with a page size of 5 and splits the reply into groups
 * and matching child lists on OkHttp's callback thread. It then appends both to data_group and
 * data_child on the UI thread and expands the groups; the adapter holds these same two list
 * objects, so they are changed in place.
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
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshExpandableListView;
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

public class fg_d5 extends Fragment {
	private View view;
	private PullToRefreshExpandableListView fg_d5_list;
	private Adapterd5 adapter;
	/**
	 * Group entries in display order; data_child holds one child list per group at the same index,
	 * and the adapter indexes both in lockstep.
	 */
	private List<Map<String, String>> data_group = new ArrayList<Map<String, String>>();
	private List<List<Map<String, String>>> data_child = new ArrayList<List<Map<String, String>>>();
	/**
	 * Page number for the next request; pull-down resets it to 1, pull-up increments it, and
	 * failures or empty pages step it back.
	 */
	int page = 1;

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fg_d5, container, false);
		fg_d5_list = (PullToRefreshExpandableListView) view
				.findViewById(R.id.fg_d5_list);
		// The adapter keeps references to these two list objects, so the fragment must clear and
		// refill them rather than assign new lists.
		adapter = new Adapterd5(getActivity(), data_group, data_child);
		fg_d5_list.getRefreshableView().setAdapter(adapter);

		fg_d5_list.getRefreshableView().setOnChildClickListener(
				new ExpandableListView.OnChildClickListener() {
					@Override
					public boolean onChildClick(ExpandableListView parent,
							View v, int groupPosition, int childPosition,
							long id) {

						Intent i = new Intent(getActivity(),
								shiYeDetailActivity.class);
						// Child taps send the tapped child's four sight_ fields, read by group and
						// child position.
						i.putExtra("sight_id",
								data_child.get(groupPosition).get(
										childPosition).get("sight_id"));
						i.putExtra("sight_title",
								data_child.get(groupPosition).get(
										childPosition).get("sight_title"));
						i.putExtra("sight_content",
								data_child.get(groupPosition).get(
										childPosition).get("sight_content"));
						i.putExtra("sight_image",
								data_child.get(groupPosition).get(
										childPosition).get("sight_image"));
						startActivity(i);

						getActivity().overridePendingTransition(R.anim.zoomin,
								R.anim.zoomout);
						// false reports the child click as not handled by this listener.
						return false;
					}
				});
		fg_d5_list.getRefreshableView().setOnGroupClickListener(
				new ExpandableListView.OnGroupClickListener() {
					@Override
					public boolean onGroupClick(ExpandableListView parent,
							View v, int groupPosition, long id) {

						Intent i = new Intent(getActivity(),
								shiYeDetailActivity.class);
						i.putExtra("sight_id",
								data_group.get(groupPosition).get(
										"sight_id"));
						i.putExtra("sight_title",
								data_group.get(groupPosition).get(
										"sight_title"));
						i.putExtra("sight_content",
								data_group.get(groupPosition).get(
										"sight_content"));
						i.putExtra("sight_image",
								data_group.get(groupPosition).get(
										"sight_image"));
						startActivity(i);

						getActivity().overridePendingTransition(R.anim.zoomin,
								R.anim.zoomout);
						// Returning true marks the group click as handled, so tapping a header
						// opens its detail screen instead of expanding or collapsing it.
						return true;
					}
				});

		// 设置PullRefreshListView下拉与上拉时的加载提示
		ILoadingLayout startLabels = fg_d5_list.getLoadingLayoutProxy(true,
				false);
		startLabels.setPullLabel("下拉刷新...");// 刚下拉时，显示的提示
		startLabels.setRefreshingLabel("正在载入...");// 刷新时
		startLabels.setReleaseLabel("放开刷新...");// 释放按钮时
		ILoadingLayout endLabels = fg_d5_list.getLoadingLayoutProxy(false, true);
		endLabels.setPullLabel("上拉刷新...");// 刚上拉时，显示的提示
		endLabels.setRefreshingLabel("正在载入...");// 刷新时
		endLabels.setReleaseLabel("放开刷新...");// 释放按钮时
		// The last-updated text is formatted once, when the view is built; refreshes do not change
		// it.
		String lasttime = DateUtils.formatDateTime(getActivity()
				.getApplicationContext(), System.currentTimeMillis(),
				DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE
						| DateUtils.FORMAT_ABBREV_ALL);
		fg_d5_list.getLoadingLayoutProxy().setLastUpdatedLabel("最后更新"+lasttime);
		fg_d5_list.setMode(PullToRefreshBase.Mode.BOTH);
		fg_d5_list
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ExpandableListView>() {
					// 下拉刷新
					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ExpandableListView> refreshView) {
						page = 1;
						get_sightlistapi();
					}

					// 上拉刷新
					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ExpandableListView> refreshView) {
						// Pull-up asks for the next page; for example, after page 2 this requests
						// page 3, and a failed or empty reply brings page back to 2.
						page++;
						get_sightlistapi();
					}
				});

		get_sightlistapi();

		return view;
	}

	/**
	 * Posts page and show=5 as form fields to the BtApplication base URL plus
	 * /home/Index/sightlistapi, and returns at once; the callback below handles the reply.
	 */
	private void get_sightlistapi() {
		OkHttpClient c = ((BtApplication) getActivity().getApplication()
				.getApplicationContext()).getclient();

		String url = ((BtApplication) getActivity().getApplication()
				.getApplicationContext()).URL + "/home/Index/sightlistapi";
		RequestBody body = new FormEncodingBuilder()
				.add("page", String.valueOf(page)).add("show", "5").build();
		Request request = new Request.Builder().url(url).post(body).build();
		c.newCall(request).enqueue(new Callback() {
			String sight_id, sight_title, sight_image, sight_content,
					sight_time, sight_state, sight_isbig;
			int codestate;
			// Holds non-group entries that are waiting for the group they will be placed under.
			List<Map<String, String>> list = new ArrayList<Map<String, String>>();
			String islogin;
			String count;

			@Override
			public void onFailure(Request request, IOException e) {
				// Undoes the pull-up increment so a retry asks for the same page.
				page--;
				final Activity a=getActivity();
				// A detached fragment has no activity, and then neither the alert nor the end of
				// the refresh animation happens.
				if(a!=null){
				a.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						new screenUtil().showAlert("网络不给力",
								true, a);
						fg_d5_list.onRefreshComplete();
					}
				});}
			}

			@Override
			public void onResponse(Response response) throws IOException {
				try {
					// Every sightlist item must carry all seven sight_ fields; one missing field
					// throws JSONException and discards the whole page.
					JSONObject js = new JSONObject(response.body().string());
					Log.e("js", js.toString());
					final List<Map<String, String>> groups = new ArrayList<Map<String, String>>();
					final List<List<Map<String, String>>> children = new ArrayList<List<Map<String, String>>>();

					final JSONArray sightlist = js.getJSONArray("sightlist");
					for (int i = 0; i < sightlist.length(); i++) {
						sight_id = sightlist.getJSONObject(i).getString(
								"sight_id");
						sight_title = sightlist.getJSONObject(i).getString(
								"sight_title");
						sight_image = sightlist.getJSONObject(i).getString(
								"sight_image");
						sight_content = sightlist.getJSONObject(i).getString(
								"sight_content");
						sight_time = sightlist.getJSONObject(i).getString(
								"sight_time");
						sight_state = sightlist.getJSONObject(i).getString(
								"sight_state");
						sight_isbig = sightlist.getJSONObject(i).getString(
								"sight_isbig");

						Map<String, String> map = new HashMap<String, String>();
						map.put("sight_id", sight_id);
						map.put("sight_title", sight_title);
						map.put("sight_image", sight_image);
						map.put("sight_content", sight_content);
						map.put("sight_time", sight_time);
						map.put("sight_state", sight_state);
						map.put("sight_isbig", sight_isbig);
						
						// Only the exact string "1" makes a group; any other sight_isbig value
						// makes a child.
						if (sight_isbig.equals("1")) {
							groups.add(map);
						} else {
							list.add(map);
						}
						
						// A difference of 2 means a second group has just arrived, so the pending
						// children belong to the previous group, at index children.size(). For
						// example, B1, s1, s2, B2, s3 puts [s1, s2] under B1 when B2 arrives, and
						// s3 is attached after the loop. Children read before the first group in
						// the same page also end up under that group.
						if (groups.size() - children.size() == 2) {
							// A copy is stored because list is cleared right after.
							List<Map<String, String>> list_temp = new ArrayList<Map<String, String>>();
							list_temp.addAll(list);
							children.add(list_temp);
							list.clear();
						}
					}
					// Children left over after the loop go to the last group. A page without any
					// group keeps them in list, for the first group of the next page.
					if (list.size() > 0 && groups.size() > 0) {
						List<Map<String, String>> list_temp = new ArrayList<Map<String, String>>();
						list_temp.addAll(list);
						children.add(list_temp);
						list.clear();
					}
					// Pads with empty child lists until each group has one, since getChildrenCount
					// indexes child by group position. For example, a page of B1, B2 with no
					// children gets one empty list from the loop, and this adds the second.
					// children never outnumbers groups here, so the loop ends.
					while (children.size() != groups.size()) {
						List<Map<String, String>> list_temp = new ArrayList<Map<String, String>>();
						children.add(list_temp);
					}

					// A detached fragment skips the whole update, and page is left as it is.
					if (getActivity() != null) {
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// Page 1 empties the stored lists in place, which keeps the
								// adapter's references valid, before the new page is appended.
								if (page == 1) {
									list.removeAll(list);
									data_group.removeAll(data_group);
									data_child.removeAll(data_child);
								}
								// Groups and children are appended in the same order, so index i
								// in data_group still matches index i in data_child.
								data_group.addAll(groups);
								data_child.addAll(children);
								adapter.notifyDataSetChanged();
								fg_d5_list.onRefreshComplete();
								// After a non-empty page every stored group is expanded, earlier
								// pages included; an empty page only steps page back, so the next
								// pull-up asks for it again.
								if (sightlist.length() > 0) {
									for (int i = 0; i < data_group.size(); i++)
										fg_d5_list.getRefreshableView().expandGroup(i);
								} else {
									page--;
								}
								Log.e("data_group", data_group.toString());
								Log.e("data_child", data_child.toString());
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
								fg_d5_list.onRefreshComplete();

							}
						});
						e.printStackTrace();
					}

				}
			}

		});
	}

	/*******************************************
	 * 可展开列表的适配器：Group为一级标题项，Child为二级标题项
	 *******************************************/
	class Adapterd5 extends BaseExpandableListAdapter {
		// 定义Group项的List集合
		private List<Map<String, String>> group;
		// 定义Child项的集合
		private List<List<Map<String, String>>> child;
		private Context context;

		public Adapterd5(Context c, List<Map<String, String>> g,
				List<List<Map<String, String>>> ch) {
			this.context = c;
			// Assignment keeps the fragment's own list objects, so changes to data_group and
			// data_child show here after notifyDataSetChanged.
			this.group = g;
			this.child = ch;
		}

		// 获取一级标签的总数
		public int getGroupCount() {
			return group.size();
		}

		// 获取一级标签下子项的数量
		@Override
		public int getChildrenCount(int groupPosition) {

			// Needs a child list for every group index; get_sightlistapi pads with empty lists to
			// keep that true.
			return child.get(groupPosition).size();
		}

		// 获取一级标签内容
		public Object getGroup(int groupPosition) {
			return group.get(groupPosition);
		}

		// 获取子选项中的内容
		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return child.get(groupPosition).get(childPosition);
		}

		@Override
		public long getGroupId(int groupPosition) {
			// Ids are plain positions and hasStableIds reports false, so an id does not follow its
			// entry when the lists change.
			return groupPosition;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		/******************************************************
		 * 获取一级标题的view
		 ******************************************************/
		@Override
		public View getGroupView(int groupPosition, boolean isExpand,
				View view, ViewGroup viewGroup) {

			ViewHolder holder;
			// Header views are inflated once from header_d5 and then reused through the ViewHolder
			// stored in the tag.
			if (view == null) {
				view = LayoutInflater.from(context).inflate(
						R.layout.header_d5, null);
				holder = new ViewHolder();
				holder.g_title = (TextView) view
						.findViewById(R.id.header_d5_title);
				holder.g_img = (ImageView) view
						.findViewById(R.id.header_d5_img);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}

			// Reads data_group directly, which is the same list object as group.
			holder.g_title.setText(data_group.get(groupPosition).get(
					"sight_title"));// 名称

			// Loads sight_image as a path under the application's base URL; a new cache_oneimg
			// task starts on every bind.
			new cache_oneimg(holder.g_img, getActivity())
					.execute(((BtApplication) getActivity()
							.getApplicationContext()).URL
							+ "/"
							+ data_group.get(groupPosition).get("sight_image"));

			return view;
		}

		/******************************************************
		 * 获取二级标题的view
		 ******************************************************/
		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {

			ViewHolder holder;
			// Child rows use adapter_d5; the ViewHolder class serves both kinds of view, and only
			// its c_ fields are set here.
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.adapter_d5, null);
				holder = new ViewHolder();
				holder.c_content = (TextView) convertView
						.findViewById(R.id.adapter_d5_content);
				holder.c_img = (ImageView) convertView
						.findViewById(R.id.adapter_d5_img);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.c_content.setText(data_child.get(groupPosition)
					.get(childPosition).get("sight_title"));// 名称

			new cache_oneimg(holder.c_img, getActivity()).execute(((BtApplication) getActivity()
					.getApplicationContext()).URL
					+ "/"
					+ data_child.get(groupPosition).get(childPosition)
							.get("sight_image"));

			return convertView;
		}

		// 二级标题可点击
		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			// true makes child rows selectable, so the child click listener receives their taps.
			return true;
		}

		/**
		 * Group views fill only g_title and g_img, child views fill only c_content and c_img, and
		 * the other pair stays null.
		 */
		class ViewHolder {
			// Header
			TextView g_title;
			ImageView g_img;
			// Adapter
			TextView c_content;
			ImageView c_img;
		}
	}
}
