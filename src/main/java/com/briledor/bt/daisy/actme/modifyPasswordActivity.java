/*
 * Lets the user change the login password. The submit listener checks the three fields in a fixed
 * order and shows an alert for the first problem it finds. If all checks pass, it covers the form
 * with a progress popup, dims the window and calls get_changePassword. That method posts hashed
 * passwords through the application's OkHttpClient. Its callback parses the reply on a worker
 * thread and hands the result to the UI thread, which either saves the new hash and closes the
 * screen or shows the server's message.
 */
package com.briledor.bt.daisy.actme;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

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
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class modifyPasswordActivity extends Activity {

	private RelativeLayout modify_password_lay;
	private EditText modify_pass_edit_oldpass, modify_pass_edit_newpass,
			modify_pass_edit_newpass2;
	private Button modify_password_submit;
	/**
	 * Full-screen popup that covers the form while the request runs; initpop builds it at the end
	 * of onCreate, and both the failure path and the response path dismiss it.
	 */
	private PopupWindow pop_progress;
	screenUtil screenUtil = new screenUtil();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_modify_password);
		modify_pass_edit_oldpass = (EditText) findViewById(R.id.modify_pass_edit_oldpass);
		modify_pass_edit_newpass = (EditText) findViewById(R.id.modify_pass_edit_newpass);
		modify_pass_edit_newpass2 = (EditText) findViewById(R.id.modify_pass_edit_newpass2);
		modify_password_submit = (Button) findViewById(R.id.modify_password_submit);
		modify_password_lay = (RelativeLayout) findViewById(R.id.modify_password_lay);
		modify_password_submit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Checks run top to bottom, and only the first failing one shows an alert: old
				// password empty, new password empty, too short, too long, bad characters,
				// confirmation empty, confirmation different. The old password is only checked for
				// being non-empty.
				if (modify_pass_edit_oldpass.getText().toString() == null
						| modify_pass_edit_oldpass.getText().toString()
								.equals("")) {
					screenUtil.showAlert("请填写原登录密码", true,
							modifyPasswordActivity.this);
				} else if (modify_pass_edit_newpass.getText().toString() == null
						| modify_pass_edit_newpass.getText().toString()
								.equals("")) {
					screenUtil.showAlert("请填写新登录密码", true,
							modifyPasswordActivity.this);
				} else if (modify_pass_edit_newpass.getText().toString()
						.length() < 6) {
					screenUtil.showAlert("密码应大于6位", true,
							modifyPasswordActivity.this);
				} else if (modify_pass_edit_newpass.getText().toString()
						.length() > 20) {
					screenUtil.showAlert("密码应小于20位", true,
							modifyPasswordActivity.this);
				} else if (!Pattern.compile("^[A-Za-z0-9_]{6,20}$").matcher(modify_pass_edit_newpass.getText().toString()).matches()) {
					screenUtil.showAlert("密码只能包含数字、英文字母和下划线", true,
							modifyPasswordActivity.this);
				} else if (modify_pass_edit_newpass2.getText().toString() == null
						| modify_pass_edit_newpass2.getText().toString()
								.equals("")) {
					screenUtil.showAlert("请重复输入一遍登录密码", true,
							modifyPasswordActivity.this);
				} else if (!modify_pass_edit_newpass.getText().toString()
						.equals(modify_pass_edit_newpass2.getText().toString())) {
					screenUtil.showAlert("两遍密码输入不一致", true,
							modifyPasswordActivity.this);
				} else {
					// Shown before the request is sent; the 0.7 alpha dims the window behind the
					// popup, and both callbacks set it back to 1.
					pop_progress.showAtLocation(modify_password_lay,
							Gravity.CENTER, 0, 0);
					pop_progress.update();
					screenUtil.backgroundAlpha(modifyPasswordActivity.this,
							0.7f);
					get_changePassword();
				}

			}
		});
		initpop();
	}

	public void back(View v) {
		finish();
		this.overridePendingTransition(R.anim.backin, R.anim.backout);
	}

	/**
	 * 初始化进度条
	 */
	private void initpop() {
		View vv = View.inflate(this, R.layout.pop_progress, null);
		/* 创建PopupWindow实例,宽高铺满父布局 */
		pop_progress = new PopupWindow(vv);
		pop_progress.setHeight(LayoutParams.MATCH_PARENT);
		pop_progress.setWidth(LayoutParams.MATCH_PARENT);
	}

	private void get_changePassword() {
		OkHttpClient c = ((BtApplication) getApplication()
				.getApplicationContext()).getclient();
		String url = ((BtApplication) getApplication().getApplicationContext()).URL
				+ "/home/User/changePassword";
		// Both passwords are sent as screenUtil.encodeByMD5 digests rather than as typed; the
		// success path stores the same digest of the new password, so the saved value matches what
		// the server received.
		RequestBody body = new FormEncodingBuilder()
				.add("oldpass", screenUtil.encodeByMD5(modify_pass_edit_oldpass.getText().toString()))
				.add("newpass", screenUtil.encodeByMD5(modify_pass_edit_newpass.getText().toString()))
				.build();
		Request request = new Request.Builder().url(url).post(body).build();

		c.newCall(request).enqueue(new Callback() {

			String bangzhu_small_tag, bangzhu_small_position;
			String msg;
			String user_id, user_image, user_nickname, isfavor;
			// Starts empty so that if parsing the reply throws, the UI step sees a state other
			// than "00000" and takes the failure branch.
			String state = "";
			int codestate;

			@Override
			public void onFailure(Request request, IOException e) {
				// OkHttp calls this off the main thread, so the popup, alpha and alert work is
				// posted with runOnUiThread.
				runOnUiThread(new Runnable() {
					public void run() {
						pop_progress.dismiss();
						screenUtil
								.backgroundAlpha(modifyPasswordActivity.this, 1f);
						new screenUtil()
								.showAlert("网络不给力", true, modifyPasswordActivity.this);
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

					// A state of "00000" marks success; msg is read only for other states, and the
					// failure branch shows it.
					if (!state.equals("00000")) {
						msg = js.getString("msg");

					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				runOnUiThread(new Runnable() {
					public void run() {
						pop_progress.dismiss();
						screenUtil
								.backgroundAlpha(modifyPasswordActivity.this, 1f);
						if (state.equals("00000")) {
							// Saves the new digest under "password" in the "login" preferences,
							// committed synchronously before the activity finishes, so the stored
							// password matches the server's.
							getSharedPreferences("login", MODE_PRIVATE).edit().putString("password",
									screenUtil.encodeByMD5(modify_pass_edit_newpass.getText().toString())).commit();
							finish();
							modifyPasswordActivity.this.overridePendingTransition(
									R.anim.backin, R.anim.backout);
							new screenUtil().showAlert("密码修改成功", true,
									modifyPasswordActivity.this);
						} else {
							new screenUtil().showAlert(msg, true,
									modifyPasswordActivity.this);
						}
					}
				});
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
