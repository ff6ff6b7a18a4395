/*
 * Lets the user edit a province and city and posts them to the server's updatelocationapi
 * endpoint. A click on complete checks the province field, then the city field. If both are
 * filled, it shows a full-window progress popup, dims the background and sends the form
 * asynchronously through the application's shared OkHttp client. The callback runs off the UI
 * thread, so it keeps state and msg in its own fields and then switches to the UI thread. There it
 * dismisses the popup, restores the alpha and either finishes or shows the message. initpop runs
 * in onCreate, so pop_progress exists before any click can use it.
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

public class addressModifyActivity extends Activity {

	private TextView addressmodify_complete;
	private EditText singline_edit_p,singline_edit_c;
	private RelativeLayout addressmodify_lay;
	/**
	 * The field's name hides the class name, so the screenUtil calls in this class go through this
	 * one instance; the callbacks create fresh ones only for alerts.
	 */
	private screenUtil screenUtil = new screenUtil();

	/**
	 * Built by initpop; shown just before the request and dismissed on both the failure and the
	 * response path.
	 */
	private PopupWindow pop_progress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_address_modify);

		addressmodify_complete = (TextView) findViewById(R.id.addressmodify_complete);
		singline_edit_p = (EditText) findViewById(R.id.singline_edit_p);
		singline_edit_c = (EditText) findViewById(R.id.singline_edit_c);
		addressmodify_lay = (RelativeLayout) findViewById(R.id.addressmodify_lay);

		addressmodify_complete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Province is checked first, so when both fields are empty only the province alert
				// appears.
				if (singline_edit_p.getText().toString() == null
						| singline_edit_p.getText().toString().equals("")) {
					screenUtil.showAlert("省份不能为空", true, addressModifyActivity.this);
				}else if (singline_edit_c.getText().toString() == null
						| singline_edit_c.getText().toString().equals("")) {
					screenUtil.showAlert("城市不能为空", true, addressModifyActivity.this);
				} else {
					// The popup is centred on the root layout, and the window behind it is dimmed
					// to 0.7 until the callback resets it to 1.
					pop_progress.showAtLocation(addressmodify_lay, Gravity.CENTER,
							0, 0);
					pop_progress.update();
					screenUtil.backgroundAlpha(addressModifyActivity.this, 0.7f);
					
					get_updatelocationapi();
				}
			}
		});

		initpop();

	}

	public void back(View view) {
		finish();
		overridePendingTransition(R.anim.backin, R.anim.backout);
	}

	private void initpop() {
		View vv = View.inflate(this, R.layout.pop_progress, null);
		pop_progress = new PopupWindow(vv);
		// MATCH_PARENT in both directions makes the progress popup cover the whole window.
		pop_progress.setHeight(LayoutParams.MATCH_PARENT);
		pop_progress.setWidth(LayoutParams.MATCH_PARENT);
	}

	private void get_updatelocationapi() {
		OkHttpClient c = ((BtApplication) getApplication()
				.getApplicationContext()).getclient();

		String API_URL = ((BtApplication) getApplication()
				.getApplicationContext()).URL + "/home/User/updatelocationapi";

		// The field values are read again here; they are the same text the click handler just
		// checked as non-empty.
		RequestBody formBody = new FormEncodingBuilder()
				.add("province", singline_edit_p.getText().toString())
				.add("city", singline_edit_c.getText().toString()).build();

		Request request = new Request.Builder().url(API_URL).post(formBody)
				.build();

		// enqueue returns at once, and both callbacks arrive on a background thread, which is why
		// all view work is wrapped in runOnUiThread.
		c.newCall(request).enqueue(new Callback() {
			// state starts as "" so the UI-thread equals check has a non-null value even when
			// parsing fails before state is assigned.
			String msg,state = "";
			int codestate;
			String user_nickname, user_id;
			String user_image;
			String bangzhu_small_tag;
			String bangzhu_small_position;
			String isfavor;

			@Override
			public void onFailure(Request arg0, IOException arg1) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						pop_progress.dismiss();
						screenUtil.backgroundAlpha(
								addressModifyActivity.this, 1f);
						new screenUtil().showAlert("网络不给力", true,
								addressModifyActivity.this);
					}
				});

			}

			@Override
			public void onResponse(Response arg0) throws IOException {
				try {
					Log.e("response", arg0.toString());
					JSONObject js = new JSONObject(arg0.body().string());
					Log.e("js", js.toString());
					state = js.getString("state");
					// A missing "state" key throws before assignment, leaving state "" and msg set
					// to the network alert text. For {"state":"10001","msg":"x"}, the alert shows
					// "x".
					if (!state.equals("00000")) {
						msg  = js.getString("msg");
					} 
				} catch (JSONException e) {
					e.printStackTrace();
					msg = "网络不给力";
				}
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						pop_progress.dismiss();
						screenUtil.backgroundAlpha(
								addressModifyActivity.this, 1f);
						// Only the exact state "00000" closes the screen; any other value,
						// including "", keeps it open and shows msg.
						if (state.equals("00000")) {
							finish();
							overridePendingTransition(R.anim.backin,
									R.anim.backout);
						} else {
							new screenUtil().showAlert(msg, true,
									addressModifyActivity.this);
						}
					}
				});
			}
		});
	}
	@Override
	protected void onStart() {
		((BtApplication) getApplicationContext()).nowcontext = this;
		super.onStart();
	}
}
