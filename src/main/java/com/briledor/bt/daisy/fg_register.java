/*
 * A registration screen that checks the entered phone, verification code, password, nickname and
 * agreement toggle, then talks to the server in three steps. It requests an SMS code, registers,
 * and on success logs in with the same phone and MD5-hashed password. On login success it stores
 * the account in the "login" preferences, sets the JPush alias and restarts MainActivity. Each
 * request shows the shared pop_progress overlay and dims the window, and its callbacks hop back to
 * the UI thread to undo both. The shared timer controls when the send-code button is enabled.
 */
package com.briledor.bt.daisy;

import android.content.Context;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.briledor.bt.daisy.actme.webviewActivity;
import com.briledor.bt.daisy.util.screenUtil;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class fg_register extends Fragment {
	private View view;

	private RelativeLayout register_lay;

	private EditText fg_register_phone;
	private EditText fg_reigster_nickname;
	private EditText fg_register_code;
	private EditText fg_register_password;

	private TextView fg_register_send_code;

	private Button fg_login_button;

	private RelativeLayout fg_register_protocol;

	private RelativeLayout fg_register_click;

	/**
	 * The agreement toggle's state is its drawable: non-null means the user agreed, and null means
	 * not agreed. It starts as agreed in onCreateView.
	 */
	private ImageView fg_register_click_img;

	/**
	 * screen 的工具类
	 */
	private screenUtil screenUtil = new screenUtil();

	/**
	 * 弹窗
	 */
	private PopupWindow pop_progress;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		view = inflater.inflate(R.layout.fg_register, container, false);

		fg_register_phone = (EditText) view.findViewById(R.id.fg_register_phone);
		fg_register_code = (EditText) view.findViewById(R.id.fg_register_code);
		fg_register_password = (EditText) view.findViewById(R.id.fg_register_password);
		fg_reigster_nickname = (EditText)view.findViewById(R.id.fg_reigster_nickname);
		
		fg_login_button = (Button) view.findViewById(R.id.fg_login_button);
		
		fg_register_send_code = (TextView)view.findViewById(R.id.fg_register_send_code);

		fg_register_protocol = (RelativeLayout)view.findViewById(R.id.fg_register_protocol);
		fg_register_click = (RelativeLayout)view.findViewById(R.id.fg_register_click);

		register_lay = (RelativeLayout) view.findViewById(R.id.register_lay);

		fg_register_click_img = (ImageView) view
				.findViewById(R.id.fg_register_click_img);
		
		fg_register_send_code.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// Only an empty phone field is rejected; no format check is done before the code
				// request.
				if (fg_register_phone.getText().toString() == null
						| fg_register_phone.getText().toString().equals("")) {
					screenUtil.showAlert("请填写手机号", true, getActivity());
					return;
				}
				
				// The button is disabled here and re-enabled only through timer.onFinish, either
				// from a failed callback or after the 60 s countdown, so a second code request
				// cannot start while one is pending.
				get_registerSendCode();
				pop_progress.showAtLocation(register_lay, Gravity.CENTER, 0, 0);
				pop_progress.update();
				
				
				// The window is dimmed to 0.7 alpha; each callback path that dismisses the overlay
				// restores it to 1f.
				screenUtil.backgroundAlpha(getActivity(), 0.7f);
				fg_register_send_code.setEnabled(false);
				
			}
		});
		
		fg_login_button.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// The checks run in a fixed order: phone, code, empty password, minimum length,
				// maximum length, allowed characters, nickname, then agreement. The first failure
				// shows its alert and nothing is sent.
				if (fg_register_phone.getText().toString() == null
						| fg_register_phone.getText().toString().equals("")) {
					screenUtil.showAlert("请填写手机号", true, getActivity());
				} else if (fg_register_code.getText().toString() == null
						| fg_register_code.getText().toString().equals("")) {
					screenUtil.showAlert("请填写验证码", true, getActivity());
				} else if (fg_register_password.getText().toString() == null
						| fg_register_password.getText().toString()
								.equals("")) {
					screenUtil.showAlert("请填写密码", true, getActivity());
				}else if(fg_register_password.getText().toString().length()<6){
					screenUtil.showAlert("密码长度至少为6位", true, getActivity());
				}else if(fg_register_password.getText().toString().length()>18){
					screenUtil.showAlert("密码长度最多为18位", true, getActivity());
				}else {
					// The pattern repeats the 6 to 18 length limit, but it is only reached for
					// lengths in that range, so it rejects only by character: "abc-123" has 7
					// characters and fails on '-'.
					String regEx="^[A-Za-z0-9_]{6,18}$";
					Pattern p=Pattern.compile(regEx); //设置正则表达式			   
					Matcher m=p.matcher(fg_register_password.getText().toString()); //用正则表达式匹配要匹配的字符串
					if(!m.matches()){
						screenUtil.showAlert("密码只能包含数字、英文字母和下划线", true, getActivity());
					}else if(fg_reigster_nickname.getText().toString()==null | 
							 fg_reigster_nickname.getText().toString().equals("")){
						screenUtil.showAlert("请填写昵称", true, getActivity());
					}else if(fg_register_click_img.getDrawable()==null){
						screenUtil.showAlert("请同意帮拖用户协议", true, getActivity());
					}else{
					get_register();
					pop_progress.showAtLocation(register_lay, Gravity.CENTER, 0, 0);
					pop_progress.update();

					screenUtil.backgroundAlpha(getActivity(), 0.7f);
					}
				}
			}
		});
		
		fg_register_click_img.setImageDrawable(getResources().getDrawable(
				R.drawable.click_white));
		fg_register_click.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Each tap swaps the image between the checkmark and null, flipping the agreement
				// state read by the register button.
				if (fg_register_click_img.getDrawable() != null) {
					fg_register_click_img.setImageDrawable(null);
				} else {
					fg_register_click_img.setImageDrawable(getResources()
							.getDrawable(R.drawable.click_white));
				}
			}
		});
		
		fg_register_protocol.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent(getActivity(),webviewActivity.class);
				i.putExtra("from", "register");
				startActivity(i);
				getActivity().overridePendingTransition(R.anim.zoomin,
						R.anim.zoomout);
				
			}
		});
		// The popup is built before the view is returned, so it exists by the time any click
		// handler uses pop_progress.
		initpop();
		return view;
	}

	/**
	 * 初始化 弹窗控件
	 */
	private void initpop() {

		// A full-screen popup is used as a blocking progress overlay while requests run.
		View vv = View.inflate(getActivity(), R.layout.pop_progress, null);
		pop_progress = new PopupWindow(vv);
		pop_progress.setHeight(LayoutParams.MATCH_PARENT);
		pop_progress.setWidth(LayoutParams.MATCH_PARENT);
	}

	/**
	 * 获取验证码
	 * 
	 */
	private void get_registerSendCode() {

		// The OkHttp client and the base URL both come from BtApplication. The path is appended to
		// that base URL.
		OkHttpClient c = ((BtApplication) getActivity().getApplication()
				.getApplicationContext()).getclient();

		final String url = ((BtApplication) getActivity().getApplication()
				.getApplicationContext()).URL
				+ "/home/User/registerSendCode";

		RequestBody body = new FormEncodingBuilder()
				.add("phone", fg_register_phone.getText().toString()).build();

		final Request request = new Request.Builder().url(url).post(body)
				.build();
		c.newCall(request).enqueue(new Callback() {

			String user_id, user_nickname, user_image, isfavor,
					bangzhu_small_tag, bangzhu_small_position;
			// state starts as "" so that when the body is not valid JSON, state.equals in the UI
			// runnable still works and takes the error branch.
			String state = "";
			String msg;
			int codestate;

			@Override
			public void onFailure(Request failedRequest, IOException e) {
				final Activity a = getActivity();
				if (a != null) {
					a.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							pop_progress.dismiss();
							screenUtil.backgroundAlpha(a, 1f);
							// 重新允许发送验证码
							timer.onFinish();
							new screenUtil().showAlert("网络不给力", true,
									a);
						}
					});
				}
			}

			@Override
			public void onResponse(Response response) throws IOException {
				try {
					Log.e("response", response.toString());
					// The body is read as a string once and parsed. A non-JSON body throws
					// JSONException, which sets the generic network message.
					JSONObject js = new JSONObject(response.body().string());
					Log.e("js", js.toString());

					state = js.getString("state");

					// Only "00000" counts as success; any other state carries a server message in
					// "msg".
					if (!state.equals("00000")) {
						msg = js.getString("msg");
					}

				} catch (JSONException e) {
					e.printStackTrace();
					msg = "网络不给力";
				}

				// getActivity() returns null once the fragment is detached, so the UI update is
				// skipped in that case.
				final Activity a = getActivity();
				if (a != null) {
					a.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							pop_progress.dismiss();
							screenUtil.backgroundAlpha(a, 1f);
							if (state.equals("00000")) {
								new screenUtil().showAlert("已发送验证码至手机", true,
										a);
								// This starts the 60-second countdown. The send button stays
								// disabled until it ends.
								timer.start();
							} else {
								// 重新允许发送验证码
								timer.onFinish();
								new screenUtil().showAlert(msg, true,
										a);
							}

						}
					});
				}
			}
		});
	}

	/**
	 * 注册
	 * 
	 */
	private void get_register() {

		OkHttpClient c = ((BtApplication) getActivity().getApplication()
				.getApplicationContext()).getclient();

		final String url = ((BtApplication) getActivity().getApplication()
				.getApplicationContext()).URL
				+ "/home/User/register";
		
		// The password is sent as an MD5 hash. get_loginapi and the stored preferences use the
		// same encodeByMD5 value.
		RequestBody body = new FormEncodingBuilder()
		.add("phone", fg_register_phone.getText().toString())
		.add("code",fg_register_code.getText().toString())
		.add("password",screenUtil.encodeByMD5(fg_register_password.getText().toString()))
		.add("nickname",fg_reigster_nickname.getText().toString()).build();

		final Request request = new Request.Builder().url(url).post(body)
				.build();
		c.newCall(request).enqueue(new Callback() {

			String user_id, user_nickname, user_image, isfavor,
					bangzhu_small_tag, bangzhu_small_position;
			String state = "";
			String msg;
			int codestate;

			@Override
			public void onFailure(Request failedRequest, IOException e) {
				final Activity a = getActivity();
				if (a != null) {
					a.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							pop_progress.dismiss();
							screenUtil.backgroundAlpha(a, 1f);
							new screenUtil().showAlert("网络不给力", true,
									a);
						}
					});
				}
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

				final Activity a = getActivity();
				if (a != null) {
					a.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							// On success the overlay and dimming are left in place on purpose,
							// because get_loginapi continues the flow and clears them in its own
							// callbacks.
							if (state.equals("00000")) {
								get_loginapi();
							} else {
								// Cancelling the countdown and then calling onFinish re-enables
								// the send button immediately, so the user can request a fresh
								// code after a failed registration.
								timer.cancel();
								timer.onFinish();
								pop_progress.dismiss();
								screenUtil.backgroundAlpha(a, 1f);
								new screenUtil().showAlert(msg, true,
										a);
							}
						}
					});
				}
			}
		});
	}

	/**
	 * 登录
	 * 
	 */
	private void get_loginapi() {

		OkHttpClient c = ((BtApplication) getActivity().getApplication()
				.getApplicationContext()).getclient();

		final String url = ((BtApplication) getActivity().getApplication()
				.getApplicationContext()).URL + "/home/User/loginapi";

		RequestBody body = new FormEncodingBuilder()
				.add("phone", fg_register_phone.getText().toString())
				.add("password", screenUtil.encodeByMD5(fg_register_password
						.getText().toString())).build();

		final Request request = new Request.Builder().url(url).post(body)
				.build();
		c.newCall(request).enqueue(new Callback() {

			String user_id, user_nickname, user_image, isfavor,
					bangzhu_small_tag, bangzhu_small_position;
			String state = "";
			String msg;
			int codestate;

			@Override
			public void onFailure(Request failedRequest, IOException e) {
				final Activity a = getActivity();
				if (a != null) {
					a.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							pop_progress.dismiss();
							screenUtil.backgroundAlpha(a, 1f);
							new screenUtil().showAlert("网络不给力", true,
									a);
						}
					});
				}
			}

			@Override
			public void onResponse(Response response) throws IOException {
				try {
					Log.e("response", response.toString());
					JSONObject js = new JSONObject(response.body().string());
					Log.e("js", js.toString());

					state = js.getString("state");

					// The login endpoint signals success with "30000", unlike the "00000" used by
					// the other two calls. Only in that case is "userid" read.
					if (!state.equals("30000")) {
						msg = js.getString("msg");
					} else {
						user_id = js.getString("userid");
					}

				} catch (JSONException e) {
					e.printStackTrace();
					msg = "网络不给力";
				}

				final Activity a = getActivity();
				if (a != null) {
					a.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							pop_progress.dismiss();
							screenUtil.backgroundAlpha(a, 1f);
							if (state.equals("30000")) {
								// commit() writes the preferences synchronously, before
								// MainActivity is restarted below. is_login is set to "yes"
								// alongside the id, phone and hashed password.
								SharedPreferences sp = a
										.getSharedPreferences("login",
												Context.MODE_PRIVATE);
								Editor editor = sp.edit();
								editor.putString("user_id", user_id);
								editor.putString("phone", fg_register_phone
										.getText().toString());
								editor.putString(
										"password",
										screenUtil.encodeByMD5(fg_register_password
												.getText().toString()));
								editor.putString("is_login", "yes");
								editor.commit();
								// The push alias is the server user id, so pushes can target this
								// account.
								JPushInterface.setAlias(a, user_id, null);
								// The running MainActivity held in the static instance is closed,
								// a new one is started, and the host activity finishes, leaving
								// the new MainActivity after login.
								MainActivity.instance.finish();
								Intent i = new Intent(a,
										MainActivity.class);
								a.startActivity(i);
								a.overridePendingTransition(
										R.anim.zoomin, R.anim.zoomout);
								a.finish();

							} else {
								new screenUtil().showAlert(msg, true,
										a);

							}

						}
					});
				}
			}
		});
	}

	/**
	 * 验证码重发倒计时
	 */
	private CountDownTimer timer = new CountDownTimer(60000, 1000) {

		@Override
		public void onTick(long millisUntilFinished) {
			// Integer division truncates the remaining milliseconds: 45000 shows "45秒后重发" and
			// 44999 shows "44秒后重发".
			fg_register_send_code.setText((millisUntilFinished / 1000) + "秒后重发");

		}

		@Override
		public void onFinish() {
			// This runs when the countdown ends, and the request callbacks also call it directly
			// to restore the button early.
			fg_register_send_code.setEnabled(true);
			fg_register_send_code.setText("发送验证码");
		}
	};
}
