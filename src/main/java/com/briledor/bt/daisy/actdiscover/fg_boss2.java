/*
 * Shows a story for the host activity's bangzhu_id. onCreateView inflates the layout, sets up the
 * WebView with JavaScript, wide viewport, single-column layout and overview mode, and loads the
 * story page from the application's base URL. get_story fetches the same story as JSON over
 * OkHttp. If the fragment still has an activity, it then fills the name, position and description
 * views and starts cache_oneimg on the big image. Both paths cast getActivity() to bossActivity,
 * so this fragment must be hosted by one.
 */
package com.briledor.bt.daisy.actdiscover;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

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

import org.json.JSONException;
import org.json.JSONObject;

public class fg_boss2 extends Fragment {

	private View view;
	private TextView boss2_name;
	private TextView boss2_position;
	private TextView boss2_describe;
	private ImageView boss2_img;
	private ProgressBar boss2_pro;
	private WebView fg_boss2_web;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fg_boss2, container,false);
		
		boss2_name = (TextView) view.findViewById(R.id.boss2_name);
		boss2_position = (TextView) view.findViewById(R.id.boss2_position);
		boss2_describe = (TextView) view.findViewById(R.id.boss2_describe);
		boss2_img = (ImageView) view.findViewById(R.id.boss2_img);
		boss2_pro = (ProgressBar) view.findViewById(R.id.boss2_pro);
		fg_boss2_web = (WebView) view.findViewById(R.id.fg_boss2_web);
		// A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
		// another app.
		fg_boss2_web.setWebViewClient(new WebViewClient());
	    fg_boss2_web.getSettings().setJavaScriptEnabled(true);
	    fg_boss2_web.getSettings().setUseWideViewPort(true);
	    fg_boss2_web.getSettings().setLayoutAlgorithm( WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
	    fg_boss2_web.getSettings().setLoadWithOverviewMode(true);
	    
	    
	    // The base URL plus the story path, with bangzhu_id from the host bossActivity as the
	    // bangzhuid query parameter.
	    String url = ((BtApplication)getActivity().getApplication().getApplicationContext()).URL+"/index.php/Home/Leader/story?bangzhuid="+((bossActivity)getActivity()).bangzhu_id;
		
	    
	    
	    
	    fg_boss2_web.loadUrl(url);
		return view;
	}
	
	//获取故事详情
			private void get_story() {
				OkHttpClient c = ((BtApplication) (getActivity().getApplication()
						.getApplicationContext())).getclient();
						// The same id is sent twice: in the query string and in the POST body
						// below.
						String url = ((BtApplication)getActivity().getApplication().getApplicationContext()).URL+"/index.php/Home/Leader/story"+"?bangzhuid="+((bossActivity)getActivity()).bangzhu_id;
					// Read here: the host is gone from getActivity() if the user leaves before the reply.
					final String type = ((bossActivity)getActivity()).bangzhu_type;
					RequestBody body = new FormEncodingBuilder()
							.add("bangzhuid", ((bossActivity)getActivity()).bangzhu_id)
							.build();
					Request r = new Request.Builder().url(url).post(body).build();
					Call ca = c.newCall(r);
					ca.enqueue(new Callback() {
						@Override
						public void onFailure(Request arg0, IOException arg1) {
							// getActivity() returns null once the fragment is detached, and in
							// that case the UI work is skipped.
							final Activity a = getActivity();
							if (a != null) {
								a.runOnUiThread(new Runnable() {

									@Override
									public void run() {
										boss2_pro.setVisibility(View.GONE);
										screenUtil screenUtil = new screenUtil();
										screenUtil.showAlert("网络不给力", true,
												a);

									}
								});
							}
						}
						int codestate;
						String state;
						String msg;
						String bangzhu_small_story;
						// position starts as "" and the other strings start as null. realname is
						// set only on the "big" branch, so for any other type the name view
						// receives null.
						String bangzhu_small_bigimage;String position = ""; String story_content; String bigimage;String realname;
						@Override
						public void onResponse(Response r) throws IOException {
							try {
								Log.e("response", r.toString());
								JSONObject js = new JSONObject(r.body().string());
								Log.e("js", js.toString());
								
								// type picks the key prefix inside the "story" object: "big" reads
								// the bangzhu_big_* keys, and any other value reads the
								// bangzhu_small_* keys.
								if (type.equals("big")) {
									position = js.getJSONObject("story").getString("bangzhu_big_position");
									story_content = js.getJSONObject("story").getString("bangzhu_big_story");
									bigimage = js.getJSONObject("story").getString("bangzhu_big_bigimage");
									realname = js.getJSONObject("story").getString("bangzhu_big_realname");
								}else {
									position = js.getJSONObject("story").getString("bangzhu_small_position");
									story_content = js.getJSONObject("story").getString("bangzhu_small_story");
									bigimage = js.getJSONObject("story").getString("bangzhu_small_bigimage");
								}
								
								
									
							} catch (JSONException e) {
								// A parse failure is only logged; the UI update below still runs
								// with whichever fields were set before the exception.
								e.printStackTrace();
							}

							// Read again after parsing, because the fragment may have been
							// detached while the request ran.
							final Activity a = getActivity();
							if (a != null) {
								a.runOnUiThread(new Runnable() {

									@Override
									public void run() {
										boss2_pro.setVisibility(View.GONE);
										boss2_name.setText(realname);
										boss2_position.setText(position);
										boss2_describe.setText(story_content);
										cache_oneimg acAsyncTask = new cache_oneimg(boss2_img,a);
										// The image URL is the base URL, then "/", then bigimage
										// as returned in the story object.
										acAsyncTask.execute(((BtApplication) a.getApplicationContext()).URL + "/" + bigimage);
									
									}
								});
							}
						}
					});
			}
}
