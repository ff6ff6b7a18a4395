/*
 * Shows one leader's page as three tab fragments inside boss_fg_content, plus a collect toggle, a
 * help request screen and a large-image viewer. onCreate reads the string extras, reuses any tab
 * fragments the manager still holds by tag, wires one listener to six views and opens tab 0. Each
 * tab fragment is created on its first selection and afterwards only shown or hidden. A collect
 * tap posts to the server, and only a success reply flips isfavor, redraws the icon and moves
 * fg_boss1's count by one.
 */
package com.briledor.bt.daisy.actdiscover;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.briledor.bt.daisy.BtApplication;
import com.briledor.bt.daisy.R;
import com.briledor.bt.daisy.loginActivity;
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

/**
 * 帮主主页：资料(fg_boss1) / 故事(fg_boss2) / 生活(fg_boss3) 三个标签，收藏、求助和查看大图。
 * 启动时带 String extras：bangzhu_id, bangzhu_type ("big"/"small"), bangzhu_name, isfavor ("0" 已收藏, "1" 未收藏)。
 */
public class bossActivity extends FragmentActivity {

	/**
	 * Copied from the intent extras in onCreate; id and type go into the collect request, and all
	 * three go to addBTActivity.
	 */
	public String bangzhu_id;
	public String bangzhu_type;
	public String bangzhu_name;
	/**
	 * Written by fg_boss1 once the profile has loaded; null until then.
	 */
	public String bangzhu_bigimage;

	private RelativeLayout boss_lay;
	private TextView boss_tab1,boss_tab2,boss_tab3;
	private ImageView boss_collect;
	private fg_boss1 fgBoss1;
	private fg_boss2 fgBoss2;
	private fg_boss3 fgBoss3;
	/**
	 * Collected flag read by showfavor and by the collect tap, and changed only after the server
	 * answers "00000".
	 */
	private String isfavor;
	/**
	 * Full-screen progress overlay built once in initpop, shown before each collect request and
	 * dismissed on the UI thread when that request fails or is answered.
	 */
	private PopupWindow pop_progress;

	private FragmentManager fManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_boss);

		bangzhu_id = getIntent().getStringExtra("bangzhu_id");
		bangzhu_type = getIntent().getStringExtra("bangzhu_type");
		bangzhu_name = getIntent().getStringExtra("bangzhu_name");
		isfavor = getIntent().getStringExtra("isfavor");

		boss_lay = (RelativeLayout)findViewById(R.id.boss_lay);
		boss_tab1 = (TextView)findViewById(R.id.boss_tab1);
		boss_tab2 = (TextView)findViewById(R.id.boss_tab2);
		boss_tab3 = (TextView)findViewById(R.id.boss_tab3);
		boss_collect = (ImageView)findViewById(R.id.boss_collect);

		fManager = getSupportFragmentManager();
		// A page made again (the phone turned) gets its tabs back from the manager: use them.
		fgBoss1 = (fg_boss1) fManager.findFragmentByTag("boss1");
		fgBoss2 = (fg_boss2) fManager.findFragmentByTag("boss2");
		fgBoss3 = (fg_boss3) fManager.findFragmentByTag("boss3");

		// One listener serves all six clickable views and dispatches on the view id.
		clickListener cl = new clickListener();
		boss_tab1.setOnClickListener(cl);
		boss_tab2.setOnClickListener(cl);
		boss_tab3.setOnClickListener(cl);
		boss_collect.setOnClickListener(cl);
		findViewById(R.id.boss_apply).setOnClickListener(cl);
		findViewById(R.id.boss_bigimage).setOnClickListener(cl);

		// showfavor needs isfavor, which is set above, and initpop must run before any tap can
		// show the overlay; setChioceItem(0) then opens the first tab, creating fg_boss1 unless it
		// was recovered by tag.
		showfavor();
		initpop();
		setChioceItem(0);
	}

	/**
	 * Switches to tab index 0 to 2: it recolours the tab row, hides every existing tab fragment,
	 * then adds the chosen one under its tag if it does not exist yet, or shows it if it does, all
	 * in one transaction. Any other index only recolours and hides, which leaves the content area
	 * empty.
	 */
	public void setChioceItem(int index) {
		clearChioce(index);
		FragmentTransaction transaction = fManager.beginTransaction();
		hideFragments(transaction);

		switch (index) {
		case 0:
			if(fgBoss1 == null) {
				fgBoss1 = new fg_boss1();
				// This tag is what onCreate looks up to find the fragment again after the activity
				// is recreated.
				transaction.add(R.id.boss_fg_content, fgBoss1, "boss1");
			}
			else {
				transaction.show(fgBoss1);
			}
			break;
		case 1:
			if(fgBoss2 == null) {
				fgBoss2 = new fg_boss2();
				transaction.add(R.id.boss_fg_content, fgBoss2, "boss2");
			}
			else {
				transaction.show(fgBoss2);
			}
			break;
		case 2:
			if(fgBoss3 == null) {
				fgBoss3 = new fg_boss3();
				transaction.add(R.id.boss_fg_content, fgBoss3, "boss3");
			}
			else {
				transaction.show(fgBoss3);
			}
			break;
		}
		// The commit is carried out later on the main thread, so the added fragment is attached
		// after this method returns.
		transaction.commit();
	}

	/**
	 * Hides each tab fragment that exists; the caller shows the chosen one again in the same
	 * transaction, so only that one stays visible.
	 */
	private void hideFragments(FragmentTransaction transaction) {
		if(fgBoss1 != null) {
			transaction.hide(fgBoss1);
		}
		if(fgBoss2 != null) {
			transaction.hide(fgBoss2);
		}
		if(fgBoss3 != null) {
			transaction.hide(fgBoss3);
		}
	}

	/**
	 * The chosen tab gets the yellow background, the others grey text on white.
	 */
	private void clearChioce(int index) {
		TextView[] tabs = {boss_tab1, boss_tab2, boss_tab3};
		for(int i = 0; i < tabs.length; i++) {
			if(i == index) {
				tabs[i].setBackgroundColor(getResources().getColor(R.color.bt_yellow));
				tabs[i].setTextColor(getResources().getColor(R.color.bt_light_black));
			}
			else {
				tabs[i].setBackgroundColor(Color.WHITE);
				tabs[i].setTextColor(0xFF999999);
			}
		}
	}

	private class clickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.boss_tab1:
				setChioceItem(0);
				break;
			case R.id.boss_tab2:
				setChioceItem(1);
				break;
			case R.id.boss_tab3:
				setChioceItem(2);
				break;
			case R.id.boss_collect:
				// Collecting needs a login; without one the login screen opens and no request is
				// sent.
				if(((BtApplication)getApplication()).islogin()) {
					// The overlay is shown before the request so that it covers the screen until
					// the reply arrives.
					pop_progress.showAtLocation(boss_lay, Gravity.CENTER, 0, 0);
					pop_progress.update();
					// "0" means already collected, so the tap removes it. Anything else adds it.
					if(isfavor.equals("0")) {
						get_collectapi("/home/Leader/delcollectapi");
					}
					else {
						get_collectapi("/home/Leader/collectbangzhuapi");
					}
				}
				else {
					startActivity(new Intent(bossActivity.this, loginActivity.class));
					overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
				}
				break;
			case R.id.boss_apply:
				// Opens the help request screen with the leader's name, type and id, and with
				// "from" set to bossActivity.
				Intent i = new Intent(bossActivity.this, addBTActivity.class);
				i.putExtra("from", "bossActivity");
				i.putExtra("name", bangzhu_name);
				i.putExtra("type", bangzhu_type);
				i.putExtra("bangzhuid", bangzhu_id);
				startActivity(i);
				overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
				break;
			case R.id.boss_bigimage:
				// Nothing to show before fg_boss1 has loaded the profile.
				if(bangzhu_bigimage != null) {
					Intent ii = new Intent(bossActivity.this, imageviewerActivity.class);
					ii.putExtra("url", bangzhu_bigimage);
					startActivity(ii);
					overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
				}
				break;

			default:
				break;
			}
		}
	}

	private void showfavor() {
		if(isfavor.equals("0")) {
			boss_collect.setImageDrawable(getResources().getDrawable(R.drawable.like_yes_solid));
		}
		else {
			boss_collect.setImageDrawable(getResources().getDrawable(R.drawable.like_no));
		}
	}

	/**
	 * Posts to collectbangzhuapi or delcollectapi with the same fields as the lists. On success the
	 * flag flips and fg_boss1's collect count moves by one.
	 */
	private void get_collectapi(String path) {
		// The shared client and the base URL come from BtApplication, and path is appended to the
		// base, e.g. URL + "/home/Leader/delcollectapi".
		OkHttpClient c = ((BtApplication) getApplication().getApplicationContext()).getclient();
		String url = ((BtApplication) getApplication().getApplicationContext()).URL + path;

		RequestBody body = new FormEncodingBuilder()
				.add("bangzhuid", bangzhu_id)
				.add("type", bangzhu_type.equals("big") ? "1" : "0")
				.build();

		Request request = new Request.Builder().url(url)
				.post(body)
				.build();

		c.newCall(request).enqueue(new Callback() {
			// These fields are written in onResponse on OkHttp's background thread and read in the
			// UI-thread Runnable; state starts as "" so that an unreadable reply falls to the
			// error branch instead of throwing.
			String msg, state = "";
			@Override
			public void onFailure(Request request, IOException e) {
				// OkHttp calls back off the main thread, so the overlay and the toast are handled
				// on the UI thread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						pop_progress.dismiss();
						new screenUtil().showAlert("网络不给力", true, bossActivity.this);
					}
				});
			}

			@Override
			public void onResponse(Response response) throws IOException {
				JSONObject js = null;
				try {
					// Expects a JSON object with a state string and, when state is not "00000", a
					// msg string; a parse failure leaves state or msg unset.
					js = new JSONObject(response.body().string());
					Log.e("js", js.toString());
					state = js.getString("state");
					if(!state.equals("00000")){
						msg = js.getString("msg");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						pop_progress.dismiss();
						// For example, with isfavor "1" a "00000" reply sets it to "0" and calls
						// fgBoss1.update(1). "20000" opens the login screen. Any other state,
						// including "" after a parse failure, shows msg, and a null msg shows as
						// empty text.
						if(state.equals("00000")){
							if(isfavor.equals("0")) {
								isfavor = "1";
								fgBoss1.update(-1);
							}
							else {
								isfavor = "0";
								fgBoss1.update(1);
							}
							showfavor();
						}else if(state.equals("20000")){
							startActivity(new Intent(bossActivity.this, loginActivity.class));
							overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
						}else{
							new screenUtil().showAlert(msg, true, bossActivity.this);
						}
					}
				});
			}
		});
	}

	/**
	 * The overlay covers the whole window; it is only built here and is shown later by the collect
	 * tap.
	 */
	private void initpop() {
		View vv = View.inflate(this, R.layout.pop_progress, null);
		pop_progress = new PopupWindow(vv);
		pop_progress.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
		pop_progress.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
	}

	/**
	 * fg_boss3 opens lifeDetailActivity through this, so that the result comes back here.
	 */
	public void startresultactivity(Intent i, int requestCode) {
		// Starts i for a result on this activity, so the reply reaches onActivityResult here.
		startActivityForResult(i, requestCode);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The life photos may have changed in lifeDetailActivity, whatever the result code.
		if(requestCode == 998 && fgBoss3 != null) {
			fgBoss3.reload();
		}
	}

	/**
	 * Closes this page, playing backin and backout as the transition.
	 */
	public void back(View v) {
		finish();
		overridePendingTransition(R.anim.backin, R.anim.backout);
	}

	@Override
	protected void onStart() {
		// Records this activity as BtApplication.nowcontext each time it becomes visible, before
		// super.onStart.
		BtApplication.nowcontext = this;
		super.onStart();
	}

}
