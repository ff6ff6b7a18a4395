package com.briledor.bt.daisy.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A CircleImageView under its own name, as used by the layouts.
 */
public class CircleImageView3 extends CircleImageView {

	public CircleImageView3(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
