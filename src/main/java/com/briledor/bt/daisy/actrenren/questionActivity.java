/*
 * Shows one help request, picked by the "id" intent extra: the asker's avatar, name, intro, title,
 * content and image grid, then a paged list of answers, with actions to answer, to reply and to
 * add or remove the asker as a favorite. onCreate binds the views and adapters, arms pull-up
 * paging and the progress popup, then calls get_beghelpdetailapi. Every request is an OkHttp
 * enqueue whose callback parses JSON off the UI thread and hands results over through
 * runOnUiThread. The detail call fills shared fields (page, isself, isfavor, bangzhutype,
 * request_help_uid, user_image, user_nickname, data_comment) that the favorite calls and AdapterL
 * later read. The favorite icon's current drawable decides which favorite call runs.
 */
package com.briledor.bt.daisy.actrenren;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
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
import com.briledor.bt.daisy.widget.MyGridView;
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

public class questionActivity extends Activity {
	private ImageView question_touxiang, question_like_img;
	private TextView question_name, question_sig, question_content,
			question_answer_button, question_pinglun_count,question_title;
	private MyGridView question_gridview;
	private ListView question_listview;
	private PullToRefreshScrollView question_refreshview;
	private RelativeLayout question_lay;
	/**
	 * Grid adapter for the question's own images, created on page 1 once the image paths are
	 * known.
	 */
	private AdapterG adapterG;
	/**
	 * List adapter that reads data_comment directly, so it needs only notifyDataSetChanged after
	 * rows are appended.
	 */
	private AdapterL adapterL;
	/**
	 * Because this field has the same name as its class, a call written as screenUtil.x(...)
	 * resolves to this instance, since Java prefers a variable over a type; new screenUtil() still
	 * names the class.
	 */
	private screenUtil screenUtil = new screenUtil();
	/**
	 * Grows by appending each page's rows and is never cleared. It is only changed inside
	 * runOnUiThread, the same thread the adapter reads it on.
	 */
	private List<Map<String, String>> data_comment = new ArrayList<Map<String, String>>();//用于存放评论数据
	/**
	 * Overwritten with the id of each answer row as it is parsed, so after a page it holds that
	 * page's last row id.
	 */
	String help_request_id = "-1";
	/**
	 * "0" makes AdapterL show a reply button on ordinary answers; replaced by the server value on
	 * every page.
	 */
	private String isself = "1";
	/**
	 * isfavor "0" selects the solid icon. bangzhutype and request_help_uid are the type and
	 * bangzhuid sent by both favorite calls, so those calls depend on a detail response having
	 * arrived first.
	 */
	private String user_image, user_nickname, isfavor = "1", bangzhutype = "-1",
			request_help_uid = "-1";// isfavor为0时点亮收藏按钮
	/**
	 * Page number sent to the server, starting at 1. It is raised before a pull-up request and
	 * lowered again on network failure, JSON failure or an empty answer list, so the next pull
	 * asks for the same page.
	 */
	int page = 1;
	private int screenwidth;
	/**
	 * Paths of the question's images; empty array when the server sends an empty string.
	 */
	private String[] imgstr;
	private PopupWindow pop_progress;
	private ProgressBar question_pro;//加载进度条
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_question);
		question_touxiang = (ImageView) findViewById(R.id.question_touxiang);
		question_name = (TextView) findViewById(R.id.question_name);
		question_sig = (TextView) findViewById(R.id.question_sig);
		question_content = (TextView) findViewById(R.id.question_content);
		question_answer_button = (TextView) findViewById(R.id.question_answer_button);
		question_gridview = (MyGridView) findViewById(R.id.question_gridview);
		question_pinglun_count = (TextView) findViewById(R.id.question_pinglun_count);
		question_listview = (ListView) findViewById(R.id.question_listview);
		question_refreshview = (PullToRefreshScrollView) findViewById(R.id.question_refreshview);
		question_title=(TextView) findViewById(R.id.question_title);
		question_pro=(ProgressBar) findViewById(R.id.question_pro);
		question_like_img = (ImageView) findViewById(R.id.question_like_img);
		question_lay = (RelativeLayout) findViewById(R.id.question_lay);
		// 屏幕参数获得
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Width in pixels, used for the grid column width here and for the cell size in AdapterG.
		screenwidth = dm.widthPixels;
		//设置图片排列效果
		question_gridview.setColumnWidth((screenwidth) / 3);
		adapterL = new AdapterL(this);
		question_listview.setAdapter(adapterL);
		question_answer_button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent i = new Intent(questionActivity.this,addAnswerActivity.class);
				i.putExtra("from", "tohelp");
				// The question id from the "id" extra is forwarded as requestid, with "" when the
				// key is absent.
				i.putExtra("requestid", getIntent().getExtras().getString("id", ""));
				startActivity(i);
				overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
			}
		});
		question_like_img.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Shows the full-screen progress popup and dims the window before the request;
				// every success and failure callback of the two favorite calls dismisses it and
				// restores alpha 1.
				pop_progress.showAtLocation(question_lay, Gravity.CENTER, 0, 0);
				pop_progress.update();
				//把背景置灰
				screenUtil.backgroundAlpha(questionActivity.this,(float) 0.7);
				// The favorite state is read back from the icon itself: the outlined like_yes
				// means not yet a favorite, so add; the solid like_yes_solid means remove.
				// Drawables are compared through their ConstantState, because getDrawable returns
				// a new Drawable object on each call.
				if (question_like_img
						.getDrawable()
						.getConstantState()
						.equals(getResources()
								.getDrawable(R.drawable.like_yes)
								.getConstantState())) {
					get_collectbangzhuapi();
				} else if (question_like_img.getDrawable().getConstantState()
						.equals(getResources().getDrawable(R.drawable.like_yes_solid).getConstantState())) {
					get_delcollectapi();
				}
			}
		});
		// 设置下拉上拉刷新效果
		ILoadingLayout startLabels1 = question_refreshview.getLoadingLayoutProxy(true, false);
		startLabels1.setPullLabel("下拉刷新...");
		startLabels1.setRefreshingLabel("正在载入...");
		startLabels1.setReleaseLabel("放开刷新...");
		ILoadingLayout endLabels1 = question_refreshview.getLoadingLayoutProxy(false, true);
		endLabels1.setPullLabel("上拉刷新...");
		endLabels1.setRefreshingLabel("正在载入...");
		endLabels1.setReleaseLabel("放开刷新...");
		String lasttime = DateUtils.formatDateTime(getApplicationContext(),System.currentTimeMillis(),
				DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE| DateUtils.FORMAT_ABBREV_ALL);
		question_refreshview.getLoadingLayoutProxy().setLastUpdatedLabel("最后更新"+ lasttime);
		// Only pulling from the end triggers a refresh, which is why onPullDownToRefresh is left
		// empty.
		question_refreshview.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		question_refreshview.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ScrollView>() {

			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ScrollView> refreshView) {
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ScrollView> refreshView) {
				// Page goes up before the request. For example, after page 1 a pull asks for page
				// 2; if page 2 comes back empty, the callback sets page back to 1.
				page++;
				get_beghelpdetailapi();
			}
		});
		// Must run before the user can tap the favorite icon, because that handler shows
		// pop_progress.
		initpop();
		get_beghelpdetailapi();
	}

	/**
	 * Has the public void (View) shape that an android:onClick layout attribute needs. It closes
	 * the screen with the back animation pair.
	 */
	public void back(View v) {
		finish();
		overridePendingTransition(R.anim.backin, R.anim.backout);
	}
	/**
	 * Builds the single progress popup, sized to fill the parent, and reuses it for every favorite
	 * request.
	 */
	private void initpop() {
		View vv = View.inflate(this, R.layout.pop_progress, null);
		pop_progress = new PopupWindow(vv);
		pop_progress.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
		pop_progress.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
			}

	/**
	 * POSTs the page number, a page size of 10 and the question id (begid), then parses both the
	 * answer rows and the question header from one response.
	 */
	private void get_beghelpdetailapi() {
		Log.e("page=========", page + "");
		OkHttpClient c = ((BtApplication) getApplication()
				.getApplicationContext()).getclient();
		String url = ((BtApplication) getApplication()
				.getApplicationContext()).URL
				+ "/home/Index/beghelpdetailapi";
		RequestBody body = new FormEncodingBuilder().add("page", String.valueOf(page))
				.add("show", "10").add("begid", getIntent().getExtras().getString("id", "")).build();
		Request request = new Request.Builder().url(url).post(body).build();
		c.newCall(request).enqueue(new Callback() {

			String request_help_id, request_help_time,
					request_help_title, request_help_content,
					request_help_intro, request_help_images,user_isbangzhu, help_request_begid,
					state,help_request_helpid,help_request_helpcontent,help_request_helpimages,
					help_request_helptime,help_request_state,help_request_uid,help_request_recontent,
					help_request_reimages,help_request_retime,help_user_image,help_user_nickname,
					islogin,count;// 取得数据
			int codestate;
			String msg;

			@Override
			public void onFailure(Request arg0, IOException arg1) {
				// Undoes the increment made before a pull-up, so a retry asks for the same page.
				page--;
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						screenUtil su = new screenUtil();
						su.showAlert("网络不给力", true, questionActivity.this);
						// Ends the pull-to-refresh spinner so the view can be pulled again.
						question_refreshview.onRefreshComplete();
					}
				});
			}

			@Override
			public void onResponse(Response response) throws IOException {
				JSONObject js;
				try {
					// A body that is not a JSON object throws JSONException and lands in the catch
					// below.
					js = new JSONObject(response.body().string());
					Log.e("js", js.toString());
					// count is the server's number of answers, shown in the label.
					count=js.getString("count");
					// Updated on every page, so the reply buttons on later binds follow the latest
					// response.
					isself = js.getString("isself");
					islogin= js.getString("islogin");
					JSONArray revirewlist = js.getJSONArray("revirewlist");
					// Rows are collected locally and added to data_comment only on the UI thread,
					// so the list is never changed while the adapter reads it.
					final List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
					for (int i =0;i<revirewlist.length();i++) {
						// Every key is read with getString, so a missing key in any row aborts the
						// whole page through JSONException.
						help_request_id=revirewlist.getJSONObject(i).getString("help_request_id");
						help_request_begid=revirewlist.getJSONObject(i).getString("help_request_begid");
						help_request_helpid = revirewlist.getJSONObject(i).getString("help_request_helpid");
						help_request_helpcontent = revirewlist.getJSONObject(i).getString("help_request_helpcontent");
						help_request_helpimages = revirewlist.getJSONObject(i).getString("help_request_helpimages");
						help_request_helptime = revirewlist.getJSONObject(i).getString("help_request_helptime");
						help_request_state = revirewlist.getJSONObject(i).getString("help_request_state");
						help_request_uid = revirewlist.getJSONObject(i).getString("help_request_uid");
						help_request_recontent = revirewlist.getJSONObject(i).getString("help_request_recontent");
						help_request_reimages = revirewlist.getJSONObject(i).getString("help_request_reimages");
						help_request_retime = revirewlist.getJSONObject(i).getString("help_request_retime");
						help_user_image = revirewlist.getJSONObject(i).getString("help_user_image");
						help_user_nickname = revirewlist.getJSONObject(i).getString("help_user_nickname");
						//表示普通的问答状态，不用替主提问
						Map<String, String> map = new HashMap<String, String>();
						map.put("help_request_id", help_request_id);
						map.put("help_request_begid", help_request_begid);
						map.put("help_request_helpid", help_request_helpid);
						map.put("help_request_helpcontent", help_request_helpcontent);
						map.put("help_request_helpimages", help_request_helpimages);
						map.put("help_request_helptime", help_request_helptime);
						map.put("help_request_state", help_request_state);
						map.put("help_request_uid", help_request_uid);
						map.put("help_request_recontent", help_request_recontent);
						map.put("help_request_reimages", help_request_reimages);
						map.put("help_request_retime", help_request_retime);
						map.put("help_user_image", help_user_image);
						map.put("help_user_nickname", help_user_nickname);
						// tizhu "0" marks a row showing the helper's answer; AdapterL uses it only
						// when help_request_state is not "0".
						map.put("tizhu", "0");
						// A state "1" answer becomes two rows: first the helper's answer (tizhu
						// "0"), then the asker's reply (tizhu "1"), so the reply appears below
						// the answer it belongs to.
						if (help_request_state.equals("1")) {//0表示正常的问答回复，1表示代提问
							Map<String, String> map2 = new HashMap<String, String>();
							map2.put("help_request_id", help_request_id);
							map2.put("help_request_begid", help_request_begid);
							map2.put("help_request_helpid", help_request_helpid);
							map2.put("help_request_helpcontent", help_request_helpcontent);
							map2.put("help_request_helpimages", help_request_helpimages);
							map2.put("help_request_helptime", help_request_helptime);
							map2.put("help_request_state", help_request_state);
							map2.put("help_request_uid", help_request_uid);
							map2.put("help_request_recontent", help_request_recontent);
							map2.put("help_request_reimages", help_request_reimages);
							map2.put("help_request_retime", help_request_retime);
							map2.put("help_user_image", help_user_image);
							map2.put("help_user_nickname", help_user_nickname);
							map2.put("tizhu", "1");
							rows.add(map);
							rows.add(map2);
						}else {
							rows.add(map);
						}
					}
					// The header is parsed on every page, but its views are only filled on page 1.
					request_help_id = js.getJSONObject("begdetail").getString("request_help_id");
					request_help_uid = js.getJSONObject("begdetail").getString("request_help_uid");
					request_help_time = js.getJSONObject("begdetail").getString("request_help_time");
					request_help_title = js.getJSONObject("begdetail").getString("request_help_title");
					request_help_content = js.getJSONObject("begdetail").getString("request_help_content");
					request_help_intro = js.getJSONObject("begdetail").getString("request_help_intro");
					request_help_images = js.getJSONObject("begdetail").getString("request_help_images");
					user_nickname = js.getJSONObject("begdetail").getString("user_nickname");
					request_help_id = js.getJSONObject("begdetail").getString("request_help_id");
					user_image = js.getJSONObject("begdetail").getString("user_image");
					// When the server reports no login, isfavor is forced to "1", so the outlined
					// icon is shown and the server's isfavor is not read.
					if (islogin.equals("0")) {
						isfavor="1";
					}else {
						isfavor = js.getString("isfavor");
					}
					user_isbangzhu=js.getJSONObject("begdetail").getString("user_isbangzhu");
					// The flag is mapped to the type the favorite calls send: "0" gives "2", "1"
					// gives "0", and any other value gives "1".
					if (user_isbangzhu.equals("0")) {
						bangzhutype="2";
					}else if(user_isbangzhu.equals("1")){
						bangzhutype="0";
					}else {
						bangzhutype="1";
					}
					// Image paths are joined with a full-width semicolon "；". An empty string
					// gives no image cell, as for the answers' images.
					imgstr = request_help_images.equals("") ? new String[0] : request_help_images.split("；");
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							// Appends, so page 2's rows follow page 1's in the same list.
							data_comment.addAll(rows);
							question_refreshview.onRefreshComplete();
							question_pro.setVisibility(View.GONE);
							// Header, avatar and image grid are set once; later pages only add
							// answers.
							if (page==1) {
								//加载头像
								new cache_oneimg(question_touxiang, questionActivity.this).execute(((BtApplication) getApplicationContext()).URL+ "/" + user_image);
								question_name.setText(user_nickname);
								question_sig.setText(request_help_intro);
								question_content.setText(request_help_content);
								question_title.setText(request_help_title);
								adapterG = new AdapterG(imgstr, questionActivity.this);
								question_gridview.setAdapter(adapterG);
							}
							// The count label and the favorite icon are refreshed on every page.
							question_pinglun_count.setText(count+"条评论");
							// "0" selects the solid icon, which the click handler later reads as
							// "already a favorite".
							if (isfavor.equals("0")) {
								question_like_img.setImageDrawable(getResources().getDrawable(R.drawable.like_yes_solid));
							} else {
								question_like_img.setImageDrawable(getResources().getDrawable(R.drawable.like_yes));
							}
							if (revirewlist.length()>0) {
								// The list sits inside a scroll view, so its height is recomputed
								// from its children after each change. With no new rows the
								// adapter is left alone and page is lowered; for example, a third
								// pull that returns nothing leaves page at 2.
								adapterL.notifyDataSetChanged();
								//可变高度的listview
								screenUtil.setListViewHeightBasedOnChildren(question_listview);
							} else {
								page--;
							}
						}
					});
				} catch (JSONException e) {
					// A parse failure also undoes the page increment. Rows parsed from this response
					// before the error are not added to data_comment.
					page--;
					e.printStackTrace();
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							// Hides the spinner and the progress bar even though nothing is shown,
							// so the screen is not stuck loading.
							question_refreshview.onRefreshComplete();
							question_pro.setVisibility(View.GONE);
						}
					});
				}
			}
		});
	}
    //加入收藏用户为主提问用户
	private void get_collectbangzhuapi() {
		// Adds the asker, identified by request_help_uid, to the favorites with the type derived
		// from user_isbangzhu.
		OkHttpClient c = ((BtApplication) getApplication().getApplicationContext()).getclient();
		String url = ((BtApplication) getApplication().getApplicationContext()).URL+ "/home/Leader/collectbangzhuapi";
		RequestBody body = new FormEncodingBuilder()
				.add("bangzhuid", request_help_uid)//主提问用户的id
				.add("type", bangzhutype).build();
		Request request = new Request.Builder().url(url).post(body).build();
		c.newCall(request).enqueue(new Callback() {
			int codestate;
			String state = "", user_id, user_image, user_nickname,
					bangzhu_small_tag, bangzhu_small_position, isfavor;
			String msg;

			@Override
			public void onFailure(Request arg0, IOException arg1) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						pop_progress.dismiss();
						//恢复alpha
						screenUtil.backgroundAlpha(questionActivity.this,(float) 1);
						screenUtil su = new screenUtil();
						su.showAlert("网络不给力", true, questionActivity.this);
					}
				});
			}

			@Override
			public void onResponse(Response response) throws IOException {
				JSONObject js;
				try {
					Log.e("response", response.toString());
					js = new JSONObject(response.body().string());
					Log.e("js", js.toString());
					state = js.getString("state");
					// The code treats a state of "00000" as success; for any other state it reads
					// the server's message to show.
					if (!state.equals("00000")) {
						msg = js.getString("msg");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						pop_progress.dismiss();
						//恢复alpha
						screenUtil.backgroundAlpha(questionActivity.this,(float) 1);
						// Switching to the solid icon is what makes the next tap call
						// get_delcollectapi, since the tap handler reads the icon rather than the
						// isfavor field.
						if (state.equals("00000")) {
							question_like_img
									.setImageDrawable(getResources().getDrawable(R.drawable.like_yes_solid));
						} else {
							screenUtil su = new screenUtil();
							su.showAlert(msg, true, questionActivity.this);
						}
					}
				});
			}
		});
	}
    //从收藏中删除用户为主提问用户
	private void get_delcollectapi() {
		// Same flow as get_collectbangzhuapi, but against delcollectapi, and on success it
		// switches back to the outlined icon.
		OkHttpClient c = ((BtApplication) getApplication()
				.getApplicationContext()).getclient();
		String url = ((BtApplication) getApplication()
				.getApplicationContext()).URL
				+ "/home/Leader/delcollectapi";
		RequestBody body = new FormEncodingBuilder().add("bangzhuid",
				request_help_uid).add("type", bangzhutype).build();
		Request request = new Request.Builder().url(url).post(body).build();
		c.newCall(request).enqueue(new Callback() {
			int codestate;
			String state = "";
			String msg;

			@Override
			public void onFailure(Request arg0, IOException arg1) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						pop_progress.dismiss();
						//恢复alpha
						screenUtil.backgroundAlpha(questionActivity.this,(float) 1);
						screenUtil su = new screenUtil();
						su.showAlert("网络不给力", true, questionActivity.this);
					}
				});
			}

			@Override
			public void onResponse(Response response) throws IOException {
				JSONObject js;
				try {
					Log.e("response", response.toString());
					js = new JSONObject(response.body().string());
					Log.e("js", js.toString());
					// A state other than "00000", or a parse failure, leaves the icon unchanged
					// and shows msg.
					state = js.getString("state");
					if (!state.equals("00000")) {
						msg = js.getString("msg");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						pop_progress.dismiss();
						//恢复alpha
						screenUtil.backgroundAlpha(questionActivity.this,(float) 1);
						// The outlined icon makes the next tap call get_collectbangzhuapi again.
						if (state.equals("00000")) {
							question_like_img
									.setImageDrawable(getResources()
											.getDrawable(R.drawable.like_yes));
						} else {
							screenUtil su = new screenUtil();
							su.showAlert(msg, true, questionActivity.this);
						}
					}
				});
			}
		});
	}

	/**
	 * Grid adapter over relative image paths; each cell loads the server URL plus "/" plus its
	 * path. It is used for the question images and for the images inside each answer row.
	 */
	class AdapterG extends BaseAdapter {

		private String[] list;
		private LayoutInflater mInflater;

		public AdapterG(String[] list, Context context) {
			this.mInflater = LayoutInflater.from(context);
			this.list = list;
		}

		@Override
		public int getCount() {
			// An empty array gives no cells.
			return list.length;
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
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.adapter_boss3, null);
				holder.img = (ImageView) convertView.findViewById(R.id.adapter_boss3_img);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Cells are square: a third of the screen width minus dip2px(20). For example, 1080 px
			// and a dip2px result of 60 give 300 by 300 px.
			ViewGroup.LayoutParams lp = holder.img.getLayoutParams();
			lp.width = screenwidth / 3 - screenUtil.dip2px(questionActivity.this, 20);
			lp.height = lp.width;
			holder.img.setLayoutParams(lp);
			// Starts a new cache_oneimg load on every bind, including for recycled views.
			new cache_oneimg(holder.img, questionActivity.this).execute(((BtApplication) getApplicationContext()).URL+ "/" + list[position]);
			return convertView;
		}

		private final class ViewHolder {

			public ImageView img;

		}

	}

	/**
	 * List adapter for answer rows. It shows a single "no comment" row while data_comment is
	 * empty, and otherwise one of three layouts per row depending on help_request_state and tizhu.
	 */
	class AdapterL extends BaseAdapter {
		private LayoutInflater mInflater;
		public AdapterL(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			// Returns 1 for an empty list so the placeholder row is drawn.
			return data_comment.size()==0?1:data_comment.size();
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
		 * The row position is carried in the view's tag, which getView sets just before it
		 * attaches this listener.
		 */
		class reListener implements View.OnClickListener{

			@Override
			public void onClick(View v) {
				Intent i =new Intent(questionActivity.this, addAnswerActivity.class);
				i.putExtra("from", "answer");
				// Opens the answer screen with the clicked row's help_request_id as requestid.
				i.putExtra("requestid", data_comment.get((int)v.getTag()).get("help_request_id"));
				startActivity(i);
				overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
			}
			
		}
		/**
		 * One listener instance serves every row, since the position comes from each view's tag.
		 */
		reListener reListener = new reListener();
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// The placeholder is inflated fresh every time and has no ViewHolder tag.
			if (data_comment.size()==0) {
				convertView = mInflater.inflate(R.layout.adapter_nocomment, null);
				return convertView;
			} else {
				// A recycled view is only reused if its tag is a ViewHolder. The placeholder view
				// has a null tag, so holder.re throws, the exception is caught, and a new row view
				// is inflated instead.
				Boolean haveconvertview = false;
				ViewHolder holder;
				try {
					if (convertView == null) {
						haveconvertview = false;
					} else {
						holder = (ViewHolder) convertView.getTag();
						holder.re.setVisibility(View.GONE);
						haveconvertview = true;
					}
				} catch (Exception e) {
					haveconvertview = false;
				}
				if (haveconvertview == false) {
					holder = new ViewHolder();
					convertView = mInflater.inflate(R.layout.adapter_invation_detail, null);
				
				holder.name = (TextView) convertView.findViewById(R.id.invation_detail_name);
				holder.content = (TextView) convertView.findViewById(R.id.adapter_invation_detail_content);
				holder.img = (ImageView) convertView.findViewById(R.id.invation_detail_img);
				holder.gridView = (GridView) convertView.findViewById(R.id.adapter_invation_detail_gridview);
				holder.rename = (TextView) convertView.findViewById(R.id.adapter_invation_detail_rename);
				holder.re = (TextView) convertView.findViewById(R.id.adapter_invation_detail_re);
				convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}
				// Recycled rows may still show parts from an earlier position, so the reply
				// button, the reply label and the grid are hidden first and shown again only where
				// needed.
				holder.re.setVisibility(View.GONE);
				holder.rename.setVisibility(View.GONE);
				holder.gridView.setVisibility(View.GONE);
				//非主提问答案处理方法
				if (data_comment.get(position).get("help_request_state").equals("0")) {//0表示正常的问答回复，1表示待提问
					holder.name.setText(data_comment.get(position).get("help_user_nickname"));
					holder.content.setText(data_comment.get(position).get("help_request_helpcontent"));
					// An empty avatar path shows the local test drawable instead of loading a URL.
					if (data_comment.get(position).get("help_user_image").equals("")) {
						holder.img.setImageResource(R.drawable.test);
					} else {
						new cache_oneimg(holder.img, questionActivity.this).execute(((BtApplication) getApplicationContext()).URL + "/"+ data_comment.get(position).get("help_user_image"));
					}
					// Splitting "" yields one empty element, so the grid is set only when the path
					// string is not empty.
					String[] arr = data_comment.get(position).get("help_request_helpimages").split("；");
					if (!data_comment.get(position).get("help_request_helpimages").equals("")) {
						holder.gridView.setAdapter(new AdapterG(arr, questionActivity.this));
						holder.gridView.setVisibility(View.VISIBLE);
					} else {
						holder.gridView.setVisibility(View.GONE);
					}
					//如果是主人是自己就展示回复按钮
					if (isself.equals("0")) {
						holder.re.setVisibility(View.VISIBLE);
						holder.re.setTag(position);
						holder.re.setOnClickListener(reListener);
					}
				}else{//主提问答案处理方法
					// For state "1", the first row of the pair shows the helper's answer; unlike
					// the ordinary branch, the avatar URL is built even when the path is empty.
					if (data_comment.get(position).get("tizhu").equals("0")) {
						holder.name.setText(data_comment.get(position).get("help_user_nickname"));
						holder.content.setText(data_comment.get(position).get("help_request_helpcontent"));
						new cache_oneimg(holder.img, questionActivity.this).execute(((BtApplication) getApplicationContext()).URL + "/"+ data_comment.get(position).get("help_user_image"));
						String[] arr = data_comment.get(position).get("help_request_helpimages").split("；");
						if (!data_comment.get(position).get("help_request_helpimages").equals("")) {
							holder.gridView.setAdapter(new AdapterG(arr, questionActivity.this));
							holder.gridView.setVisibility(View.VISIBLE);
						} else {
							holder.gridView.setVisibility(View.GONE);
						}
					} else {
						//注意主提问回复显示的为主提问用户图片
						holder.name.setText(user_nickname);
						// The second row of the pair shows the asker's reply: the name and avatar
						// come from the header fields (user_nickname, user_image), and the text
						// and images come from the recontent and reimages fields.
						holder.content.setText(data_comment.get(position).get("help_request_recontent"));
						new cache_oneimg(holder.img, questionActivity.this).execute(((BtApplication) getApplicationContext()).URL + "/"+ user_image);
						String[] arr = data_comment.get(position).get("help_request_reimages").split("；");
						if (!data_comment.get(position).get("help_request_reimages").equals("")) {
							holder.gridView.setAdapter(new AdapterG(arr, questionActivity.this));
							holder.gridView.setVisibility(View.VISIBLE);
						} else {
							holder.gridView.setVisibility(View.GONE);
						}
						// The label names the helper being replied to, for example "回复：Ann:".
						holder.rename.setVisibility(View.VISIBLE);
						holder.rename.setText("回复：" + data_comment.get(position).get("help_user_nickname") + ":");
					}
				}
				return convertView;
			}
		}

		/**
		 * Holds the row's child views so a recycled row skips the findViewById lookups.
		 */
		private final class ViewHolder {
			public TextView content, name, re, rename, title;
			public ImageView img;
			public GridView gridView;
		}

}

/**
 * Stores this activity in the application's nowcontext before super.onStart, so code that reads
 * that field while this screen starts or runs gets this activity.
 */
@Override
	protected void onStart() {
		((BtApplication) getApplicationContext()).nowcontext=this;
		super.onStart();
	}

}
