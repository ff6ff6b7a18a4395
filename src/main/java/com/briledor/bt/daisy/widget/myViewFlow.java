package com.briledor.bt.daisy.widget;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * Auto-playing banner: while the timer runs, it moves to the next position every timeSpan ms,
 * back to 0 after the last one. A touch holds the timer until the finger is lifted.
 */
public class myViewFlow extends ViewFlow {
	private long timeSpan = 3000;
	private boolean autoFlow = false;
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
		autoFlow = true;
		handler.removeCallbacks(flowRunnable);
		handler.postDelayed(flowRunnable, timeSpan);
	}

	public void stopAutoFlowTimer() {
		autoFlow = false;
		handler.removeCallbacks(flowRunnable);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (autoFlow) {
			switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				handler.removeCallbacks(flowRunnable);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				handler.removeCallbacks(flowRunnable);
				handler.postDelayed(flowRunnable, timeSpan);
				break;
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (autoFlow) {
			startAutoFlowTimer();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		handler.removeCallbacks(flowRunnable);
		super.onDetachedFromWindow();
	}
}
