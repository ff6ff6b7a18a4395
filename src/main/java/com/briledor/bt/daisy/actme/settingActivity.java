/*
 * Settings screen that shows the shared file cache size and a fixed version label. One
 * clickListener gives four rows their actions by view id: clearing the cache, opening
 * webviewActivity with a from extra of aboutus or private, or opening problemActivity. Forward
 * navigation uses the zoom transition and back() uses the back transition.
 */
package com.briledor.bt.daisy.actme;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.briledor.bt.daisy.BtApplication;
import com.briledor.bt.daisy.R;
import com.briledor.bt.daisy.util.screenUtil;

public class settingActivity extends Activity {
	private RelativeLayout setting_clear_lay, setting_aboutus_lay,
			setting_service_lay, setting_problem_lay;
	private TextView setting_cachesize, setting_version;
	private screenUtil screenUtil = new screenUtil();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		setting_clear_lay = (RelativeLayout) findViewById(R.id.setting_clear_lay);
		setting_aboutus_lay = (RelativeLayout) findViewById(R.id.setting_aboutus_lay);
		setting_service_lay = (RelativeLayout) findViewById(R.id.setting_service_lay);
		setting_problem_lay = (RelativeLayout) findViewById(R.id.setting_problem_lay);
		setting_cachesize = (TextView) findViewById(R.id.setting_cachesize);
		setting_version = (TextView) findViewById(R.id.setting_version);
		clickListener clickListener = new clickListener();
		setting_clear_lay.setOnClickListener(clickListener);
		setting_aboutus_lay.setOnClickListener(clickListener);
		setting_service_lay.setOnClickListener(clickListener);
		setting_problem_lay.setOnClickListener(clickListener);
		// The size comes from the application's shared fileCache, and MB is appended to whatever
		// getCacheSize returns, so its number format is decided there.
		setting_cachesize.setText(((BtApplication) getApplicationContext()).fileCache.getCacheSize()+"MB");
		setting_version.setText("V0.0.1");
	}

	/**
	 * Has the public void (View) signature Android requires for a layout onClick handler. The
	 * transition call comes right after finish so it applies to this exit.
	 */
	public void back(View v) {
		finish();
		overridePendingTransition(R.anim.backin, R.anim.backout);
	}

	class clickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.setting_clear_lay:
				((BtApplication) getApplication()).fileCache.removeall();
				// After removeall the label is set to a fixed 0.00MB rather than being read again
				// from fileCache.
				setting_cachesize.setText("0.00MB");
				break;

			case R.id.setting_aboutus_lay:
				Intent intent = new Intent(settingActivity.this,
						webviewActivity.class);
				// The from extra tells webviewActivity which title and page to use.
				intent.putExtra("from", "aboutus");
				startActivity(intent);
				overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
				break;
			case R.id.setting_service_lay:
				Intent intent1 = new Intent(settingActivity.this,
						webviewActivity.class);
				intent1.putExtra("from", "private");
				startActivity(intent1);
				overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
				break;
			case R.id.setting_problem_lay:
				startActivity(new Intent(settingActivity.this,
						problemActivity.class));
				overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
				break;
			}
		}

	}

	@Override
	protected void onStart() {
		// Stores this screen in the static BtApplication.nowcontext on every start, before the
		// framework's onStart runs.
		BtApplication.nowcontext = this;
		super.onStart();
	}
}
