package com.briledor.bt.daisy.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A CircleImageView under its own name, as used by the layouts.
 */
public class CircleImageView2 extends CircleImageView {

	public CircleImageView2(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
