/*
 * Lets the user write a comment of up to 140 characters and post it for the invitation. Both
 * submit controls, the layout and the button, run the same check: empty text only raises an alert.
 * Otherwise the full-screen progress popup is shown over comment_invation_lay, the window is
 * dimmed to 0.7 alpha, and get_commentinviteapi posts the form. The OkHttp callbacks run off the
 * UI thread, so each one hands its view work to runOnUiThread; failure and error replies dismiss
 * the popup and restore alpha 1, while success closes the screen. A TextWatcher keeps the
 * remaining-character counter current and trims input past the limit.
 */
package com.briledor.bt.daisy.actdiscover;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.briledor.bt.daisy.BtApplication;
import com.briledor.bt.daisy.R;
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

/**
 * Screen for commenting on an invitation. It needs an "id" extra in the launching intent, which is
 * sent as inviteid. On success it returns RESULT_OK and closes.
 */
public class commentInvationActivity extends Activity{

	private RelativeLayout comment_invation_lay;
	private RelativeLayout comment_invation_submit;
	private EditText comment_invation_edit;
	private TextView comment_invation_count1;
	private int count1 = 0;
	private int count2 = 0;
	/**
	 * Shared helper for alerts and window dimming. Inside the callbacks a local of the same name
	 * shadows it, so the dim is undone through commentInvationActivity.this.screenUtil.
	 */
	private screenUtil screenUtil = new screenUtil();
	/**
	 * Full-screen progress overlay built by initpop. It stays up from submit until a failure or
	 * error reply dismisses it.
	 */
	private PopupWindow pop_progress;
	private Button comment_invation_submit2;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_comment_invation);
		
		comment_invation_edit  = (EditText) findViewById(R.id.comment_invation_edit);
		comment_invation_submit = (RelativeLayout) findViewById(R.id.comment_invation_submit);
		comment_invation_lay = (RelativeLayout) findViewById(R.id.comment_invation_lay);
		comment_invation_count1 = (TextView) findViewById(R.id.comment_invation_count1);
		comment_invation_submit2 = (Button) findViewById(R.id.comment_invation_submit2);
		
		comment_invation_submit.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// An empty comment only raises the "comment is empty" alert; no popup appears and
				// nothing is sent.
				if (comment_invation_edit.getText().toString() == null | comment_invation_edit.getText().toString().equals("") ) {
					screenUtil.showAlert("评论内容为空", true, commentInvationActivity.this);
				}else {
					// The popup and the dim are applied before the request is queued, so they are
					// already in place when a callback posted to the UI thread runs and undoes
					// them.
					pop_progress.showAtLocation(comment_invation_lay, Gravity.CENTER, 0, 0);
					pop_progress.update();
					screenUtil.backgroundAlpha(commentInvationActivity.this, 0.7f); //透明度
					
					get_commentinviteapi();
				}
			}
		});
		
		// Same validation and submit path as the layout control above, so either control can start
		// the request.
		comment_invation_submit2.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if (comment_invation_edit.getText().toString() == null | comment_invation_edit.getText().toString().equals("") ) {
					screenUtil.showAlert("评论内容为空", true, commentInvationActivity.this);
				}else {
					pop_progress.showAtLocation(comment_invation_lay, Gravity.CENTER, 0, 0);
					pop_progress.update();
					screenUtil.backgroundAlpha(commentInvationActivity.this, 0.7f); //透明度
					
					get_commentinviteapi();
				}
				
			}
		});
		
		comment_invation_edit.addTextChangedListener(new TextWatcher() {		
			// temp is set in beforeTextChanged, and afterTextChanged measures temp for both the
			// counter and the limit check.
			private CharSequence temp;
			private int editStart;
			private int editEnd;
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				temp = s;
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				editStart = comment_invation_edit.getSelectionStart();
	            editEnd = comment_invation_edit.getSelectionEnd();
	            count1 = temp.length();
	            // The remaining count is 140 minus the length: 135 characters shows 5, and 141
	            // shows -1 until the trim below.
	            comment_invation_count1.setText("还剩" + (140 - temp.length()) + "字");
	            if (temp.length() > 140) {
	                Toast.makeText(commentInvationActivity.this,
	                        "输入字数超限", Toast.LENGTH_SHORT)
	                        .show();
	                // Deletes from one before the selection start up to the selection end. With
	                // the cursor after a typed 141st character and no selection, that is
	                // delete(140, 141), which removes just that character; the cursor is then
	                // moved to the end.
	                s.delete(editStart - 1, editEnd);
	                comment_invation_edit.setSelection(s.length());
	            }
			}
		});
		
		initpop();
	}
	
	public void back(View view) {
		finish();
		overridePendingTransition(R.anim.backin, R.anim.backout);
	}
	
	/**
	 * Must run before either submit control is used, because both handlers call pop_progress
	 * directly; onCreate calls it last.
	 */
	private void initpop() {
		View vv = View.inflate(this, R.layout.pop_progress, null);
		pop_progress = new PopupWindow(vv);
		pop_progress.setHeight(LayoutParams.MATCH_PARENT);
		pop_progress.setWidth(LayoutParams.MATCH_PARENT);
	}
	
	//发送评论
		private void get_commentinviteapi() {
			// Uses the application's shared client and base URL. The content field is read from
			// the edit text at send time.
			OkHttpClient c = ((BtApplication) (getApplication()
					.getApplicationContext())).getclient();
					String url = ((BtApplication)getApplication().getApplicationContext()).URL+"/home/User/commentinviteapi";
				RequestBody body = new FormEncodingBuilder()
						.add("inviteid", getIntent().getExtras().getString("id"))
						.add("content", comment_invation_edit.getText().toString())
						.build();
				Request r = new Request.Builder().url(url).post(body).build();
				Call ca = c.newCall(r);
				// Both callbacks arrive on an OkHttp worker thread and touch views only through
				// runOnUiThread.
				ca.enqueue(new Callback() {
					@Override
					public void onFailure(Request arg0, IOException arg1) {
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								screenUtil screenUtil = new screenUtil();
								screenUtil.showAlert("网络不给力", true,
										commentInvationActivity.this);
								commentInvationActivity.this.screenUtil.backgroundAlpha(
										commentInvationActivity.this, 1f);
								pop_progress.dismiss();
							}
						});
					}
					int codestate;
					// state and msg are callback fields so that the UI runnable can read what
					// onResponse parsed. msg is filled only when state is not "00000".
					String state;
					String user_id;
					String user_nickname;
					String user_image;
					String bangzhu_small_tag;
					String bangzhu_small_position;
					String isfavor;
					String msg;
					@Override
					public void onResponse(Response r) throws IOException {
						try {
							// 得到返回的
							JSONObject js = new JSONObject(r.body().string());
							Log.e("js", js.toString());
							state = js.getString("state");
							// "00000" counts as success; for any other state the reply's msg is
							// kept for the alert.
							if (!state.equals("00000")) {
								msg = js.getString("msg");
							}
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									if (state.equals("00000")) {
										screenUtil screenUtil = new screenUtil();
										screenUtil.showAlert("评论成功",true,commentInvationActivity.this);
										// This tells the launching activity that the comment
										// was posted.
										setResult(RESULT_OK);
										finish();
										overridePendingTransition(
												R.anim.backin,
												R.anim.backout);
									
										
									} else {
										// Shows the server's message, removes the popup and the
										// dim, and leaves the typed text in place so the user can
										// submit again.
										screenUtil screenUtil = new screenUtil();
										screenUtil.showAlert(msg, true, commentInvationActivity.this);
										commentInvationActivity.this.screenUtil.backgroundAlpha(
												commentInvationActivity.this, 1f);
										pop_progress.dismiss();
									}
								}
							});
						} catch (JSONException e) {
							e.printStackTrace();
							// Not the reply expected (an error page, or no msg): as on failure.
							onFailure(r.request(), null);
						}

					}
				});
		}
		
		@Override
		protected void onStart() {
			((BtApplication)getApplicationContext()).nowcontext=this;
			super.onStart();
		}
}
