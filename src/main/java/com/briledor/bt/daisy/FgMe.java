/*
 * Renders the profile tab: six menu rows and an avatar row, whose labels and click targets depend
 * on whether the user's role is ordinary or bangzhu. Each onResume posts to the personal-info
 * endpoint through the application's shared client. On a background thread the callback parses
 * userinfo and stores is_bangzhu and bangzhuid in fields, then switches to the UI thread to load
 * the avatar, set the name and relabel the rows. One shared clickListener reads is_bangzhu when a
 * row is clicked, so each row's meaning follows the last parsed response; until a response arrives
 * the field stays "0" and the ordinary-user mapping applies.
 */
package com.briledor.bt.daisy;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.briledor.bt.daisy.actdiscover.bossActivity;
import com.briledor.bt.daisy.actme.addInvationActivity;
import com.briledor.bt.daisy.actme.collectionActivity;
import com.briledor.bt.daisy.actme.editInfoActivity;
import com.briledor.bt.daisy.actme.feedbackActivity;
import com.briledor.bt.daisy.actme.messageActivity;
import com.briledor.bt.daisy.actme.myinvitationActivity;
import com.briledor.bt.daisy.actme.settingActivity;
import com.briledor.bt.daisy.cache.cache_oneimg;
import com.briledor.bt.daisy.util.screenUtil;
import com.briledor.bt.daisy.widget.CircleImageView2;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class FgMe extends Fragment {
	private RelativeLayout me_lay1;
	private RelativeLayout me_lay2;
	private RelativeLayout me_lay3;
	private RelativeLayout me_lay4;
	private RelativeLayout me_lay5;
	private RelativeLayout me_lay6;
	private RelativeLayout main_me_touxiang_lay;
	private CircleImageView2 me_touxiang;
	private TextView me_name;
	private TextView me_lay_1_text;
	private TextView me_lay_2_text;
	private TextView me_lay_3_text;
	private TextView me_lay_4_text;
	private TextView me_lay_5_text;
	private TextView me_lay_6_text;

	private View view;
	/**
	 * Role code taken from user_isbangzhu. "0" means an ordinary user, any other value switches
	 * both labels and click targets, and "2" is passed on as type big. It starts as "0", so clicks
	 * made before the first response use the ordinary mapping.
	 */
	private String is_bangzhu="0";
	/**
	 * Set only when the role is not "0"; it is then passed to bossActivity as the page id.
	 */
	private String bangzhuid;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view=inflater.inflate(R.layout.fg_main_me, container, false);
		me_lay1=(RelativeLayout) view.findViewById(R.id.me_lay1);
		me_lay2=(RelativeLayout) view.findViewById(R.id.me_lay2);
		me_lay3=(RelativeLayout) view.findViewById(R.id.me_lay3);
		me_lay4=(RelativeLayout) view.findViewById(R.id.me_lay4);
		me_lay5=(RelativeLayout) view.findViewById(R.id.me_lay5);
		me_lay6=(RelativeLayout) view.findViewById(R.id.me_lay6);
		main_me_touxiang_lay=(RelativeLayout) view.findViewById(R.id.main_me_touxiang_lay);
		me_touxiang= (CircleImageView2) view.findViewById(R.id.me_touxiang);
		me_name= (TextView) view.findViewById(R.id.me_name);
		me_lay_1_text= (TextView) view.findViewById(R.id.me_lay_1_text);
		me_lay_2_text= (TextView) view.findViewById(R.id.me_lay_2_text);
		me_lay_3_text= (TextView) view.findViewById(R.id.me_lay_3_text);
		me_lay_4_text= (TextView) view.findViewById(R.id.me_lay_4_text);
		me_lay_5_text= (TextView) view.findViewById(R.id.me_lay_5_text);
		me_lay_6_text= (TextView) view.findViewById(R.id.me_lay_6_text);
		// A single listener serves all seven rows and tells them apart by view id.
		clickListener click=new clickListener();
		me_lay1.setOnClickListener(click);
		me_lay2.setOnClickListener(click);
		me_lay3.setOnClickListener(click);
		me_lay4.setOnClickListener(click);
		me_lay5.setOnClickListener(click);
		me_lay6.setOnClickListener(click);
		main_me_touxiang_lay.setOnClickListener(click);
		int i=15;
		Log.e("15===", (char)i+"~~~~~");
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, so changes made in screens launched from this tab, such as profile
		// edits, appear once the user comes back.
		get_personalapi();

	}

	private void get_personalapi() {
		// getclient may queue an automatic login before it returns; with one request per host,
		// that login goes out before this call.
		OkHttpClient c= ((BtApplication) getActivity().getApplication()
				.getApplicationContext()).getclient();
		String url=((BtApplication) getActivity().getApplication()
				.getApplicationContext()).URL+"/home/User/personalapi";

		// No form fields are sent; the shared client's cookie handler adds whatever cookies it
		// holds for this host.
		final Request re=new Request.Builder().url(url).post(null).build();
		c.newCall(re).enqueue(new Callback() {
			int codestate;
			String  bangzhu_small_tag;
			String bangzhu_small_position;
			String count;
			// These values are filled on the network thread and read later in the UI Runnable,
			// which is why they are fields of the callback and not locals.
			String islogin, user_id,user_image, user_nickname, isfavor;

			@Override
			public void onFailure(Request request, IOException e) {
				// getActivity returns null once the fragment is detached, and the alert is then
				// skipped; the UI call must run on the main thread because this callback does not.
				final Activity a=getActivity();
				if(a!=null){ a.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						new screenUtil().showAlert("网络不给力", true, a);
					}
				});
				}
			}

			@Override
			public void onResponse(Response response) throws IOException {
				try {
					// string() reads the whole body. A body that is not JSON, or that has no
					// userinfo object, throws JSONException, which is printed and leaves the
					// labels unchanged.
					JSONObject js=new JSONObject(response.body().string());
					Log.e("js",js.toString());
					user_id = js.getJSONObject("userinfo").getString("user_id");
					user_image=js.getJSONObject("userinfo").getString("user_image");
					user_nickname = js.getJSONObject("userinfo")
							.getString("user_nickname");
					// bangzhuid is read from the top level of the response, not from userinfo, and
					// only for roles other than "0".
					is_bangzhu=js.getJSONObject("userinfo").getString("user_isbangzhu");
					if(!is_bangzhu.equals("0")){
						bangzhuid=js.getString("bangzhuid");
					}
					final Activity a=getActivity();
					if(a!=null){
						a.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// The avatar address is the server base URL, a slash and the
								// relative user_image value; for example, a path of a/b.jpg gives
								// URL + "/a/b.jpg".
								new cache_oneimg(me_touxiang,a).execute(
										((BtApplication)a.getApplication().getApplicationContext()).URL +"/"+user_image);
								me_name.setText(user_nickname);
								// The two label sets are offset by one row: for a bangzhu, row 1
								// becomes the home page, each ordinary item moves down one row,
								// and feedback is dropped. The bangzhu branch of clickListener
								// follows the same offset.
								if(is_bangzhu.equals("0")){
									me_lay_1_text.setText("发起组局");
									me_lay_2_text.setText("我的组局");
									me_lay_3_text.setText("我的收藏");
									me_lay_4_text.setText("我的消息");
									me_lay_5_text.setText("设置");
									me_lay_6_text.setText("反馈");
								}else{
									//帮推和大帮推
									me_lay_1_text.setText("我的主页");
									me_lay_2_text.setText("发起组局");
									me_lay_3_text.setText("我的组局");
									me_lay_4_text.setText("我的收藏");
									me_lay_5_text.setText("我的消息");
									me_lay_6_text.setText("设置");
								}
							}
						});
					}


				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		});
	}
	private class clickListener implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			// Login state is read from preferences at click time and not cached, so a login
			// completed elsewhere takes effect at once.
			SharedPreferences sp=getActivity().getSharedPreferences("login", Context.MODE_PRIVATE);
			// The row-to-screen table in each branch has to stay in step with the labels set in
			// onResponse for the same role.
			if(is_bangzhu.equals("0")){
				//普通用户
				switch (v.getId()) {
					case R.id.me_lay1:
						// Without the "yes" flag the user goes to login instead; this applies to
						// every ordinary row except settings.
						if(sp.getString("is_login", "").equals("yes")){
							//发起组局
							Intent i=new Intent(getActivity(),addInvationActivity.class);
							startActivity(i);
							// The zoom pair is used as the transition for every screen launched
							// from this tab.
							getActivity().overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
						}else{
							startActivity(new Intent(getActivity(),loginActivity.class));
							getActivity().overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
						}
						break;
					case R.id.me_lay2:
						if(sp.getString("is_login", "").equals("yes")){
							//我的组局
							Intent i=new Intent(getActivity(),myinvitationActivity.class);
							startActivity(i);
							getActivity().overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
						}else{
							startActivity(new Intent(getActivity(),loginActivity.class));
							getActivity().overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
						}
						break;
					case R.id.me_lay3:
						if(sp.getString("is_login", "").equals("yes")){
							//我的收藏
							Intent i=new Intent(getActivity(),collectionActivity.class);
							startActivity(i);
							getActivity().overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
						}else{
							startActivity(new Intent(getActivity(),loginActivity.class));
							getActivity().overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
						}
						break;
					case R.id.me_lay4:
						if(sp.getString("is_login", "").equals("yes")){
							//我的消息
							Intent i=new Intent(getActivity(),messageActivity.class);
							startActivity(i);
							getActivity().overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
						}else{
							startActivity(new Intent(getActivity(),loginActivity.class));
							getActivity().overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
						}
						break;
					case R.id.me_lay5:
						// Settings opens whether or not the user is logged in.
						startActivity(new Intent(getActivity(),settingActivity.class));
						getActivity().overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
						break;
					case R.id.me_lay6:
						//反馈
						if(sp.getString("is_login", "").equals("yes")){
							Intent i=new Intent(getActivity(),feedbackActivity.class);
							startActivity(i);
							getActivity().overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
						}else{
							startActivity(new Intent(getActivity(),loginActivity.class));
							getActivity().overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
						}
						break;
					case R.id.main_me_touxiang_lay:
						if(sp.getString("is_login", "").equals("yes")){
							Intent i=new Intent(getActivity(),editInfoActivity.class);
							startActivity(i);
							getActivity().overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
						}else{
							// Only this login launch sets FLAG_ACTIVITY_CLEAR_TOP: if a
							// loginActivity is already in the task, the activities above it are
							// closed instead of a second copy being stacked on top.
							startActivity(new Intent(getActivity(),loginActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
							getActivity().overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
						}
						break;

				}
			}else{
				//帮推跟超级帮推  1、2
				switch (v.getId()) {
					// This branch has no login check, since the role only becomes non-"0" after a
					// personal-info response has been parsed.
					case R.id.me_lay1:
						//我的主页
						Intent i=new Intent(getActivity(),bossActivity.class);
						i.putExtra("bangzhu_id", bangzhuid);
						// Role "2" maps to big; any other non-"0" value, such as "1", maps to
						// small.
						i.putExtra("bangzhu_type", is_bangzhu.equals("2") ? "big" : "small");
						// The name is passed empty and the favourite state as "0", so only the id
						// and the type come from this screen's data.
						i.putExtra("bangzhu_name", "");
						i.putExtra("isfavor", "0");
						startActivity(i);
						getActivity().overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
						break;
					case R.id.me_lay2:
						//发起组局
						Intent ii=new Intent(getActivity(),addInvationActivity.class);
						startActivity(ii);
						getActivity().overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
						break;
					case R.id.me_lay3:
						//我的组局
						startActivity(new Intent(getActivity(),myinvitationActivity.class));
						getActivity().overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
						break;
					case R.id.me_lay4:
						//我的收藏
						startActivity(new Intent(getActivity(),collectionActivity.class));
						getActivity().overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
						break;
					case R.id.me_lay5:
						//我的消息
						startActivity(new Intent(getActivity(),messageActivity.class));
						getActivity().overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
						break;
					case R.id.me_lay6:
							//设置
						startActivity(new Intent(getActivity(),settingActivity.class));
						getActivity().overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
						break;
					case R.id.main_me_touxiang_lay:
						startActivity(new Intent(getActivity(), editInfoActivity.class));
						getActivity().overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
						break;
				}
			}



		}
	}


}
