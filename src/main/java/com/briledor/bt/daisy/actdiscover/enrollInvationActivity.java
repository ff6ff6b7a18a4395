/*
 * Collects an enrollment for an invitation: a content field and a self-introduction field of up to
 * 100 characters each, posted together with the invitation id from the intent's "id" extra. Both
 * submit controls run the same checks, content first and introduction second. Only when both
 * fields are non-empty do they show the full-screen progress popup, dim the window to 0.7 and call
 * get_enrollinviteapi. The OkHttp callbacks switch to the UI thread. A network failure or a
 * non-success state restores alpha 1 and dismisses the popup, and success shows an alert and
 * finishes the activity.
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

public class enrollInvationActivity extends Activity {

	private EditText enroll_invation_edit_1;
	private EditText enroll_invation_edit_2;
	private RelativeLayout enroll_invation_submit;
	private RelativeLayout enroll_invation_lay;
	/**
	 * Here the callbacks use this field directly, since no local of the same name shadows it.
	 */
	private screenUtil screenUtil = new screenUtil();
	/**
	 * Created by initpop at the end of onCreate; both submit handlers show it.
	 */
	private PopupWindow pop_progress;
	private TextView enroll_invation_count1;
	private TextView enroll_invation_count2;
	private Button enroll_invation_submit2;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_enroll_invation);
		enroll_invation_submit = (RelativeLayout) findViewById(R.id.enroll_invation_submit);
		enroll_invation_edit_1 = (EditText) findViewById(R.id.enroll_invation_edit_1);
		enroll_invation_edit_2 = (EditText) findViewById(R.id.enroll_invation_edit_2);
		enroll_invation_lay = (RelativeLayout) findViewById(R.id.enroll_invation_lay);
		enroll_invation_count2 = (TextView) findViewById(R.id.enroll_invation_count2);
		enroll_invation_count1 = (TextView) findViewById(R.id.enroll_invation_count1);
		enroll_invation_submit2 = (Button) findViewById(R.id.enroll_invation_submit2);
		// Watcher for the self-introduction field; it writes the remaining count to
		// enroll_invation_count2.
		enroll_invation_edit_2.addTextChangedListener(new TextWatcher() {
			
			private CharSequence temp;
			private int editStart;
			private int editEnd;
			private int count;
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
				editStart = enroll_invation_edit_2.getSelectionStart();
	            editEnd = enroll_invation_edit_2.getSelectionEnd();
	            count = temp.length();
	            // Remaining is 100 minus the length: 98 characters shows 2, and 101 shows -1 until
	            // the trim below.
	            enroll_invation_count2.setText("还剩" + (100 - temp.length()) + "字");
	            if (temp.length() > 100) {
	                Toast.makeText(enrollInvationActivity.this,
	                        "输入字数超限", Toast.LENGTH_SHORT)
	                        .show();
	                // With the cursor after a typed 101st character and no selection, delete(100,
	                // 101) removes just that character; the cursor is then moved to the end.
	                s.delete(editStart - 1, editEnd);
	                enroll_invation_edit_2.setSelection(s.length());
	            }
			}
		});
		
// The same 100-character watcher for the content field, writing to enroll_invation_count1.
enroll_invation_edit_1.addTextChangedListener(new TextWatcher() {
			
			private CharSequence temp;
			private int editStart;
			private int editEnd;
			private int count;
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
				editStart = enroll_invation_edit_1.getSelectionStart();
	            editEnd = enroll_invation_edit_1.getSelectionEnd();
	            count = temp.length();
	            enroll_invation_count1.setText("还剩" + (100 - temp.length()) + "字");
	            if (temp.length() > 100) {
	                Toast.makeText(enrollInvationActivity.this,
	                        "输入字数超限", Toast.LENGTH_SHORT)
	                        .show();
	                s.delete(editStart - 1, editEnd);
	                enroll_invation_edit_1.setSelection(s.length());
	            }
			}
		});
		
		enroll_invation_submit.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// Content is checked before the introduction, so when both are empty only the
				// content alert appears, and a second tap is needed to learn about the
				// introduction.
				if (enroll_invation_edit_1.getText().toString() == null | enroll_invation_edit_1.getText().toString().equals("")) {
					screenUtil.showAlert("报名内容不能为空", true, enrollInvationActivity.this);
				}else {
					if (enroll_invation_edit_2.getText().toString() == null | enroll_invation_edit_2.getText().toString().equals("")) {
						screenUtil.showAlert("自我介绍不能为空", true, enrollInvationActivity.this);
					}else {
					// The overlay and the dim go up before the request is queued, so the UI-thread
					// callback always finds them showing.
					pop_progress.showAtLocation(enroll_invation_lay, Gravity.CENTER, 0, 0);
					pop_progress.update();
					screenUtil.backgroundAlpha(enrollInvationActivity.this, 0.7f); //透明度
					
					get_enrollinviteapi();
					}
				}
			}
		});
		
		
		// Same handler body as the layout control. Validation changes must be made in both
		// handlers to keep the two controls consistent.
		enroll_invation_submit2.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				if (enroll_invation_edit_1.getText().toString() == null | enroll_invation_edit_1.getText().toString().equals("")) {
					screenUtil.showAlert("报名内容不能为空", true, enrollInvationActivity.this);
				}else {
					if (enroll_invation_edit_2.getText().toString() == null | enroll_invation_edit_2.getText().toString().equals("")) {
						screenUtil.showAlert("自我介绍不能为空", true, enrollInvationActivity.this);
					}else {
					pop_progress.showAtLocation(enroll_invation_lay, Gravity.CENTER, 0, 0);
					pop_progress.update();
					screenUtil.backgroundAlpha(enrollInvationActivity.this, 0.7f); //透明度
					
					get_enrollinviteapi();
					}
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
	 * Builds the popup from pop_progress at full width and height, so it covers the whole screen
	 * while a request is pending.
	 */
	private void initpop() {
		View vv = View.inflate(this, R.layout.pop_progress, null);
		pop_progress = new PopupWindow(vv);
		pop_progress.setHeight(LayoutParams.MATCH_PARENT);
		pop_progress.setWidth(LayoutParams.MATCH_PARENT);
	}
	
	//发送报名申请
	private void get_enrollinviteapi() {
		OkHttpClient c = ((BtApplication) (getApplication()
				.getApplicationContext())).getclient();
				String url = ((BtApplication)getApplication().getApplicationContext()).URL+"/home/User/enrollinviteapi";
			// Form fields: inviteid from the intent extras, content from the first field and intro
			// from the second. The activity must be started with extras holding "id", or
			// getExtras() has nothing to read.
			RequestBody body = new FormEncodingBuilder()
					.add("inviteid", getIntent().getExtras().getString("id"))
					.add("content", enroll_invation_edit_1.getText().toString())
					.add("intro", enroll_invation_edit_2.getText().toString())
					.build();
			Request r = new Request.Builder().url(url).post(body).build();
			Call ca = c.newCall(r);
			ca.enqueue(new Callback() {
				@Override
				public void onFailure(Request arg0, IOException arg1) {
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							new screenUtil().showAlert("网络不给力", true,
									enrollInvationActivity.this);

							// Undoes the 0.7 dim set at submit so the screen returns to full
							// brightness.
							screenUtil.backgroundAlpha(
									enrollInvationActivity.this, 1f);
							pop_progress.dismiss();
						}
					});
				}
				int codestate;
				// state and msg are callback fields so that the posted runnable can read them; msg
				// is read from the reply only when state is not "00000".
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
						if (!state.equals("00000")) {
							msg = js.getString("msg");
						}
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								// "00000" is success: the alert is shown, then the activity
								// finishes with the same transition as back.
								if (state.equals("00000")) {

									new screenUtil().showAlert("报名成功", true,
										enrollInvationActivity.this);
								finish();
									overridePendingTransition(
											R.anim.backin,
											R.anim.backout);
								} else {
									// Shows the server's message, then restores alpha and
									// dismisses the overlay; both fields keep their text for
									// another try.
									screenUtil.showAlert(msg, true, enrollInvationActivity.this);
									screenUtil.backgroundAlpha(enrollInvationActivity.this, 1f);
			                         pop_progress.dismiss();
								}
							}
						});
					} catch (JSONException e) {
						e.printStackTrace();
						// Not the reply expected (an error page, or no state): as on failure.
						onFailure(r.request(), null);
					}

				}
			});
	}
	
	/**
	 * Sets this activity as the application's nowcontext each time it starts, before calling the
	 * superclass.
	 */
	@Override
	protected void onStart() {
		((BtApplication)getApplicationContext()).nowcontext=this;
		super.onStart();
	}
}
