/*
 * Shows the user's invitations as a paged pull-to-refresh list loaded from the server's
 * "/home/user/myzuju" endpoint. onCreateView sets up the list, its labels and its refresh
 * listener, then requests page 1. Pulling down resets page to 1 and pulling up increments it; each
 * request posts that page number and a page size of 10. The OkHttp callback parses the "list"
 * array into string maps on a background thread, then on the UI thread replaces or extends
 * data_boss and notifies the inner Adapter. The shared page counter is rolled back when a request
 * fails or a page comes back empty.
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

public class fg_myorganizedinvation extends Fragment{
	private View view;
	private PullToRefreshListView fg_d3_list;
	private Adapter adapter;
	screenUtil screenUtil=new screenUtil();
	/**
	 * Backing rows for both the adapter and the click handler, changed only inside runOnUiThread.
	 * Row i here is adapter position i.
	 */
	private List<Map<String, String>> data_boss=new ArrayList();
	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	/**
	 * One-based page number sent with every request. The refresh callbacks change it before a
	 * request, and the response handlers roll it back after a failure or an empty page.
	 */
	int page=1;
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		view=inflater.inflate(R.layout.fg_d3, container, false);
		
		fg_d3_list=(PullToRefreshListView) view.findViewById(R.id.fg_d3_list);
		adapter=new Adapter(getActivity());
		fg_d3_list.setAdapter(adapter);
		
		fg_d3_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position,
					long id) {
				// the pull-to-refresh header occupies position 0
				Intent intent=new Intent(getActivity(),invationDetailActivity.class);
				// The extras carry the row's invite_id and its stored "isfavor" value. "from"
				// tells the detail screen which list opened it.
				intent.putExtra("id", data_boss.get(position-1).get("invite_id"));
				intent.putExtra("isfaovr", data_boss.get(position-1).get("isfavor"));
				intent.putExtra("from", "myinvation");
				startActivity(intent);
				getActivity().overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
			}
		});
		// (true, false) addresses only the pull-down header layout; (false, true) on the next
		// block addresses only the pull-up footer.
		ILoadingLayout startLabels = fg_d3_list
				.getLoadingLayoutProxy(true, false);
		startLabels.setPullLabel("下拉刷新...");
		startLabels.setRefreshingLabel("正在载入...");
		startLabels.setReleaseLabel("放开刷新...");
		
		ILoadingLayout endLabels = fg_d3_list
				.getLoadingLayoutProxy(false, true);
		endLabels.setPullLabel("上拉刷新...");
		endLabels.setRefreshingLabel("正在载入...");
		endLabels.setReleaseLabel("放开刷新...");
		
	    // The last-updated text is computed once, when the view is created, and is not refreshed
	    // by later loads.
	    String lasttime = DateUtils.formatDateTime(
	    		getActivity().getApplicationContext(), System.currentTimeMillis(),
	            DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
	    
	    fg_d3_list.getLoadingLayoutProxy().setLastUpdatedLabel(
	        "最后更新" + lasttime);
	    // BOTH turns on both pull directions, so both callbacks of OnRefreshListener2 can fire.
	    fg_d3_list.setMode(PullToRefreshBase.Mode.BOTH);
	    fg_d3_list.setAdapter(adapter);
	    fg_d3_list.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

		       @Override
		       public void onPullDownToRefresh(
		              PullToRefreshBase<ListView> refreshView) {
		             // Going back to page 1 makes the response handler clear data_boss before it
		             // adds the new rows.
		             page=1;
		             get_invitelistapi();
		            
		       }

		       @Override
		       public void onPullUpToRefresh(
		              PullToRefreshBase<ListView> refreshView) {
		    	  // For example, with page 1 loaded, pulling up sends page=2. If page 2 returns no
		    	  // items, the handler drops page back to 1, so the next pull asks for page 2
		    	  // again.
		    	  page++;
		    	  
		    	  get_invitelistapi();
		       }
	 });
	    // Initial load, with page still 1.
	    get_invitelistapi();
		return view;
	}
	
	private void get_invitelistapi() {
	OkHttpClient client=((BtApplication)getActivity().getApplication().getApplicationContext()).getclient();
		String url=((BtApplication)getActivity().getApplication().getApplicationContext()).URL+"/home/user/myzuju";
		// "show" fixes the page size at 10 rows per request.
		RequestBody formBody = new FormEncodingBuilder().add("page",  String.valueOf(page)).add("show", "10").build();
		Request request=new Request.Builder().url(url).post(formBody).build();
		Call call=client.newCall(request);
		// OkHttp runs these callbacks off the main thread, so every view or data_boss change below
		// goes through runOnUiThread.
		call.enqueue(new Callback() {
			// Scratch fields reused for each array element; every loop pass overwrites them before
			// copying them into a new map.
			int codestate;
			String islogin;
			String isfavor;
		     String invite_id;
		     String invite_uid;
		     String invite_num;
		     String invite_gengder;
		     String invite_cost;
		     String invite_time;
		     String invite_location;
		     String invite_title;
		     String invite_sendtime;
		     String user_image;
		     String user_realname;
		     String user_position;
		     String count;
			@Override
			public void onResponse(Response response) throws IOException {
				try {
					JSONObject js=new JSONObject(response.body().string());
					Log.e("js", js.toString());
					final JSONArray list =js.getJSONArray("list");
                	// Rows are collected locally so data_boss is only modified on the UI thread.
                	final List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
                	// getString throws JSONException when a key is missing. That ends the loop,
                	// and the maps collected for earlier items are dropped.
                	for (int i = 0; i < list.length(); i++) {
                		   invite_id= list.getJSONObject(i).getString("invite_id");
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
                	      
                		   Map<String , String>map=new HashMap<String, String>();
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
                		   map.put("isfavor",isfavor);
                		   rows.add(map);
                		
                	}
                	// A detached fragment has no activity, and in that case the parsed rows are
                	// discarded.
                	if(getActivity()!=null){
					getActivity().runOnUiThread(new Runnable() {
						public void run() {
							// page is read at the moment this runnable runs. A value of 1 means a
							// first load or pull-down, which replaces the old rows; any other page
							// appends.
							if(page==1){
								data_boss.removeAll(data_boss);
							}
							data_boss.addAll(rows);
							adapter.notifyDataSetChanged();
							fg_d3_list.onRefreshComplete();
							// An empty page undoes the earlier increment, so the next pull-up asks
							// for the same page again.
							if(list.length()==0){
							  page--;
							}
						}
					});
                }
				} catch (JSONException e) {
	                if(getActivity()!=null){
					getActivity().runOnUiThread(new Runnable() {
						public void run() {
							fg_d3_list.onRefreshComplete();
						}
					});
					// On a parse error, the page is rolled back only when an activity is attached.
					page--;
					e.printStackTrace();
	                }
				}
			}
			
			@Override
			public void onFailure(Request failedRequest, IOException e) {
				// Transport failure: the page is rolled back whether or not the fragment is still
				// attached.
				page--;
				final Activity a=getActivity();
				if(a!=null){
				// The alert and the end of the refresh spinner both touch views, so they run on
				// the UI thread.
				a.runOnUiThread(new Runnable() {
					public void run() {
						new screenUtil().showAlert("网络不给力", true, a);
						fg_d3_list.onRefreshComplete();
					}
				});
				}
			}
		});
	}
	/**
	 * Renders data_boss rows. getItem and getItemId return fixed values because the click handler
	 * reads data_boss directly by position.
	 */
	class Adapter extends BaseAdapter{
		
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
		public View getView(int position, View view, ViewGroup viewgroup) {
			ViewHolder holder=null;
			
			// Finding the child views happens once per inflated row; recycled rows get them back
			// from the tag.
			if(view==null){
				holder=new ViewHolder();
				view=mInflater.inflate(R.layout.adapter_d3, null);
				holder.name=(TextView) view.findViewById(R.id.adapter_d3_name);
				holder.position=(TextView) view.findViewById(R.id.adapter_d3_position);
				holder.des=(TextView) view.findViewById(R.id.adapter_d3_dec);
				holder.huodong=(TextView) view.findViewById(R.id.adapter_d3_huodong);
				holder.like=(ImageView) view.findViewById(R.id.adapter_d3_like);
				holder.img=(ImageView) view.findViewById(R.id.adapter_d3_img);
				view.setTag(holder);
			}else{
				holder=(ViewHolder) view.getTag();
			}
		holder.name.setText(data_boss.get(position).get("user_realname"));
		holder.position.setText(data_boss.get(position).get("user_position"));
		holder.huodong.setText(data_boss.get(position).get("invite_title"));
		String eat="";
		String renshu="";
		String sex="";
		// invite_cost "0" and "1" each choose a label. Any other value leaves eat empty, which
		// shows as an extra space in the description.
		if(data_boss.get(position).get("invite_cost").equals("0")){
			eat="我请客";
		}else if(data_boss.get(position).get("invite_cost").equals("1")){
			eat="AA";
		}
		
		// invite_gengder "0" and "1" pick single-gender labels, and every other value, including
		// an empty string, picks the unrestricted label.
		if(data_boss.get(position).get("invite_gengder").equals("0")){
			sex="仅限女士";
		}else if(data_boss.get(position).get("invite_gengder").equals("1")){
			sex="仅限男士";
		}else{
			sex="男女不限";
		}
		// Only "0" gives the single-person label; any other count gives the unlimited label.
		if(data_boss.get(position).get("invite_num").equals("0")){
			renshu="仅限一人";
		}else{
			renshu="人数不限";
		}
		// invite_time is treated as whole seconds and multiplied by 1000 for Date. For example,
		// "1500000000" becomes 1500000000000 ms and is formatted as yyyy-MM-dd HH:mm in the device
		// time zone. A non-numeric value makes parseLong throw.
		holder.des.setText(sdf.format(new Date(Long.parseLong(data_boss.get(position).get("invite_time"))*1000))+" "+eat+" "+sex+" "+renshu);
		
		// A new cache_oneimg is executed on every getView call, including for recycled rows. It
		// gets the row's ImageView and the URL base + "/" + user_image.
		new cache_oneimg(holder.img,getActivity()).execute(((BtApplication)getActivity().getApplicationContext()).URL+"/"+data_boss.get(position).get("user_image"));
			// The like icon is hidden on every row of this list.
			holder.like.setVisibility(View.GONE);
			return view;
		}
		
		/**
		 * Holds the child views looked up once per inflated row. getView fills name, position,
		 * des, huodong, like and img.
		 */
		private final class ViewHolder{
			public TextView name;
			public TextView count;
			public TextView title;
			public ImageView img;
			public TextView position;
			public TextView type;
			public TextView huodong;
			public TextView des;
			public ImageView like;
		}

	}
}
