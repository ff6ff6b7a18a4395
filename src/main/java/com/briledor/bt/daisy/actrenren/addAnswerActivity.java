/*
 * Lets the user write a text answer, attach up to nine photos and post it to one of three server
 * endpoints, chosen by the "from" extra. The chosen image paths live in data_img, which the grid
 * adapter shows as thumbnails followed by a trailing add tile. Gallery picks, camera shots and
 * deletions from the detail screen all come back through onActivityResult, which changes that list
 * and then refreshes the adapter. Pressing complete shows the progress bar, which also serves as a
 * busy flag, and the OkHttp callbacks hide it again on the UI thread.
 */
package com.briledor.bt.daisy.actrenren;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.briledor.bt.daisy.BtApplication;
import com.briledor.bt.daisy.R;
import com.briledor.bt.daisy.album.ImgFileListActivity;
import com.briledor.bt.daisy.smalltools.ShowimgdetailActivity;
import com.briledor.bt.daisy.util.screenUtil;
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

public class addAnswerActivity extends Activity {
	private EditText add_answer_edit;
	private GridView addanswer_gridview;
	private TextView add_answer_complete;
	private ProgressBar add_answer_pro;
	private TextView pop_revirse_touxiang_takephoto_text;
	private TextView pop_revirse_touxiang_selectphoto_text;
	private TextView pop_revirse_touxiang_cancle_text;
	private PopupWindow pop_photo;
	/**
	 * Set by the camera entry just before the capture intent starts and read back when result 1211
	 * arrives, so it must not be replaced in between.
	 */
	File tempFile;
	/**
	 * Request code for the image detail screen; a result code of 2899 from that screen removes the
	 * image at nowposition.
	 */
	private int deleteimgrequest = 2213;
	/**
	 * Index of the thumbnail last opened in the detail screen, written by its click listener and
	 * read when the deletion result returns.
	 */
	private int nowposition;
	private screenUtil screenUtil = new screenUtil();
	/**
	 * Reply id from the launching intent, sent only by get_bangzhureplyapi as replyid.
	 */
	private String id;
	private Adapter adapter;
	/**
	 * Chooses the endpoint on submit: "tohelp" goes to tohelpapi, an empty value goes to
	 * bangzhureply (empty is also the default when the extra is absent), and any other value goes
	 * to rehelpapi.
	 */
	private String from = "";
	private RelativeLayout add_answer_main;
	/**
	 * One map per attached image, each holding a file path under the key "image"; list order is
	 * grid order, and the gallery launchers refuse to add more once it holds nine.
	 */
	private List<Map<String, String>> data_img = new ArrayList<Map<String, String>>();
	addListener addListener = new addListener();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_answer);
		add_answer_edit = (EditText) findViewById(R.id.add_answer_edit);
		addanswer_gridview = (GridView) findViewById(R.id.addanswer_gridview);
		add_answer_pro = (ProgressBar) findViewById(R.id.add_answer_pro);
		add_answer_complete = (TextView) findViewById(R.id.add_answer_complete);
		// getExtras() returns null for an intent with no extras, so the launching intent has to
		// carry at least one.
		from = getIntent().getExtras().getString("from", "");
		id = getIntent().getExtras().getString("id", "");
		adapter = new Adapter(this);
		addanswer_gridview.setAdapter(adapter);
		add_answer_main = (RelativeLayout) findViewById(R.id.addanswer_main);
		add_answer_complete.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// An answer still on its way is not sent a second time.
				if (add_answer_pro.getVisibility() == View.VISIBLE) {
					return;
				}
				if (add_answer_edit.getText().toString() == null
						| add_answer_edit.getText().toString().equals("")) {
					screenUtil.showAlert("未填写内容", true, addAnswerActivity.this);
				} else {
					// Showing the bar before the request starts is what makes the check above
					// reject later taps until a callback hides it.
					add_answer_pro.setVisibility(View.VISIBLE);
					if (from.equals("tohelp")) {
						get_tohelpapi();
					} else {
						if (from.equals("")) {
							get_bangzhureplyapi();
						} else {
							get_rehelpapi();
						}

					}
				}

			}
		});
	}

	/**
	 * overridePendingTransition is called right after finish so that the backin/backout pair
	 * animates this exit.
	 */
	public void back(View v) {
		this.finish();
		overridePendingTransition(R.anim.backin, R.anim.backout);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 100:
			if (resultCode == Activity.RESULT_OK) {
				// The gallery screen returns the chosen paths as the "files" list, and each one is
				// appended after the existing images; with 2 attached and 3 chosen, the grid then
				// shows 5 thumbnails and the add tile at index 5.
				if (data.getExtras().getStringArrayList("files") != null) {
					ArrayList<String> listfiletemp = data.getExtras()
							.getStringArrayList("files");
					for (int i = 0; i < listfiletemp.size(); i++) {
						HashMap<String, String> map = new HashMap<String, String>();
						map.put("image", listfiletemp.get(i));
						data_img.add(map);
					}
					adapter.notifyDataSetChanged();
				}
			}
			break;
		case 1211:
			// The photo is read from tempFile, which the camera button set before starting the
			// capture.
			if (resultCode == Activity.RESULT_OK) {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("image", tempFile.getAbsolutePath());
				data_img.add(map);
				adapter.notifyDataSetChanged();
			}
			break;
		default:
			// 图片详情页返回 2899 表示删除该图片
			if (requestCode == deleteimgrequest) {
				if (resultCode == 2899) {
					// nowposition still holds the index recorded when the tile was opened, so the
					// list must not change between opening the detail screen and this result.
					data_img.remove(nowposition);
					adapter.notifyDataSetChanged();
				}
			}
			break;
		}
	}

	/**
	 * Encodes each attached image and joins the encodings with the full-width "；", with no
	 * separator after the last, so three images give A；B；C. If a file cannot be opened, its
	 * encoding is skipped but the separator is still added, which leaves an empty entry.
	 */
	private void get_tohelpapi() {
		StringBuilder sb_images = new StringBuilder();
		for (int i = 0; i < data_img.size(); i++) {
			try {
				sb_images.append(screenUtil.bitmapToBase64(screenUtil
						.getPathBitmap(Uri.fromFile(new File(data_img.get(i)
								.get("image"))), 200, 200, this)));
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			if (i < data_img.size() - 1) {
				sb_images.append("；");
			}
		}
		// The client and base URL both come from BtApplication, so all three posting methods use
		// the same client.
		OkHttpClient c = ((BtApplication) getApplication()
				.getApplicationContext()).getclient();
		String url = ((BtApplication) getApplication().getApplicationContext()).URL
				+ "/home/User/tohelpapi";
		RequestBody body = new FormEncodingBuilder()
				.add("requestid",
						getIntent().getExtras().getString("requestid"))
				.add("image", sb_images.toString())
				.add("content", add_answer_edit.getText().toString()).build();
		Request request = new Request.Builder().url(url).post(body).build();
		// enqueue runs the call off the main thread, and the callbacks run there too, which is why
		// each one hands its view work to runOnUiThread.
		c.newCall(request).enqueue(new Callback() {
			// state starts empty so that, if parsing fails before it is read, the UI step takes
			// the error branch instead of meeting null.
			String state = "";
			String msg;
			String user_id;
			String user_nickname;
			String user_image;
			int codestate;
			String isfavor;
			String bangzhu_small_tag;
			String bangzhu_small_position;

			@Override
			public void onFailure(Request failedRequest, IOException e) {
				runOnUiThread(new Runnable() {
					public void run() {
						add_answer_pro.setVisibility(View.GONE);
						new screenUtil().showAlert("网络不给力", true,
								addAnswerActivity.this);
					}
				});
			}

			@Override
			public void onResponse(Response reponse) throws IOException {
				try {
					Log.e("response", reponse.toString());
					JSONObject js = new JSONObject(reponse.body().string());
					Log.e("js", js.toString());
					state = js.getString("state");
					// msg is read only for a state other than "00000"; on success it stays unset
					// and is never shown.
					if (!state.equals("00000")) {
						msg = js.getString("msg");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				runOnUiThread(new Runnable() {
					public void run() {
						add_answer_pro.setVisibility(View.GONE);
						// Only state "00000" counts as success and closes the screen; any other
						// state shows the server's msg and keeps the text and images for another
						// try.
						if (state.equals("00000")) {
							screenUtil.showAlert("发表成功", true,
									addAnswerActivity.this);
							finish();
						} else {
							new screenUtil().showAlert(msg, true,
									addAnswerActivity.this);
						}
					}
				});
			}
		});
	}

	/**
	 * Same as get_tohelpapi but posts to rehelpapi.
	 */
	private void get_rehelpapi() {
		StringBuilder sb_images = new StringBuilder();
		for (int i = 0; i < data_img.size(); i++) {
			try {
				sb_images.append(screenUtil.bitmapToBase64(screenUtil
						.getPathBitmap(Uri.fromFile(new File(data_img.get(i)
								.get("image"))), 200, 200, this)));
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			if (i < data_img.size() - 1) {
				sb_images.append("；");
			}
		}
		OkHttpClient c = ((BtApplication) getApplication()
				.getApplicationContext()).getclient();
		// Differs from get_tohelpapi only in this path; the form fields, image joining and result
		// handling are the same.
		String url = ((BtApplication) getApplication().getApplicationContext()).URL
				+ "/home/User/rehelpapi";
		RequestBody body = new FormEncodingBuilder()
				.add("requestid",
						getIntent().getExtras().getString("requestid"))
				.add("image", sb_images.toString())
				.add("content", add_answer_edit.getText().toString()).build();
		Request request = new Request.Builder().url(url).post(body).build();
		c.newCall(request).enqueue(new Callback() {
			String state = "";
			String msg;
			String user_id;
			String user_nickname;
			String user_image;
			int codestate;
			String isfavor;
			String bangzhu_small_tag;
			String bangzhu_small_position;

			@Override
			public void onFailure(Request failedRequest, IOException e) {
				runOnUiThread(new Runnable() {
					public void run() {
						add_answer_pro.setVisibility(View.GONE);
						new screenUtil().showAlert("网络不给力", true,
								addAnswerActivity.this);
					}
				});
			}

			@Override
			public void onResponse(Response reponse) throws IOException {
				try {
					Log.e("response", reponse.toString());
					JSONObject js = new JSONObject(reponse.body().string());
					Log.e("js", js.toString());
					state = js.getString("state");
					if (!state.equals("00000")) {
						msg = js.getString("msg");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				runOnUiThread(new Runnable() {
					public void run() {
						add_answer_pro.setVisibility(View.GONE);
						if (state.equals("00000")) {
							screenUtil.showAlert("发表成功", true,
									addAnswerActivity.this);
							finish();
						} else {
							new screenUtil().showAlert(msg, true,
									addAnswerActivity.this);
						}
					}
				});
			}
		});
	}

	// 根据当前时间生成照片文件名
	@SuppressLint("SimpleDateFormat")
	private String getPhotoFileName() {
		// The quoted IMG is literal text followed by the date and the time to the second, so two
		// shots taken within one second get the same name.
		Date date = new Date(System.currentTimeMillis());
		SimpleDateFormat dateFormat = new SimpleDateFormat(
				"'IMG'_yyyyMMdd_HHmmss");
		return dateFormat.format(date) + ".jpg";
	}

	/**
	 * Each tile's tag holds its position, and the click handlers read it back to tell the add tile
	 * (tag equal to data_img.size()) from an image tile.
	 */
	class Adapter extends BaseAdapter {
		private LayoutInflater mInflater;
		/**
		 * This is the adapter's own addListener, which shadows the activity's class of the same
		 * name, so the add tile opens the gallery directly instead of the photo popup.
		 */
		addListener addListener = new addListener();

		public Adapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}
		class addListener implements OnClickListener {
			@Override
			public void onClick(View v) {
				// Only the trailing add tile passes this check; leftnum tells the gallery how many
				// more images it may return, for example 4 when 5 are already attached.
				if ((Integer) v.getTag() == data_img.size()) {
					if (data_img.size() >= 9) {
						screenUtil.showAlert("最多上传9张照片", true,
								addAnswerActivity.this);
					} else {
						Intent i = new Intent(addAnswerActivity.this,
								ImgFileListActivity.class);
						i.putExtra("leftnum", 9 - data_img.size());
						startActivityForResult(i, 100);
						overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
					}
				}
			}
		}

		// 最后一格为添加按钮
		@Override
		public int getCount() {
			return data_img.size() + 1;
		}

		@Override
		public Object getItem(int position) {
			// Neither the item nor its id is used; clicks are handled on the image views through
			// their tags.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder;
			// A new row is inflated only when there is no view to reuse; a recycled view brings
			// its ViewHolder back through getTag.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.adapter_boss3, null);
				holder.img = (ImageView) convertView
						.findViewById(R.id.adapter_boss3_img);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			LayoutParams lp = holder.img.getLayoutParams();
			// Tiles are square and a third of the grid width less the value dip2px gives for 10;
			// with a 720-pixel grid and a value of 20, each tile is 220 by 220.
			lp.width = addanswer_gridview.getWidth() / 3
					- screenUtil.dip2px(addAnswerActivity.this, 10);
			lp.height = lp.width;
			holder.img.setLayoutParams(lp);
			if (position == data_img.size()) {
				holder.img.setImageDrawable(getResources().getDrawable(
						R.drawable.add));
				holder.img.setOnClickListener(addListener);
				holder.img.setTag(position);
			} else {
				try {
					// Uses the same 200, 200 arguments as the upload encoding.
					Bitmap bitmap = screenUtil
							.getPathBitmap(Uri.fromFile(new File(data_img.get(
									position).get("image"))), 200, 200,
									addAnswerActivity.this);
					holder.img.setImageBitmap(bitmap);
					holder.img.setTag(position);
					// The listener reads the tag instead of capturing position, so a recycled view
					// reports the index it was last bound to.
					holder.img.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							int p = (Integer) v.getTag();
							nowposition = p;
							Intent intent = new Intent(addAnswerActivity.this,
									ShowimgdetailActivity.class);
							intent.putExtra("image",
									data_img.get(p).get("image"));
							startActivityForResult(intent, deleteimgrequest);
						}
					});
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					Log.e("FileNotFoundException", e.toString());
				}
			}
			// The add tile is hidden once 9 images are chosen (it then stands at position 9).
			holder.img.setVisibility(position == 9 ? View.GONE : View.VISIBLE);
			return convertView;
		}

		private final class ViewHolder {
			public ImageView img;
		}
	}

	// 拍照/选图弹窗
	private void initpop_photo() {
		// Builds the bottom sheet with take-photo, choose-photo and cancel entries. It must run
		// before the activity's addListener calls showAtLocation on pop_photo. Cancel restores
		// full background alpha before dismissing, undoing the 0.7 dimming applied when the sheet
		// was shown.
		View vvv = View.inflate(this, R.layout.pop_revirse_touxiang, null);
		pop_photo = new PopupWindow(vvv);
		pop_photo.setWidth(LinearLayout.LayoutParams.MATCH_PARENT);
		pop_photo.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
		// A focusable popup takes touch and key events, such as back, while it is open.
		pop_photo.setFocusable(true);
		pop_revirse_touxiang_takephoto_text = (TextView) vvv
				.findViewById(R.id.pop_revirse_touxiang_takephoto_text);
		pop_revirse_touxiang_selectphoto_text = (TextView) vvv
				.findViewById(R.id.pop_revirse_touxiang_selectphoto_text);
		pop_revirse_touxiang_cancle_text = (TextView) vvv
				.findViewById(R.id.pop_revirse_touxiang_cancle_text);
		pop_revirse_touxiang_cancle_text
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						screenUtil.backgroundAlpha(addAnswerActivity.this,
								1f);
						pop_photo.dismiss();
					}
				});
		pop_revirse_touxiang_takephoto_text
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// The path is fixed before the camera starts and passed as EXTRA_OUTPUT,
						// so the camera writes the image there and case 1211 reads it back through
						// tempFile.
						tempFile = new File(Environment
								.getExternalStorageDirectory(),
								getPhotoFileName());
						try {
							Intent cameraintent = new Intent(
									MediaStore.ACTION_IMAGE_CAPTURE);
							cameraintent.putExtra(MediaStore.EXTRA_OUTPUT,
									Uri.fromFile(tempFile));
							startActivityForResult(cameraintent, 1211);
						} catch (Exception e) {
							e.printStackTrace();
						}
						screenUtil.backgroundAlpha(addAnswerActivity.this,
								1f);
						pop_photo.dismiss();
					}
				});
		pop_revirse_touxiang_selectphoto_text
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							if (data_img.size() >= 9) {
								screenUtil.showAlert("最多上传9张照片", true,
										addAnswerActivity.this);
								return;
							} else {
								Intent i = new Intent(addAnswerActivity.this,
										ImgFileListActivity.class);
								// Uses the same nine-image limit as the adapter's add tile, so
								// both ways into the gallery ask for at most the remaining count.
								i.putExtra("leftnum", 9 - data_img.size());
								startActivityForResult(i, 100);
								overridePendingTransition(R.anim.zoomin,
										R.anim.zoomout);
							}
						} catch (ActivityNotFoundException e) {
							e.printStackTrace();
						}
						screenUtil.backgroundAlpha(addAnswerActivity.this,
								1f);
						pop_photo.dismiss();
					}
				});
	}

	/**
	 * Records this activity as the application's nowcontext each time it becomes visible, before
	 * the framework's own onStart runs.
	 */
	@Override
	protected void onStart() {
		((BtApplication) getApplicationContext()).nowcontext = this;
		super.onStart();
	}

	/**
	 * Posts only the text, as recontent, with the reply id from the intent; attached images are
	 * not sent. On success it sets RESULT_OK before finishing, so the caller's onActivityResult
	 * can tell that a reply was posted.
	 */
	private void get_bangzhureplyapi() {
		StringBuilder sb_images = new StringBuilder();
		OkHttpClient c = ((BtApplication) getApplication()
				.getApplicationContext()).getclient();
		String url = ((BtApplication) getApplication().getApplicationContext()).URL
				+ "/home/leader/bangzhureply";
		RequestBody body = new FormEncodingBuilder().add("replyid", id)
				.add("recontent", add_answer_edit.getText().toString()).build();
		Request request = new Request.Builder().url(url).post(body).build();
		c.newCall(request).enqueue(new Callback() {
			String state = "";
			String msg;
			String user_id;
			String user_nickname;
			String user_image;
			int codestate;
			String isfavor;
			String bangzhu_small_tag;
			String bangzhu_small_position;

			@Override
			public void onFailure(Request failedRequest, IOException e) {
				runOnUiThread(new Runnable() {
					public void run() {
						add_answer_pro.setVisibility(View.GONE);
						new screenUtil().showAlert("网络不给力", true,
								addAnswerActivity.this);
					}
				});
			}

			@Override
			public void onResponse(Response reponse) throws IOException {
				try {
					Log.e("response", reponse.toString());
					JSONObject js = new JSONObject(reponse.body().string());
					Log.e("js", js.toString());
					state = js.getString("state");
					if (!state.equals("00000")) {
						msg = js.getString("msg");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				runOnUiThread(new Runnable() {
					public void run() {
						add_answer_pro.setVisibility(View.GONE);
						if (state.equals("00000")) {
							screenUtil.showAlert("回复成功", true,
									addAnswerActivity.this);
							// The result must be set before finish for the caller to receive
							// RESULT_OK rather than the default cancelled result.
							setResult(RESULT_OK);
							finish();
						} else {
							new screenUtil().showAlert(msg, true,
									addAnswerActivity.this);
						}
					}
				});
			}
		});
	}
	/**
	 * Hides the soft keyboard, shows the photo sheet at the bottom and dims the window to 0.7, but
	 * only for the tile whose tag equals data_img.size(). pop_photo must already exist, so
	 * initpop_photo has to run first.
	 */
	class addListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			if ((Integer) v.getTag() == data_img.size()) {
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(add_answer_main.getWindowToken(), 0);
				pop_photo.showAtLocation(add_answer_main, Gravity.BOTTOM, 0, 0);
				pop_photo.update();
				screenUtil.backgroundAlpha(addAnswerActivity.this, 0.7f);
			}
		}
	}
}
