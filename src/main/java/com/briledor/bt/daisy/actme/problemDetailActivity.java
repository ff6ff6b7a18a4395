/*
 * Shows one common problem. The title comes straight from the launching intent's "title" extra.
 * The body is a web page loaded into the WebView from a URL built from the application's base URL
 * and the "id" extra. The WebView is configured for JavaScript, zoom and fit-to-width layout
 * before the page loads.
 */
package com.briledor.bt.daisy.actme;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.briledor.bt.daisy.BtApplication;
import com.briledor.bt.daisy.R;
import com.briledor.bt.daisy.util.screenUtil;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class problemDetailActivity extends Activity {

	private TextView problem_detail_title, problem_detail_content;
	private ProgressBar problem_detail_pro;
	private WebView problem_detail_webview;
	/**
	 * Problem id taken from the "id" extra; it defaults to empty when the extra is missing, which
	 * still produces a URL, just with an empty id.
	 */
	private String id = "";
	private String url="";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_problem_detail);
		problem_detail_pro = (ProgressBar) findViewById(R.id.problem_detail_pro);
		problem_detail_title = (TextView) findViewById(R.id.problem_detail_title);
		// getString with a default falls back to an empty title when the extra is absent.
		problem_detail_title.setText(getIntent().getExtras().getString("title",
				""));

		problem_detail_content = (TextView) findViewById(R.id.problem_detail_content);
		problem_detail_webview = (WebView) findViewById(R.id.problem_detail_webview);
		id = getIntent().getExtras().getString("id", "");
		// A problem id of 7, for example, gives the base URL followed by
		// //index.php/Home/Index/problemdetail?id=7; the id is appended as is, without URL
		// encoding.
		url= ((BtApplication) getApplicationContext()).URL+"//index.php/Home/Index/problemdetail?id="+id;
		// A plain WebViewClient makes links load inside this WebView instead of being handed to a
		// browser app.
		problem_detail_webview.setWebViewClient(new WebViewClient());
		problem_detail_webview.getSettings().setJavaScriptEnabled(true);
		// 设置可以支持缩放
		problem_detail_webview.getSettings().setSupportZoom(true);
		// 设置出现缩放工具
		problem_detail_webview.getSettings().setBuiltInZoomControls(true);
		//自适应屏幕
		problem_detail_webview.getSettings().setUseWideViewPort(true);
		problem_detail_webview.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN); 
		// Together with the wide viewport above, overview mode zooms out so the page fits the
		// screen width, and SINGLE_COLUMN narrows text blocks to the view's width.
		problem_detail_webview.getSettings().setLoadWithOverviewMode(true);
		problem_detail_webview.loadUrl(url);
	}

	public void back(View v) {
		finish();
		this.overridePendingTransition(R.anim.backin, R.anim.backout);
	}

	private void get_problemdetailapi() {
		OkHttpClient c = ((BtApplication) getApplication()
				.getApplicationContext()).getclient();
		String url = ((BtApplication) getApplication().getApplicationContext()).URL
				+ "/home/User/problemdetailapi";
		RequestBody body = new FormEncodingBuilder().add("problemid", id)
				.build();
		Request request = new Request.Builder().url(url).post(body).build();

		c.newCall(request).enqueue(new Callback() {

			String common_problem_title;
			String common_problem_content;
			String msg;
			String state;
			int codestate;

			@Override
			public void onFailure(Request request, IOException e) {
				problemDetailActivity.this.runOnUiThread(new Runnable() {
					public void run() {
						problem_detail_pro.setVisibility(View.GONE);
						new screenUtil().showAlert("网络不给力", true,
								problemDetailActivity.this);
					}
				});
			}

			@Override
			public void onResponse(Response response) throws IOException {
				try {

					JSONObject js = new JSONObject(response.body().string());
					Log.e("js", js.toString());
					common_problem_title = js.getJSONObject("problemdetail")
							.getString("common_problem_title");
					common_problem_content = js.getJSONObject("problemdetail")
							.getString("common_problem_content");
					problemDetailActivity.this.runOnUiThread(new Runnable() {
						public void run() {
							problem_detail_pro.setVisibility(View.GONE);
							problem_detail_title.setText(common_problem_title);
							problem_detail_content
									.setText(common_problem_content);
						}
					});
				} catch (JSONException e) {
					e.printStackTrace();
					problemDetailActivity.this.runOnUiThread(new Runnable() {
						public void run() {
							problem_detail_pro.setVisibility(View.GONE);
						}
					});
				}
			}
		});
	}

	@Override
	protected void onStart() {
		// Records this activity as the application's nowcontext each time it starts, before the
		// framework's own onStart runs.
		BtApplication app = ((BtApplication) getApplicationContext());
		app.nowcontext = this;
		super.onStart();
	}
}
