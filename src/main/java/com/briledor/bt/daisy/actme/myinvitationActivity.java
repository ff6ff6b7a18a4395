/*
 * Shows two tabs over one content frame. Tapping either header calls setChioceItem, which slides a
 * half-screen-wide indicator line under the chosen tab and changes which fragment is visible. Each
 * fragment is created and added the first time its tab is picked and is afterwards only hidden or
 * shown, so its state survives tab switches.
 */
package com.briledor.bt.daisy.actme;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.briledor.bt.daisy.R;

public class myinvitationActivity extends FragmentActivity {
	private RelativeLayout lay1, lay2;
	private LinearLayout danghao_line;
	private FragmentManager fManager;
	private FrameLayout main_fg_content;
	DisplayMetrics dm;

	private int indicatorWidth1;

	private int currentIndex = 0;

	public void back(View v) {
		finish();
		this.overridePendingTransition(R.anim.backin, R.anim.backout);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_myinvitaion);
		lay1 = (RelativeLayout) findViewById(R.id.myinvitation_lay1);
		lay2 = (RelativeLayout) findViewById(R.id.myinvitation_lay2);
		danghao_line = (LinearLayout) findViewById(R.id.myinvitation_danghao_line);
		main_fg_content = (FrameLayout) findViewById(R.id.myinvitation_fg_content);

		dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// The indicator spans half the screen, which is one tab's width; on a 1080-pixel-wide
		// display it is 540 pixels.
		indicatorWidth1 = dm.widthPixels / 2;
		ViewGroup.LayoutParams cursor_Params = danghao_line.getLayoutParams();
		cursor_Params.width = indicatorWidth1;
		danghao_line.setLayoutParams(cursor_Params);

		lay1.setOnClickListener(new clickListener(0));
		lay2.setOnClickListener(new clickListener(1));

		fManager = getSupportFragmentManager();
		// Must come after fManager is set, since setChioceItem begins a transaction on it; the
		// screen opens on the first tab.
		setChioceItem(0);
	}

	class clickListener implements View.OnClickListener {
		private int index = 0;

		public clickListener(int i) {
			index = i;
		}

		@Override
		public void onClick(View v) {
			setChioceItem(index);
		}
	}

	private fg_myorganizedinvation fgd4;
	private fg_myenrollinvation fgd5;

	public void setChioceItem(int index) {
		// Animates from the current tab's offset to the new one. Index 0 maps to 0 and any other
		// index to one tab width, so moving from tab 0 to tab 1 on a 1080-pixel screen slides from
		// 0 to 540. setFillAfter keeps the line at its end position.
		TranslateAnimation animation = new TranslateAnimation(indicatorWidth1
				* currentIndex, (index == 0 ? 0 : 1) * indicatorWidth1, 0f, 0f);

		animation.setInterpolator(new LinearInterpolator());
		animation.setDuration(100);
		animation.setFillAfter(true);

		danghao_line.startAnimation(animation);
		currentIndex = index;

		FragmentTransaction fTransaction = fManager.beginTransaction();
		// Hides every fragment that exists first, so only the selected one is visible after
		// commit.
		hideFragments(fTransaction);
		switch (index) {
		case 0:
			if (fgd4 == null) {
				fgd4 = new fg_myorganizedinvation();
				fTransaction.add(R.id.myinvitation_fg_content, fgd4);
			} else {
				fTransaction.show(fgd4);
			}
			break;
		case 1:
		// Index 2 is treated like index 1 and shares the second fragment.
		case 2:
			if (fgd5 == null) {
				fgd5 = new fg_myenrollinvation();
				fTransaction.add(R.id.myinvitation_fg_content, fgd5);
			} else {
				fTransaction.show(fgd5);
			}
			break;
		}
		fTransaction.commit();
	}

	private void hideFragments(FragmentTransaction fragmentTransaction) {
		if (fgd4 != null) {
			fragmentTransaction.hide(fgd4);
		}
		if (fgd5 != null) {
			fragmentTransaction.hide(fgd5);
		}
	}
}
