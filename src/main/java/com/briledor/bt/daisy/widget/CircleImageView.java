/*
 * onDraw scales the bitmap by the larger of the width and height ratios so that it covers the
 * padded area, centres it, and paints it through a BitmapShader as a circle whose diameter is the
 * shorter side.
 */
package com.briledor.bt.daisy.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that draws its bitmap center-cropped into the largest circle that fits the view.
 * Drawables that are not bitmaps are drawn as a plain ImageView would.
 */
public class CircleImageView extends ImageView {
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Matrix matrix = new Matrix();

	public CircleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Drawable d = getDrawable();
		if (!(d instanceof BitmapDrawable) || ((BitmapDrawable) d).getBitmap() == null) {
			super.onDraw(canvas);
			return;
		}
		Bitmap bm = ((BitmapDrawable) d).getBitmap();
		float w = getWidth() - getPaddingLeft() - getPaddingRight();
		float h = getHeight() - getPaddingTop() - getPaddingBottom();
		// E.g. a 200 by 100 bitmap in a 100 by 100 area gets scale max(0.5, 1) = 1, so it is
		// shifted left by 50 and the parts outside the area are cut off.
		float scale = Math.max(w / bm.getWidth(), h / bm.getHeight());
		matrix.setScale(scale, scale);
		matrix.postTranslate(getPaddingLeft() + (w - bm.getWidth() * scale) / 2,
				getPaddingTop() + (h - bm.getHeight() * scale) / 2);
		// CLAMP only decides what lies beyond the bitmap's edges, and the covering scale keeps the
		// circle inside the scaled bitmap.
		BitmapShader shader = new BitmapShader(bm, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		shader.setLocalMatrix(matrix);
		paint.setShader(shader);
		canvas.drawCircle(getPaddingLeft() + w / 2, getPaddingTop() + h / 2, Math.min(w, h) / 2,
				paint);
	}
}
