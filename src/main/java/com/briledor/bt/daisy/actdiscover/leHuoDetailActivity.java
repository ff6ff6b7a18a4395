/*
 * Shows the details of one item, chosen by the "id" extra, and lets the user share it. onCreate
 * binds the views and calls get_lohasdetailapi, which posts the id to the server. The OkHttp
 * callback parses the "lohasinfo" object and the "list" image array on a background thread, then
 * fills the text views and the image carousel through runOnUiThread. The parsed title and
 * big-image path are kept in activity fields because showShare reads them later. Scrolling fades
 * the top bar in, and ShareSDK is started in onCreate and stopped in onDestroy.
 */
package com.briledor.bt.daisy.actdiscover;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.briledor.bt.daisy.BtApplication;
import com.briledor.bt.daisy.R;
import com.briledor.bt.daisy.cache.cache_oneimg;
import com.briledor.bt.daisy.util.screenUtil;
import com.briledor.bt.daisy.widget.CircleFlowIndicator;
import com.briledor.bt.daisy.widget.MyScrollview;
import com.briledor.bt.daisy.widget.MyScrollviewListener;
import com.briledor.bt.daisy.widget.myViewFlow;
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

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 拖乐详情
 */
public class leHuoDetailActivity extends Activity implements MyScrollviewListener{
	private PopupWindow pop_progress;
	private myViewFlow viewflow;
	private CircleFlowIndicator cfi;
	private ImageAdapter adapter;
	private TextView lehuo_detail_title;
	private TextView lehuo_detail_like_count;
	private TextView lehuo_detail_time;
	private TextView lehuo_detail_address;
	private TextView leihuo_detail_recommend;
	private TextView leihuo_detail_detail;
	private TextView leihuo_detail_tips;
	private RelativeLayout lehuo_detail_top;
	private screenUtil screenUtil = new screenUtil();
	private String lehuoid;
	private MyScrollview scroll;
	private ImageView lehuo_detail_share;
	private String lehuo_bigimage;
	private String lehuo_title;

	SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd  HH:mm");

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_lehuo_detail);
		viewflow = (myViewFlow) findViewById(R.id.one_viewflow3);
		cfi = (CircleFlowIndicator) findViewById(R.id.one_viewflowindic3);

		lehuo_detail_title = (TextView) findViewById(R.id.lehuo_detail_title);
		lehuo_detail_like_count = (TextView) findViewById(R.id.lehuo_detail_like_count);
		lehuo_detail_time = (TextView) findViewById(R.id.lehuo_detail_time);
		lehuo_detail_address = (TextView) findViewById(R.id.lehuo_detail_address);
		leihuo_detail_recommend = (TextView) findViewById(R.id.leihuo_detail_recommend);
		leihuo_detail_detail = (TextView) findViewById(R.id.leihuo_detail_detail);
		leihuo_detail_tips = (TextView) findViewById(R.id.leihuo_detail_tips);

		lehuo_detail_top = (RelativeLayout) findViewById(R.id.lehuodetail_top);

		scroll = (MyScrollview) findViewById(R.id.lehuodetail_scroll);
		// The activity receives the scroll offsets itself and uses them in onScrollChanged to fade
		// the top bar.
		scroll.setScrollViewListener(this);

		// Paired with ShareSDK.stopSDK in onDestroy.
		ShareSDK.initSDK(this);
		
		lehuo_detail_share=(ImageView) findViewById(R.id.lehuo_detail_share);
		lehuo_detail_share.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showShare();
			}
		});
		
		// When the key is absent, the two-argument getString returns "", and that empty id is
		// still posted.
		lehuoid = getIntent().getExtras().getString("id", "");
		initpop();
		get_lohasdetailapi();
	}

	public void back(View v) {
		// overridePendingTransition must follow finish so the backin/backout pair replaces the
		// default exit animation.
		finish();
		overridePendingTransition(R.anim.backin, R.anim.backout);
	}

	private void initpop() {
		// The progress popup is built once here; both onResponse and onFailure dismiss it.
		View popupView = View.inflate(this, R.layout.pop_progress, null);

		pop_progress = new PopupWindow(popupView);
		// The popup covers the whole window.
		pop_progress.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
		pop_progress.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
	}

	private void get_lohasdetailapi() {
		OkHttpClient client = ((BtApplication) this.getApplication()
				.getApplicationContext()).getclient();
		String url = ((BtApplication) this.getApplication()
				.getApplicationContext()).URL + "/home/Index/lohasdetailapi";

		// The server expects a form-encoded POST with one field, lehuoid.
		RequestBody body = new FormEncodingBuilder().add("lehuoid", lehuoid)
				.build();

		Request request = new Request.Builder().url(url).post(body).build();

		Call call = client.newCall(request);
		// enqueue returns at once and OkHttp calls back on its own worker thread, which is why
		// every view update below goes through runOnUiThread.
		call.enqueue(new Callback() {
			String state = "";
			int codestate;
			String msg;

			// These hold parsed values per request. They are written on the worker thread in
			// onResponse and read by the UI runnable it posts afterwards.
			String lehuo_id;
			String lehuo_sendtime;
			String lehuo_tag;
			String lehuo_date;
			String lehuo_location;
			String lehuo_recommendreason;
			String lehuo_datail;
			String lehuo_tips;
			ArrayList<String> imgarr = new ArrayList<String>();

			@SuppressLint("NewApi")
			@Override
			public void onResponse(Response response) throws IOException {
				try {
					Log.e("response", response.toString());
					// body().string() reads the whole reply in one go, and the body can be
					// consumed only once.
					JSONObject js = new JSONObject(response.body().string());
					Log.e("js", js.toString());

					lehuo_id = js.getJSONObject("lohasinfo").getString(
							"lehuo_id");
					lehuo_sendtime = js.getJSONObject("lohasinfo").getString(
							"lehuo_sendtime");
					lehuo_tag = js.getJSONObject("lohasinfo").getString(
							"lehuo_tag");
					lehuo_bigimage=js.getJSONObject("lohasinfo").getString(
							"lehuo_bigimage");
					// Keeps the text before the first full-width semicolon: "a.jpg；b.jpg" gives
					// "a.jpg", and a value without the separator stays whole.
					lehuo_bigimage=lehuo_bigimage.split("；")[0];
					// Written on the worker thread; until it is non-null, showShare returns
					// without sharing.
					lehuo_title=js.getJSONObject("lohasinfo").getString(
							"lehuo_title");

					lehuo_date = js.getJSONObject("lohasinfo").getString(
							"lehuo_date");

					lehuo_location = js.getJSONObject("lohasinfo").getString(
							"lehuo_location");

					lehuo_recommendreason = js.getJSONObject("lohasinfo")
							.getString("lehuo_recommendreason");

					lehuo_datail = js.getJSONObject("lohasinfo").getString(
							"lehuo_datail");

					lehuo_tips = js.getJSONObject("lohasinfo").getString(
							"lehuo_tips");
					// The tags are final locals so the runnable can capture them. They are posted
					// as soon as they are parsed, so they are already shown even if reading "list"
					// below throws and the failure path runs.
					final String tag1 = js.getJSONObject("lohasinfo").getString(
							"lehuo_tag1");
					final String tag2 = js.getJSONObject("lohasinfo").getString(
							"lehuo_tag2");
					final String tag3 = js.getJSONObject("lohasinfo").getString(
							"lehuo_tag3");
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							((TextView) findViewById(R.id.lehuo_tag1))
									.setText(tag1);
							((TextView) findViewById(R.id.lehuo_tag2))
									.setText(tag2);
							((TextView) findViewById(R.id.lehuo_tag3))
									.setText(tag3);

						}
					});

					// Rebuilt for each reply. Each entry of "list" is read as a path relative to
					// the base URL, and an absent "list" throws JSONException into the catch.
					imgarr = new ArrayList<>();
					for (int i = 0; i < js.getJSONArray("list").length(); i++) {
						imgarr.add(js.getJSONArray("list").getString(i));
					}

				} catch (JSONException e) {
					e.printStackTrace();
					// Not the reply expected (an error page, or a field missing): as on failure.
					onFailure(response.request(), null);
					return;
				}
				runOnUiThread(new Runnable() {

					public void run() {
						// Removes the progress popup and restores alpha 1 before filling in the
						// parsed fields.
						pop_progress.dismiss();
						screenUtil.backgroundAlpha(leHuoDetailActivity.this,
								1f);
						lehuo_detail_title.setText(lehuo_title);
						lehuo_detail_time.setText(lehuo_date);
						lehuo_detail_address.setText(lehuo_location);
						leihuo_detail_recommend.setText(lehuo_recommendreason);
						leihuo_detail_detail.setText(lehuo_datail);
						leihuo_detail_tips.setText(lehuo_tips);
						FrameLayout one_framelayout = (FrameLayout) findViewById(R.id.one_framelayout3);

						LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) one_framelayout
								.getLayoutParams(); // 取控件当前的布局参数
						one_framelayout.setLayoutParams(linearParams);

						// Both the side buffer and the adapter size take the image count, so five
						// paths give five pages.
						viewflow.setmSideBuffer(imgarr.size());
						viewflow.setTimeSpan(4500);
						viewflow.stopAutoFlowTimer();
						adapter = new ImageAdapter(getApplicationContext(),
								imgarr);
						viewflow.setAdapter(adapter, imgarr.size());
						viewflow.setFlowIndicator(cfi);
						// The indicator is attached to the flow but hidden.
						cfi.setVisibility(View.GONE);
						viewflow.setSelection(0);

						viewflow.setVisibility(View.VISIBLE);
						// Turning ACTION_CANCEL into ACTION_UP and returning false lets the view's
						// own touch handling see the cancelled gesture as a release, for example
						// when the parent scroll view takes over a vertical drag.
						viewflow.setOnTouchListener(new View.OnTouchListener() {

							@Override
							public boolean onTouch(View v,
									MotionEvent event) {

								switch (event.getAction()) {
								case MotionEvent.ACTION_CANCEL:
									event.setAction(MotionEvent.ACTION_UP);
									break;

								default:
									break;
								}
								return false;
							}
						});
					}
				});
			}

			@Override
			public void onFailure(Request request, IOException e) {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						pop_progress.dismiss();
						screenUtil.backgroundAlpha(leHuoDetailActivity.this,
								1f);
						new screenUtil().showAlert("网络不给力",
								true, leHuoDetailActivity.this);
					}
				});
			}
		});
	}

	/**
	 * Carousel adapter with one page per image path. Each page is loaded asynchronously by
	 * cache_oneimg from the base URL plus "/" plus the path.
	 */
	public class ImageAdapter extends BaseAdapter {

		private Context _context;
		private ArrayList<String> _list;
		private LayoutInflater inflater;

		public ImageAdapter(Context c, ArrayList<String> imageList) {
			this._context = c;

			_list = imageList;
			inflater = LayoutInflater.from(_context);
		}

		@Override
		public int getCount() {
			return _list.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position, not the path string.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			leHuoDetailActivity.ImageAdapter.ViewHolder holder;

			// Recycled pages carry their ViewHolder in the tag; only new pages inflate
			// one_viewflow.
			if (convertView == null) {
				holder = new leHuoDetailActivity.ImageAdapter.ViewHolder();

				convertView = inflater.inflate(R.layout.one_viewflow, null);
				holder.img = (ImageView) convertView
						.findViewById(R.id.fgshouye_lunbo_imgView);

				convertView.setTag(holder);
			} else {
				holder = (leHuoDetailActivity.ImageAdapter.ViewHolder) convertView
						.getTag();
			}

			holder.img = (ImageView) convertView
					.findViewById(R.id.fgshouye_lunbo_imgView);
			holder.img.setScaleType(ImageView.ScaleType.CENTER_CROP);
			// A new load task starts each time a page is bound, whether or not the page was
			// reused.
			new cache_oneimg(holder.img, leHuoDetailActivity.this)
					.execute(((BtApplication) leHuoDetailActivity.this
							.getApplicationContext()).URL + "/"
							+ _list.get(position));
			return convertView;
		}

		private final class ViewHolder {
			public ImageView img;
		}
	}

	@Override
	public void onScrollChanged(MyScrollview scrollView, int x, int y, int oldx,
			int oldy) {
		// At density 2, height is (int)(40*2+0.5) = 80 px.
		int height = dip2px(leHuoDetailActivity.this, 40);
		// The factor rises linearly with scroll and caps at 1. With height 80 and y 40, factor is
		// 0.5, so argb(127, 21, 21, 21). From y 80 on, the bar is solid argb(255, 42, 42, 42).
		float factor = y < height ? (y * 1.0f) / height : 1f;
		int bgcolor = Color.argb((int) (factor * 255), (int) (factor * 42),
				(int) (factor * 42), (int) (factor * 42));
        lehuo_detail_top.setBackgroundColor(bgcolor);
        
	}
	
	   public static int dip2px(Context context, float dpValue) {
	        final float scale = context.getResources().getDisplayMetrics().density;
	        // Adding 0.5 before truncating rounds to the nearest pixel: 13 dp at density 1.5 is
	        // 19.5, then 20.0, giving 20.
	        return (int) (dpValue * scale + 0.5f);
	    }
	   
	   
	   public void showShare() {
		   // Nothing to share before the detail reply is in.
		   if (lehuo_title == null) {
			   return;
		   }
		   // Any exception while building or opening the share UI is caught and dropped, so the
		   // tap then does nothing.
		   try{
		        OnekeyShare oks = new OnekeyShare();
	      	   // The link targets the web page for this id and is used both as the share text and
	      	   // as the share URL.
	      	   String url=((BtApplication)this.getApplicationContext()).URL+"/lehuo.html?lehuoid="+lehuoid;
			    	// 关闭sso授权
			    	oks.disableSSOWhenAuthorize(); 
			    	oks.setTitle(lehuo_title+"  -[帮拖]");
			    	
			        // text是分享文本
			    	oks.setText(url); 
			    	// The shared picture uses the first big-image path kept from the detail reply.
			    	oks.setImageUrl(((BtApplication)this.getApplicationContext()).URL+"/"+lehuo_bigimage);
			    	
			    	oks.setUrl(url); 
			    	
			    	// 启动分享GUI
			    	oks.show(this);
			    	} catch(Exception e) {
			    	}
		    }
	   
	   @Override
	protected void onDestroy() {
		super.onDestroy();
		// Paired with ShareSDK.initSDK in onCreate.
		ShareSDK.stopSDK(this);
	}
	@Override
	protected void onStart() {
		BtApplication btapplication=(BtApplication) getApplicationContext();
		// Set before super.onStart, so the application's nowcontext points at this activity once
		// it starts.
		btapplication.nowcontext=this;
		
		super.onStart();
	}
	
}
