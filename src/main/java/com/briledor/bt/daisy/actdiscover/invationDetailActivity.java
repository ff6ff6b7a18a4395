/*
 * Shows one invitation's detail screen. On creation it posts the id from the launching intent to
 * the invitedetailapi endpoint, then fills the header, body text, images and a reply list from the
 * reply. A heart icon adds or removes a favourite through one of two endpoints, chosen by the
 * string flag isfavor, where "0" means favourited and any other value means not; both favourite
 * requests share a full-screen progress popup. The comment and enroll buttons open their screens
 * when the application reports a login, and the login screen otherwise; a comment screen that
 * returns RESULT_OK for request code 99 triggers a fresh detail load. Network callbacks run off
 * the UI thread and post every view change back through runOnUiThread.
 */
package com.briledor.bt.daisy.actdiscover;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.briledor.bt.daisy.BtApplication;
import com.briledor.bt.daisy.R;
import com.briledor.bt.daisy.cache.cache_oneimg;
import com.briledor.bt.daisy.loginActivity;
import com.briledor.bt.daisy.util.screenUtil;
import com.briledor.bt.daisy.widget.CircleImageView3;
import com.briledor.bt.daisy.widget.MyListView;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields hold views looked up in onCreate plus state shared between the click handlers, the OkHttp
 * callbacks and the list adapter.
 */
public class invationDetailActivity extends Activity {
    private Adapter adapter;
    private MyListView invation_detail_list;
    private CircleImageView3 adapter_d3_img;
    private ImageView invation_detail_img;
    private TextView adapter_d3_name;
    private TextView adapter_d3_position;
    private TextView adapter_d3_huodong;
    private TextView adapter_d3_dec;
    private ImageView adapter_d3_like;
    private TextView invation_detail_huodong_title;
    private TextView invation_detail_time;
    private TextView invation_detail_address;
    private TextView invation_detail_content;
    private Button invation_detail_button_1;
    private Button invation_detail_button_2;
    private RelativeLayout invation_detail_lay;
    private ProgressBar invation_detail_pro;
    private ScrollView invation_detail_scroll;
    private LinearLayout invation_detail_bottom;
    /**
     * Set only from a parsed detail reply, so it stays null until then; sent unchanged as
     * bangzhuid to both favourite endpoints.
     */
    private String bangzhu_id;
    /**
     * Stays null until a detail reply parses, which keeps the heart click inert. Sent to the
     * favourite endpoints as its integer value minus one, e.g. "3" goes out as "2", so it must
     * hold a decimal integer string.
     */
    private String bangzhu_type;

    /**
     * Ensures the scroll-to-top timer is scheduled only once, on the first reply, even though
     * onActivityResult can reload the detail later.
     */
    boolean isfirst = true;
    Timer timer;
    private boolean isenter;//控制第一次进入时列表控件高度为0
    /**
     * Written on the callback thread and read by showShare. Until a reply arrives it is null,
     * which string concatenation in showShare renders as the text null.
     */
    String invite_image = null;
    String invite_title = null;
    /**
     * Created by initpop at the end of onCreate, shown by the heart click, and dismissed by
     * whichever favourite callback finishes, on success, failure or server error.
     */
    private PopupWindow pop_progress;

    /**
     * The field shares its class's name, so calls like screenUtil.backgroundAlpha go to this
     * instance, while "new screenUtil()" still names the type.
     */
    private screenUtil screenUtil = new screenUtil();

    /**
     * Comes from the intent extra "id", with an empty default. It is sent to the detail endpoint,
     * passed to the comment and enroll screens and placed in the share URL. The detail callback
     * declares its own invite_id field that shadows this one, so a parsed reply never overwrites
     * it.
     */
    private String invite_id = "";

    /**
     * Read by the adapter on the UI thread and replaced wholesale inside a posted Runnable, so a
     * reload drops old replies instead of appending to them.
     */
    private List<Map<String, String>> data_comment = new ArrayList<Map<String, String>>();

    /**
     * Starts from the intent extra "isfaovr". It is then overwritten by the detail reply, where a
     * null value becomes "1", and by each successful favourite toggle.
     */
    String isfavor = "";

    /**
     * Formats invite_time, which the reply gives in seconds. It is multiplied by 1000 first, e.g.
     * "1500000000" becomes 1500000000000 ms, and printed in the device's default time zone.
     */
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    /**
     * The launching intent must carry an extras bundle, because each getExtras call is
     * dereferenced directly; the getString defaults cover only missing keys.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invation_detail);
        // Paired with ShareSDK.stopSDK in onDestroy.
        ShareSDK.initSDK(this);
        invation_detail_list = (MyListView) findViewById(R.id.invation_detail_list);
        adapter_d3_img = (CircleImageView3) findViewById(R.id.adapter_d3_img);
        adapter_d3_name = (TextView) findViewById(R.id.adapter_d3_name);
        adapter_d3_position = (TextView) findViewById(R.id.adapter_d3_position);
        adapter_d3_huodong = (TextView) findViewById(R.id.adapter_d3_huodong);
        adapter_d3_dec = (TextView) findViewById(R.id.adapter_d3_dec);
        adapter_d3_like = (ImageView) findViewById(R.id.adapter_d3_like);
        invation_detail_img = (ImageView) findViewById(R.id.invation_detail_img);
        invation_detail_huodong_title = (TextView) findViewById(R.id.invation_detail_huodong_title);
        invation_detail_time = (TextView) findViewById(R.id.invation_detail_time);
        invation_detail_address = (TextView) findViewById(R.id.invation_detail_address);
        invation_detail_content = (TextView) findViewById(R.id.invation_detail_content);
        invation_detail_button_1 = (Button) findViewById(R.id.invation_detail_button_1);
        invation_detail_button_2 = (Button) findViewById(R.id.invation_detail_button_2);
        invation_detail_lay = (RelativeLayout) findViewById(R.id.invation_detail_lay);
        invation_detail_pro = (ProgressBar) findViewById(R.id.invation_detail_pro);
        invation_detail_scroll = (ScrollView) findViewById(R.id.invation_detail_scroll);
        // Must be false before the adapter is attached so the first layout pass shows zero rows.
        isenter = false;
        adapter = new Adapter(invationDetailActivity.this);
        invation_detail_list.setAdapter(adapter);
        invite_id = getIntent().getExtras().getString("id", "");
        isfavor = getIntent().getExtras().getString("isfaovr", "");
        //从我的邀约进入时隐藏收藏和底部按钮
        if (getIntent().getExtras().getString("from", "").equals("myinvation")) {
            adapter_d3_like.setVisibility(View.GONE);
            findViewById(R.id.invation_detail_bottom).setVisibility(View.GONE);
        }

        // Draws the icon from the intent flag so something shows before the reply; the detail
        // callback redraws it from the server value.
        if (isfavor.equals("0")) {
            adapter_d3_like.setImageDrawable(getResources().getDrawable(R.drawable.like_yes_solid));
        } else {
            adapter_d3_like.setImageDrawable(getResources().getDrawable(R.drawable.like_yes));
        }

        adapter_d3_like.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The bangzhu to favorite is known only once the detail reply is in.
                if (bangzhu_type == null) {
                    return;
                }
                //判断isfavor 执行相应操作
                pop_progress.showAtLocation(invation_detail_lay, Gravity.CENTER, 0, 0);
                pop_progress.update();
                screenUtil.backgroundAlpha(invationDetailActivity.this, 1f);


                // "0" means currently favourited, so the tap removes the favourite; any other
                // value adds it.
                if (isfavor.equals("0")) {
                    get_delcollectapi();
                } else {
                    get_collectbangzhuapi();
                }
            }
        });
        invation_detail_button_1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When not logged in the login screen is started without a result, so returning
                // from it does not reload this page.
                if (((BtApplication) getApplication()).islogin()) {
                    Intent i = new Intent(invationDetailActivity.this, commentInvationActivity.class);
                    i.putExtra("id", invite_id);
                    // Request code 99 is matched in onActivityResult, which reloads the detail
                    // when the comment screen finishes with RESULT_OK.
                    startActivityForResult(i, 99);
                    overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
                } else {
                    Intent i = new Intent(invationDetailActivity.this, loginActivity.class);
                    startActivity(i);
                    overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
                }
            }
        });
        invation_detail_button_2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (((BtApplication) getApplication()).islogin()) {
                    // Started without a result, so the detail is not refreshed after enrolling.
                    Intent i = new Intent(invationDetailActivity.this, enrollInvationActivity.class);
                    i.putExtra("id", invite_id);
                    startActivity(i);
                    overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
                } else {
                    Intent i = new Intent(invationDetailActivity.this, loginActivity.class);
                    startActivity(i);
                    overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
                }
            }
        });
        // The request is asynchronous, so initpop always finishes before any callback runs. The
        // heart click needs pop_progress only after bangzhu_type is set, which happens inside that
        // callback.
        get_invitedetailapi();
        initpop();
    }

    /**
     * Closes the screen with the backin/backout pair, unlike the zoom pair used for forward
     * navigation.
     */
    public void back(View v) {
        finish();
        overridePendingTransition(R.anim.backin, R.anim.backout);
    }

    /**
     * Sized to the full window so the popup covers the whole screen while a favourite request is
     * pending.
     */
    private void initpop() {
        View vv = View.inflate(this, R.layout.pop_progress, null);
        pop_progress = new PopupWindow(vv);
        pop_progress.setHeight(WindowManager.LayoutParams.MATCH_PARENT);
        pop_progress.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
    }

    /**
     * Posts inviteid and from=android, then parses the reply on OkHttp's thread. Called from
     * onCreate and again after a comment is posted.
     */
    private void get_invitedetailapi() {
        OkHttpClient c = ((BtApplication) getApplication().getApplicationContext()).getclient();
        String url = ((BtApplication) getApplication().getApplicationContext()).URL + "/home/Index/invitedetailapi";
        RequestBody body = new FormEncodingBuilder()
                .add("inviteid", invite_id)
                .add("from", "android")
                .build();
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();
        Call call = c.newCall(request);
        call.enqueue(new Callback() {
            //传递数据
            String invite_id;
            // These fields live on the callback object, so each request gets its own set and
            // concurrent loads never share them.
            String invite_uid;
            String invite_num;
            String invite_gengder;
            String invite_cost;
            String invite_time;
            String invite_location;

            String invite_content;
            String invite_sendtime;
            String invite_enrollment;
            String invite_state;

            String invite_reply_id;
            String invite_reply_inviteid;
            String invite_reply_uid;
            String invite_reply_content;
            String invite_reply_time;
            String user_nickname;
            String user_image;

            String b_user_image;
            String b_user_realname;
            String b_user_position;

            int codestate;
            String state;
            String msg;

            String message_isread;
            String message_isdel;

            // Hides the spinner and alerts, leaving any earlier content and replies on screen
            // unchanged.
            @Override
            public void onFailure(Request request, IOException e) {
                invationDetailActivity.this.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        invation_detail_pro.setVisibility(View.GONE);
                        screenUtil g = new screenUtil();
                        g.showAlert("网络不给力", true, invationDetailActivity.this);
                    }

                });
            }

            @Override
            public void onResponse(Response response) throws IOException {
                // Any JSONException from here on skips the rest, including the reply list update;
                // the catch below only hides the spinner and shows no alert.
                try {
                    Log.e("response", response.toString());
                    JSONObject js = new JSONObject(response.body().string());
                    Log.e("js", js.toString());

                    // msg is read only for a non-success state. Parsing of the invite object
                    // continues whatever the state, and if the object is absent the catch handles
                    // it.
                    state = js.getString("state");
                    if (!state.equals("00000")) {
                        msg = js.getString("msg");
                    }
                    invite_id = js.getJSONObject("invite").getString("invite_id");
                    invite_uid = js.getJSONObject("invite").getString("invite_uid");
                    invite_num = js.getJSONObject("invite").getString("invite_num");
                    invite_gengder = js.getJSONObject("invite").getString("invite_gender");
                    invite_cost = js.getJSONObject("invite").getString("invite_cost");
                    invite_time = js.getJSONObject("invite").getString("invite_time");
                    invite_location = js.getJSONObject("invite").getString("invite_location");

                    invite_title = js.getJSONObject("invite").getString("invite_title");
                    invite_image = js.getJSONObject("invite").getString("invite_image");

                    invite_content = js.getJSONObject("invite").getString("invite_content");
                    invite_sendtime = js.getJSONObject("invite").getString("invite_sendtime");
                    invite_enrollment = js.getJSONObject("invite").getString("invite_enrollment");
                    invite_state = js.getJSONObject("invite").getString("invite_state");

                    // Kept in its own try so a missing isself key is ignored. The value "0" hides
                    // the enroll button.
                    try {
                        if (js.getJSONObject("invite").getString("isself").equals("0")) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    invation_detail_button_2.setVisibility(View.GONE);
                                }
                            });
                        }
                    } catch (Exception e) {
                    }

                    // isNull maps a JSON null or a missing key to "", so the later text and URL
                    // building never sees null.
                    if (js.getJSONObject("invite").isNull("user_image")) {
                        b_user_image = "";
                    } else {
                        b_user_image = js.getJSONObject("invite").getString("user_image");
                    }
                    if (js.getJSONObject("invite").isNull("user_realname")) {
                        b_user_realname = "";
                    } else {
                        b_user_realname = js.getJSONObject("invite").getString("user_realname");
                    }
                    if (js.getJSONObject("invite").isNull("user_position")) {
                        b_user_position = "";
                    } else {
                        b_user_position = js.getJSONObject("invite").getString("user_position");
                    }
                    // A missing or null isfavor becomes "1", which shows the outline icon.
                    if (js.getJSONObject("invite").isNull("isfavor")) {
                        isfavor = "1";
                    } else {
                        isfavor = js.getJSONObject("invite").getString("isfavor");
                    }
                    // Read with getString, so if either key is absent the catch runs and
                    // bangzhu_type stays null, leaving the heart inert.
                    bangzhu_id = js.getJSONObject("invite").getString("bangzhuid");
                    bangzhu_type = js.getJSONObject("invite").getString("type");

                    // Posted before replylist is parsed, so the icon still matches isfavor even if
                    // the reply list below fails to parse.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (isfavor.equals("0")) {
                                adapter_d3_like.setImageDrawable(getResources().getDrawable(R.drawable.like_yes_solid));
                            } else {
                                adapter_d3_like.setImageDrawable(getResources().getDrawable(R.drawable.like_yes));
                            }
                        }
                    });


                    JSONArray list = js.getJSONArray("replylist");
                    // Rows are built in a local final list, so the background thread never touches
                    // data_comment, which the adapter reads on the UI thread. Each map is keyed by
                    // the JSON field name, e.g. user_nickname.
                    final List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
                    for (int i = 0; i < list.length(); i++) {
                        invite_reply_id = list.getJSONObject(i).getString("invite_reply_id");
                        invite_reply_inviteid = list.getJSONObject(i).getString("invite_reply_inviteid");
                        invite_reply_uid = list.getJSONObject(i).getString("invite_reply_uid");
                        invite_reply_content = list.getJSONObject(i).getString("invite_reply_content");
                        invite_reply_time = list.getJSONObject(i).getString("invite_reply_time");
                        user_nickname = list.getJSONObject(i).getString("user_nickname");
                        user_image = list.getJSONObject(i).getString("user_image");
                        Map<String, String> map = new HashMap<String, String>();
                        map.put("invite_reply_id", invite_reply_id);
                        map.put("invite_reply_inviteid", invite_reply_inviteid);
                        map.put("invite_reply_uid", invite_reply_uid);
                        map.put("invite_reply_content", invite_reply_content);
                        map.put("invite_reply_time", invite_reply_time);
                        map.put("user_nickname", user_nickname);
                        map.put("user_image", user_image);
                        rows.add(map);
                    }
                    invationDetailActivity.this.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            // The swap happens on the UI thread, just before notifyDataSetChanged,
                            // so the adapter never sees a half-filled list.
                            data_comment = new ArrayList<Map<String, String>>();
                            data_comment.addAll(rows);
                            // Only state "00000" fills the header. Other states alert msg, but the
                            // reply list still refreshes and isenter still becomes true.
                            if (state.equals("00000")) {
                                adapter_d3_name.setText(b_user_realname);
                                adapter_d3_position.setText(b_user_position);
                                adapter_d3_huodong.setText(invite_title);
                                String cost = "";
                                // Cost "0" reads "my treat" and "1" reads AA; any other value
                                // leaves the label empty.
                                if (invite_cost.equals("0")) {
                                    cost = "我请客";
                                } else if (invite_cost.equals("1")) {
                                    cost = "AA";
                                }
                                String object = "";
                                // Gender "0" limits to women and "1" to men; any other value means
                                // either.
                                if (invite_gengder.equals("0")) {
                                    object = "仅限女士";
                                } else if (invite_gengder.equals("1")) {
                                    object = "仅限男士";
                                } else {
                                    object = "男女不限";
                                }
                                String renshu = "";
                                // Only "0" gives the one-person label; every other value reads as
                                // no limit.
                                if (invite_num.equals("0")) {
                                    renshu = "1人";
                                } else {
                                    renshu = "人数不限";
                                }
                                // For example, invite_time "1500000000" is turned into
                                // milliseconds, formatted as yyyy-MM-dd HH:mm, and followed by the
                                // cost, gender and head-count labels, each separated by a space.
                                adapter_d3_dec.setText(sdf.format(new Date(Long.parseLong(invite_time) * 1000)) + " "
                                        + cost + " " + object + " " + renshu);
                                // Image URLs are the server URL plus "/" plus the relative path
                                // from the reply, so an empty path yields a URL ending in a slash.
                                new cache_oneimg(adapter_d3_img, invationDetailActivity.this).execute(
                                        ((BtApplication) getApplicationContext()).URL + "/" + b_user_image);
                                new cache_oneimg(invation_detail_img, invationDetailActivity.this).execute(
                                        ((BtApplication) getApplicationContext()).URL + "/" + invite_image);

                                invation_detail_huodong_title.setText(invite_title);

                                invation_detail_time.setText("时间：" + sdf.format(new Date(Long.parseLong(invite_time) * 1000)));
                                invation_detail_address.setText("地点：" + invite_location);
                                invation_detail_content.setText(invite_content);

                            } else {
                                screenUtil g = new screenUtil();
                                g.showAlert(msg, true, invationDetailActivity.this);
                            }
                            // Set after data_comment is replaced and before notifyDataSetChanged,
                            // so getCount starts reporting rows exactly when the adapter is told
                            // to redraw.
                            isenter = true;
                            invation_detail_pro.setVisibility(View.GONE);

                            adapter.notifyDataSetChanged();
                            // This code already runs on the UI thread, so runOnUiThread executes
                            // the block at once. The 200 ms one-shot timer is scheduled only on
                            // the first load.
                            invationDetailActivity.this.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    if (isfirst) {
                                        timer = new Timer();
                                        timer.schedule(new TimerTestTask(), 200);
                                        isfirst = false;
                                    }
                                }
                            });
                            // Runs after notifyDataSetChanged so the helper sees the new row
                            // count.
                            screenUtil.setListViewHeightBasedOnChildren(invation_detail_list);
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                    invationDetailActivity.this.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            invation_detail_pro.setVisibility(View.GONE);
                        }
                    });
                }
            }
        });
    }

    /**
     * Posts bangzhuid and type minus one to collectbangzhuapi. On success the solid icon is shown
     * and isfavor becomes "0".
     */
    private void get_collectbangzhuapi() {
        OkHttpClient c = ((BtApplication) getApplication().getApplicationContext()).getclient();
        String url = ((BtApplication) getApplication().getApplicationContext()).URL + "/home/Leader/collectbangzhuapi";
        RequestBody body = new FormEncodingBuilder()
                .add("bangzhuid", bangzhu_id)
                .add("type", (Integer.parseInt(bangzhu_type) - 1) + "")
                .build();
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();
        Call call = c.newCall(request);
        call.enqueue(new Callback() {
            //传递数据
            int codestate;
            // Defaults to "" so that if parsing fails, the UI block takes its last branch.
            String state = "";
            String msg;

            @Override
            public void onFailure(Request request, IOException e) {
                invationDetailActivity.this.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        pop_progress.dismiss();
                        screenUtil.backgroundAlpha(invationDetailActivity.this, 1f);
                        screenUtil g = new screenUtil();
                        g.showAlert("网络不给力", true, invationDetailActivity.this);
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
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Runs whatever the parse outcome. It always dismisses the popup first; then
                // "00000" marks the favourite, "20000" opens the login screen, and any other state
                // alerts msg.
                invationDetailActivity.this.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        pop_progress.dismiss();
                        screenUtil.backgroundAlpha(invationDetailActivity.this, 1f);
                        if (state.equals("00000")) {
                            adapter_d3_like.setImageDrawable(getResources().getDrawable(R.drawable.like_yes_solid));
                            isfavor = "0";
                        } else if (state.equals("20000")) {
                            startActivity(new Intent(invationDetailActivity.this, loginActivity.class));
                            overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
                        } else {
                            screenUtil g = new screenUtil();
                            g.showAlert(msg, true, invationDetailActivity.this);
                        }
                    }
                });
            }
        });
    }
    /**
     * Mirrors get_collectbangzhuapi with the same two parameters against delcollectapi. On success
     * the outline icon is shown and isfavor becomes "1".
     */
    private void get_delcollectapi() {
        OkHttpClient c = ((BtApplication) getApplication().getApplicationContext()).getclient();
        String url = ((BtApplication) getApplication().getApplicationContext()).URL + "/home/Leader/delcollectapi";
        RequestBody body = new FormEncodingBuilder()
                .add("bangzhuid", bangzhu_id)
                .add("type", (Integer.parseInt(bangzhu_type) - 1) + "")
                .build();
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();
        Call call = c.newCall(request);
        call.enqueue(new Callback() {
            //传递数据
            int codestate;
            String state = "";
            String msg;

            @Override
            public void onFailure(Request request, IOException e) {
                invationDetailActivity.this.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        pop_progress.dismiss();
                        screenUtil.backgroundAlpha(invationDetailActivity.this, 1f);
                        screenUtil g = new screenUtil();
                        g.showAlert("网络不给力", true, invationDetailActivity.this);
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
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                invationDetailActivity.this.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        pop_progress.dismiss();
                        screenUtil.backgroundAlpha(invationDetailActivity.this, 1f);
                        if (state.equals("00000")) {
                            adapter_d3_like.setImageDrawable(getResources().getDrawable(R.drawable.like_yes));
                            isfavor = "1";
                        } else if (state.equals("20000")) {
                            startActivity(new Intent(invationDetailActivity.this, loginActivity.class));
                            overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
                        } else {
                            screenUtil g = new screenUtil();
                            g.showAlert(msg, true, invationDetailActivity.this);
                        }
                    }
                });
            }
        });
    }

    /**
     * One-shot task for the first load. It cancels its Timer first so the timer thread ends, then
     * posts scrollTo(0, 0) to the UI thread, bringing the ScrollView back to the top 200 ms after
     * the list is filled.
     */
    class TimerTestTask extends TimerTask {
        @Override
        public void run() {
            timer.cancel();
            invationDetailActivity.this.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    invation_detail_scroll.scrollTo(0, 0);
                }
            });

        }

    }


    /**
     * Stored in each row's tag so a recycled row reuses its looked-up views instead of calling
     * findViewById again.
     */
    private final class ViewHolder {
        public TextView name;
        public TextView content;
        public ImageView img;
        public ImageView bg;
        public TextView title;
    }

    /**
     * Reads data_comment straight from the activity. getItem and getItemId return fixed values, so
     * rows are reached only by position.
     */
    class Adapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public Adapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {

            // Reports zero until a reply has been handled; e.g. with three parsed replies but
            // isenter still false, the list shows no rows.
            return isenter ? data_comment.size() : 0;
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
        public View getView(int position, View convertView, ViewGroup parent) {
            // A fresh row is inflated only when convertView is null; otherwise the holder comes
            // from the recycled view's tag.
            ViewHolder holder = null;
            if (convertView == null) {

                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.adapter_invation_detail, null);
                holder.name = (TextView) convertView.findViewById(R.id.invation_detail_name);
                holder.content = (TextView) convertView.findViewById(R.id.adapter_invation_detail_content);
                holder.img = (ImageView) convertView.findViewById(R.id.invation_detail_img);
                convertView.setTag(holder);

            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.name.setText(data_comment.get(position).get("user_nickname"));
            holder.content.setText(data_comment.get(position).get("invite_reply_content"));
            // Each getView call starts a new image task for its row, recycled rows included, using
            // the server URL plus "/" plus the reply's user_image path.
            new cache_oneimg(holder.img, invationDetailActivity.this).execute(
                    ((BtApplication) getApplicationContext()).URL + "/" + data_comment.get(position).get("user_image"));

            return convertView;
        }

    }

    /**
     * Records this activity as the application's nowcontext before super.onStart runs.
     */
    @Override
    protected void onStart() {
        ((BtApplication) getApplicationContext()).nowcontext = invationDetailActivity.this;
        super.onStart();
    }

    // 分享邀约
    public void showShare(View v) {
        // The share URL uses the id from the intent, while the title and image come from the
        // detail reply. Any exception while building or showing the share UI is swallowed, so the
        // tap then does nothing.
        try{
            OnekeyShare oks = new OnekeyShare();
            String url = ((BtApplication) getApplicationContext()).URL + "/yaoqing.html?inviteid=" + invite_id;
            // 关闭sso授权
            oks.disableSSOWhenAuthorize();

            oks.setTitle(invite_title + "  -[帮拖]");
            oks.setText(url);
            oks.setImageUrl(((BtApplication) getApplicationContext()).URL + "/" + invite_image);
            oks.setUrl(url);
            // 启动分享GUI
            oks.show(this);
        }catch (Exception e){

        }
    }

    /**
     * Stops ShareSDK, paired with ShareSDK.initSDK in onCreate.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        ShareSDK.stopSDK(this);
    }

    /**
     * Only request 99 with RESULT_OK reloads. The reload replaces the reply list; because isfirst
     * is already false it does not scroll to the top again, and the spinner is not made visible
     * again.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 99:
                if (resultCode == RESULT_OK) {
                    get_invitedetailapi();
                }
                break;
        }
    }
}
