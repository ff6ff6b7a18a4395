package com.briledor.bt.daisy.cache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.briledor.bt.daisy.util.screenUtil;

/*
 * 图片文件缓存: one JPEG per url, named by the MD5 of the url, in the folder "btcache" on
 * external storage.
 */
public class ImageFileCache {
	private File dir;

	public ImageFileCache() {
		dir = new File(Environment.getExternalStorageDirectory(), "btcache");
	}

	private File fileOf(String url) {
		return new File(dir, new screenUtil().encodeByMD5(url));
	}

	/** Returns null when the url has no cached file. */
	public Bitmap getImage(String url) {
		File f = fileOf(url);
		if (!f.exists()) {
			return null;
		}
		return BitmapFactory.decodeFile(f.getAbsolutePath());
	}

	/** A null bitmap (failed download) is ignored; a write failure is only logged. */
	public void saveBitmap(Bitmap bm, String url) {
		if (bm == null) {
			return;
		}
		dir.mkdirs();
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(fileOf(url));
			bm.compress(Bitmap.CompressFormat.JPEG, 100, out);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/** Size of the folder in MB with two decimals, e.g. "0.00". */
	public String getCacheSize() {
		long size = 0;
		File[] files = dir.listFiles();
		if (files != null) {
			for (File f : files) {
				size += f.length();
			}
		}
		return String.format(Locale.US, "%.2f", size / 1024f / 1024f);
	}

	public void removeall() {
		File[] files = dir.listFiles();
		if (files != null) {
			for (File f : files) {
				f.delete();
			}
		}
	}
}
