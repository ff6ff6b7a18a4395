/*
 * Login form: checks that phone and password are non-empty, shows a full-screen progress popup
 * over a dimmed background, and posts the phone and the MD5 hash of the password to the server's
 * loginapi endpoint. The request uses the application's shared OkHttp client. The asynchronous
 * callback parses the JSON reply off the UI thread, then switches to the UI thread to dismiss the
 * popup and restore the background. State "30000" means success: credentials go into the "login"
 * SharedPreferences, the push alias becomes the user id, and the main screen is restarted. Any
 * other state shows the server's msg. The forgot link opens the password reset screen.
 */
package com.briledor.bt.daisy;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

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

public class fg_login extends Fragment {
	
	private View view;
	private EditText fg_login_phone,fg_login_password;
	private TextView fg_login_forget;
	private Button fg_login_button;
	private RelativeLayout login_lay;
	/**
	 * Built by initpop at the end of onCreateView, before the login button can be tapped.
	 */
	private PopupWindow pop_progress;
	
	/**
	 * The field shares its class's name, so screenUtil.x calls inside this fragment go through
	 * this instance.
	 */
	screenUtil screenUtil = new screenUtil();
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fg_login, container, false);
		fg_login_phone = (EditText)view.findViewById(R.id.fg_login_phone);
		fg_login_password = (EditText)view.findViewById(R.id.fg_login_password);
		fg_login_forget = (TextView)view.findViewById(R.id.fg_login_forget);
		fg_login_button = (Button)view.findViewById(R.id.fg_login_button);
		login_lay = (RelativeLayout)view.findViewById(R.id.login_lay);
		fg_login_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// Phone is checked before password, and the request starts only when both are
				// non-empty; a value of only spaces passes.
				if((fg_login_phone.getText().toString()==null)|(fg_login_phone.getText().toString().equals(""))) {
					screenUtil.showAlert("请填写手机号", true, getActivity());
				} else if((fg_login_password.getText().toString()==null)|(fg_login_password.getText().toString().equals(""))) {
					screenUtil.showAlert("请填写登录密码", true, getActivity());
				} else {
					pop_progress.showAtLocation(login_lay, Gravity.CENTER, 0, 0);
					pop_progress.update();
					// Dims the window to 0.7 alpha; both callback paths set it back to 1 when the
					// activity is still present.
					screenUtil.backgroundAlpha(getActivity(), 0.7f);
					
					get_loginapi();
				}
				
			}
		});
		
		fg_login_forget.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(), forgetPasswordActivity.class));
				getActivity().overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
			}
		});
		
		initpop();
		
		return view;
	}
	
	private void initpop() {
		View vv = View.inflate(getActivity(), R.layout.pop_progress, null);
		
		// The popup holds only the inflated progress layout and is sized MATCH_PARENT in both
		// directions to cover the window.
		pop_progress = new PopupWindow(vv);
		pop_progress.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
		pop_progress.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
					
	}
	
	private void get_loginapi() {
		
		// The casts require the application object to be a BtApplication, which supplies the
		// client and the base URL.
		OkHttpClient c = ((BtApplication)getActivity().getApplication().getApplicationContext()).getclient();
		
		String url = ((BtApplication)getActivity().getApplication().getApplicationContext()).URL + "/home/User/loginapi";

		RequestBody body = new FormEncodingBuilder()
		.add("phone", fg_login_phone.getText().toString())
		.add("password",screenUtil.encodeByMD5(fg_login_password.getText().toString()))
		.build();
		
		Request request = new Request.Builder()
		.url(url)
		.post(body)
		.build();
		
		com.squareup.okhttp.Call call = c.newCall(request);
		
		// enqueue returns at once; both callbacks run on an OkHttp worker thread, which is why all
		// view work is posted with runOnUiThread.
		call.enqueue(new Callback() {
			
			// Starts empty, so if parsing fails before state is read, the UI branch below takes
			// the error path and shows msg.
			String state = "";
			String msg;
			String user_nickname;
			String user_image;
			int codestate;
			String isfavor;
			String bangzhu_small_tag;
			String bangzhu_small_position;
			String user_id;
			
			@Override
			public void onFailure(Request request, IOException e) {
				// getActivity is null once the fragment is detached; the UI update is then
				// skipped.
				final Activity a = getActivity();
				if(a != null) {
					a.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							pop_progress.dismiss();
							screenUtil.backgroundAlpha(a, 1f);
							new screenUtil().showAlert("网络不给力", true, a);
						}
					});
				}
			}

			@Override
			public void onResponse(Response response) throws IOException {
				try {
					Log.e("response", response.toString());
					// Reads the whole body as text; a non-JSON body or a missing key throws
					// JSONException, which is caught below.
					JSONObject js = new JSONObject(response.body().string());
					Log.e("js",js.toString() );
					state = js.getString("state");
					// Failure replies must carry "msg", and success replies "userid" and
					// "user_image".
					if(!state.equals("30000")) {
						msg = js.getString("msg");
					} else {
						user_id = js.getString("userid");
						user_image = js.getString("user_image");
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
					// Parse failures are reported with the same message as a network failure.
					msg = "网络不给力";
				}
				final Activity a = getActivity();
				if(a != null) {
					a.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							pop_progress.dismiss();
							screenUtil.backgroundAlpha(a, 1f);
							if (state.equals("30000")) {
								
								SharedPreferences sp = a.getSharedPreferences("login", Context.MODE_PRIVATE);
								SharedPreferences.Editor editor = sp.edit();
								editor.putString("user_id", user_id);
								editor.putString("phone", fg_login_phone.getText().toString());
								editor.putString("password",screenUtil.encodeByMD5(fg_login_password.getText().toString()));
								editor.putString("is_login", "yes");
								editor.putString("user_image", user_image);
								// Written synchronously before the new main screen starts, so it
								// can read the login state at once.
								editor.commit();
								
								// Registers the user id as this device's push alias.
								JPushInterface.setAlias(a, user_id, null);
								
								MainActivity instance = MainActivity.instance;
								
								// Finishes the main screen tracked in MainActivity.instance. A new
								// one is then started with "from" set to "welcome", which skips
								// the "noti" branch in its onCreate. The hosting activity is
								// finished last.
								instance.finish();
								
								Intent i = new Intent(a, MainActivity.class);
								i.putExtra("from", "welcome");
								a.startActivity(i);
								a.overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
								a.finish();
								
							} else {
								// Shows the server's msg, or the network message set when parsing
								// failed.
								new screenUtil().showAlert(msg, true, a);
							}
							
						}
					});
				}
			}
		});
	}

}
