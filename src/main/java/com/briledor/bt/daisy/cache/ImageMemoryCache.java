package com.briledor.bt.daisy.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

/*
 * 图片内存缓存: an LruCache keyed by image url, sized to an eighth of the heap the app may use.
 * LruCache is synchronized, so background tasks may call it.
 */
public class ImageMemoryCache {
	private LruCache<String, Bitmap> lruCache;

	public ImageMemoryCache(Context context) {
		int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 8);
		lruCache = new LruCache<String, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				return value.getRowBytes() * value.getHeight();
			}
		};
	}

	public Bitmap getBitmapFromCache(String url) {
		return lruCache.get(url);
	}

	/** A null bitmap (failed download) is ignored. */
	public void addBitmapToCache(String url, Bitmap bitmap) {
		if (bitmap != null) {
			lruCache.put(url, bitmap);
		}
	}
}
