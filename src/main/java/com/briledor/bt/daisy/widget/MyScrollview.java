/*
 * Passes each scroll change, after ScrollView's own handling, to the single listener set by
 * setScrollViewListener; with none set, it scrolls like a plain ScrollView.
 */
package com.briledor.bt.daisy.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * ScrollView that reports every scroll change to a MyScrollviewListener.
 */
public class MyScrollview extends ScrollView {
	private MyScrollviewListener scrollViewListener;

	public MyScrollview(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * A later call replaces the earlier listener, and passing null stops the reports.
	 */
	public void setScrollViewListener(MyScrollviewListener scrollViewListener) {
		this.scrollViewListener = scrollViewListener;
	}

	@Override
	protected void onScrollChanged(int x, int y, int oldx, int oldy) {
		super.onScrollChanged(x, y, oldx, oldy);
		if (scrollViewListener != null) {
			scrollViewListener.onScrollChanged(this, x, y, oldx, oldy);
		}
	}
}
