/*
 * Draws count dots centred across its width, with count taken from the attached ViewFlow's
 * getmSideBuffer, and a white dot over slot position % count shifted by scrollFraction. onSwitched
 * sets position and resets the shift; onScrolled sets the shift to the scroll offset over the
 * flow's width; both redraw.
 */
package com.briledor.bt.daisy.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Row of dots under a ViewFlow, one per real page (the flow's side buffer). The dot of
 * position % count is filled white and follows a drag.
 */
public class CircleFlowIndicator extends View implements FlowIndicator {
	private ViewFlow viewFlow;
	private int position;
	private float scrollFraction;
	private float radius;
	private Paint activePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint inactivePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public CircleFlowIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Dot radius of 4 dp in pixels; dot centres are three radii apart.
		radius = 4 * getResources().getDisplayMetrics().density;
		activePaint.setColor(Color.WHITE);
		inactivePaint.setColor(0x88FFFFFF);
	}

	@Override
	public void setViewFlow(ViewFlow view) {
		viewFlow = view;
		invalidate();
	}

	@Override
	public void onScrolled(int h, int v, int oldh, int oldv) {
		// E.g. h 540 on a 1080-wide flow gives 0.5, which draws the white dot halfway to the next
		// slot; a flow that is not laid out yet gives 0.
		scrollFraction = viewFlow.getWidth() > 0 ? (float) h / viewFlow.getWidth() : 0;
		invalidate();
	}

	@Override
	public void onSwitched(View view, int position) {
		this.position = position;
		scrollFraction = 0;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Without an exact height, the view asks for one dot diameter plus vertical padding.
		int height = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY
				? MeasureSpec.getSize(heightMeasureSpec)
				: (int) (radius * 2) + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int count = viewFlow == null ? 0 : viewFlow.getmSideBuffer();
		if (count <= 0) {
			return;
		}
		float gap = radius * 3;
		// Centres the row: e.g. 3 dots with radius 8 give gap 24 and span 48, so the first centre
		// is at (width - 48) / 2.
		float left = (getWidth() - gap * (count - 1)) / 2;
		float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
		for (int i = 0; i < count; i++) {
			canvas.drawCircle(left + gap * i, cy, radius, inactivePaint);
		}
		canvas.drawCircle(left + gap * (position % count + scrollFraction), cy, radius,
				activePaint);
	}
}
