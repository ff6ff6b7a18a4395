/*
 * Loads image paths off the main thread with ListTask, then shows them in a grid whose cells
 * decode thumbnails through ThumbTask. images holds the grid's paths, and selected holds the
 * ticked ones in tick order. A tap toggles a path, refuses a new one once leftnum are ticked, and
 * refreshes the count label and the grid.
 */
package com.briledor.bt.daisy.album;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.briledor.bt.daisy.R;
import com.briledor.bt.daisy.util.screenUtil;

/**
 * 相册选图: lists the images on the device in a grid and lets the user tick up to "leftnum" of
 * them. 确定 returns RESULT_OK with "files", the absolute paths in the order they were ticked.
 */
public class ImgFileListActivity extends Activity {
	private GridView imgfilelist_grid;
	private TextView imgfilelist_ok;
	private TextView imgfilelist_empty;
	/**
	 * Largest number of images that may be ticked, from the "leftnum" extra; 9 when the extra is
	 * absent.
	 */
	private int leftnum;
	private ArrayList<String> images = new ArrayList<String>();
	/**
	 * Ticked paths in tick order, with no duplicates, because a tap on a ticked path removes it.
	 */
	private ArrayList<String> selected = new ArrayList<String>();
	private ImgAdapter adapter;
	private screenUtil screenUtil = new screenUtil();

	/** Shows a loaded thumbnail. */
	private ImgCallBack imgCallBack = new ImgCallBack() {
		@Override
		public void resultImgCall(ImageView iv, Bitmap bm) {
			iv.setImageBitmap(bm);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_imgfilelist);
		leftnum = getIntent().getIntExtra("leftnum", 9);
		imgfilelist_grid = (GridView) findViewById(R.id.imgfilelist_grid);
		imgfilelist_ok = (TextView) findViewById(R.id.imgfilelist_ok);
		imgfilelist_empty = (TextView) findViewById(R.id.imgfilelist_empty);
		adapter = new ImgAdapter(this);
		imgfilelist_grid.setAdapter(adapter);
		imgfilelist_grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String path = images.get(position);
				// For example, with leftnum 3 and three ticked, tapping a ticked cell unticks it,
				// while tapping an unticked one shows album_max and changes nothing.
				if (selected.contains(path)) {
					selected.remove(path);
				} else if (selected.size() >= leftnum) {
					screenUtil.showAlert(getString(R.string.album_max, leftnum), true,
							ImgFileListActivity.this);
					// Returns before the label and grid refresh, since nothing has changed.
					return;
				} else {
					selected.add(path);
				}
				showCount();
				adapter.notifyDataSetChanged();
			}
		});
		imgfilelist_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent data = new Intent();
				// The list goes into the result as it stands and may be empty.
				data.putStringArrayListExtra("files", selected);
				setResult(RESULT_OK, data);
				finish();
				overridePendingTransition(R.anim.backin, R.anim.backout);
			}
		});
		// Shows 0 of leftnum before any image has loaded.
		showCount();
		new ListTask().execute();
	}

	public void back(View v) {
		finish();
		overridePendingTransition(R.anim.backin, R.anim.backout);
	}

	private void showCount() {
		imgfilelist_ok.setText(getString(R.string.album_ok_count, selected.size(), leftnum));
	}

	/** Image paths from MediaStore, newest first; a scan of external storage if it has none. */
	private ArrayList<String> listImages() {
		ArrayList<String> list = new ArrayList<String>();
		// Only the DATA column, the file path, is read, newest modified first.
		Cursor c = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Media.DATA }, null, null,
				MediaStore.Images.Media.DATE_MODIFIED + " DESC");
		if (c != null) {
			while (c.moveToNext()) {
				String path = c.getString(0);
				// Rows without a path, or whose file no longer exists, are skipped.
				if (path != null && new File(path).exists()) {
					list.add(path);
				}
			}
			c.close();
		}
		// The directory scan runs only when MediaStore gives no usable path, which includes the
		// query returning null.
		if (list.isEmpty()) {
			scan(Environment.getExternalStorageDirectory(), list);
		}
		return list;
	}

	/**
	 * Walks dir depth first, skipping folders whose names start with a dot and keeping files that
	 * end in .jpg, .jpeg or .png in any case; an unreadable folder lists as null and is skipped.
	 */
	private void scan(File dir, ArrayList<String> list) {
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		for (File f : files) {
			String name = f.getName().toLowerCase();
			if (f.isDirectory()) {
				if (!name.startsWith(".")) {
					scan(f, list);
				}
			} else if (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png")) {
				list.add(f.getAbsolutePath());
			}
		}
	}

	class ListTask extends AsyncTask<Void, Void, ArrayList<String>> {
		@Override
		protected ArrayList<String> doInBackground(Void... params) {
			return listImages();
		}

		@Override
		protected void onPostExecute(ArrayList<String> result) {
			// Runs on the UI thread, so images is replaced here rather than in doInBackground; the
			// empty text shows when nothing was found.
			images.clear();
			images.addAll(result);
			imgfilelist_empty.setVisibility(images.isEmpty() ? View.VISIBLE : View.GONE);
			adapter.notifyDataSetChanged();
		}
	}

	/** Decodes a small thumbnail and hands it to the callback if the view still shows that path. */
	class ThumbTask extends AsyncTask<Void, Void, Bitmap> {
		/**
		 * When the task finishes, path is compared with the tag iv carries at that moment.
		 */
		private ImageView iv;
		private String path;

		ThumbTask(ImageView iv, String path) {
			this.iv = iv;
			this.path = path;
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			try {
				// Down-samples so the thumbnail stays at least 200 by 200 where the photo allows;
				// a missing file gives null, and then nothing is drawn.
				return screenUtil.getPathBitmap(Uri.fromFile(new File(path)), 200, 200,
						ImgFileListActivity.this);
			} catch (FileNotFoundException e) {
				return null;
			}
		}

		@Override
		protected void onPostExecute(Bitmap bm) {
			// A recycled cell may show a different path by now; its tag then differs and the late
			// bitmap is dropped.
			if (bm != null && path.equals(iv.getTag())) {
				imgCallBack.resultImgCall(iv, bm);
			}
		}
	}

	class ImgAdapter extends BaseAdapter {
		private LayoutInflater inflater;

		ImgAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return images.size();
		}

		@Override
		public Object getItem(int position) {
			return images.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.adapter_imgfilelist, parent, false);
			}
			ImageView img = (ImageView) convertView.findViewById(R.id.adapter_imgfilelist_img);
			ImageView check = (ImageView) convertView.findViewById(R.id.adapter_imgfilelist_check);
			String path = images.get(position);
			// The tick mark follows selected on every bind, which is why a tap only needs
			// notifyDataSetChanged.
			check.setImageResource(selected.contains(path) ? R.drawable.click_white
					: R.drawable.click_circle_gray);
			// The tag is the path the cell last loaded, so rebinding the same path, as after a
			// tap, keeps its thumbnail without a new decode.
			if (!path.equals(img.getTag())) {
				img.setTag(path);
				// Clears the old picture so that a recycled cell does not show the previous path's
				// thumbnail while the new one loads.
				img.setImageBitmap(null);
				// The thread pool lets thumbnails decode in parallel instead of one after another
				// on AsyncTask's default serial executor.
				new ThumbTask(img, path).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
			return convertView;
		}
	}
}
