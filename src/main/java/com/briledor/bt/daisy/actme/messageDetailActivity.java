/*
 * Shows one message: the title and content passed in the intent are displayed at once, then, if an
 * id was passed, the same message is fetched from messagedetailapi and its title and content
 * replace them. A reply whose state is not "00000" re-sends the request for nowmsgid, counted in
 * trytime, until the limit is reached. Network failures show an alert, and parse failures leave
 * the intent's text in place.
 */
package com.briledor.bt.daisy.actme;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.briledor.bt.daisy.BtApplication;
import com.briledor.bt.daisy.R;
import com.briledor.bt.daisy.util.screenUtil;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class messageDetailActivity extends Activity {
    private TextView message_detail_title;
    private TextView message_detail_content;
    private String nowmsgid;
    /**
     * Counts replies with a non-success state; with the limit of 5 below, one request plus at most
     * four retries is sent.
     */
    private int trytime = 0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_detail);
        message_detail_title=(TextView)findViewById(R.id.message_detail_title);
        message_detail_content=(TextView)findViewById(R.id.message_detail_content);
        // getExtras must be non-null here; messageActivity puts all four extras, and a missing key
        // falls back to an empty string.
        message_detail_title.setText(getIntent().getExtras().getString("title",""));
        message_detail_content.setText(getIntent().getExtras().getString("content", ""));
        nowmsgid=getIntent().getExtras().getString("id","");
        // With no id the screen keeps the intent's text and sends no request.
        if(!nowmsgid.equals("")){
            get_messagedetailapi(nowmsgid);
        }
    }

    public void back(View v){
        this.finish();
        overridePendingTransition(R.anim.backin, R.anim.backout);
    }

    private void get_messagedetailapi(String id){
        OkHttpClient c  = ((BtApplication) getApplication().getApplicationContext()).getclient();
        String url=((BtApplication) getApplication().getApplicationContext()).URL+"/home/User/messagedetailapi";
        RequestBody body = new FormEncodingBuilder()
                .add("msgid", id)
                .build();
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();
        c.newCall(request).enqueue(new com.squareup.okhttp.Callback() {
            String state;
            String msg;
            int codestate;
            String message_id;
            String message_title;
            String message_content;
            @Override
            public void onFailure(Request request, IOException e) {
                messageDetailActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new screenUtil().showAlert("网络不给力", true, messageDetailActivity.this);
                    }
                });
            }

            @Override
            public void onResponse(Response response) throws IOException {
                JSONObject js;
                try {
                    js = new JSONObject(response.body().string());
                    Log.e("js",js.toString());
                    state=js.getString("state");
                    if(!state.equals("00000")){
                        msg=js.getString("msg");
                    }
                    // A non-success reply still needs msgdetail; without it getJSONObject throws
                    // and no retry happens.
                    JSONObject msgdetail=js.getJSONObject("msgdetail");
                    // Each pass re-reads the same three keys, so the fields end as msgdetail's
                    // values.
                    for(int i=0;i<msgdetail.length();i++) {
                        message_id=msgdetail.getString("message_id");
                        message_title=msgdetail.getString("message_title");
                        message_content=msgdetail.getString("message_content");
                    }
                    messageDetailActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (state.equals("00000")) {
                                message_detail_title.setText(message_title);
                                message_detail_content.setText(message_content);
                            }else{
                                // retry a limited number of times
                                trytime++;
                                // trytime is incremented before the check, so the fifth
                                // non-success reply stops retrying; a success at any point stops
                                // it too.
                                if(trytime<5){
                                    get_messagedetailapi(nowmsgid);
                                }
                            }
                        }
                    });
                } catch (JSONException e) {
                    // Keeps the title and content taken from the intent.
                    e.printStackTrace();
                    messageDetailActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                        }
                    });
                }
            }
        });
    }

    @Override
    protected void onStart() {
        // Same nowcontext registration as the list screen, so returning to the list sets it back
        // to that screen.
        BtApplication btapplication = (BtApplication) getApplicationContext();
        btapplication.nowcontext =this;
        super.onStart();
    }
}
