package com.briledor.bt.daisy.util;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

/**
 * 屏幕与图片的小工具
 */
public class screenUtil {

	/**
	 * Shows msg as a short toast. The application context is used so the toast outlives an
	 * activity that finishes right after the call. A null msg shows an empty text.
	 */
	public void showAlert(String msg, boolean isshort, Activity act) {
		Toast.makeText(act.getApplicationContext(), msg == null ? "" : msg,
				isshort ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG).show();
	}

	/**
	 * Sets the alpha of the activity's window: 0.7f dims it behind a popup, 1f restores it.
	 */
	public void backgroundAlpha(Activity act, float alpha) {
		WindowManager.LayoutParams lp = act.getWindow().getAttributes();
		lp.alpha = alpha;
		act.getWindow().setAttributes(lp);
	}

	public int dip2px(Context c, float dp) {
		float scale = c.getResources().getDisplayMetrics().density;
		return (int) (dp * scale + 0.5f);
	}

	/**
	 * MD5 of the UTF-8 bytes of str, as 32 lowercase hex digits.
	 */
	public String encodeByMD5(String str) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(
					str.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Decodes the image at fileUri, down-sampled by a power of two so that it is still at least
	 * w by h where the original allows it.
	 */
	public Bitmap getPathBitmap(Uri fileUri, int w, int h, Context c)
			throws FileNotFoundException {
		ContentResolver cr = c.getContentResolver();
		BitmapFactory.Options op = new BitmapFactory.Options();
		op.inJustDecodeBounds = true;
		InputStream in = cr.openInputStream(fileUri);
		BitmapFactory.decodeStream(in, null, op);
		close(in);

		int sample = 1;
		while (op.outWidth / (sample * 2) >= w && op.outHeight / (sample * 2) >= h) {
			sample *= 2;
		}
		op.inJustDecodeBounds = false;
		op.inSampleSize = sample;
		in = cr.openInputStream(fileUri);
		Bitmap bm = BitmapFactory.decodeStream(in, null, op);
		close(in);
		return bm;
	}

	private static void close(InputStream in) {
		try {
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * JPEG at quality 80, Base64 without line breaks.
	 */
	public static String bitmapToBase64(Bitmap bm) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bm.compress(Bitmap.CompressFormat.JPEG, 80, out);
		return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
	}

	/**
	 * Sets the list's height to the sum of its rows plus dividers, so that it shows in full
	 * inside a ScrollView.
	 */
	public void setListViewHeightBasedOnChildren(ListView lv) {
		ListAdapter adapter = lv.getAdapter();
		if (adapter == null) {
			return;
		}
		int width = View.MeasureSpec.makeMeasureSpec(lv.getWidth(),
				lv.getWidth() > 0 ? View.MeasureSpec.EXACTLY : View.MeasureSpec.UNSPECIFIED);
		int total = 0;
		for (int i = 0; i < adapter.getCount(); i++) {
			View item = adapter.getView(i, null, lv);
			item.measure(width, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			total += item.getMeasuredHeight();
		}
		ViewGroup.LayoutParams lp = lv.getLayoutParams();
		lp.height = total + lv.getDividerHeight() * Math.max(adapter.getCount() - 1, 0);
		lv.setLayoutParams(lp);
	}
}
