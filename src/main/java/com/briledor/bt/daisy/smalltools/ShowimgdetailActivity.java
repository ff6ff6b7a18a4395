/*
 * Shows a single image from a local file whose path arrives in the "image" intent extra, loading
 * it through screenUtil.getPathBitmap with 200 and 200 as arguments. The screen closes through one
 * of two handlers that the layout calls, and each one plays the same back transition.
 */
package com.briledor.bt.daisy.smalltools;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.briledor.bt.daisy.BtApplication;
import com.briledor.bt.daisy.R;
import com.briledor.bt.daisy.util.screenUtil;

import java.io.File;

public class ShowimgdetailActivity extends Activity {
	private ImageView showimgdetail_img;
	private screenUtil screenUtil = new screenUtil();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_showimgdetail);
		showimgdetail_img = (ImageView) findViewById(R.id.showimgdetail_img);
		String image = getIntent().getStringExtra("image");
		Bitmap bitmap;

		// Any failure leaves the image view empty without any message, including a missing extra,
		// which makes new File throw.
		try {
			bitmap = screenUtil.getPathBitmap(
					Uri.fromFile(new File(image)), 200, 200, this);
			showimgdetail_img.setImageBitmap(bitmap);
		} catch (Exception e) {

		}

	}

	public void back(View v) {
		setResult(Activity.RESULT_OK);
		finish();
		overridePendingTransition(R.anim.backin, R.anim.backout);
	}

	public void deleteback(View v) {
		// The result code 2899 tells the caller that this exit is different from back(), which
		// returns RESULT_OK.
		setResult(2899);
		finish();
		overridePendingTransition(R.anim.backin, R.anim.backout);
	}

	/**
	 * Each time the screen starts, it records itself as the application's current context.
	 */
	@Override
	protected void onStart() {
		((BtApplication) getApplicationContext()).nowcontext = ShowimgdetailActivity.this;
		super.onStart();
	}

}
