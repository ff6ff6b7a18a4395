/*
 * Shows one remote image full screen in a gesture-capable view and lets the user save a copy to
 * external storage. onCreate builds the image address from the application base URL and the "url"
 * extra, and a cache_oneimg task loads it into the viewer. The download button runs downbitmap,
 * which fetches the same bitmap from the memory cache, then the file cache, then the network. Its
 * onPostExecute writes the bitmap out through saveFile. The progress bar and background alpha
 * change on each tap and are put back when the task ends.
 */
package com.briledor.bt.daisy.actdiscover;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.briledor.bt.daisy.BtApplication;
import com.briledor.bt.daisy.R;
import com.briledor.bt.daisy.cache.Request;
import com.briledor.bt.daisy.cache.cache_oneimg;
import com.briledor.bt.daisy.util.screenUtil;
import com.polites.android.GestureImageView;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

/**
 * 查看大图
 */
public class imageviewerActivity extends Activity {

	private ProgressBar pro;
	private ImageView download;
	private screenUtil screenUtil=new screenUtil();
	/**
	 * Ignores its params and reads the activity's url field instead; a new instance runs for each
	 * tap of the download button.
	 */
	class downbitmap extends AsyncTask<String, Void, Bitmap> {
		
		private Bitmap result;
		private int width;
		
		private boolean fromweb=false;
		private boolean fromfile=false;
		
		
		@Override
		protected Bitmap doInBackground(String... params) {
			// Lookup order is memory, then file, then network. A file hit is copied into memory,
			// and a network result is written to both caches, so a second request stops at memory.
			result=((BtApplication) getApplication()).memoryCache
					.getBitmapFromCache(url);
			if (result == null) {
				result = ((BtApplication) getApplication()).fileCache.getImage(url);
				if(result==null){
					fromweb=true;
					result=BitmapFactory.decodeStream(Request.HandlerData(url));
					((BtApplication) getApplication()).fileCache.saveBitmap(result, url);
					((BtApplication) getApplication()).memoryCache.addBitmapToCache(url, result);
				}else{
					fromfile=true;
					((BtApplication) getApplication()).memoryCache.addBitmapToCache(url, result);
				}
				
			}
			return result;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			String msg="下载失败，请检查网络连接";
			// A null bitmap keeps the failure message. An IOException from saveFile also keeps it,
			// because the catch is empty.
			if(result!=null){
				try {
					// The name is the current time in milliseconds plus ".jpeg", so each save
					// makes a new file rather than overwriting an earlier one.
					saveFile(result, new Date().getTime()+".jpeg", "");
					msg="下载成功";
				} catch (IOException e) {
				}
			}
			pro.setVisibility(View.GONE);
			screenUtil.backgroundAlpha(imageviewerActivity.this, 1f);
			new screenUtil().showAlert(msg, true, imageviewerActivity.this);
		}

	}
	
	
	
	
	
	GestureImageView viewer;
	private String url;

	/**
	 * Evaluated once when the class loads: the external storage root if it is mounted, otherwise
	 * the fixed "/mnt/sdcard" path.
	 */
	private static final String SAVE_PIC_PATH = Environment.getExternalStorageState().equalsIgnoreCase(android.os.Environment.MEDIA_MOUNTED)
			? Environment.getExternalStorageDirectory().getAbsolutePath() : "/mnt/sdcard";
	private static final String SAVE_REAL_PATH = SAVE_PIC_PATH+ "/btsaveimg";   

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_imageviewer);
		screenUtil.backgroundAlpha(this, 1f);
		pro=(ProgressBar) findViewById(R.id.imageviewer_pro);
		download=(ImageView) findViewById(R.id.downloadbut);
		download.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				pro.setVisibility(View.VISIBLE);
				// Alpha 0 here is undone with alpha 1 in onPostExecute. Each tap starts its own
				// task on the shared pool, so several saves can run at once.
				screenUtil.backgroundAlpha(imageviewerActivity.this, 0f);
				(new downbitmap()).executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR, url);
			}
		});
		viewer = (GestureImageView) this.findViewById(R.id.image);
		viewer.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.backin,R.anim.backout);
			}
		});
		this.url=((BtApplication) getApplicationContext()).URL + "/"
				+ getIntent().getStringExtra("url");
		// The viewer shows the image at URL + "/" + the extra, and the download task saves the same url.
		new cache_oneimg(viewer, this).executeOnExecutor(
				AsyncTask.THREAD_POOL_EXECUTOR,
				url);

	}

	/* 保存文件 */

	public void saveFile(Bitmap bm, String fileName, String path) throws IOException {
	    // path is appended with no separator: "" saves straight into btsaveimg, and "/x" saves
	    // into btsaveimg/x.
	    String subForder = SAVE_REAL_PATH + path;
	    File foder = new File(subForder);
	    if (!foder.exists()) {
	       foder.mkdirs();
	    }
	    File myCaptureFile = new File(subForder, fileName);
	    if (!myCaptureFile.exists()) {
	       myCaptureFile.createNewFile();
	    }
	    BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(myCaptureFile));
	    // JPEG at quality 80 of 100.
	    bm.compress(Bitmap.CompressFormat.JPEG, 80, bos);
	    bos.flush();
	    bos.close();
	   //广播
	   Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		Uri uri = Uri.fromFile(myCaptureFile);
		intent.setData(uri);
		// Asks the media scanner to index the new file so gallery apps can list it.
		sendBroadcast(intent);
	}
	

}
