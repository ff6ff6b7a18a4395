/*
 * Shows the current user's profile and lets them change it. onResume fetches the profile from the
 * server and fills the name, gender, address, hangye, position, phone and email rows. Each row's
 * click either opens an editing screen or starts a request sent here through the application's
 * shared OkHttpClient. Those callbacks run off the UI thread, so every view change is posted back
 * with runOnUiThread. A new avatar goes from the photo popup to the camera or gallery, then to a
 * square crop, then to a Base64 upload. Both popups dim the window to 0.7 alpha when shown, and it
 * goes back to 1 when their work ends.
 */
package com.briledor.bt.daisy.actme;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.briledor.bt.daisy.BtApplication;
import com.briledor.bt.daisy.MainActivity;
import com.briledor.bt.daisy.R;
import com.briledor.bt.daisy.cache.cache_oneimg;
import com.briledor.bt.daisy.util.screenUtil;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class editInfoActivity extends Activity{
	private ProgressBar editinfo_progress;
	private RelativeLayout edit_info_touxiang_lay,edit_info_name_lay,edit_info_sex_lay,
		edit_info_adress_lay,edit_info_phone_lay,edit_info_email_lay,edit_info_password_lay,
		edit_info_position_lay,edit_info_hangye_lay,editinfo_lay;
	private LinearLayout edit_info_sex_girl_lay,edit_info_sex_boy_lay;
	private ImageView edit_info_touxiang,edit_info_sex_girl_img,edit_info_sex_boy_img;
	private TextView edit_info_name,edit_info_address,edit_info_hangye,edit_info_position,
		edit_info_phone,edit_info_email;
	private Button logout_button;
	/**
	 * This one instance dims and restores the window through backgroundAlpha, while alerts are
	 * shown through fresh screenUtil instances.
	 */
	private screenUtil screenUtil=new screenUtil();
	/**
	 * pop_progress covers the screen while a gender, avatar or logout request runs, and pop_photo
	 * is the bottom menu for camera or gallery. Both are built once in onCreate and reused for
	 * every click.
	 */
	private PopupWindow pop_progress,pop_photo;
	private TextView pop_revirse_touxiang_takephoto_text,pop_revirse_touxiang_selectphoto_text,pop_revirse_touxiang_cancle_text;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_info);
		// The key must match the one written in onSaveInstanceState. When it is absent, tempFile
		// stays null until the camera option sets it.
		if(savedInstanceState!=null&&savedInstanceState.getString("tempFile")!=null)
			tempFile=new File(savedInstanceState.getString("tempFile"));
		edit_info_touxiang=(ImageView) findViewById(R.id.edit_info_touxiang);
		edit_info_name=(TextView) findViewById(R.id.edit_info_name);
		edit_info_address=(TextView) findViewById(R.id.edit_info_address);
		edit_info_phone=(TextView) findViewById(R.id.edit_info_phone);
		edit_info_email=(TextView) findViewById(R.id.edit_info_email);
		logout_button=(Button) findViewById(R.id.logout_button);
		edit_info_touxiang_lay=(RelativeLayout) findViewById(R.id.edit_info_touxiang_lay);
		edit_info_name_lay=(RelativeLayout) findViewById(R.id.edit_info_name_lay);
		edit_info_sex_lay=(RelativeLayout) findViewById(R.id.edit_info_sex_lay);
		edit_info_adress_lay=(RelativeLayout) findViewById(R.id.edit_info_adress_lay);
		edit_info_phone_lay=(RelativeLayout) findViewById(R.id.edit_info_phone_lay);
		edit_info_email_lay=(RelativeLayout) findViewById(R.id.edit_info_email_lay);
		edit_info_password_lay=(RelativeLayout) findViewById(R.id.edit_info_password_lay);
		editinfo_progress=(ProgressBar) findViewById(R.id.editinfo_progress);
		edit_info_sex_girl_lay=(LinearLayout) findViewById(R.id.edit_info_sex_girl_lay);
		edit_info_sex_boy_lay=(LinearLayout) findViewById(R.id.edit_info_sex_boy_lay);
		editinfo_lay=(RelativeLayout) findViewById(R.id.editinfo_lay);
		edit_info_position_lay=(RelativeLayout) findViewById(R.id.edit_info_position_lay);
		edit_info_hangye_lay=(RelativeLayout) findViewById(R.id.edit_info_hangye_lay);
		edit_info_hangye=(TextView) findViewById(R.id.edit_info_hangye);
		edit_info_position=(TextView) findViewById(R.id.edit_info_position);
		edit_info_sex_boy_img=(ImageView) findViewById(R.id.edit_info_sex_boy_img);
		edit_info_sex_girl_img=(ImageView) findViewById(R.id.edit_info_sex_girl_img);
		// One listener serves every row and the logout button and routes by view id. Gender is set
		// through the boy and girl layouts; edit_info_sex_lay itself gets no listener.
		clickListener cl=new clickListener();
		edit_info_touxiang_lay.setOnClickListener(cl);
		edit_info_name_lay.setOnClickListener(cl);
		edit_info_sex_boy_lay.setOnClickListener(cl);
		edit_info_sex_girl_lay.setOnClickListener(cl);
		edit_info_adress_lay.setOnClickListener(cl);
		edit_info_phone_lay.setOnClickListener(cl);
		edit_info_email_lay.setOnClickListener(cl);
		edit_info_password_lay.setOnClickListener(cl);
		logout_button.setOnClickListener(cl);
		edit_info_position_lay.setOnClickListener(cl);
		edit_info_hangye_lay.setOnClickListener(cl);
		
		// The popups must exist before the first click, because the listener shows them without
		// checking for null.
		initpop();
		initpop_photo();
	}
	@Override
	public void onResume(){
		super.onResume();
		// This runs on every resume, including the return from screens opened by the listener, so
		// the rows are refilled from the server each time. The fetch callback hides the spinner on
		// failure and after any reply.
		editinfo_progress.setVisibility(View.VISIBLE);
		get_userdetailapi();
	}
	class clickListener implements OnClickListener{

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			// Docks the photo menu to the bottom of the root layout and dims the background. Each
			// of the menu's three handlers restores full opacity and dismisses it.
			case R.id.edit_info_touxiang_lay:
				pop_photo.showAtLocation(editinfo_lay, Gravity.BOTTOM, 0, 0);
				pop_photo.update();
				screenUtil.backgroundAlpha(editInfoActivity.this,(float)0.7);
				break;
			// The name, hangye, position and email rows all open singlineActivity and differ only
			// in the "from" extra passed to it.
			case R.id.edit_info_name_lay:
				Intent in=new Intent(editInfoActivity.this, singlineActivity.class);
				in.putExtra("from", "name");
				startActivity(in);
				overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
				break;
			// Swaps the icons at once, before the server answers, and then sends "1". The boy case
			// below mirrors this with "0", and onResume's reload uses the same drawable pairing
			// for those values.
			case R.id.edit_info_sex_girl_lay:
				edit_info_sex_boy_img.setImageDrawable(editInfoActivity.this.getResources()
						.getDrawable(R.drawable.circle));
				edit_info_sex_girl_img.setImageDrawable(editInfoActivity.this.getResources()
						.getDrawable(R.drawable.click_circle_gray));
				pop_progress.showAtLocation(editinfo_lay, Gravity.CENTER, 0, 0);
				pop_progress.update();
				screenUtil.backgroundAlpha(editInfoActivity.this,(float)0.7);
				get_updategenderapi("1");
				break;
			case R.id.edit_info_sex_boy_lay:
				edit_info_sex_boy_img.setImageDrawable(editInfoActivity.this.getResources()
						.getDrawable(R.drawable.click_circle_gray));
				edit_info_sex_girl_img.setImageDrawable(editInfoActivity.this.getResources()
						.getDrawable(R.drawable.circle));
				pop_progress.showAtLocation(editinfo_lay, Gravity.CENTER, 0, 0);
				pop_progress.update();
				screenUtil.backgroundAlpha(editInfoActivity.this,(float)0.7);
				get_updategenderapi("0");
				break;
			case R.id.edit_info_adress_lay:
				startActivity(new Intent(editInfoActivity.this, addressModifyActivity.class));
				overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
				break;
			case R.id.edit_info_hangye_lay:
				Intent ih=new Intent(editInfoActivity.this, singlineActivity.class);
				ih.putExtra("from", "hangye");
				startActivity(ih);
				overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
				break;
			case R.id.edit_info_position_lay:
				Intent ip=new Intent(editInfoActivity.this, singlineActivity.class);
				ip.putExtra("from", "position");
				startActivity(ip);
				overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
				break;
			case R.id.edit_info_email_lay:
				Intent ie=new Intent(editInfoActivity.this, singlineActivity.class);
				ie.putExtra("from", "email");
				startActivity(ie);
				overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
				break;
			case R.id.edit_info_password_lay:
				startActivity(new Intent(editInfoActivity.this, modifyPasswordActivity.class));
				overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
				break;
			// The progress popup blocks the screen until the logout reply arrives, and
			// get_outloginapi's callbacks dismiss it on failure or reply.
			case R.id.logout_button:
				pop_progress.showAtLocation(editinfo_lay, Gravity.CENTER, 0, 0);
				pop_progress.update();
				screenUtil.backgroundAlpha(editInfoActivity.this,(float)0.7);
				get_outloginapi();
				break;
			default:
				break;
			}
		}
		
	}
	/**
	 * Posts with no body to userdetailapi, and every shown field comes from the reply's
	 * "userdetail" object. If any key is missing, getString throws JSONException, the whole UI
	 * fill is skipped and the rows keep their previous text.
	 */
	private void get_userdetailapi(){
		OkHttpClient client=((BtApplication)getApplication()
				.getApplicationContext()).getclient();
		String url=((BtApplication)getApplication()
				.getApplicationContext()).URL+"/home/User/userdetailapi";
		Request request=new Request.Builder().url(url).post(null).build();
		client.newCall(request).enqueue(new Callback() {
			int codestate;
			String msg,state;
			String user_id;
			String user_nickname;
			String user_phone;
			String user_image;
			String user_gender;
			String user_province;
			String user_city;
			String user_company;
			String user_position;
			String user_email;
			String user_time;
			String user_isbangzhu;
			@Override
			public void onFailure(Request request, IOException e) {
				// OkHttp calls back on a worker thread, so the alert and the spinner change are
				// posted to the UI thread.
				editInfoActivity.this.runOnUiThread(new Runnable(){
					@Override
					public void run(){
						new screenUtil().showAlert("网络不给力", true, editInfoActivity.this);
						editinfo_progress.setVisibility(View.GONE);
					}
				});
			}
			@Override
			public void onResponse(Response response) throws IOException {
				try {
					JSONObject js=new JSONObject(response.body().string());
					Log.e("js", js.toString());
					user_id=js.getJSONObject("userdetail").getString("user_id");
					user_nickname=js.getJSONObject("userdetail")
							.getString("user_nickname");
					user_phone=js.getJSONObject("userdetail").getString("user_phone");
					user_image=js.getJSONObject("userdetail").getString("user_image");
					user_gender=js.getJSONObject("userdetail").getString("user_gender");
					user_province=js.getJSONObject("userdetail").getString("user_province");
					user_city=js.getJSONObject("userdetail").getString("user_city");
					user_company=js.getJSONObject("userdetail").getString("user_company");
					user_position=js.getJSONObject("userdetail").getString("user_position");
					user_email=js.getJSONObject("userdetail").getString("user_email");
					user_time=js.getJSONObject("userdetail").getString("user_time");
					user_isbangzhu=js.getJSONObject("userdetail").getString("user_isbangzhu");
					// All twelve values are stored in the callback's fields before this post. The
					// runnable therefore runs only after every key parsed.
					editInfoActivity.this.runOnUiThread(new Runnable(){
						@Override
						public void run(){
							// The server's image path is joined to the base URL with a slash, so
							// "a/b.jpg" becomes URL + "/a/b.jpg". That URL is passed to
							// cache_oneimg together with the avatar view.
							new cache_oneimg(edit_info_touxiang, editInfoActivity.this)
							.execute(((BtApplication)getApplicationContext()).URL+"/"+user_image);
							edit_info_name.setText(user_nickname);
							// Only "0" gives the boy pairing, and any other value shows the girl
							// pairing. This matches the "0" and "1" values sent by the click
							// handler.
							if(user_gender.equals("0")){
								edit_info_sex_boy_img.setImageDrawable(editInfoActivity.this.getResources()
										.getDrawable(R.drawable.click_circle_gray));
								edit_info_sex_girl_img.setImageDrawable(editInfoActivity.this.getResources()
										.getDrawable(R.drawable.circle));
							}else{
								edit_info_sex_boy_img.setImageDrawable(editInfoActivity.this.getResources()
										.getDrawable(R.drawable.circle));
								edit_info_sex_girl_img.setImageDrawable(editInfoActivity.this.getResources()
										.getDrawable(R.drawable.click_circle_gray));
							}
							// Province and city are joined with no separator, so "A" and "B"
							// display as "AB".
							edit_info_address.setText(user_province+user_city);
							edit_info_hangye.setText(user_company);
							edit_info_position.setText(user_position);
							edit_info_phone.setText(user_phone);
							edit_info_email.setText(user_email);
						}
					});
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Posted after both a successful parse and a JSONException, so once any reply
				// arrives the spinner is hidden.
				editInfoActivity.this.runOnUiThread(new Runnable(){
					@Override
					public void run(){
						editinfo_progress.setVisibility(View.GONE);
					}
				});	
			}
		});
	}
	/**
	 * Full screen and not focusable, so it works as a blocking overlay. Its only dismiss calls are
	 * in the three request callbacks.
	 */
	private void initpop(){
		View vv=View.inflate(editInfoActivity.this, R.layout.pop_progress, null);
		pop_progress=new PopupWindow(vv);
		pop_progress.setHeight(LayoutParams.MATCH_PARENT);
		pop_progress.setWidth(LayoutParams.MATCH_PARENT);
	}
	/**
	 * Posts with no body to outloginapi. State "00000" counts as success: the local login flag is
	 * cleared, MainActivity is restarted and this screen closes. Any other state shows the
	 * server's msg.
	 */
	private void get_outloginapi(){
		OkHttpClient client=((BtApplication)getApplication()
				.getApplicationContext()).getclient();
		String url=((BtApplication)getApplication()
				.getApplicationContext()).URL+"/home/User/outloginapi";
		Request request=new Request.Builder().url(url).post(null).build();
		client.newCall(request).enqueue(new Callback() {
			int codestate;
			String msg;
			String user_id;
			String user_nickname;
			String user_image;
			String isfavor;
			String bangzhu_small_tag;
			String bangzhu_small_position;
			// state starts empty, so a reply that fails to parse lands in the non-success branch
			// and the equals call has a string to test.
			String state="";
			@Override
			public void onFailure(Request request, IOException e) {
				editInfoActivity.this.runOnUiThread(new Runnable(){
					@Override
					public void run(){
						pop_progress.dismiss();
						screenUtil.backgroundAlpha(editInfoActivity.this,(float)1);
						new screenUtil().showAlert("网络不给力", true, editInfoActivity.this);
					}
				});
			}
			@Override
			public void onResponse(Response response) throws IOException {
				try {
					Log.e("response", response.toString());
					JSONObject js=new JSONObject(response.body().string());
					Log.e("js", js.toString());
					state=js.getString("state");
					// msg is read only for non-success replies, because only the else branch below
					// shows it.
					if(!state.equals("00000")){
						msg=js.getString("msg");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				editInfoActivity.this.runOnUiThread(new Runnable(){
					@Override
					public void run(){
						pop_progress.dismiss();
						screenUtil.backgroundAlpha(editInfoActivity.this,(float)1);
						if(state.equals("00000")){
							// commit writes the "is_login" value synchronously, so it is stored
							// before the activities are switched below.
							SharedPreferences sp=editInfoActivity.this.getSharedPreferences("login", MODE_PRIVATE);
							Editor editor=sp.edit();
							editor.putString("is_login", "no");
							editor.commit();
							JPushInterface.setAlias(editInfoActivity.this, null, null);
							// The running MainActivity is finished through its static instance,
							// and a fresh one is then started with from=welcome.
							MainActivity.instance.finish();
							Intent i=new Intent(editInfoActivity.this, MainActivity.class);
							i.putExtra("from", "welcome");
							editInfoActivity.this.startActivity(i);
							editInfoActivity.this.overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
							editInfoActivity.this.finish();
						}else{
							new screenUtil().showAlert(msg, true, editInfoActivity.this);
						}
					}
				});
			}
		});
	}
	/**
	 * Takes a View so it can act as a click handler. It uses the backin/backout pair, while
	 * opening screens uses zoomin/zoomout.
	 */
	public void back(View v){
		finish();
		overridePendingTransition(R.anim.backin, R.anim.backout);
	}
	/**
	 * Focusable, so the menu receives touches while it is open, and its height wraps its inflated
	 * content.
	 */
	private void initpop_photo(){
		View vvv=View.inflate(this, R.layout.pop_revirse_touxiang, null);
		pop_photo=new PopupWindow(vvv);
		pop_photo.setWidth(LayoutParams.MATCH_PARENT);
		pop_photo.setHeight(LayoutParams.WRAP_CONTENT);
		pop_photo.setFocusable(true);
		pop_revirse_touxiang_takephoto_text=(TextView) vvv
				.findViewById(R.id.pop_revirse_touxiang_takephoto_text);
		pop_revirse_touxiang_selectphoto_text=(TextView) vvv
				.findViewById(R.id.pop_revirse_touxiang_selectphoto_text);
		pop_revirse_touxiang_cancle_text=(TextView) vvv
				.findViewById(R.id.pop_revirse_touxiang_cancle_text);
		pop_revirse_touxiang_cancle_text.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				screenUtil.backgroundAlpha(editInfoActivity.this,(float)1);
				pop_photo.dismiss();
			}
		});
		pop_revirse_touxiang_takephoto_text.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A new timestamped file in the external storage root is chosen on each tap. The
				// camera is told to write there, and onActivityResult later crops that same file.
				tempFile = new File(Environment.getExternalStorageDirectory(),
						getPhotoFileName());
				try {
					Intent cameraintent=new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					cameraintent.putExtra(MediaStore.EXTRA_OUTPUT,
				                        Uri.fromFile(tempFile));
					startActivityForResult(cameraintent, PHOTO_REQUEST_TAKEPHOTO);
				}catch (Exception e) {
					e.printStackTrace();
				}
				screenUtil.backgroundAlpha(editInfoActivity.this,(float)1);
				pop_photo.dismiss();
			}
		});
		pop_revirse_touxiang_selectphoto_text.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try {
					Intent intent = new Intent(Intent.ACTION_PICK,
							MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
						      "image/*");
					startActivityForResult(intent, PHOTO_REQUEST_GALLERY);
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
				}
				screenUtil.backgroundAlpha(editInfoActivity.this,(float)1);
				pop_photo.dismiss();
			}
		});
	}
	/**
	 * Asks a crop activity for a 1:1 crop scaled to 200 by 200 pixels. return-data asks for the
	 * bitmap in the "data" extra, which the PHOTO_REQUEST_CUT branch reads when no Uri comes back.
	 */
	private void startPhotoZoom(Uri uri) {
	    Intent intent = new Intent("com.android.camera.action.CROP");
	    intent.setDataAndType(uri, "image/*");
	    intent.putExtra("crop", "true");
	    intent.putExtra("aspectX", 1);
	    intent.putExtra("aspectY", 1);
	    intent.putExtra("outputX", 200);
	    intent.putExtra("outputY", 200);
	    intent.putExtra("scale", true);
	    intent.putExtra("scaleUpIfNeeded", true);
	    intent.putExtra("return-data", true);
	    intent.putExtra("noFaceDetection", true);
	    startActivityForResult(intent, PHOTO_REQUEST_CUT);
	}
	/**
	 * The quoted 'IMG' is literal text, so a photo taken at 14:05:09 gets a name ending in
	 * _140509.jpg. Two photos in the same second get the same name.
	 */
	private String getPhotoFileName() {
		Date date = new Date(System.currentTimeMillis());
		SimpleDateFormat dateFormat = new SimpleDateFormat(
				"'IMG'_yyyyMMdd_HHmmss");
		return dateFormat.format(date) + ".jpg";
	}
	/**
	 * All three request codes arrive in onActivityResult, so CUT must differ from the other two.
	 */
	private static final int PHOTO_REQUEST_TAKEPHOTO = 1;
	private static final int PHOTO_REQUEST_GALLERY = 2;
	private static final int PHOTO_REQUEST_CUT = 200;
	/**
	 * Set just before the camera intent starts and read when its result comes back; it must not be
	 * replaced in between. It is kept in the saved state, as the screen may be recreated while the
	 * camera is open.
	 */
	File tempFile;
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if(tempFile!=null)
			outState.putString("tempFile", tempFile.getPath());
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Camera and gallery results start the crop. Any non-OK result for them returns at once
		// and skips both the crop branch and the super call.
		if (requestCode == PHOTO_REQUEST_TAKEPHOTO
				|| requestCode == PHOTO_REQUEST_GALLERY) {
			if (resultCode == Activity.RESULT_OK) {
				if (requestCode == PHOTO_REQUEST_TAKEPHOTO) {
					// The photo is read from the file given as EXTRA_OUTPUT, not from data, so
					// tempFile must still hold that path here.
					startPhotoZoom(Uri.fromFile(tempFile));
				} else if (requestCode == PHOTO_REQUEST_GALLERY) {
					// A gallery result without data starts no crop, and the screen stays
					// unchanged.
					if (data != null)
						startPhotoZoom(data.getData());
				}
			} else {
				return;
			}
		}
		// This is a separate if, not an else. After a camera or gallery result the code reaches
		// it, but requestCode is then 1 or 2, so it is skipped.
		if (requestCode == PHOTO_REQUEST_CUT) {
			if (data != null) {
				// the cropper returns either a content Uri or the bitmap itself in the "data" extra
				Uri mImageCaptureUri = data.getData();
				if (mImageCaptureUri != null) {
					Bitmap image;
					try {
						// Decodes the image at the returned Uri. Any failure is logged and the
						// avatar stays unchanged.
						image = MediaStore.Images.Media.getBitmap(getContentResolver(),
								mImageCaptureUri);
						// The cropped image is shown first, then the screen is blocked and the
						// upload starts, so the view already shows the new avatar before the
						// server confirms.
						if (image != null) {
							edit_info_touxiang.setImageBitmap(image);
							pop_progress.showAtLocation(editinfo_lay, Gravity.CENTER, 0, 0);
							pop_progress.update();
							screenUtil.backgroundAlpha(editInfoActivity.this,(float)0.7);
							get_updateheadimage(screenUtil.bitmapToBase64(image));
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					Bundle extras = data.getExtras();
					if (extras != null) {
						// The same preview and upload steps as the Uri branch, applied to the
						// bitmap returned in the "data" extra.
						Bitmap image = extras.getParcelable("data");
						if (image != null) {
							edit_info_touxiang.setImageBitmap(image);
							pop_progress.showAtLocation(editinfo_lay, Gravity.CENTER, 0, 0);
							pop_progress.update();
							screenUtil.backgroundAlpha(editInfoActivity.this,(float)0.7);
							get_updateheadimage(screenUtil.bitmapToBase64(image));
						}
					}
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	/**
	 * Sends the Base64 text as the form field "image" after logging it in full. A reply state of
	 * "00000" shows the success alert, and any other state shows the server's msg.
	 */
	private void get_updateheadimage(final String imgstr){
		Log.e("imgstr", imgstr);
		OkHttpClient client=((BtApplication)getApplication()
				.getApplicationContext()).getclient();
		String url=((BtApplication)getApplication()
				.getApplicationContext()).URL+"/home/User/updateheadimage";
		RequestBody body=new FormEncodingBuilder().add("image", imgstr).build();
		Request request=new Request.Builder().url(url).post(body).build();
		client.newCall(request).enqueue(new Callback() {
			int codestate;
			String msg;
			String user_id;
			String user_nickname;
			String user_image;
			String isfavor;
			String bangzhu_small_tag;
			String bangzhu_small_position;
			String state="";
			@Override
			public void onFailure(Request request, IOException e) {
				editInfoActivity.this.runOnUiThread(new Runnable(){
					@Override
					public void run(){
						pop_progress.dismiss();
						screenUtil.backgroundAlpha(editInfoActivity.this,(float)1);
						new screenUtil().showAlert("网络不给力", true, editInfoActivity.this);
					}
				});
			}
			@Override
			public void onResponse(Response response) throws IOException {
				try {
					Log.e("response", response.toString());
					JSONObject js=new JSONObject(response.body().string());
					Log.e("js", js.toString());
					state=js.getString("state");
					if(!state.equals("00000")){
						msg=js.getString("msg");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				editInfoActivity.this.runOnUiThread(new Runnable(){
					@Override
					public void run(){
						pop_progress.dismiss();
						screenUtil.backgroundAlpha(editInfoActivity.this,(float)1);
						if(state.equals("00000")){
							new screenUtil().showAlert("上传成功", true, editInfoActivity.this);
						}else{
							new screenUtil().showAlert(msg, true, editInfoActivity.this);
						}
					}
				});
			}
		});
	}
	/**
	 * gender is "1" or "0" as sent by the click handler. The reply handling matches
	 * get_updateheadimage except for the success text.
	 */
	private void get_updategenderapi(String gender){
		OkHttpClient client=((BtApplication)getApplication()
				.getApplicationContext()).getclient();
		String url=((BtApplication)getApplication()
				.getApplicationContext()).URL+"/home/User/updategenderapi";
		RequestBody body=new FormEncodingBuilder()
		.add("gender",gender).build();
		Request request=new Request.Builder().url(url).post(body).build();
		client.newCall(request).enqueue(new Callback() {
			int codestate;
			String msg;
			String user_id;
			String user_nickname;
			String user_image;
			String isfavor;
			String bangzhu_small_tag;
			String bangzhu_small_position;
			String state="";
			@Override
			public void onFailure(Request request, IOException e) {
				editInfoActivity.this.runOnUiThread(new Runnable(){
					@Override
					public void run(){
						pop_progress.dismiss();
						screenUtil.backgroundAlpha(editInfoActivity.this,(float)1);
						new screenUtil().showAlert("网络不给力", true, editInfoActivity.this);
					}
				});
			}
			@Override
			public void onResponse(Response response) throws IOException {
				try {
					Log.e("response", response.toString());
					JSONObject js=new JSONObject(response.body().string());
					Log.e("js", js.toString());
					state=js.getString("state");
					if(!state.equals("00000")){
						msg=js.getString("msg");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				editInfoActivity.this.runOnUiThread(new Runnable(){
					@Override
					public void run(){
						pop_progress.dismiss();
						screenUtil.backgroundAlpha(editInfoActivity.this,(float)1);
						if(state.equals("00000")){
							new screenUtil().showAlert("修改成功", true, editInfoActivity.this);
						}else{
							new screenUtil().showAlert(msg, true, editInfoActivity.this);
						}
					}
				});
			}
		});
	}
	@Override
    protected void onStart() {
    	// Each time the screen becomes visible, it is recorded as the application's nowcontext
    	// before super.onStart runs.
    	BtApplication apk=(BtApplication) getApplicationContext();
    	apk.nowcontext=editInfoActivity.this;
    	super.onStart();
    }
}
