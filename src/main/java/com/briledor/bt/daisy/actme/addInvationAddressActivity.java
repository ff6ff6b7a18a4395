/*
 * Collects an address typed by the user and returns it to the activity that started this screen. A
 * click on the complete view checks the field: empty text shows an alert and keeps the screen
 * open, otherwise the text goes into an "address" extra with RESULT_OK and the activity finishes
 * with the back animation.
 */
package com.briledor.bt.daisy.actme;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.briledor.bt.daisy.BtApplication;
import com.briledor.bt.daisy.R;
import com.briledor.bt.daisy.util.screenUtil;

public class addInvationAddressActivity extends Activity {
	private EditText add_invation_address_edit;
	private TextView add_invation_address_complete;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_invation_address);

		this.add_invation_address_edit = (EditText) findViewById(R.id.add_invation_address_edit);
		this.add_invation_address_complete = (TextView) findViewById(R.id.add_invation_address_complete);
		this.add_invation_address_complete
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						// When the field is empty no result is set, so a caller whose user then
						// leaves by back gets the default canceled result.
						if (add_invation_address_edit.getText().toString() == null
								| add_invation_address_edit.getText()
										.toString().equals("")) {
							new screenUtil().showAlert("未填写地址", true,
									addInvationAddressActivity.this);
						} else {
							Intent i = new Intent();
							i.putExtra("address", add_invation_address_edit
									.getText().toString());
							// The result has to be set before finish() for the caller's
							// onActivityResult to receive the extra.
							addInvationAddressActivity.this
									.setResult(Activity.RESULT_OK, i);
							finish();
							overridePendingTransition(R.anim.backin,
									R.anim.backout);
						}
					}
				});
	}

	/**
	 * Closes without setting a result, using the same exit animation as a successful save.
	 */
	public void back(View v) {
		finish();
		overridePendingTransition(R.anim.backin, R.anim.backout);
	}

	/**
	 * Each start records this activity as the application's nowcontext before super.onStart runs.
	 */
	@Override
	protected void onStart() {
		((BtApplication) getApplicationContext()).nowcontext = this;
		super.onStart();
	}
}
