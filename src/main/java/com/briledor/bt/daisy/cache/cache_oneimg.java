/*
 * Loads a bitmap for a string key off the main thread and shows it in the given image view. It
 * checks the application's memory cache first, then its file cache, then fetches the key through
 * Request. A network result is saved to both caches, and a file result is copied into memory, so
 * later loads of the same key are served from memory.
 */
package com.briledor.bt.daisy.cache;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.briledor.bt.daisy.BtApplication;

/*
 * 图片缓存
 */
public class cache_oneimg extends AsyncTask<Object, Void, Bitmap> {
	private ImageView iv;
	private Activity activity;
	private Bitmap result;
	private boolean fromweb = false;
	private boolean fromfile = false;

	public cache_oneimg(ImageView iv, Activity activity) {
		this.iv = iv;
		this.activity = activity;
	}

	@Override
	protected Bitmap doInBackground(Object... params) {
		// params[0] must be a String; the same key is used for every cache lookup, the fetch and
		// both saves.
		result = ((BtApplication) activity.getApplication()).memoryCache
				.getBitmapFromCache((String) params[0]);
		if (result == null) {
			result = ((BtApplication) activity.getApplication()).fileCache
					.getImage((String) params[0]);
			if (result == null) {
				fromweb = true;
				result = BitmapFactory.decodeStream(Request
						.HandlerData((String) params[0]));
				((BtApplication) activity.getApplication()).fileCache
						.saveBitmap(result, (String) params[0]);
				((BtApplication) activity.getApplication()).memoryCache
						.addBitmapToCache((String) params[0], result);
			} else {
				fromfile = true;
				((BtApplication) activity.getApplication()).memoryCache
						.addBitmapToCache((String) params[0], result);
			}
		}
		return result;
	}

	@Override
	protected void onPostExecute(Bitmap result) {
		// When no bitmap is produced, the view keeps whatever image it already shows.
		if (result != null) {
			iv.setImageBitmap(result);
		}
	}
}
