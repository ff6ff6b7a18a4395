/*
 * Holds a single child, the adapter's view for mCurrent, and swaps it on each selection rather
 * than keeping neighbouring pages. onInterceptTouchEvent claims a gesture once it moves sideways
 * past the touch slop and more than it moves vertically. onTouchEvent then slides the child with
 * translationX, and on lift or cancel it snaps the child back. If the drag passed a quarter of the
 * width, it then calls setSelection for the neighbouring position. setSelection is the path that
 * replaces the child and notifies the indicator.
 */
package com.briledor.bt.daisy.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Adapter;

/**
 * Horizontal pager over an Adapter: shows the view of the current position, and a horizontal
 * swipe of more than a quarter of the width moves to the next or previous position. A cancel
 * ends a drag like a lift. The attached FlowIndicator gets the drag offset through onScrolled and
 * every page change through onSwitched.
 */
public class ViewFlow extends ViewGroup {

	public interface ViewSwitchListener {
		void onSwitched(View view, int position);
	}

	private Adapter mAdapter;
	private int mCurrent;
	private int mSideBuffer = 1;
	private FlowIndicator mIndicator;
	private float mDownX;
	private float mDownY;
	private boolean mDragging;
	private int mTouchSlop;

	public ViewFlow(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	/** Number of real pages; the indicator draws one dot for each. */
	public void setmSideBuffer(int sideBuffer) {
		mSideBuffer = sideBuffer;
	}

	public int getmSideBuffer() {
		return mSideBuffer;
	}

	public Adapter getAdapter() {
		return mAdapter;
	}

	public int getSelectedItemPosition() {
		return mCurrent;
	}

	public void setAdapter(Adapter adapter, int initialPosition) {
		mAdapter = adapter;
		// Going through setSelection clamps the initial position and notifies an indicator that is
		// already attached.
		setSelection(initialPosition);
	}

	public void setFlowIndicator(FlowIndicator indicator) {
		mIndicator = indicator;
		mIndicator.setViewFlow(this);
		// An indicator attached after the adapter is sent the current page at once, instead of
		// waiting for the next switch.
		if (mAdapter != null && getChildCount() > 0) {
			mIndicator.onSwitched(getChildAt(0), mCurrent);
		}
	}

	/** Shows the given position, kept inside the adapter's range. */
	public void setSelection(int position) {
		// With no adapter, or an empty one, the raw position is kept and no view is built.
		mCurrent = position;
		if (mAdapter == null || mAdapter.getCount() == 0) {
			return;
		}
		mCurrent = Math.max(0, Math.min(position, mAdapter.getCount() - 1));
		// The old child is passed to getView as its convertView so the adapter can rebind it. The
		// InLayout variants skip the layout request a normal removal or add makes, and the
		// requestLayout below covers both steps.
		View old = getChildCount() > 0 ? getChildAt(0) : null;
		removeAllViewsInLayout();
		View child = mAdapter.getView(mCurrent, old, this);
		// Clears any drag translation left on a reused view.
		child.setTranslationX(0);
		LayoutParams lp = child.getLayoutParams();
		if (lp == null) {
			lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		}
		addViewInLayout(child, 0, lp, true);
		requestLayout();
		invalidate();
		if (mIndicator != null) {
			mIndicator.onSwitched(child, mCurrent);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		if (getChildCount() > 0) {
			View child = getChildAt(0);
			// An exact parent height is passed on to the child. Otherwise the child measures
			// unbounded and this view takes the child's height, as under wrap_content inside a
			// ScrollView.
			int childHeight = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY
					? heightMeasureSpec
					: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
			child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), childHeight);
			if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
				height = child.getMeasuredHeight();
			}
		} else if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
			height = 0;
		}
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (getChildCount() > 0) {
			View child = getChildAt(0);
			// The child is placed at the top-left, at full width and at its own measured height.
			child.layout(0, 0, r - l, child.getMeasuredHeight());
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getX();
			mDownY = ev.getY();
			mDragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			float dx = Math.abs(ev.getX() - mDownX);
			// A move is taken from the children only when it is past the slop and more horizontal
			// than vertical. The parent is then told not to intercept, so a vertical scroller
			// above cannot take the gesture.
			if (dx > mTouchSlop && dx > Math.abs(ev.getY() - mDownY)) {
				mDragging = true;
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			break;
		}
		return mDragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mAdapter == null || getChildCount() == 0) {
			return false;
		}
		View child = getChildAt(0);
		// dx counts from mDownX, set by onInterceptTouchEvent's down or, when no child took the
		// down, by the case below.
		float dx = ev.getX() - mDownX;
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getX();
			mDownY = ev.getY();
			return true;
		case MotionEvent.ACTION_MOVE:
			if (!mDragging && Math.abs(dx) > mTouchSlop) {
				mDragging = true;
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			if (mDragging) {
				// The indicator gets positions as the negative of the translation: a 30 px drag to
				// the right is reported as scroll -30.
				int old = (int) -child.getTranslationX();
				child.setTranslationX(dx);
				if (mIndicator != null) {
					mIndicator.onScrolled((int) -dx, 0, old, 0);
				}
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mDragging = false;
			child.setTranslationX(0);
			if (mIndicator != null) {
				// Reports the snap from the last drag position back to 0.
				mIndicator.onScrolled(0, 0, (int) -dx, 0);
			}
			// With width 400 the threshold is 100 px: a lift at dx -120 shows the next page, while
			// -80 stays put. At the first or last position no move happens.
			if (dx < -getWidth() / 4 && mCurrent < mAdapter.getCount() - 1) {
				setSelection(mCurrent + 1);
			} else if (dx > getWidth() / 4 && mCurrent > 0) {
				setSelection(mCurrent - 1);
			}
			return true;
		}
		return true;
	}
}
