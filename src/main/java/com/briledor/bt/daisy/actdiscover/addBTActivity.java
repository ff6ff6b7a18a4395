/*
 * Collects either a titled help request with photos or, when the launch extra from is
 * bossActivity, an application addressed to a named person, and posts it as an HTTP form to the
 * application's server. Photos come in through a bottom popup that starts either the camera or the
 * ImgFileListActivity picker. onActivityResult appends their paths to data_img, which the inner
 * Adapter shows as a grid of at most nine cells, ending with an add tile while there is room. Both
 * submit controls run the same field checks, show the progress bar and call one of the two request
 * methods. OkHttp callbacks parse the JSON reply and use runOnUiThread to hide the progress bar,
 * show an alert, and finish the screen on success.
 */
package com.briledor.bt.daisy.actdiscover;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.briledor.bt.daisy.BtApplication;
import com.briledor.bt.daisy.R;
import com.briledor.bt.daisy.album.ImgFileListActivity;
import com.briledor.bt.daisy.smalltools.ShowimgdetailActivity;
import com.briledor.bt.daisy.util.screenUtil;
import com.briledor.bt.daisy.widget.MyGridView;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class addBTActivity extends Activity {

	private ProgressBar add_bt_pro;

	private EditText addbt_edit1;

	private EditText addbt_edit2;

	private TextView addbt_count1;

	private TextView addbt_count2;

	private MyGridView addbt_gridview;

	private EditText add_bt_problem_title;

	private RelativeLayout addbt_submit;

	private Button addbt_submit2;

	/**
	 * Grid adapter over data_img; every change to data_img is followed by notifyDataSetChanged so
	 * the grid recounts and redraws its cells.
	 */
	private Adapter adapter;
	
	private DisplayMetrics dm;
	private int screenwidth;
	/**
	 * Request code for ShowimgdetailActivity; a result code of 2899 from it removes the image at
	 * nowposition.
	 */
	private int deleteimgrequest = 2213;
	/**
	 * Index of the thumbnail last tapped, set just before ShowimgdetailActivity starts and read
	 * when its result returns.
	 */
	private int nowposition;
	
	private int count1 = 0;
	private int count2 =0;

	private TextView add_bt_title;

	private screenUtil screenUtil = new screenUtil();

	/**
	 * Entry mode from the launching intent; bossActivity hides the title field and grid, changes
	 * the heading, and sends the form through get_applybangtuoapi.
	 */
	private String from = "";

	private RelativeLayout addbt_main;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_bt);
		// The camera may run while this screen is destroyed and made again: its file comes back.
		if (savedInstanceState != null && savedInstanceState.getString("tempFile") != null) {
			tempFile = new File(savedInstanceState.getString("tempFile"));
		}
		addbt_edit1 = (EditText) findViewById(R.id.addbt_edit1);
		addbt_edit2 = (EditText) findViewById(R.id.addbt_edit2);
		addbt_count1 = (TextView) findViewById(R.id.addbt_count1);
		addbt_count2 = (TextView) findViewById(R.id.addbt_count2);
		addbt_gridview = (MyGridView) findViewById(R.id.addbt_gridview);
		add_bt_pro = (ProgressBar) findViewById(R.id.add_bt_pro);
		add_bt_problem_title = (EditText) findViewById(R.id.add_bt_problem_title);
		add_bt_title = (TextView) findViewById(R.id.add_bt_title);
		addbt_submit = (RelativeLayout) findViewById(R.id.addbt_submit);
		// getExtras() and the from value are dereferenced without checks, so every caller must
		// supply this extra; bossActivity mode also reads name here and type and bangzhuid at
		// submit time.
		from = this.getIntent().getExtras().getString("from");
		addbt_submit2 = (Button) findViewById(R.id.addbt_submit2);
		addbt_main = (RelativeLayout) findViewById(R.id.addbt_main);
		adapter = new Adapter(addBTActivity.this);
		addbt_gridview.setAdapter(adapter);
		
		if (from.equals("bossActivity")) {
			addbt_gridview.setVisibility(View.GONE);
			add_bt_problem_title.setVisibility(View.GONE);
		}
		addbt_edit1.addTextChangedListener(new TextWatcher() {
			private CharSequence temp;
			private int editStart;
			private int editEnd;

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				temp = s;
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				
			}

			@Override
			public void afterTextChanged(Editable s) {
				editStart = addbt_edit1.getSelectionStart();
				editEnd = addbt_edit1.getSelectionEnd();
				// temp is the sequence captured in beforeTextChanged; the label shows 100 minus
				// its length, e.g. 30 characters shows 70 left.
				count1 = temp.length();
				addbt_count1.setText("还剩"+(100-temp.length() )+"字");
				if (temp.length() > 100) {
					Toast.makeText(addBTActivity.this, "输入字数超限",
							Toast.LENGTH_SHORT).show();
					// Above 100 characters, the text from one before the cursor to the end of the
					// selection is removed, e.g. 101 characters with the cursor at 101 deletes
					// index 100. The delete is itself a text change, so this watcher runs again on
					// the shorter text and repeats the check.
					s.delete(editStart - 1, editEnd);
					addbt_edit1.setSelection(s.length());
				}
			}
		});
		
		addbt_edit2.addTextChangedListener(new TextWatcher() {
			private CharSequence temp;
			private int editStart;
			private int editEnd;

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				temp = s;
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				
			}

			@Override
			public void afterTextChanged(Editable s) {
				editStart = addbt_edit2.getSelectionStart();
				editEnd = addbt_edit2.getSelectionEnd();
				// Same 100-character limit and trimming as the detail field, tracked in count2 and
				// shown in addbt_count2.
				count2 = temp.length();
				addbt_count2.setText("还剩"+(100-temp.length() )+"字");
				if (temp.length() > 100) {
					Toast.makeText(addBTActivity.this, "输入字数超限",
							Toast.LENGTH_SHORT).show();
					s.delete(editStart - 1, editEnd);
					addbt_edit2.setSelection(s.length());
				}
			}
		});

		// In bossActivity mode the heading embeds the name extra; otherwise a fixed heading is
		// used.
		if (from.equals("bossActivity")) {
			add_bt_title.setText("请"
					+ getIntent().getExtras().getString("name") + "帮忙");
		} else {
			add_bt_title.setText("求帮拖");
		}
		
		// Checks run in the order title, details, intro and stop at the first empty one with an
		// alert; only a fully filled form shows the progress bar and sends a request, whose
		// callback hides it again.
		addbt_submit.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// 标题只在非 bossActivity 入口时必填
				if (!from.equals("bossActivity")
						&& (add_bt_problem_title.getText().toString() == null
						| add_bt_problem_title.getText().toString()
								.equals(""))) {

					screenUtil.showAlert("未填写标题", true, addBTActivity.this);

				} else if (addbt_edit1.getText().toString() == null
						| addbt_edit1.getText().toString().equals("")) {
					screenUtil.showAlert("未填写问题详情", true, addBTActivity.this);

				} else if (addbt_edit2.getText().toString() == null
						| addbt_edit2.getText().toString().equals("")) {
					screenUtil.showAlert("未填写自我介绍",true, addBTActivity.this);

				} else {
					add_bt_pro.setVisibility(View.VISIBLE);
					if (from.equals("bossActivity")) {
						get_applybangtuoapi();
					} else {
						get_requesthelpapi();
					}
				}
			}
		});
		
		// Second submit control with logic identical to addbt_submit; any change to validation or
		// routing has to be made in both listeners.
		addbt_submit2.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// 标题只在非 bossActivity 入口时必填
				if (!from.equals("bossActivity")
						&& (add_bt_problem_title.getText().toString() == null
						| add_bt_problem_title.getText().toString()
								.equals(""))) {

					screenUtil.showAlert("未填写标题", true, addBTActivity.this);

				} else if (addbt_edit1.getText().toString() == null
						| addbt_edit1.getText().toString().equals("")) {
					screenUtil.showAlert("未填写问题详情", true, addBTActivity.this);

				} else if (addbt_edit2.getText().toString() == null
						| addbt_edit2.getText().toString().equals("")) {
					screenUtil.showAlert("未填写自我介绍",true, addBTActivity.this);

				} else {
					add_bt_pro.setVisibility(View.VISIBLE);
					if (from.equals("bossActivity")) {
						get_applybangtuoapi();
					} else {
						get_requesthelpapi();
					}
				}
			}
		});

		initpop_photo();
	}
	/**
	 * Closes the screen and plays the backin/backout transition.
	 */
	public void back(View v){
		this.finish();
		overridePendingTransition(R.anim.backin, R.anim.backout);
	}
	
	/**
	 * Camera output file; set when the take-photo option is chosen, kept across recreation through
	 * onSaveInstanceState and onCreate, and read when request 1211 returns.
	 */
	File tempFile;

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (tempFile != null) {
			outState.putString("tempFile", tempFile.getAbsolutePath());
		}
	}

	/**
	 * Selected image paths, one map per image under the key image, in the order added; the grid,
	 * the nine-image limit and the upload payload all read this list.
	 */
	private List<Map<String, String>> data_img = new ArrayList<>();

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 100 is the gallery picker. Returned paths are appended in the order given.
		if (requestCode == 100) {
			if (resultCode == Activity.RESULT_OK) {
				// A null files list leaves data_img unchanged; this branch does not cap the count,
				// the only limit being the leftnum value passed when the picker was started.
				if (data.getExtras().getStringArrayList("files") != null) {
					ArrayList<String> listfiletemp = data.getExtras()
							.getStringArrayList("files");
					for (int i = 0; i < listfiletemp.size(); i++) {
						Map<String, String> map = new HashMap<String, String>();
						map.put("image", listfiletemp.get(i));
						data_img.add(map);
					}
					adapter.notifyDataSetChanged();
				}
			}
		} else if (requestCode == 1211) {
			// Camera result: the photo was written to tempFile, so its path is appended; a
			// cancelled capture adds nothing.
			if (resultCode == Activity.RESULT_OK) {
				Map<String, String> map = new HashMap<String, String>();
				map.put("image", tempFile.getAbsolutePath());
				data_img.add(map);
				adapter.notifyDataSetChanged();
			}
		} else if (requestCode == deleteimgrequest) {
			// Only result code 2899 deletes, removing the entry at nowposition; any other result
			// keeps the list as it is.
			if (resultCode == 2899) {
				data_img.remove(nowposition);
				adapter.notifyDataSetChanged();
			}
		}

	}
	
	/**
	 * Draws data_img as square thumbnails plus one add tile, reading the list directly so it
	 * reflects the latest state after notifyDataSetChanged.
	 */
	class Adapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public Adapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			// One cell per image plus the add tile, capped at nine: 3 images give 4 cells, 8 give
			// 9, and 9 give 9 with no add tile.
			int count = data_img.size() + 1;
			if (count > 9) {
				count = 9;
			}
			return count;
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			ViewHolder holder;
			if (view == null) {
				holder = new ViewHolder();
				view = mInflater.inflate(
						R.layout.adapter_boss3, null);
				holder.img = (ImageView) view.findViewById(R.id.adapter_boss3_img);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			// Each cell is made square, a third of the grid width minus the pixel size of 10 dp,
			// so three fit per row.
			android.view.ViewGroup.LayoutParams lp = holder.img
					.getLayoutParams();
			lp.width = addbt_gridview.getWidth()/3 - screenUtil.dip2px(addBTActivity.this, 10);
			lp.height = lp.width;
			holder.img.setLayoutParams(lp);

			// Below nine images the cell at index data_img.size() is the add tile; at nine every
			// cell is an image, matching getCount.
			if (data_img.size() < 9) {
				if (position == data_img.size()) {
					holder.img.setImageDrawable(getResources().getDrawable(R.drawable.add));
					holder.img.setOnClickListener(addListener);
					// The tag stores the position so addListener can check that the tapped tile is
					// still the last one.
					holder.img.setTag(position);
				} else {
					try {

						// Each image is decoded again on every getView call at 200 by 200 through
						// screenUtil.getPathBitmap; if the file cannot be opened, the error is
						// logged and the cell keeps the image, tag and listener it already had.
						Uri uri = Uri.fromFile(new File(data_img.get(position)
								.get("image")));
						// load the file as a 200x200 bitmap
						Bitmap bitmap = screenUtil.getPathBitmap(uri, 200,
								200, addBTActivity.this);
						holder.img.setImageBitmap(bitmap);
						holder.img.setTag(position);
						holder.img.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								// The position is read from the tag and saved in nowposition so
								// the delete result knows which entry to remove.
								int p = (Integer) v.getTag();
								nowposition = p;
								Intent intent = new Intent(addBTActivity.this,
										ShowimgdetailActivity.class);
								intent.putExtra("image", data_img.get(p).get(
										"image"));
								startActivityForResult(intent,
										deleteimgrequest);
							}
						});
					} catch (FileNotFoundException e) {
						e.printStackTrace();
						Log.e("FileNotFoundException", e.toString());
					}
				}
			} else {
				// Same thumbnail binding as above for the nine-image case, where every position 0
				// to 8 is a valid index into data_img.
				try {
					Uri uri = Uri.fromFile(new File(data_img.get(position).get(
							"image")));
					// load the file as a 200x200 bitmap
					Bitmap bitmap = screenUtil.getPathBitmap(uri, 200, 200,addBTActivity.this);
					holder.img.setImageBitmap(bitmap);
					holder.img.setTag(position);
					holder.img.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							int p = (Integer) v.getTag();
							nowposition = p;
							Intent intent = new Intent(addBTActivity.this,
									ShowimgdetailActivity.class);
							intent.putExtra("image", data_img.get(p)
									.get("image"));
							startActivityForResult(intent, deleteimgrequest);
						}
					});
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					Log.e("FileNotFoundException", e.toString());
				}
			}
			return view;
		}

		private final class ViewHolder {
			public ImageView img;
		}

		addListener addListener = new addListener();

		/**
		 * Shared click handler for the add tile.
		 */
		class addListener implements OnClickListener {

			@Override
			public void onClick(View v) {

				// Acts only if the stored position still equals the image count, so the tile is
				// still the add tile. It then hides the keyboard of addbt_edit1, opens the popup
				// at the bottom of addbt_main and dims the window to 0.7 alpha; each popup option
				// sets it back to 1.
				if ((Integer) v.getTag() == data_img.size()) {
					InputMethodManager imm = (InputMethodManager)
				     getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(addbt_edit1.getWindowToken(), 0); 
					pop_photo.showAtLocation(addbt_main, Gravity.BOTTOM, 0,
							0);
					pop_photo.update();
					screenUtil.backgroundAlpha(addBTActivity.this, (float) 0.7);
					
				}
			}

		}
	}
	
	/**
	 * Sends the bossActivity-mode form to the Leader applybangtuoapi endpoint; no image field is
	 * posted, and the grid is hidden in this mode.
	 */
	private void get_applybangtuoapi() {
		// 请求成为帮托
		final StringBuilder sb_images = new StringBuilder();

		//targetapi 地址目标 okhttpclient 
		 String url =  ((BtApplication)this.getApplication().getApplicationContext()).URL+"/home/Leader/applybangtuoapi";
		OkHttpClient client  = ((BtApplication) this.getApplication()
				.getApplicationContext()).getclient();

		// type: big 为 1，其余为 0
		String type = "0";
		// type is read without null checks, so the launching intent must carry it; any value other
		// than big sends 0.
		if (getIntent().getExtras().getString("type").equals("big")) {
			type = "1";
		} else if (getIntent().getExtras().getString("type").equals("small")) {
			type = "0";
		}

		// title is still posted here, taken from the hidden field that this mode does not
		// validate.
		RequestBody requestBody = new FormEncodingBuilder()
				.add("title", add_bt_problem_title.getText().toString())
				.add("content", addbt_edit1.getText().toString())
				.add("intro", addbt_edit2.getText().toString())
				.add("bangzhuid",
						getIntent().getExtras().getString("bangzhuid"))
				.add("type", type).build();
		 Request request = new Request.Builder().url(url).post(requestBody).build();
			// enqueue returns immediately; the progress bar stays visible until one of the two
			// callbacks hides it.
			client.newCall(request).enqueue(new Callback() {
				String user_id;
				String user_nickname;
				String user_image;
				String bangzhu_small_tag;
				String bangzhu_small_position;
				String isfavor;
				int codestate;
				String state = "";
				String msg ;

				/**
				 ** 异步方法需要用 runOnUiThread
				 */
				@Override
				public void onFailure(Request request, IOException e) {
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							// A transport failure hides the progress bar and shows a generic
							// network alert, leaving the form filled so it can be sent again.
							add_bt_pro.setVisibility(View.GONE);
							screenUtil screenUtil = new screenUtil();
							screenUtil
									.showAlert("网络不给力", true, addBTActivity.this);

						}
					});
				}

				@Override
				public void onResponse(Response response) throws IOException {
					// 提取响应的数据
					try {
						Log.e("response", response.toString());
						JSONObject js = new JSONObject(response.body()
								.string());
						Log.e("js", js.toString());
						// A state of 00000 counts as success; for any other state the server's msg
						// is shown. If the body is not JSON or lacks state or msg, the
						// JSONException leaves state empty or non-success and msg becomes the
						// generic network message.
						state = js.getString("state");
						if (!state.equals("00000")) {
							msg = js.getString("msg");
						}
					} catch (JSONException e1) {
						e1.printStackTrace();
						msg = "网络不给力";
					}

					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							add_bt_pro.setVisibility(View.GONE);
							// On success an alert is shown and this activity finishes.
							if (state.equals("00000")) {
								screenUtil.showAlert("发表成功", true,
										addBTActivity.this);

								finish();
							} else {
								screenUtil screenUtil = new screenUtil();
								screenUtil
										.showAlert(msg, true, addBTActivity.this);
							}

						}
					});
				}
			});

	

	}

	/**
	 * Sends the help request with all selected images to the User requesthelpapi endpoint.
	 */
	private void get_requesthelpapi() {
		// 发布求助
		final StringBuilder sb_images = new StringBuilder();

		// 图片转成 Base64，用全角分号连接
		for (int i = 0; i < data_img.size(); i++) {
			
			try {
				// Each image is decoded at 200 by 200 and Base64-encoded on the calling thread
				// before the request is built, so this work grows with the image count. A file
				// that cannot be opened adds nothing, but its separator is still written, e.g.
				// three images with the middle one missing give A；；C.
				sb_images.append(screenUtil.bitmapToBase64(screenUtil.getPathBitmap(
						Uri.fromFile(new File(data_img.get(i).get("image"))), 200,200, addBTActivity.this)));
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}

			if (i < data_img.size() - 1) {
				sb_images.append("；");
			}
		}

		//targetapi 地址目标 okhttpclient 
		 String url =  ((BtApplication)this.getApplication().getApplicationContext()).URL+"/home/User/requesthelpapi";
		OkHttpClient client  = ((BtApplication) this.getApplication()
				.getApplicationContext()).getclient();
      
		// The joined image string goes in the image field; with no images it is empty.
		RequestBody requestBody = new FormEncodingBuilder()
        .add("title", add_bt_problem_title.getText().toString())
        .add("image", sb_images.toString())
        .add("content", addbt_edit1.getText().toString())
        .add("intro", addbt_edit2.getText().toString()).build();
		 Request request = new Request.Builder().url(url).post(requestBody).build();
			// Reply handling matches get_applybangtuoapi: 00000 finishes the screen, anything else
			// alerts with msg or the generic message.
			client.newCall(request).enqueue(new Callback() {
				String user_id;
				String user_nickname;
				String user_image;
				String bangzhu_small_tag;
				String bangzhu_small_position;
				String isfavor;
				int codestate;
				String state = "";
				String msg ;

				/**
				 ** 异步方法需要用 runOnUiThread
				 */
				@Override
				public void onFailure(Request request, IOException e) {
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							add_bt_pro.setVisibility(View.GONE);
							screenUtil screenUtil = new screenUtil();
							screenUtil
									.showAlert("网络不给力", true, addBTActivity.this);

						}
					});
				}

				@Override
				public void onResponse(Response response) throws IOException {
					// 提取响应的数据
					try {
						Log.e("response", response.toString());
						JSONObject js = new JSONObject(response.body()
								.string());
						Log.e("js", js.toString());
						state = js.getString("state");
						if (!state.equals("00000")) {
							msg = js.getString("msg");
						}
					} catch (JSONException e1) {
						e1.printStackTrace();
						msg = "网络不给力";
					}

					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							add_bt_pro.setVisibility(View.GONE);
							if (state.equals("00000")) {
								screenUtil.showAlert("发表成功", true,
										addBTActivity.this);

								finish();
							} else {
								screenUtil screenUtil = new screenUtil();
								screenUtil
										.showAlert(msg, true, addBTActivity.this);
							}

						}
					});
				}
			});

	

	}
	
	/**
	 * Builds a camera file name from the current time to the second: IMG_, an eight-digit date, an
	 * underscore, a six-digit time, then .jpg.
	 */
	private String getPhotoFileName() {
		Date date = new Date(System.currentTimeMillis());
		SimpleDateFormat dateFormat = new SimpleDateFormat("'IMG'_yyyyMMdd_HHmmss");
		return dateFormat.format(date) + ".jpg";
	}
	
	
	// ----------------------------------------------------
	// pop_photo

	private PopupWindow pop_photo;
	private TextView pop_revirse_touxiang_takephoto_text;
	private TextView pop_revirse_touxiang_selectphoto_text;
	private TextView pop_revirse_touxiang_cancle_text;

	/**
	 * Builds the photo-source popup once from onCreate; addListener shows it, and every option
	 * dismisses it and resets the background alpha to 1.
	 */
	private void initpop_photo() {
		View popView = View.inflate(this, R.layout.pop_revirse_touxiang, null);

		pop_photo = new PopupWindow(popView);
		pop_photo.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		pop_photo.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// Lets the popup take focus while it is shown.
		pop_photo.setFocusable(true);

		pop_revirse_touxiang_takephoto_text = (TextView) popView
				.findViewById(R.id.pop_revirse_touxiang_takephoto_text);
		pop_revirse_touxiang_selectphoto_text = (TextView) popView
				.findViewById(R.id.pop_revirse_touxiang_selectphoto_text);
		pop_revirse_touxiang_cancle_text = (TextView) popView
				.findViewById(R.id.pop_revirse_touxiang_cancle_text);

		pop_revirse_touxiang_cancle_text.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						screenUtil.backgroundAlpha(addBTActivity.this, (float) 1);
						pop_photo.dismiss();
					}

				});
		
		pop_revirse_touxiang_takephoto_text.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// The target file is chosen and stored before the camera starts, so
						// onActivityResult and a saved instance state can find it; it sits in the
						// root of external storage.
						tempFile = new File(Environment
								.getExternalStorageDirectory(),
								getPhotoFileName());

						try {
							Intent cameraintent = new Intent(
									MediaStore.ACTION_IMAGE_CAPTURE);
							cameraintent.putExtra(MediaStore.EXTRA_OUTPUT,
									Uri.fromFile(tempFile));

							// If starting the camera throws, the error is only printed and the
							// popup still closes.
							startActivityForResult(cameraintent, 1211);
						} catch (Exception e) {
							e.printStackTrace();
						}

						screenUtil.backgroundAlpha(addBTActivity.this, (float) 1);
						pop_photo.dismiss();
					}

				});

		pop_revirse_touxiang_selectphoto_text
				.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						try {
							// Stops at nine images with an alert; otherwise the picker gets
							// leftnum as the remaining room, e.g. 6 images leave 3.
							if(data_img.size()>=9){
							screenUtil.showAlert("最多上传9张照片",
									true, addBTActivity.this);
								return;
							}
							Intent i = new Intent(addBTActivity.this, ImgFileListActivity.class);
							i.putExtra("leftnum", 9-data_img.size());
							startActivityForResult(i , 100);
							overridePendingTransition(R.anim.zoomin,
									R.anim.zoomout);
						} catch (ActivityNotFoundException e) {
							e.printStackTrace();
						}

						screenUtil.backgroundAlpha(addBTActivity.this, (float) 1);
						pop_photo.dismiss();
					}

				});

	}
	// --------------------------------------------

	@Override
	protected void onStart() {
		// Stores this activity in BtApplication's static nowcontext before the framework's onStart
		// runs.
		BtApplication.nowcontext = addBTActivity.this;
		super.onStart();
	}
	
}
