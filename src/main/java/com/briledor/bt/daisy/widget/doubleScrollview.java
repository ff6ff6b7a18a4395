package com.briledor.bt.daisy.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

/**
 * ScrollView over two stacked parts: its child's first view fills the screen height less a cut
 * (the bars around the scroll view), and the second part follows below it.
 */
public class doubleScrollview extends ScrollView {

	public doubleScrollview(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Sets the first part's height to the screen height minus px. */
	public void setlayout1Height_cut(int px) {
		View layout1 = ((ViewGroup) getChildAt(0)).getChildAt(0);
		ViewGroup.LayoutParams lp = layout1.getLayoutParams();
		lp.height = getResources().getDisplayMetrics().heightPixels - px;
		layout1.setLayoutParams(lp);
	}
}
