/*
 * Receives the new and old x and y scroll offsets from a MyScrollview.
 */
package com.briledor.bt.daisy.widget;

public interface MyScrollviewListener {

	void onScrollChanged(MyScrollview scrollView, int x, int y, int oldx,int oldy);

	
	
}
