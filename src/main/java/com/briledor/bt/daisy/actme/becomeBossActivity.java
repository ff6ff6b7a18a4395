/*
 * Shows an introduction page in a WebView over a background poster image, with a button that opens
 * applyBossActivity. onCreate configures the WebView, loads the intro page from the application's
 * base URL, gives the doubleScrollview its cut height and then requests the poster path. The
 * poster callback reads posterimage.setting_value off the UI thread. Back on the UI thread, it
 * hands base URL + "/" + path and the background ImageView to cache_oneimg. A failed request shows
 * a network alert, and an empty or unparsable path leaves the image unchanged.
 */
package com.briledor.bt.daisy.actme;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;

import com.briledor.bt.daisy.BtApplication;
import com.briledor.bt.daisy.R;
import com.briledor.bt.daisy.actrenren.applyBossActivity;
import com.briledor.bt.daisy.cache.cache_oneimg;
import com.briledor.bt.daisy.util.screenUtil;
import com.briledor.bt.daisy.widget.doubleScrollview;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class becomeBossActivity extends Activity {
	private WebView become_boss_web;
	private Button becomeboss_button;
	private ImageView become_boss_bg;
	private doubleScrollview becomeboss_doublescrollview;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_become_boss);

		this.becomeboss_button = (Button) findViewById(R.id.becomeboss_button);
		this.become_boss_web = (WebView) findViewById(R.id.become_boss_web);
		become_boss_bg = (ImageView) findViewById(R.id.become_boss_bg);
		becomeboss_doublescrollview = (doubleScrollview) findViewById(R.id.becomeboss_doublescrollview);

		this.becomeboss_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(becomeBossActivity.this,
						applyBossActivity.class));
				overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
			}
		});

		// A plain WebViewClient keeps link navigation inside this WebView instead of passing it to
		// an external browser.
		become_boss_web.setWebViewClient(new WebViewClient());
		become_boss_web.getSettings().setJavaScriptEnabled(true);
		// Wide viewport together with overview mode scales the page to fit the screen width;
		// SINGLE_COLUMN narrows the layout to one column.
		become_boss_web.getSettings().setUseWideViewPort(true);
		become_boss_web.getSettings().setLayoutAlgorithm(
				WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		become_boss_web.getSettings().setLoadWithOverviewMode(true);

		String url = ((BtApplication) getApplicationContext()).URL
				+ "/index.php/Home/Index/intro";
		become_boss_web.loadUrl(url);

		// The cut height is set here, before the poster request, so it does not depend on the
		// network outcome.
		becomeboss_doublescrollview.setlayout1Height_cut(new screenUtil()
				.dip2px(becomeBossActivity.this, 50));

		
		get_posterimageapi();
	}

	public void back(View v) {
		finish();
		overridePendingTransition(R.anim.backin, R.anim.backout);
	}

	private void get_posterimageapi() {
		OkHttpClient c = ((BtApplication) getApplication()
				.getApplicationContext()).getclient();

		String API_URL = ((BtApplication) getApplication()
				.getApplicationContext()).URL
				+ "/home/Index/posterimageapi";

		Request request = new Request.Builder().url(API_URL).post(null).build();

		c.newCall(request).enqueue(new Callback() {
			String msg, state;
			int codestate;
			String user_nickname;
			String user_image;
			String bangzhu_small_tag;
			String bangzhu_small_position;
			String isfavor;
			// An empty setting_value means that no poster is loaded; a JSONException leaves it ""
			// and the UI step skips the image.
			String setting_value = "";

			@Override
			public void onFailure(Request arg0, IOException arg1) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						new screenUtil().showAlert("网络不给力", true,
								becomeBossActivity.this);
					}
				});

			}

			@Override
			public void onResponse(Response arg0) throws IOException {
				try {
					JSONObject js = new JSONObject(arg0.body().string());
					Log.e("js", js.toString());
					// Expected shape is {"posterimage":{"setting_value":path}}; a path of
					// "upload/a.jpg" yields the image URL base + "/upload/a.jpg".
					JSONObject posterimage = js.getJSONObject("posterimage");
					setting_value = posterimage.getString("setting_value");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The image load starts only for a non-empty path, with the target
						// ImageView and this activity passed to cache_oneimg.
						if (!setting_value.equals("")) {
							new cache_oneimg(become_boss_bg,
									becomeBossActivity.this)
									.execute(((BtApplication) getApplicationContext()).URL
											+ "/" + setting_value);
						}
					}
				});
			}
		});
	}

	/**
	 * Each start records this activity as the application's nowcontext before super.onStart runs.
	 */
	@Override
	protected void onStart() {
		((BtApplication) getApplicationContext()).nowcontext = this;
		super.onStart();
	}

}
