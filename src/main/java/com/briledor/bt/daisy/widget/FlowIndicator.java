package com.briledor.bt.daisy.widget;

import android.view.View;

/**
 * Implementations are bound to one ViewFlow through setViewFlow. They receive page switches as a
 * ViewSwitchListener, and raw pixel scroll offsets through onScrolled.
 */
public interface FlowIndicator extends ViewFlow.ViewSwitchListener {

	/**
	 * Set the reference to ViewFlow from which this FlowIndicator must listen
	 * to view switch messages.
	 * 
	 * @param view
	 */
	public void setViewFlow(ViewFlow view);

	/**
	 * The scroll position has been changed within the ViewFlow component. This
	 * can be used to implement scrolled indicators.
	 * 
	 * @param h
	 *            0-based horizontal position in px
	 * @param v
	 *            0-based vertical position in px
	 * @param oldh
	 *            old position
	 * @param oldv
	 *            old position
	 */
	public void onScrolled(int h, int v, int oldh, int oldv);

	/**
	 * @see ViewFlow.ViewSwitchListener#onSwitched(View, int)
	 */
	@Override
	public void onSwitched(View view, int position);

}
