/*
 * Shows one collected user entry from Intent extras alone, making no request except the one for
 * the portrait image. collectionActivity supplies realname, place, company, position and bigimage
 * for its favor_type 2 rows. The back handler finishes with the same transition pair used by the
 * list screen.
 */
package com.briledor.bt.daisy.actme;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.briledor.bt.daisy.BtApplication;
import com.briledor.bt.daisy.R;
import com.briledor.bt.daisy.cache.cache_oneimg;
import com.briledor.bt.daisy.widget.CircleImageView;

public class collectionDetailActivity extends Activity {

	private CircleImageView collection_detail_img;
	private TextView collection_detail_name;
	private TextView collection_detail_city;
	private TextView collection_detail_occupation;

	private TextView collection_detail_position;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_collection_detail);

		collection_detail_img=(CircleImageView)this.findViewById(R.id.collection_detail_img);
		collection_detail_name=(TextView)this.findViewById(R.id.collection_detail_name);
		collection_detail_city=(TextView)this.findViewById(R.id.collection_detail_city);
		collection_detail_occupation=(TextView)this.findViewById(R.id.collection_detail_occupation);
		collection_detail_position=(TextView)this.findViewById(R.id.collection_detail_position);

		Intent from = collectionDetailActivity.this.getIntent();
		collection_detail_name.setText(from.getStringExtra("realname"));
		collection_detail_city.setText(from.getStringExtra("place"));
		collection_detail_occupation.setText(from.getStringExtra("company"));
		collection_detail_position.setText(from.getStringExtra("position"));

		// The image URL is built the same way as in the list: base URL, a slash, then bigimage.
		new cache_oneimg(collection_detail_img,this).execute(((BtApplication) getApplicationContext()).URL+"/"+from.getStringExtra("bigimage"));

	}


	public void back(View view)
	{
		finish();
        overridePendingTransition(R.anim.backin, R.anim.backout);
	}


	/**
	 * Registers this screen as the application's nowcontext on each start, before the superclass
	 * start runs.
	 */
	@Override
	protected void onStart() {
		((BtApplication) getApplicationContext()).nowcontext = this;
		super.onStart();
	}

}
