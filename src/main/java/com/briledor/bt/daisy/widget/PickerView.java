/*
 * Draws a vertical list of strings with the selected one centred and up to three neighbours on
 * each side, each scaled and faded by its distance from the middle. Touch moves add to a pixel
 * offset; whenever that offset passes half a row, the selection steps one place and the offset is
 * pulled back, so onDraw always paints around selected plus a small offset. On lift or cancel the
 * offset snaps to zero, and the listener is told if the selection differs from the one at
 * touch-down.
 */
package com.briledor.bt.daisy.widget;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Vertical text picker: the chosen text sits large in the middle with its neighbours above and
 * below. Dragging up or down moves through the list; on release the listener gets the text and
 * index now in the middle, if it changed.
 */
public class PickerView extends View {

	public interface onSelectListener {
		void onSelect(String text, int index);
	}

	private static final int SHOWN_ROWS = 5;
	private List<String> data = new ArrayList<String>();
	private int selected;
	private int selectedAtDown;
	private float offset;
	private float lastY;
	private float bigSize;
	private float smallSize;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private onSelectListener listener;

	public PickerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		float sp = getResources().getDisplayMetrics().scaledDensity;
		bigSize = 18 * sp;
		smallSize = 13 * sp;
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setColor(Color.BLACK);
	}

	public void setData(List<String> data) {
		this.data = data;
		// Keeps the old selection inside the new list: selected 7 with 3 items gives 2, and an
		// empty list gives max(0, -1) = 0.
		selected = Math.max(0, Math.min(selected, data.size() - 1));
		offset = 0;
		invalidate();
	}

	/** Puts the given text in the middle; an unknown text changes nothing. */
	public void setSelected(String text) {
		int i = data.indexOf(text);
		if (i >= 0) {
			selected = i;
			offset = 0;
			invalidate();
		}
	}

	public void setOnSelectListener(onSelectListener listener) {
		this.listener = listener;
	}

	private float rowHeight() {
		return getHeight() / (float) SHOWN_ROWS;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastY = event.getY();
			selectedAtDown = selected;
			break;
		case MotionEvent.ACTION_MOVE:
			offset += event.getY() - lastY;
			lastY = event.getY();
			float row = rowHeight();
			// Dragging down (positive offset) moves toward lower indices, one row per step: with a
			// 40 px row, an offset of 50 gives selected - 1 and offset 10. At either end the loop
			// stops and the clamp below holds the offset to half a row.
			while (offset > row / 2 && selected > 0) {
				selected--;
				offset -= row;
			}
			while (offset < -row / 2 && selected < data.size() - 1) {
				selected++;
				offset += row;
			}
			offset = Math.max(-row / 2, Math.min(row / 2, offset));
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			offset = 0;
			invalidate();
			if (listener != null && selected != selectedAtDown && selected < data.size()) {
				listener.onSelect(data.get(selected), selected);
			}
			break;
		}
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float row = rowHeight();
		float centerY = getHeight() / 2f;
		// One row beyond the five shown is drawn on each side, so a row sliding in during a drag
		// is already painted.
		for (int i = selected - SHOWN_ROWS / 2 - 1; i <= selected + SHOWN_ROWS / 2 + 1; i++) {
			if (i < 0 || i >= data.size()) {
				continue;
			}
			float y = centerY + (i - selected) * row + offset;
			// Text size falls linearly from bigSize at the centre to smallSize one row away, and
			// alpha falls from 255 to 102 at two rows away.
			float dist = Math.min(1f, Math.abs(y - centerY) / row);
			paint.setTextSize(smallSize + (bigSize - smallSize) * (1 - dist));
			paint.setAlpha((int) (255 * (1 - 0.6f * Math.min(1f, Math.abs(y - centerY) / (row * 2)))));
			Paint.FontMetrics fm = paint.getFontMetrics();
			// Subtracting half of ascent plus descent centres the glyphs vertically on y.
			canvas.drawText(data.get(i), getWidth() / 2f, y - (fm.ascent + fm.descent) / 2, paint);
		}
	}
}
