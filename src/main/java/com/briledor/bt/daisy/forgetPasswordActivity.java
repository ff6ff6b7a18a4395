/*
 * Resets a forgotten password in two stages, driven by chained POST requests to the server address
 * held by BtApplication. Sending a code posts the phone number to forgetpassword. On success it
 * starts a 60-second countdown that keeps the send button disabled. The reset button validates the
 * form and posts phone and code to checkcode. Only when that succeeds does it call
 * get_resetpassword with the encoded new password. Each request shows the full-screen pop_progress
 * popup and dims the window, and each chain ends on the main thread by dismissing the popup and
 * restoring full alpha.
 */
package com.briledor.bt.daisy;

import android.app.Activity;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.briledor.bt.daisy.util.screenUtil;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class forgetPasswordActivity extends Activity {

    private EditText forgetpass_phone;
    private EditText forgetpass_code;
    private EditText forgetpass_password;
    private TextView forgetpass_send_code;
    /**
     * Full-screen progress popup built by initpop, shown before each request and dismissed when
     * its request chain ends.
     */
    private PopupWindow pop_progress;
    /**
     * Shared helper for alerts, window dimming and password encoding; several callback runnables
     * declare a local of the same name, which hides this field from that declaration on.
     */
    com.briledor.bt.daisy.util.screenUtil screenUtil = new screenUtil();
    private TextView forgetpass_button;
    private RelativeLayout forget_password_lay;
    private EditText forgetpass_password_confirm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_password);
        forgetpass_phone=(EditText)findViewById(R.id.forgetpass_phone);
        forgetpass_code=(EditText)findViewById(R.id.forgetpass_code);
        forgetpass_password=(EditText)findViewById(R.id.forgetpass_password);
        forgetpass_send_code=(TextView)findViewById(R.id.forgetpass_send_code);
        forgetpass_button=(TextView)findViewById(R.id.forgetpass_button);
        forget_password_lay=(RelativeLayout)findViewById(R.id.forget_password_lay);
        forgetpass_password_confirm=(EditText)findViewById(R.id.forgetpass_password_confirm);

        // Requesting a code needs only a non-empty phone number. The button is disabled before the
        // request so further taps cannot send another one, and only timer.onFinish enables it
        // again.
        forgetpass_send_code.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A phone field holding only spaces is not equal to the empty string, so it passes
                // this check.
                if(forgetpass_phone.getText().toString()==null |forgetpass_phone.getText().toString().equals("")){
                    screenUtil.showAlert("未填写手机号",true,forgetPasswordActivity.this);
                }else{
                    pop_progress.showAtLocation(forget_password_lay, Gravity.CENTER,0,0);
                    pop_progress.update();
                    screenUtil.backgroundAlpha(forgetPasswordActivity.this,0.7f);
                    forgetpass_send_code.setEnabled(false);
                    get_forgetpassword();
                }
            }
        });

        // Checks run in a fixed order and stop at the first failure: phone, code, password and
        // confirmation empty, then mismatch, then length 6 to 18, then allowed characters. So
        // "abc12" is rejected for length, while "abc-123" passes the length checks and fails only
        // at the pattern.
        forgetpass_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(forgetpass_phone.getText().toString()==null |forgetpass_phone.getText().toString().equals("")){
                    screenUtil.showAlert("未填写手机号",true,forgetPasswordActivity.this);
                }else if(forgetpass_code.getText().toString()==null |forgetpass_code.getText().toString().equals("")){
                    screenUtil.showAlert("验证码不能为空",true,forgetPasswordActivity.this);
                }else if(forgetpass_password.getText().toString()==null |forgetpass_password.getText().toString().equals("")){
                    screenUtil.showAlert("请设置新密码",true,forgetPasswordActivity.this);

                }else if(forgetpass_password_confirm.getText().toString()==null |forgetpass_password_confirm.getText().toString().equals("")){
                    screenUtil.showAlert("请再次输入密码",true,forgetPasswordActivity.this);
                }else if(!forgetpass_password_confirm.getText().toString().equals(forgetpass_password.getText().toString())){
                    screenUtil.showAlert("您两次输入的密码不一致",true,forgetPasswordActivity.this);
                }else if(forgetpass_password.getText().toString().length()<6){
                    screenUtil.showAlert("密码长度至少为6位",true,forgetPasswordActivity.this);
                }else if(forgetpass_password.getText().toString().length()>18){
                    screenUtil.showAlert("密码长度最多为18位",true,forgetPasswordActivity.this);
                }else {
                    // The pattern repeats the 6 to 18 length bound and also limits the password to
                    // ASCII letters, digits and underscore.
                    String regEx = "^[A-Za-z0-9_]{6,18}$";
                    Pattern p = Pattern.compile(regEx);
                    Matcher m = p.matcher(forgetpass_password.getText().toString());
                    // 字符串是否与正则表达式相匹配
                    boolean rs = m.matches();
                    if(!rs){
                        screenUtil.showAlert("密码只能包含数字、英文字母和下划线",true,forgetPasswordActivity.this);
                    }else{
                        // The popup stays up across both the checkcode and resetpassword requests;
                        // get_resetpassword's callback is what dismisses it on success.
                        pop_progress.showAtLocation(forget_password_lay, Gravity.CENTER,0,0);
                        pop_progress.update();
                        screenUtil.backgroundAlpha(forgetPasswordActivity.this,0.7f);
                        get_checkcode();
                    }
                }
            }
        });
        // The popup is built after the listeners are attached, which works because no click can
        // arrive before onCreate returns.
        initpop();




    }
    /**
     * Has the single View parameter Android needs for a handler named in a layout's onClick
     * attribute; the argument is ignored and the activity closes with the back animation.
     */
    public void back(View view) {
        finish();
        overridePendingTransition(R.anim.backin,R.anim.backout);
    }

    /**
     * Inflates pop_progress as a match-parent popup; it is only created here, not shown, and the
     * click handlers reuse the same instance.
     */
    private void initpop() {
        View vv = View.inflate(this, R.layout.pop_progress, null);

        pop_progress = new PopupWindow(vv);
        pop_progress.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        pop_progress.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
    }



    /**
     * Posts the phone number as form field "phone" to forgetpassword on the shared client from
     * BtApplication. Callbacks arrive on an OkHttp worker thread, so every view change is posted
     * with runOnUiThread.
     */
    private void get_forgetpassword() {
        OkHttpClient c = ((BtApplication) this.getApplication().getApplicationContext()).getclient();
        String URL=((BtApplication)this.getApplication().getApplicationContext()).URL;
        URL=URL+"/home/User/forgetpassword";
        RequestBody body = new FormEncodingBuilder()
                .add("phone",forgetpass_phone.getText().toString())
                .build();
        Request request = new Request.Builder().url(URL).post(body).build();

        c.newCall(request).enqueue(new Callback() {

            String state = "";
            String msg;

            String user_id;
            String user_nickname;
            String user_image;
            int codestate;
            String isfavor;
            String bangzhu_small_position;
            String bangzhu_small_tag;

            @Override
            public void onFailure(Request request, IOException e) {
                // On a network failure the send button is enabled again by calling timer.onFinish
                // directly, without the countdown ever having started.
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        pop_progress.dismiss();
                        screenUtil.backgroundAlpha(forgetPasswordActivity.this,1.0f);
                        screenUtil screenUtil = new screenUtil();
                        screenUtil.showAlert("网络不给力", true, forgetPasswordActivity.this);
                        timer.onFinish();
                    }
                });
            }

            @Override
            public void onResponse(Response response) throws IOException {
                try {
                    Log.e("response", response.toString());
                    // "00000" in the "state" field is the only value treated as success; for any
                    // other value the server's "msg" text is kept for the alert. A body that is
                    // not JSON, or lacks "state", throws JSONException, which leaves state empty
                    // so the failure branch shows the fixed network alert.
                    JSONObject js = new JSONObject(response.body().string());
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

                        pop_progress.dismiss();
                        screenUtil.backgroundAlpha(forgetPasswordActivity.this,1.0f);
                        if (state.equals("00000")) {
                            // On success the countdown starts and the send button stays disabled
                            // until it finishes; on failure onFinish enables it at once.
                            timer.start();
                            screenUtil screenUtil = new screenUtil();
                            screenUtil.showAlert("已发送验证码至手机", true, forgetPasswordActivity.this);
                        } else {
                            timer.onFinish();
                            screenUtil screenUtil = new screenUtil();
                            screenUtil.showAlert(msg, true, forgetPasswordActivity.this);
                        }
                    }
                });
            }
        });


    }
    /**
     * Posts phone and code to checkcode. Success does not end anything here but chains straight
     * into get_resetpassword, leaving the progress popup shown.
     */
    private void get_checkcode() {
        OkHttpClient c = ((BtApplication) this.getApplication().getApplicationContext()).getclient();
        String URL=((BtApplication)this.getApplication().getApplicationContext()).URL;
        URL=URL+"/home/User/checkcode";
        RequestBody body = new FormEncodingBuilder()
                .add("phone",forgetpass_phone.getText().toString())
                .add("code", forgetpass_code.getText().toString())
                .build();
        Request request = new Request.Builder().url(URL).post(body).build();

        c.newCall(request).enqueue(new Callback() {

            String state = "";
            String msg;

            String user_id;
            String user_nickname;
            String user_image;
            int codestate;
            String isfavor;
            String bangzhu_small_position;
            String bangzhu_small_tag;

            @Override
            public void onFailure(Request request, IOException e) {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        pop_progress.dismiss();
                        screenUtil.backgroundAlpha(forgetPasswordActivity.this,1.0f);
                        screenUtil screenUtil = new screenUtil();
                        screenUtil.showAlert("网络不给力", true, forgetPasswordActivity.this);

                    }
                });
            }

            @Override
            public void onResponse(Response response) throws IOException {
                try {
                    Log.e("response", response.toString());
                    JSONObject js = new JSONObject(response.body().string());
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
                        // Only the failure branch dismisses the popup and restores alpha, because
                        // the success branch hands the popup over to the reset request.
                        if (state.equals("00000")) {

                            get_resetpassword();
                        } else {
                            pop_progress.dismiss();
                            screenUtil.backgroundAlpha(forgetPasswordActivity.this,1.0f);
                            screenUtil screenUtil = new screenUtil();
                            screenUtil.showAlert(msg, true, forgetPasswordActivity.this);
                        }
                    }
                });
            }
        });


    }
    /**
     * Sends phone, code and the password passed through screenUtil.encodeByMD5, so the server
     * receives that encoded form rather than the typed text.
     */
    private void get_resetpassword() {
        OkHttpClient c = ((BtApplication) this.getApplication().getApplicationContext()).getclient();
        String URL=((BtApplication)this.getApplication().getApplicationContext()).URL;
        URL=URL+"/home/User/resetpassword";
        RequestBody body = new FormEncodingBuilder()
                .add("phone", forgetpass_phone.getText().toString())
                .add("code",forgetpass_code.getText().toString())
                .add("password",screenUtil.encodeByMD5(forgetpass_password.getText().toString()))
                .build();
        Request request = new Request.Builder().url(URL).post(body).build();

        c.newCall(request).enqueue(new Callback() {

            String state = "";
            String msg;

            String user_id;
            String user_nickname;
            String user_image;
            int codestate;
            String isfavor;
            String bangzhu_small_position;
            String bangzhu_small_tag;

            @Override
            public void onFailure(Request request, IOException e) {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        pop_progress.dismiss();
                        screenUtil.backgroundAlpha(forgetPasswordActivity.this,1.0f);
                        screenUtil screenUtil = new screenUtil();
                        screenUtil.showAlert("网络不给力", true, forgetPasswordActivity.this);

                    }
                });
            }

            @Override
            public void onResponse(Response response) throws IOException {
                try {
                    Log.e("response", response.toString());
                    JSONObject js = new JSONObject(response.body().string());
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

                        pop_progress.dismiss();
                        screenUtil.backgroundAlpha(forgetPasswordActivity.this,1.0f);
                        if (state.equals("00000")) {
                            screenUtil screenUtil = new screenUtil();
                            screenUtil.showAlert("密码重置成功", true, forgetPasswordActivity.this);
                            // After a successful reset the alert is shown and the activity closes
                            // with the back animation; a failure keeps the form so the user can
                            // retry.
                            finish();
                            overridePendingTransition(R.anim.backin,R.anim.backout);
                        } else {
                            screenUtil screenUtil = new screenUtil();
                            screenUtil.showAlert(msg, true, forgetPasswordActivity.this);
                        }
                    }
                });
            }
        });


    }
    /**
     * A field initialiser runs when the activity is constructed, before onCreate, so the timer
     * exists by the time any callback uses it. It ticks once per second for 60 seconds.
     */
    private CountDownTimer timer = new CountDownTimer(60000,1000){
        @Override
        public void onTick(long millisUntilFinished){

            // Integer division drops the fraction, so 45300 ms remaining shows as 45.
            forgetpass_send_code.setText(millisUntilFinished/1000+"秒后重发");
        }
        @Override
        public void onFinish(){
            // Also called directly from the request callbacks to restore the button without
            // waiting for the countdown.
            forgetpass_send_code.setEnabled(true);
            forgetpass_send_code.setText("发送验证码");

        }
    };
    @Override
    protected void onStart() {
        //把当前Activity传给Application
        BtApplication.nowcontext = this;
        // The static field is assigned before super.onStart, so it holds whichever activity
        // started most recently.
        super.onStart();
    }

}
