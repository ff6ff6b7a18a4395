package com.briledor.bt.daisy.widget;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;

/**
 * Auto-playing banner: while the timer runs, it moves to the next position every timeSpan ms,
 * back to 0 after the last one.
 */
public class myViewFlow extends ViewFlow {
	private long timeSpan = 3000;
	private Handler handler = new Handler();
	private Runnable flowRunnable = new Runnable() {
		@Override
		public void run() {
			if (getAdapter() != null && getAdapter().getCount() > 1) {
				setSelection((getSelectedItemPosition() + 1) % getAdapter().getCount());
			}
			handler.postDelayed(this, timeSpan);
		}
	};

	public myViewFlow(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setTimeSpan(long timeSpan) {
		this.timeSpan = timeSpan;
	}

	public void startAutoFlowTimer() {
		handler.removeCallbacks(flowRunnable);
		handler.postDelayed(flowRunnable, timeSpan);
	}

	public void stopAutoFlowTimer() {
		handler.removeCallbacks(flowRunnable);
	}
}
