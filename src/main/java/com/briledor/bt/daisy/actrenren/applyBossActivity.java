/*
 * A three-step application form that posts the collected details to the server. Step 1 takes a
 * name, an organisation, a position, a phone number and a work-years choice made by tapping one of
 * four labels; each is checked in turn, then stored in fields and the view switches to step 2.
 * Step 2 takes a self-introduction of 100 to 500 characters and sends everything through
 * get_bebangzhuapi. On a success reply, step 3 is shown and its button closes the activity. The
 * progress bar's visibility is shared between the send button and the network callbacks as an
 * in-flight guard.
 */
package com.briledor.bt.daisy.actrenren;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.briledor.bt.daisy.BtApplication;
import com.briledor.bt.daisy.R;
import com.briledor.bt.daisy.util.screenUtil;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class applyBossActivity extends Activity {

	private LinearLayout apply_boss_step1_lay;
	private ImageView apply_boss_step1_circle;
	private ImageView apply_boss_step2_circle;
	private ImageView apply_boss_step3_circle;
	private EditText apply_boss_name;
	private EditText apply_boss_company;
	private EditText apply_boss_position;
	private EditText apply_boss_phone;
	private TextView apply_boss_year1;
	private TextView apply_boss_year2;
	private TextView apply_boss_year3;
	private TextView apply_boss_year4;
	private RelativeLayout apply_boss_next1_lay;
	private RelativeLayout apply_boss_step2_lay;
	private EditText addbt_edit;
	private TextView addbt_count;
	private RelativeLayout apply_boss_next2_lay;
	private LinearLayout apply_boss_step3_lay;
	private RelativeLayout apply_boss_progress_lay;
    private TextView apply_boss_step3_button;
    private ProgressBar apply_boss_progress;
    /**
     * Starts empty, so the step-1 check refuses to go on until a year label has been tapped; it
     * then holds that label's displayed text, which is sent unchanged as "worktime".
     */
    private String year="";
    private String name;
    private String company;
    private String position;
    private String phone;
    private String introduce;
    /**
     * Length recorded by the intro watcher on each edit; step 2 decides on this value rather than
     * re-measuring the text.
     */
    private int text_count=0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_apply_boss);
		apply_boss_step1_lay=(LinearLayout) findViewById(R.id.apply_boss_step1_lay);
		apply_boss_step1_circle=(ImageView) findViewById(R.id.apply_boss_step1_circle);
		apply_boss_step2_circle=(ImageView) findViewById(R.id.apply_boss_step2_circle);
		apply_boss_step3_circle=(ImageView) findViewById(R.id.apply_boss_step3_circle);
		apply_boss_name=(EditText) findViewById(R.id.apply_boss_name);
		apply_boss_company=(EditText) findViewById(R.id.apply_boss_company);
		apply_boss_position=(EditText) findViewById(R.id.apply_boss_position);
		apply_boss_phone=(EditText) findViewById(R.id.apply_boss_phone);
		apply_boss_year1=(TextView) findViewById(R.id.apply_boss_year1);
		apply_boss_year2=(TextView) findViewById(R.id.apply_boss_year2);
		apply_boss_year3=(TextView) findViewById(R.id.apply_boss_year3);
		apply_boss_year4=(TextView) findViewById(R.id.apply_boss_year4);
		apply_boss_next1_lay=(RelativeLayout) findViewById(R.id.apply_boss_next1_lay);
		apply_boss_step2_lay=(RelativeLayout) findViewById(R.id.apply_boss_step2_lay);
		addbt_edit=(EditText) findViewById(R.id.addbt_edit);
		addbt_count=(TextView) findViewById(R.id.addbt_count);
		apply_boss_next2_lay=(RelativeLayout) findViewById(R.id.apply_boss_next2_lay);
		apply_boss_step3_lay=(LinearLayout) findViewById(R.id.apply_boss_step3_lay);
		apply_boss_progress_lay=(RelativeLayout) findViewById(R.id.apply_boss_progress_lay);
		apply_boss_step3_button=(TextView) findViewById(R.id.apply_boss_step3_button);
		apply_boss_progress=(ProgressBar) findViewById(R.id.apply_boss_progress);
		// One listener instance serves all four year labels and tells them apart by view id.
		yearListener yl=new yearListener();
		apply_boss_year1.setOnClickListener(yl);
		apply_boss_year2.setOnClickListener(yl);
		apply_boss_year3.setOnClickListener(yl);
		apply_boss_year4.setOnClickListener(yl);
		// Caps the intro at charMaxNum (500) characters and keeps the counter label and text_count
		// up to date after every edit.
		addbt_edit.addTextChangedListener (new TextWatcher(){
			 
            private CharSequence temp;//监听前的文本  
  
            private int editStart ;//光标开始位置  
            private int editEnd ;//光标结束位置  
            private final int charMaxNum = 500;  
      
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
                  
                editStart = addbt_edit.getSelectionStart();  
                editEnd = addbt_edit.getSelectionEnd();  
                // Both text_count and the counter label are taken from temp, the sequence kept in
                // beforeTextChanged.
                text_count=temp.length();
                addbt_count.setText(temp.length()+"字");
                if (temp.length() > charMaxNum) {  
                    Toast.makeText(applyBossActivity.this,"输入字数超限",Toast.LENGTH_SHORT).show();  
                    // Over the limit, the range from one before the cursor to the selection end is
                    // deleted: typing a 501st character at the end (cursor 501) removes 500..501,
                    // leaving 500. Editing s here runs this watcher again, which updates the count
                    // for the shortened text.
                    s.delete(editStart-1, editEnd);  
                    addbt_edit.setSelection(s.length());  
                }
                
            }  
        });  
		// Checks name, organisation, position, year and phone in that order and stops at the first
		// missing one with an alert. Only a phone that passes isMobile lets the values be copied
		// into the fields and the view move to step 2.
		apply_boss_next1_lay.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(apply_boss_name.getText().toString()==null|apply_boss_name.getText().toString().equals("")){
					screenUtil su=new screenUtil();
					su.showAlert("请填写姓名", true, applyBossActivity.this);
				}else if(apply_boss_company.getText().toString()==null|apply_boss_company.getText().toString().equals("")){
					screenUtil su=new screenUtil();
					su.showAlert("请填写所在机构", true, applyBossActivity.this);
				}else if(apply_boss_position.getText().toString()==null|apply_boss_position.getText().toString().equals("")){
					screenUtil su=new screenUtil();
					su.showAlert("请填写职位", true, applyBossActivity.this);
				}else if(year.equals("")){
					screenUtil su=new screenUtil();
					su.showAlert("请选择工作年限", true, applyBossActivity.this);
				}else if(apply_boss_phone.getText().toString()==null|apply_boss_phone.getText().toString().equals("")){
					screenUtil su=new screenUtil();
					su.showAlert("请填写手机号", true, applyBossActivity.this);
				}else {
					if(!isMobile(apply_boss_phone.getText().toString())){
						screenUtil su=new screenUtil();
						su.showAlert("手机号格式错误，请重新输入", true, applyBossActivity.this);
					}else {
						name=apply_boss_name.getText().toString();
						company=apply_boss_company.getText().toString();
						position=apply_boss_position.getText().toString();
						phone=apply_boss_phone.getText().toString();
						// Hides step 1 and its button, shows step 2 and marks the second step
						// circle as complete.
						apply_boss_step1_lay.setVisibility(View.GONE);
						apply_boss_next1_lay.setVisibility(View.GONE);
						apply_boss_step2_lay.setVisibility(View.VISIBLE);
						apply_boss_step2_circle.setImageDrawable(getResources().getDrawable(R.drawable.shape_circle_complete));
					}
				}
			}
		});
		apply_boss_next2_lay.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// An application still on its way is not sent a second time.
				if(apply_boss_progress.getVisibility()==View.VISIBLE){
					return;
				}
				if(addbt_edit.getText().toString()==null|addbt_edit.getText().toString().equals("")){
					screenUtil su=new screenUtil();
					su.showAlert("请填写自我介绍", true, applyBossActivity.this);
				}else if(text_count<100){
				screenUtil su=new screenUtil();
				su.showAlert("请再多写一点自我介绍吧~", true, applyBossActivity.this);
				}else{
					introduce=addbt_edit.getText().toString();
					// Showing the bar arms the guard at the top of this handler; only the
					// callbacks in get_bebangzhuapi hide it again.
					apply_boss_progress.setVisibility(View.VISIBLE);
					get_bebangzhuapi();
				}
			}
		});
		apply_boss_step3_button.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
				// Called after finish so the closing transition uses these animations; back does
				// the same.
				overridePendingTransition(R.anim.backin, R.anim.backout);
			}
		});
	}
	public void back(View v){
		finish();
		overridePendingTransition(R.anim.backin, R.anim.backout);
	}
	/**
	 * Resets all four labels first, so only the tapped one looks selected, then copies its text
	 * into year. Clicks from any other view change nothing but the reset.
	 */
	class yearListener implements OnClickListener
	 {
         @Override
        public void onClick(View v) 
        {
        	clearyearUi();
            switch (v.getId())
            {
            case R.id.apply_boss_year1:
            	year=apply_boss_year1.getText().toString();
            	apply_boss_year1.setTextColor(getResources().getColor(R.color.bt_yellow));
            	apply_boss_year1.setBackgroundResource(R.drawable.shape_halfcircle_applyboss_click);
            	break;
            case R.id.apply_boss_year2:
            	year=apply_boss_year2.getText().toString();
            	apply_boss_year2.setTextColor(getResources().getColor(R.color.bt_yellow));
            	apply_boss_year2.setBackgroundResource(R.drawable.shape_halfcircle_applyboss_click);
                 break;
            case R.id.apply_boss_year3:
            	year=apply_boss_year3.getText().toString();
            	apply_boss_year3.setTextColor(getResources().getColor(R.color.bt_yellow));
            	apply_boss_year3.setBackgroundResource(R.drawable.shape_halfcircle_applyboss_click);
                 break;
            case R.id.apply_boss_year4:
            	year=apply_boss_year4.getText().toString();
            	apply_boss_year4.setTextColor(getResources().getColor(R.color.bt_yellow));
            	apply_boss_year4.setBackgroundResource(R.drawable.shape_halfcircle_applyboss_click);
                 break;
            default:
            	break;
            }
        }
    }
	/**
	 * Gives each of the four year labels the unselected colour and background.
	 */
	private void clearyearUi(){
		apply_boss_year1.setTextColor(getResources().getColor(R.color.bt_light_black));
    	apply_boss_year1.setBackgroundResource(R.drawable.shape_halfcircle_applyboss);
    	
    	apply_boss_year2.setTextColor(getResources().getColor(R.color.bt_light_black));
    	apply_boss_year2.setBackgroundResource(R.drawable.shape_halfcircle_applyboss);
    		
    	apply_boss_year3.setTextColor(getResources().getColor(R.color.bt_light_black));
    	apply_boss_year3.setBackgroundResource(R.drawable.shape_halfcircle_applyboss);
    	
    	apply_boss_year4.setTextColor(getResources().getColor(R.color.bt_light_black));
    	apply_boss_year4.setBackgroundResource(R.drawable.shape_halfcircle_applyboss);
	}
	/**
	 * Posts the six stored values as a form to the application's base URL plus a fixed path, using
	 * the client held by BtApplication. enqueue runs the call off the main thread, so both
	 * callbacks route every view change through runOnUiThread.
	 */
	private void get_bebangzhuapi()
	{
		Log.e("name======",name );
		OkHttpClient client = ((BtApplication) getApplication().getApplicationContext()).getclient();
		String post_url=((BtApplication) getApplication().getApplicationContext()).URL;
		String tag_url="/home/User/bebangzhuapi";
		String url=post_url+tag_url;
		
		RequestBody formBody = new FormEncodingBuilder()
		.add("realname", name)
		.add("company", company)
		.add("position", position)
		.add("phone", phone)
		.add("worktime", year)
		.add("intro", introduce)
		.build();
		Request request = new Request.Builder()
        .url(url)
        .post(formBody)
        .build();
     client.newCall(request).enqueue(new Callback() {
		// Only state and msg are read below; they are written on the network thread and read by
		// the Runnable posted afterwards.
		String state;
		String msg;
		String user_email;
		String codestate;
		String user_id;
		String user_nickname;
		String user_gender;
		String user_phone;
		String user_city;
		String user_province;
		String user_image;
		String user_time;
		String user_isbangzhu;
		@Override
		public void onFailure(Request request, IOException e) {
			runOnUiThread(new Runnable() {
	             public void run() 
	             {
	            	//网络不给力
	            	 screenUtil su=new screenUtil();
					su.showAlert("网络不给力", true, applyBossActivity.this);
	   					apply_boss_progress.setVisibility(View.GONE);
	             }
			});
		}
		@Override
		public void onResponse(Response response) throws IOException {
			try {
				// The reply must be a JSON object with "state"; "00000" means success. Any other
				// state must also carry "msg", otherwise getString throws and the generic network
				// alert is shown instead.
				JSONObject js=new JSONObject(response.body().string());
				Log.e("js", js.toString());
				state=js.getString("state");
				if(!state.equals("00000")){
					msg=js.getString("msg");
				}
				
			
				 runOnUiThread(new Runnable() {
		             public void run() 
		             {
		            	// Success replaces step 2 with step 3 and hides the progress layout.
		            	if(state.equals("00000")){
		            		apply_boss_step3_lay.setVisibility(View.VISIBLE);
		            		apply_boss_step2_lay.setVisibility(View.GONE);
		            		apply_boss_progress_lay.setVisibility(View.GONE);
		            	}else{
	   						screenUtil su=new screenUtil();
	   			   			su.showAlert(msg, true, applyBossActivity.this);
		            	}
		             }
				});
				 } catch (JSONException e) {
					e.printStackTrace();
					runOnUiThread(new Runnable() {
						public void run()
						{
							screenUtil su=new screenUtil();
							su.showAlert("网络不给力", true, applyBossActivity.this);
						}
					});
				}
			  // Posted after the outcome Runnable on every path that reaches here, so the bar
			  // disappears after the result or alert and step 2 can be sent again.
			  runOnUiThread(new Runnable() {
		             public void run() 
		             {
		   					apply_boss_progress.setVisibility(View.GONE);
		             	}
			  });
			}
		});
	}
	/**
	 * True only for exactly 11 ASCII digits starting with 1: "12345678901" passes, while
	 * "1234567890" (10 digits) and "22345678901" fail.
	 */
	public static boolean isMobile(String mobile) {
		String regex = "^[1][0-9]{10}$";
		return Pattern.compile(regex).matcher(mobile).matches();
	}
	@Override
    protected void onStart()
    {
   	 // Stores this activity in the application's nowcontext field each time it starts, before
   	 // super.onStart.
   	 BtApplication app = (BtApplication) getApplicationContext();
	     app.nowcontext = this;
	     super.onStart();
    }
}
