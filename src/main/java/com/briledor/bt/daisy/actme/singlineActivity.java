/*
 * Single-line edit screen: the from extra (email, name, hangye or position) picks the title and
 * which user field gets updated. Pressing complete rejects empty text with an alert. Otherwise it
 * shows a full-screen progress popup, dims the window and calls the matching update method. Each
 * update method posts the text as one form field to its own path under BtApplication.URL through
 * the shared OkHttpClient. Then, on the UI thread, it removes the popup and dim and either closes
 * the screen when state is 00000 or shows an alert. initpop must have run before any click, since
 * every sending path uses pop_progress.
 */
package com.briledor.bt.daisy.actme;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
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

public class singlineActivity extends Activity {
	private EditText singline_edit;
	private TextView singline_complete, singline_title;
	private RelativeLayout singline_lay;
	/**
	 * Used for alerts and window dimming here, while the network callbacks build fresh screenUtil
	 * instances for their alerts.
	 */
	private screenUtil screenUtil = new screenUtil();
	private PopupWindow pop_progress;
	/**
	 * Stays empty until onCreate reads the intent extra; onClick compares it against four fixed
	 * keys.
	 */
	private String from = "";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_singline);
		singline_lay = (RelativeLayout) findViewById(R.id.singline_lay);
		singline_edit = (EditText) findViewById(R.id.singline_edit);
		singline_complete = (TextView) findViewById(R.id.singline_complete);
		singline_title = (TextView) findViewById(R.id.singline_title);
		// The listener is attached before from is read and before initpop runs. Clicks only arrive
		// after onCreate returns, and by then both are set.
		singline_complete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Text deleted down to nothing shows an alert and sends no request.
				// Whitespace-only text is not empty by this test, so it is sent.
				if (singline_edit.getText().toString() == null
						| singline_edit.getText().toString().equals("")) {
					screenUtil.showAlert("填写内容不能为空", true,
							singlineActivity.this);
				} else {
					pop_progress.showAtLocation(singline_lay, Gravity.CENTER,
							0, 0);
					pop_progress.update();
					// 0.7 dims the window while the request is pending; every callback path passes
					// 1 to restore it.
					screenUtil.backgroundAlpha(singlineActivity.this, (float) 0.7);
					// The keys are distinct, so at most one of these branches runs; from = name
					// sends the nickname update.
					if(from.equals("email")) {
						get_updateemail();
					}
					if(from.equals("name")) {
						get_updatenicknameapi();
					}
					if(from.equals("hangye")) {
						get_updatecompanyapi();
					}
					if(from.equals("position")) {
						get_updatepositionapi();
					}
				}
			}
		});
		// The default argument yields empty when the extra key is absent. Only hangye, position
		// and email change the title, so name keeps the layout's title.
		from = getIntent().getExtras().getString("from","");
		if(from.equals("hangye")) {
			singline_title.setText("编辑行业");
		}
		else if(from.equals("position")) {
			singline_title.setText("编辑职位");
		}
		else if(from.equals("email")) {
			singline_title.setText("编辑邮箱");
		}
		initpop();
	}

	public void back(View view) {
		finish();
		overridePendingTransition(R.anim.backin, R.anim.backout);
	}
	
	/**
	 * Builds the popup once, filling the parent in both directions; onClick later shows it
	 * centered over singline_lay.
	 */
	private void initpop() {
		View vv = View.inflate(this, R.layout.pop_progress, null);
		pop_progress = new PopupWindow(vv);
		pop_progress.setHeight(LayoutParams.MATCH_PARENT);
		pop_progress.setWidth(LayoutParams.MATCH_PARENT);
	}
	
	/**
	 * Posts the text as the email field to /home/User/updateemail. OkHttp runs these callbacks off
	 * the main thread, so every view change is wrapped in runOnUiThread.
	 */
	private void get_updateemail() {
		OkHttpClient client = ((BtApplication) getApplication()
				.getApplicationContext()).getclient();
		String BASE_URL = ((BtApplication) getApplication()
				.getApplicationContext()).URL;
		String url = BASE_URL + "/home/User/updateemail";
		RequestBody formbody = new FormEncodingBuilder()
				.add("email", singline_edit.getText().toString()).build();
		Request request = new Request.Builder().url(url).post(formbody)
				.build();
		client.newCall(request).enqueue(new Callback() {
			String user_id, user_image, user_nickname, isfavor,
					bangzhu_small_tag, bangzhu_small_position, msg;
			// Starts empty, so a reply that fails to parse or lacks a state key ends in the alert
			// branch instead of closing the screen.
			String state = "";

			@Override
			public void onFailure(Request request, IOException e) {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// A transport failure undoes the popup and dim and shows the fixed network
						// alert without reading state or msg.
						pop_progress.dismiss();
						screenUtil.backgroundAlpha(singlineActivity.this, (float) 1);
						(new screenUtil()).showAlert("网络不给力", true,
								singlineActivity.this);
					}
				});
			}

			@Override
			public void onResponse(Response response) throws IOException {
				try {
					Log.e("response", response.toString());
					// The whole body is read once as a string and parsed as a JSON object. Any
					// HTTP status reaches this point, and a body that is not JSON throws
					// JSONException.
					JSONObject js = new JSONObject(response.body().string());
					Log.e("js", js.toString());
					state = js.getString("state");
					// msg is read only for a non-success state. If that reply has no msg key,
					// getString throws and the catch supplies the network text instead.
					if (!state.equals("00000")) {
						msg = js.getString("msg");
					}
				} catch (JSONException e) {
					e.printStackTrace();
					msg = "网络不给力";
				}
				// state and msg are written on the OkHttp thread before this runnable is posted,
				// so the UI thread reads their final values.
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						pop_progress.dismiss();
						screenUtil.backgroundAlpha(singlineActivity.this, (float) 1);
						// On success the screen closes with the back animation. Otherwise it stays
						// open and shows the server's msg, or 网络不给力 for an unreadable reply.
						if (state.equals("00000")) {
							finish();
							overridePendingTransition(R.anim.backin,
									R.anim.backout);
						} else {
							(new screenUtil()).showAlert(msg, true,
									singlineActivity.this);
						}

					}
				});

			}
		});
	}
	
	/**
	 * Same flow as get_updateemail, reached when from is name, posting the text as nickname to
	 * /home/User/updatenicknameapi.
	 */
	private void get_updatenicknameapi() {
			OkHttpClient client = ((BtApplication) getApplication()
					.getApplicationContext()).getclient();
			String BASE_URL = ((BtApplication) getApplication()
					.getApplicationContext()).URL;
			String url = BASE_URL + "/home/User/updatenicknameapi";
			RequestBody formbody = new FormEncodingBuilder()
					.add("nickname", singline_edit.getText().toString()).build();
			Request request = new Request.Builder().url(url).post(formbody)
					.build();
			client.newCall(request).enqueue(new Callback() {
				String user_id, user_image, user_nickname, isfavor,
						bangzhu_small_tag, bangzhu_small_position, msg;
				String state = "";

				@Override
				public void onFailure(Request request, IOException e) {
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							pop_progress.dismiss();
							screenUtil.backgroundAlpha(singlineActivity.this, (float) 1);
							(new screenUtil()).showAlert("网络不给力", true,
									singlineActivity.this);
						}
					});
				}

				@Override
				public void onResponse(Response response) throws IOException {
					try {
						Log.e("response", response.toString());
						JSONObject js = new JSONObject(response.body().string());
						Log.e("js", js.toString());
						state = js.getString("state");
						if (!state.equals("00000")) {
							msg = js.getString("msg");
						}
					} catch (JSONException e) {
						e.printStackTrace();
						msg = "网络不给力";
					}
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							pop_progress.dismiss();
							screenUtil.backgroundAlpha(singlineActivity.this, (float) 1);
							if (state.equals("00000")) {
								finish();
								overridePendingTransition(R.anim.backin,
										R.anim.backout);
							} else {
								(new screenUtil()).showAlert(msg, true,
										singlineActivity.this);
							}

						}
					});

				}
			});
		}
	
	/**
	 * Same flow, reached when from is hangye, posting the text as company to
	 * /home/User/updatecompanyapi.
	 */
	private void get_updatecompanyapi() {
			OkHttpClient client = ((BtApplication) getApplication()
					.getApplicationContext()).getclient();
			String BASE_URL = ((BtApplication) getApplication()
					.getApplicationContext()).URL;
			String url = BASE_URL + "/home/User/updatecompanyapi";
			RequestBody formbody = new FormEncodingBuilder()
					.add("company", singline_edit.getText().toString()).build();
			Request request = new Request.Builder().url(url).post(formbody)
					.build();
			client.newCall(request).enqueue(new Callback() {
				String user_id, user_image, user_nickname, isfavor,
						bangzhu_small_tag, bangzhu_small_position, msg;
				String state = "";

				@Override
				public void onFailure(Request request, IOException e) {
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							pop_progress.dismiss();
							screenUtil.backgroundAlpha(singlineActivity.this, (float) 1);
							(new screenUtil()).showAlert("网络不给力", true,
									singlineActivity.this);
						}
					});
				}

				@Override
				public void onResponse(Response response) throws IOException {
					try {
						Log.e("response", response.toString());
						JSONObject js = new JSONObject(response.body().string());
						Log.e("js", js.toString());
						state = js.getString("state");
						if (!state.equals("00000")) {
							msg = js.getString("msg");
						}
					} catch (JSONException e) {
						e.printStackTrace();
						msg = "网络不给力";
					}
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							pop_progress.dismiss();
							screenUtil.backgroundAlpha(singlineActivity.this, (float) 1);
							if (state.equals("00000")) {
								finish();
								overridePendingTransition(R.anim.backin,
										R.anim.backout);
							} else {
								(new screenUtil()).showAlert(msg, true,
										singlineActivity.this);
							}

						}
					});

				}
			});
		}
	
	/**
	 * Same flow, reached when from is position, posting the text as position to
	 * /home/User/updatepositionapi.
	 */
	private void get_updatepositionapi() {
			OkHttpClient client = ((BtApplication) getApplication()
					.getApplicationContext()).getclient();
			String BASE_URL = ((BtApplication) getApplication()
					.getApplicationContext()).URL;
			String url = BASE_URL + "/home/User/updatepositionapi";
			RequestBody formbody = new FormEncodingBuilder()
					.add("position", singline_edit.getText().toString()).build();
			Request request = new Request.Builder().url(url).post(formbody)
					.build();
			client.newCall(request).enqueue(new Callback() {
				String user_id, user_image, user_nickname, isfavor,
						bangzhu_small_tag, bangzhu_small_position, msg;
				String state = "";

				@Override
				public void onFailure(Request request, IOException e) {
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							pop_progress.dismiss();
							screenUtil.backgroundAlpha(singlineActivity.this, (float) 1);
							(new screenUtil()).showAlert("网络不给力", true,
									singlineActivity.this);
						}
					});
				}

				@Override
				public void onResponse(Response response) throws IOException {
					try {
						Log.e("response", response.toString());
						JSONObject js = new JSONObject(response.body().string());
						Log.e("js", js.toString());
						state = js.getString("state");
						if (!state.equals("00000")) {
							msg = js.getString("msg");
						}
					} catch (JSONException e) {
						e.printStackTrace();
						msg = "网络不给力";
					}
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							pop_progress.dismiss();
							screenUtil.backgroundAlpha(singlineActivity.this, (float) 1);
							if (state.equals("00000")) {
								finish();
								overridePendingTransition(R.anim.backin,
										R.anim.backout);
							} else {
								(new screenUtil()).showAlert(msg, true,
										singlineActivity.this);
							}

						}
					});

				}
			});
		}
	@Override
	protected void onStart() {
		// Records this screen as BtApplication.nowcontext each time it starts, before calling
		// through to the framework.
		BtApplication.nowcontext = this;
		super.onStart();
	}
}
