/*
 * Collects an invitation's time, place, title, description, optional cropped image and three
 * choice groups, then posts them as a form to the server's sendinviteapi path. Three inner
 * listeners recolour the tapped option and store "0", "1" or "2" in num_str, gender_str or
 * cost_str. A picker popup builds the time text and its Unix-second value in time_str. Camera or
 * gallery images pass through a crop activity, and the resulting bitmap is shown and
 * Base64-encoded into inviteimg_str. Either submit control validates the text fields, shows a
 * progress popup and calls get_sendinviteapi, whose callback returns to the UI thread to close
 * that popup and then finish the screen or show the server's message.
 */
package com.briledor.bt.daisy.actme;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.briledor.bt.daisy.BtApplication;
import com.briledor.bt.daisy.R;
import com.briledor.bt.daisy.util.screenUtil;
import com.briledor.bt.daisy.widget.PickerView;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class addInvationActivity extends Activity {
    /**
     * Rows of the two-option group; numListener turns a tap on one of them into num_str.
     */
    private LinearLayout add_invation_renshu_lay1;
    private LinearLayout add_invation_renshu_lay2;
    /**
     * Rows of the three-option group; genderListener turns a tap on one of them into gender_str.
     */
    private LinearLayout add_invation_object_lay1;
    private LinearLayout add_invation_object_lay2;
    private LinearLayout add_invation_object_lay3;
    /**
     * Rows of the three-option fee group; feeListener turns a tap on one of them into cost_str.
     */
    private LinearLayout add_invation_fee_lay1;
    private LinearLayout add_invation_fee_lay2;
    private LinearLayout add_invation_fee_lay3;
    /**
     * Submit control that accepts a description of 10 to 100 characters; add_invation_submit2 runs
     * the same checks with a 100 to 500 range.
     */
    private TextView edit_invation_submit;
    /**
     * Root layout used as the anchor view for every popup shown by this screen.
     */
    private RelativeLayout add_invation_lay;
    private EditText addinvation_edit;
    private ImageView addinvation_addimg;
    /**
     * Text and tick-image pairs for the option rows: the chosen row's text turns bt_yellow and its
     * image becomes VISIBLE, while the other rows go bt_light_black and GONE.
     */
    private TextView eidt_invation_renshu_1_text;
    private TextView eidt_invation_renshu_2_text;
    private ImageView edit_invation_renshu_1_img;
    private ImageView edit_invation_renshu_2_img;
    private TextView eidt_invation_object_1_text;
    private TextView eidt_invation_object_2_text;
    private TextView eidt_invation_object_3_text;
    private ImageView edit_invation_object_1_img;
    private ImageView edit_invation_object_2_img;
    private ImageView edit_invation_object_3_img;
    private TextView eidt_invation_fee_1_text;
    private TextView eidt_invation_fee_2_text;
    private TextView eidt_invation_fee_3_text;
    private ImageView edit_invation_fee_1_img;
    private ImageView edit_invation_fee_2_img;
    private ImageView edit_invation_fee_3_img;

    /**
     * Bottom popup offering camera, gallery or cancel; it is built by initpop_photo and shown by a
     * tap on addinvation_addimg.
     */
    private PopupWindow pop_photo;
    private TextView pop_revirse_touxiang_takephoto_text;
    private TextView pop_revirse_touxiang_selectphoto_text;
    private TextView pop_revirse_touxiang_cancle_text;

    private TextView pick_cancel;
    private TextView pick_sure;
    /**
     * Overlay shown while the request is in flight; onFailure and both the success and exception
     * branches of onResponse dismiss it.
     */
    private PopupWindow pop_progress;
    /**
     * Date-time picker popup built by initpickview and opened from add_invation_time_lay.
     */
    private PopupWindow pop_pickview;
    private TextView edit_invation_time;
    private TextView edit_invation_address;
    private EditText edit_invation_name;
    private RelativeLayout add_invation_time_lay;
    private RelativeLayout add_invation_address_lay;
    /**
     * Each picker shows labels that end in a single unit character, which the code strips with
     * substring(0, length - 1) before parsing the number.
     */
    private PickerView pick_year;
    private PickerView pick_month;
    private PickerView pick_day;
    private PickerView pick_hour;
    private PickerView pick_min;

    private Button add_invation_submit2;

    /**
     * Shared helper for alerts, dip-to-pixel conversion and window dimming; backgroundAlpha is set
     * to 0.7f when a popup opens and back to 1 when it closes.
     */
    private screenUtil screenUtilHelper = new screenUtil();


    /**
     * Used only by the month listener to count the days in the chosen month; it is cleared before
     * each use so no earlier fields affect the result.
     */
    Calendar calendar = Calendar.getInstance();

    /**
     * Label lists that back the five pickers; data_day is cleared and refilled whenever the month
     * changes.
     */
    private List<String> data_year = new ArrayList<>();
    private List<String> data_mon = new ArrayList<>();
    private List<String> data_day = new ArrayList<>();
    private List<String> data_hour = new ArrayList<>();
    private List<String> data_min = new ArrayList<>();

    /**
     * Labels currently selected in the pickers, such as "2016年"; each one starts at the first item
     * of its list and is updated by that picker's onSelect.
     */
    private String year_str;
    private String mon_str;
    private String day_str;
    private String hour_str;
    private String min_str;

    /**
     * Parses the assembled "yyyy-MM-dd HH:mm" text in the device's default time zone to get the
     * epoch value stored in time_str.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    /**
     * Form values are sent exactly as held here. Each choice group starts at "0", matching its
     * first row, so an untouched group sends its first option. time_str stays "0" until the
     * picker's confirm button parses a time, and inviteimg_str stays empty, which sends an empty
     * "image" field, until a crop result arrives.
     */
    private String num_str = "0";
    private String gender_str = "0";
    private String cost_str = "0";
    private String time_str = "0";
    private String inviteimg_str = "";

    /**
     * Restores the pending camera path first, then binds the views, wires the listeners and
     * finally builds the three popups, which the listeners only use on later taps.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_invation);
        // onCreate runs before onActivityResult delivers the camera result, so on a recreated
        // instance the path is back in place by the time requestCode 1 is handled.
        if (savedInstanceState != null && savedInstanceState.getString("tempFile") != null) {
            tempFile = new File(savedInstanceState.getString("tempFile"));
        }


        add_invation_renshu_lay1 = (LinearLayout) findViewById(R.id.add_invation_renshu_lay1);
        add_invation_renshu_lay2 = (LinearLayout) findViewById(R.id.add_invation_renshu_lay2);
        add_invation_object_lay1 = (LinearLayout) findViewById(R.id.add_invation_object_lay1);
        add_invation_object_lay2 = (LinearLayout) findViewById(R.id.add_invation_object_lay2);
        add_invation_object_lay3 = (LinearLayout) findViewById(R.id.add_invation_object_lay3);
        add_invation_fee_lay1 = (LinearLayout) findViewById(R.id.add_invation_fee_lay1);
        add_invation_fee_lay2 = (LinearLayout) findViewById(R.id.add_invation_fee_lay2);
        add_invation_fee_lay3 = (LinearLayout) findViewById(R.id.add_invation_fee_lay3);
        edit_invation_submit = (TextView) findViewById(R.id.edit_invation_submit);
        add_invation_lay = (RelativeLayout) findViewById(R.id.add_invation_lay);
        addinvation_edit = (EditText) findViewById(R.id.addinvation_edit);
        addinvation_addimg = (ImageView) findViewById(R.id.addinvation_addimg);
        eidt_invation_renshu_1_text = (TextView) findViewById(R.id.eidt_invation_renshu_1_text);
        eidt_invation_renshu_2_text = (TextView) findViewById(R.id.eidt_invation_renshu_2_text);
        edit_invation_renshu_1_img = (ImageView) findViewById(R.id.edit_invation_renshu_1_img);
        edit_invation_renshu_2_img = (ImageView) findViewById(R.id.edit_invation_renshu_2_img);
        eidt_invation_object_1_text = (TextView) findViewById(R.id.eidt_invation_object_1_text);
        eidt_invation_object_2_text = (TextView) findViewById(R.id.eidt_invation_object_2_text);
        eidt_invation_object_3_text = (TextView) findViewById(R.id.eidt_invation_object_3_text);
        edit_invation_object_1_img = (ImageView) findViewById(R.id.edit_invation_object_1_img);
        edit_invation_object_2_img = (ImageView) findViewById(R.id.edit_invation_object_2_img);
        edit_invation_object_3_img = (ImageView) findViewById(R.id.edit_invation_object_3_img);
        eidt_invation_fee_1_text = (TextView) findViewById(R.id.eidt_invation_fee_1_text);
        eidt_invation_fee_2_text = (TextView) findViewById(R.id.eidt_invation_fee_2_text);
        eidt_invation_fee_3_text = (TextView) findViewById(R.id.eidt_invation_fee_3_text);
        edit_invation_fee_1_img = (ImageView) findViewById(R.id.edit_invation_fee_1_img);
        edit_invation_fee_2_img = (ImageView) findViewById(R.id.edit_invation_fee_2_img);
        edit_invation_fee_3_img = (ImageView) findViewById(R.id.edit_invation_fee_3_img);
        edit_invation_time = (TextView) findViewById(R.id.edit_invation_time);
        edit_invation_address = (TextView) findViewById(R.id.edit_invation_address);
        edit_invation_name = (EditText) findViewById(R.id.edit_invation_name);
        add_invation_time_lay = (RelativeLayout) findViewById(R.id.add_invation_time_lay);
        add_invation_address_lay = (RelativeLayout) findViewById(R.id.add_invation_address_lay);

        add_invation_submit2 = (Button) findViewById(R.id.add_invation_submit2);


        // One listener instance serves all rows of a group and tells them apart by v.getId(); the
        // gender and fee groups below follow the same pattern.
        numListener numListener1 = new numListener();
        add_invation_renshu_lay1.setOnClickListener(numListener1);
        add_invation_renshu_lay2.setOnClickListener(numListener1);

        genderListener genderListener1 = new genderListener();
        add_invation_object_lay1.setOnClickListener(genderListener1);
        add_invation_object_lay2.setOnClickListener(genderListener1);
        add_invation_object_lay3.setOnClickListener(genderListener1);

        feeListener feeListener1 = new feeListener();
        add_invation_fee_lay1.setOnClickListener(feeListener1);
        add_invation_fee_lay2.setOnClickListener(feeListener1);
        add_invation_fee_lay3.setOnClickListener(feeListener1);

        // Opens the picker at the bottom of the screen and dims the window; pick_cancel and
        // pick_sure restore full alpha.
        add_invation_time_lay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pop_pickview.showAtLocation(add_invation_lay, Gravity.BOTTOM, 0, 0);
                pop_pickview.update();
                screenUtilHelper.backgroundAlpha(addInvationActivity.this, 0.7f);
            }
        });

        // Request code 9999 marks the address screen; onActivityResult copies that screen's
        // "address" extra into edit_invation_address.
        add_invation_address_lay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(addInvationActivity.this, addInvationAddressActivity.class);
                startActivityForResult(i, 9999);
                overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
            }
        });

        addinvation_addimg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pop_photo.showAtLocation(add_invation_lay, Gravity.BOTTOM, 0, 0);
                pop_photo.update();
                screenUtilHelper.backgroundAlpha(addInvationActivity.this, 0.7f);
            }
        });

        // The checks run in order (time, address, name, empty description, then description
        // length), and only the first failing check shows an alert. Length is String.length(), so
        // a 9-character description is rejected as too short, a 101-character one as too long, and
        // 10 to 100 characters pass.
        edit_invation_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (edit_invation_time.getText().toString() == null | edit_invation_time.getText().toString().equals("")) {
                    screenUtilHelper.showAlert("请选择活动时间", true, addInvationActivity.this);
                } else if (edit_invation_address.getText().toString() == null | edit_invation_address.getText().toString().equals("")) {
                    screenUtilHelper.showAlert("请填写活动地点", true, addInvationActivity.this);
                } else if (edit_invation_name.getText().toString() == null | edit_invation_name.getText().toString().equals("")) {
                    screenUtilHelper.showAlert("请填写活动名称", true, addInvationActivity.this);
                } else if (addinvation_edit.getText().toString() == null | addinvation_edit.getText().toString().equals("")) {
                    screenUtilHelper.showAlert("请介绍一下活动内容吧~", true, addInvationActivity.this);
                } else if (addinvation_edit.getText().toString().length() > 100) {
                    screenUtilHelper.showAlert("活动简介字数超限", true, addInvationActivity.this);
                } else if (addinvation_edit.getText().toString().length() < 10) {
                    screenUtilHelper.showAlert("请多写一点活动简介吧~", true, addInvationActivity.this);
                } else {
                    // The progress overlay is shown before the request starts so the callback's
                    // dismiss always has a visible popup to close.
                    pop_progress.showAtLocation(add_invation_lay, Gravity.CENTER, 0, 0);
                    pop_progress.update();
                    screenUtilHelper.backgroundAlpha(addInvationActivity.this, 0.7f);
                    get_sendinviteapi();
                }
            }
        });


        // Same checks and the same submission as edit_invation_submit, but the description must be
        // 100 to 500 characters, so a 99-character text is rejected here even though the other
        // button would accept it.
        add_invation_submit2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (edit_invation_time.getText().toString() == null | edit_invation_time.getText().toString().equals("")) {
                    screenUtilHelper.showAlert("请选择活动时间", true, addInvationActivity.this);
                } else if (edit_invation_address.getText().toString() == null | edit_invation_address.getText().toString().equals("")) {
                    screenUtilHelper.showAlert("请填写活动地点", true, addInvationActivity.this);
                } else if (edit_invation_name.getText().toString() == null | edit_invation_name.getText().toString().equals("")) {
                    screenUtilHelper.showAlert("请填写活动名称", true, addInvationActivity.this);
                } else if (addinvation_edit.getText().toString() == null | addinvation_edit.getText().toString().equals("")) {
                    screenUtilHelper.showAlert("请介绍一下活动内容吧~", true, addInvationActivity.this);
                } else if (addinvation_edit.getText().toString().length() > 500) {
                    screenUtilHelper.showAlert("活动简介字数超限", true, addInvationActivity.this);
                } else if (addinvation_edit.getText().toString().length() < 100) {
                    screenUtilHelper.showAlert("请多写一点活动简介吧~", true, addInvationActivity.this);
                } else {
                    pop_progress.showAtLocation(add_invation_lay, Gravity.CENTER, 0, 0);
                    pop_progress.update();
                    screenUtilHelper.backgroundAlpha(addInvationActivity.this, 0.7f);
                    get_sendinviteapi();
                }
            }
        });


        initpop();
        initpickview();
        initpop_photo();

    }


    /**
     * Closes the screen with the same backin/backout animation pair used after a successful
     * submission.
     */
    public void back(View v) {
        finish();
        overridePendingTransition(R.anim.backin, R.anim.backout);
    }


    /**
     * The camera's output file. It is kept in the saved state, as the screen may be recreated while
     * the camera is open.
     */
    File tempFile;

    /**
     * Saves the path only after a camera capture has been started; the key matches the one
     * onCreate reads back.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (tempFile != null) {
            outState.putString("tempFile", tempFile.getPath());
        }
    }

    /**
     * Dispatches on request code: 9999 is the address screen, 1 is the camera (crop the saved
     * file), 2 is the gallery (crop the picked URI) and 200 is the crop result. Results other than
     * RESULT_OK change nothing, and super is called for every result.
     */
    @Override
    protected void onActivityResult(final int requestCode, int resultCode, final Intent data) {
        if (resultCode == RESULT_OK) {
            if (requestCode == 9999) {
                edit_invation_address.setText(data.getExtras().getString("address"));
            }
            //照相获取头像
            if (requestCode == 1 || requestCode == 2) {
                if (resultCode != RESULT_OK) {
                    return;
                }
                if (requestCode == 1) {
                    // The camera was told to write to tempFile through EXTRA_OUTPUT, so the image
                    // is read from that path rather than from data.
                    startPhotoZoom(Uri.fromFile(tempFile));
                } else if (requestCode == 2) {
                    if (data != null) {
                        startPhotoZoom(data.getData());
                    }
                }
            }
            //裁剪时候回调
            if (requestCode == 200) {
                // Uses the cropped image's URI when one is returned, and otherwise falls back to
                // the "data" bitmap requested with return-data; either way the preview and
                // inviteimg_str are replaced.
                if (data != null) {
                    Uri mImageCaptureUri = data.getData();
                    // 图片路径不为空
                    if (mImageCaptureUri != null) {
                        Bitmap image;
                        try {
                            // 这个方法是根据Uri获取Bitmap图片的静态方法
                            image = MediaStore.Images.Media.getBitmap(this.getContentResolver(), mImageCaptureUri);
                            if (image != null) {
                                addinvation_addimg.setImageBitmap(image);
                                inviteimg_str = screenUtil.bitmapToBase64(image);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        Bundle extras = data.getExtras();
                        if (extras != null) {
                            Bitmap image = extras.getParcelable("data");
                            if (image != null) {
                                addinvation_addimg.setImageBitmap(image);
                                inviteimg_str = screenUtil.bitmapToBase64(image);
                            }
                        }
                    }
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Builds the progress popup at MATCH_PARENT in both directions so it fills the window.
     */
    private void initpop() {
        View vv = View.inflate(this, R.layout.pop_progress, null);
        pop_progress = new PopupWindow(vv);
        pop_progress.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        pop_progress.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
    }


    /**
     * Builds the time picker popup, fills all five pickers with their labels, wires their
     * selection listeners and sets up the cancel and confirm buttons. The popup's height is 185
     * dp, converted to pixels for the current screen density.
     */
    private void initpickview() {
        View vv = View.inflate(this, R.layout.pop_pickview, null);
        pop_pickview = new PopupWindow(vv);
        pop_pickview.setHeight(screenUtilHelper.dip2px(this, 185.0F));
        pop_pickview.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);

        pick_cancel = (TextView) vv.findViewById(R.id.pick_cancel);
        pick_sure = (TextView) vv.findViewById(R.id.pick_sure);
        pick_year = (PickerView) vv.findViewById(R.id.pick_year);
        pick_month = (PickerView) vv.findViewById(R.id.pick_month);
        pick_day = (PickerView) vv.findViewById(R.id.pick_day);
        pick_hour = (PickerView) vv.findViewById(R.id.pick_hour);
        pick_min = (PickerView) vv.findViewById(R.id.pick_min);

        // Fifteen year labels from 2016年 to 2030年; 2016年 is the default.
        for (int i = 2016; i <= 2030; i++) {
            data_year.add(i + "年");
        }
        pick_year.setData(data_year);
        pick_year.setSelected("2016年");
        year_str = "2016年";
        // Only records the year label; the day list is recomputed from it the next time the month
        // changes.
        pick_year.setOnSelectListener(new PickerView.onSelectListener() {
            @Override
            public void onSelect(String text, int index) {
                year_str = text;
            }
        });


        for (int i = 1; i <= 12; i++) {
            data_mon.add(i + "月");
        }
        pick_month.setData(data_mon);
        pick_month.setSelected("1月");
        mon_str = "1月";
        pick_month.setOnSelectListener(new PickerView.onSelectListener() {
            @Override
            public void onSelect(String text, int index) {
                mon_str = text;
                // Example: with year_str "2016年" and mon_str "2月", YEAR is set to 2016 and MONTH
                // to 1 (Calendar months are zero-based), and getActualMaximum returns 29, so 29
                // day labels are built.
                calendar.clear();
                calendar.set(Calendar.YEAR, Integer.parseInt(year_str.substring(0, year_str.length() - 1)));
                calendar.set(Calendar.MONTH, Integer.parseInt(mon_str.substring(0, mon_str.length() - 1)) - 1);
                int maxday = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
                // rebuild the day list for the selected month
                data_day.clear();
                for (int i = 1; i <= maxday; i++) {
                    data_day.add(i + "日");
                }
                // After the list is rebuilt, the day is reset to 1日 so day_str can never name a
                // day past the end of the new month.
                pick_day.setData(data_day);
                pick_day.setSelected("1日");
                day_str = "1日";
            }
        });


        // The initial list has 31 days, which matches the default month 1月.
        for (int i = 1; i <= 31; i++) {
            data_day.add(i + "日");
        }
        pick_day.setData(data_day);
        pick_day.setSelected("1日");
        day_str = "1日";
        pick_day.setOnSelectListener(new PickerView.onSelectListener() {
            @Override
            public void onSelect(String text, int index) {
                day_str = text;
            }
        });


        // Hours run from 0时 to 23时 and minutes from 0分 to 59分; both default to 0.
        for (int i = 0; i < 24; i++) {
            data_hour.add(i + "时");
        }
        pick_hour.setData(data_hour);
        pick_hour.setSelected("0时");
        hour_str = "0时";
        pick_hour.setOnSelectListener(new PickerView.onSelectListener() {
            @Override
            public void onSelect(String text, int index) {
                hour_str = text;
            }
        });


        for (int i = 0; i < 60; i++) {
            data_min.add(i + "分");
        }
        pick_min.setData(data_min);
        pick_min.setSelected("0分");
        min_str = "0分";
        pick_min.setOnSelectListener(new PickerView.onSelectListener() {
            @Override
            public void onSelect(String text, int index) {
                min_str = text;
            }
        });


        pick_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pop_pickview.dismiss();
                screenUtilHelper.backgroundAlpha(addInvationActivity.this, 1F);
            }
        });

        // Strips each unit suffix and zero-pads values below 10. For example, 2016年, 3月, 5日, 9时
        // and 0分 become "2016-03-05 09:00". sdf then parses that text to milliseconds, and
        // dividing by 1000 gives the seconds string stored in time_str.
        pick_sure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pop_pickview.dismiss();
                screenUtilHelper.backgroundAlpha(addInvationActivity.this, 1F);
                edit_invation_time.setText(year_str.substring(0, year_str.length() - 1) + "-"
                        + (Integer.parseInt(mon_str.substring(0, mon_str.length() - 1)) < 10 ? ("0" + mon_str.substring(0, mon_str.length() - 1)) : (mon_str.substring(0, mon_str.length() - 1))) + "-"
                        + (Integer.parseInt(day_str.substring(0, day_str.length() - 1)) < 10 ? ("0" + day_str.substring(0, day_str.length() - 1)) : (day_str.substring(0, day_str.length() - 1))) + " "
                        + (Integer.parseInt(hour_str.substring(0, hour_str.length() - 1)) < 10 ? ("0" + hour_str.substring(0, hour_str.length() - 1)) : (hour_str.substring(0, hour_str.length() - 1))) + ":"
                        + (Integer.parseInt(min_str.substring(0, min_str.length() - 1)) < 10 ? ("0" + min_str.substring(0, min_str.length() - 1)) : (min_str.substring(0, min_str.length() - 1)))
                );

                // If parsing fails, the new text is still shown but time_str keeps its previous
                // value.
                try {
                    time_str = String.valueOf(sdf.parse(edit_invation_time.getText().toString()).getTime() / 1000L);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        });
    }


    /**
     * Builds the photo chooser popup; it is focusable, so it receives key events while it is
     * shown.
     */
    private void initpop_photo() {
        View vvv = View.inflate(this, R.layout.pop_revirse_touxiang, null);
        pop_photo = new PopupWindow(vvv);
        pop_photo.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        pop_photo.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        pop_photo.setFocusable(true);
        pop_revirse_touxiang_takephoto_text = (TextView) vvv.findViewById(R.id.pop_revirse_touxiang_takephoto_text);
        pop_revirse_touxiang_selectphoto_text = (TextView) vvv.findViewById(R.id.pop_revirse_touxiang_selectphoto_text);
        pop_revirse_touxiang_cancle_text = (TextView) vvv.findViewById(R.id.pop_revirse_touxiang_cancle_text);


        pop_revirse_touxiang_cancle_text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                screenUtilHelper.backgroundAlpha(addInvationActivity.this, 1.0f);
                pop_photo.dismiss();
            }
        });

        pop_revirse_touxiang_takephoto_text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 用于保存调用相机拍照后所生成的文件
                tempFile = new File(Environment.getExternalStorageDirectory(), getPhotoFileName());
                // 跳转到调用系统相机
                try {
                    Intent cameraintent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    cameraintent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempFile));
                    // Request code 1 brings the capture back to onActivityResult, which sends the
                    // saved file to the crop step.
                    startActivityForResult(cameraintent, 1);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The window is undimmed and the popup dismissed whether or not the camera could
                // be started.
                screenUtilHelper.backgroundAlpha(addInvationActivity.this, 1.0f);
                pop_photo.dismiss();
            }
        });

        // Request code 2 brings the picked image's URI back for cropping; if no gallery app
        // handles the intent, the exception is logged and the popup still closes.
        pop_revirse_touxiang_selectphoto_text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                    startActivityForResult(intent, 2);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                screenUtilHelper.backgroundAlpha(addInvationActivity.this, 1.0f);
                pop_photo.dismiss();
            }
        });
    }


    /**
     * Asks a crop activity for a 3:2 region scaled to 300 by 200 pixels. return-data asks for the
     * bitmap in the result's extras, which onActivityResult reads under "data" when no URI comes
     * back. The result arrives under request code 200.
     */
    private void startPhotoZoom(Uri uri) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        // 设置裁剪
        intent.putExtra("crop", "true");
        // aspectX aspectY 是宽高的比例
        intent.putExtra("aspectX", 3);
        intent.putExtra("aspectY", 2);
        // outputX outputY 是裁剪图片宽高
        intent.putExtra("outputX", 300);
        intent.putExtra("outputY", 200);
        intent.putExtra("scale", true);
        intent.putExtra("scaleUpIfNeeded", true);

        intent.putExtra("return-data", true);
        intent.putExtra("noFaceDetection", true); // no face detection
        startActivityForResult(intent, 200);
    }

    /**
     * Builds a name from the current time in the pattern 'IMG'_yyyyMMdd_HHmmss plus ".jpg", so two
     * captures in the same second get the same name.
     */
    private String getPhotoFileName() {
        Date date = new Date(System.currentTimeMillis());
        SimpleDateFormat dateFormat = new SimpleDateFormat(
                "'IMG'_yyyyMMdd_HHmmss");
        return dateFormat.format(date) + ".jpg";
    }

    /**
     * The client and base URL come from BtApplication. The eight form fields are read from the
     * current field and view values at call time, and enqueue runs the call off the UI thread, so
     * each view change in the callback goes through runOnUiThread.
     */
    private void get_sendinviteapi() {
        OkHttpClient c = ((BtApplication) getApplication().getApplicationContext()).getclient();
        String url = ((BtApplication) getApplication().getApplicationContext()).URL + "/home/User/sendinviteapi";
        RequestBody body = new FormEncodingBuilder()
                .add("num", num_str)
                .add("gender", gender_str)
                .add("cost", cost_str)
                .add("time", time_str)
                .add("location", edit_invation_address.getText().toString())
                .add("title", edit_invation_name.getText().toString())
                .add("content", addinvation_edit.getText().toString())
                .add("image", inviteimg_str)
                .build();
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();

        c.newCall(request).enqueue(new Callback() {

            // Fields on the callback object carry the parsed values into the Runnable posted to
            // the UI thread; msg is set only when state is not "00000".
            String state;
            String msg;
            String common_problem_title;
            String common_problem_content;
            int codestate;

            @Override
            public void onFailure(Request request, IOException e) {

                // A transport failure closes the overlay, undims the window and shows a network
                // alert.
                addInvationActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        pop_progress.dismiss();
                        screenUtilHelper.backgroundAlpha(addInvationActivity.this, 1F);
                        new screenUtil().showAlert("网络不给力", true, addInvationActivity.this);
                    }
                });

            }

            @Override
            public void onResponse(Response response) throws IOException {
                try {
                    Log.e("response", response.toString());
                    // The body is read as a string once. A body that is not JSON, or one without
                    // "state", throws JSONException and goes to the catch branch below.
                    JSONObject js = new JSONObject(response.body().string());
                    Log.e("js", js.toString());
                    state = js.getString("state");
                    if (!state.equals("00000")) {
                        msg = js.getString("msg");
                    }
                    addInvationActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            pop_progress.dismiss();
                            screenUtilHelper.backgroundAlpha(addInvationActivity.this, 1F);
                            // A state of "00000" counts as success: the app shows an alert and
                            // then closes the screen with the back animation. Any other state
                            // shows the server's msg.
                            if (state.equals("00000")) {
                                new screenUtil().showAlert("成功发起组局", true, addInvationActivity.this);

                                addInvationActivity.this.finish();
                                overridePendingTransition(R.anim.backin, R.anim.backout);
                            } else {
                                new screenUtil().showAlert(msg, true, addInvationActivity.this);
                            }
                        }
                    });
                } catch (JSONException | IOException e) {
                    e.printStackTrace();
                    addInvationActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            pop_progress.dismiss();
                            screenUtilHelper.backgroundAlpha(addInvationActivity.this, 1F);
                        }
                    });
                }
            }
        });
    }

    /**
     * Two rows, mapped to num_str "0" and "1"; ids not in the switch are ignored.
     */
    class numListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.add_invation_renshu_lay1:
                    eidt_invation_renshu_1_text.setTextColor(getResources().getColor(R.color.bt_yellow));
                    edit_invation_renshu_1_img.setVisibility(View.VISIBLE);
                    eidt_invation_renshu_2_text.setTextColor(getResources().getColor(R.color.bt_light_black));
                    edit_invation_renshu_2_img.setVisibility(View.GONE);
                    num_str = "0";
                    break;
                case R.id.add_invation_renshu_lay2:
                    eidt_invation_renshu_2_text.setTextColor(getResources().getColor(R.color.bt_yellow));
                    edit_invation_renshu_2_img.setVisibility(View.VISIBLE);
                    eidt_invation_renshu_1_text.setTextColor(getResources().getColor(R.color.bt_light_black));
                    edit_invation_renshu_1_img.setVisibility(View.GONE);
                    num_str = "1";
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Three rows, mapped to gender_str "0", "1" and "2", which are sent under the form key
     * "gender".
     */
    class genderListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.add_invation_object_lay1:
                    eidt_invation_object_1_text.setTextColor(getResources().getColor(R.color.bt_yellow));
                    edit_invation_object_1_img.setVisibility(View.VISIBLE);
                    eidt_invation_object_2_text.setTextColor(getResources().getColor(R.color.bt_light_black));
                    edit_invation_object_2_img.setVisibility(View.GONE);
                    eidt_invation_object_3_text.setTextColor(getResources().getColor(R.color.bt_light_black));
                    edit_invation_object_3_img.setVisibility(View.GONE);
                    gender_str = "0";
                    break;
                case R.id.add_invation_object_lay2:
                    eidt_invation_object_2_text.setTextColor(getResources().getColor(R.color.bt_yellow));
                    edit_invation_object_2_img.setVisibility(View.VISIBLE);
                    eidt_invation_object_1_text.setTextColor(getResources().getColor(R.color.bt_light_black));
                    edit_invation_object_1_img.setVisibility(View.GONE);
                    eidt_invation_object_3_text.setTextColor(getResources().getColor(R.color.bt_light_black));
                    edit_invation_object_3_img.setVisibility(View.GONE);
                    gender_str = "1";
                    break;
                case R.id.add_invation_object_lay3:
                    eidt_invation_object_3_text.setTextColor(getResources().getColor(R.color.bt_yellow));
                    edit_invation_object_3_img.setVisibility(View.VISIBLE);
                    eidt_invation_object_2_text.setTextColor(getResources().getColor(R.color.bt_light_black));
                    edit_invation_object_2_img.setVisibility(View.GONE);
                    eidt_invation_object_1_text.setTextColor(getResources().getColor(R.color.bt_light_black));
                    edit_invation_object_1_img.setVisibility(View.GONE);
                    gender_str = "2";
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Three rows, mapped to cost_str "0", "1" and "2", which are sent under the form key "cost".
     */
    class feeListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.add_invation_fee_lay1:
                    eidt_invation_fee_1_text.setTextColor(getResources().getColor(R.color.bt_yellow));
                    edit_invation_fee_1_img.setVisibility(View.VISIBLE);
                    eidt_invation_fee_2_text.setTextColor(getResources().getColor(R.color.bt_light_black));
                    edit_invation_fee_2_img.setVisibility(View.GONE);
                    eidt_invation_fee_3_text.setTextColor(getResources().getColor(R.color.bt_light_black));
                    edit_invation_fee_3_img.setVisibility(View.GONE);
                    cost_str = "0";
                    break;
                case R.id.add_invation_fee_lay2:
                    eidt_invation_fee_2_text.setTextColor(getResources().getColor(R.color.bt_yellow));
                    edit_invation_fee_2_img.setVisibility(View.VISIBLE);
                    eidt_invation_fee_1_text.setTextColor(getResources().getColor(R.color.bt_light_black));
                    edit_invation_fee_1_img.setVisibility(View.GONE);
                    eidt_invation_fee_3_text.setTextColor(getResources().getColor(R.color.bt_light_black));
                    edit_invation_fee_3_img.setVisibility(View.GONE);
                    cost_str = "1";
                    break;
                case R.id.add_invation_fee_lay3:
                    eidt_invation_fee_3_text.setTextColor(getResources().getColor(R.color.bt_yellow));
                    edit_invation_fee_3_img.setVisibility(View.VISIBLE);
                    eidt_invation_fee_1_text.setTextColor(getResources().getColor(R.color.bt_light_black));
                    edit_invation_fee_1_img.setVisibility(View.GONE);
                    eidt_invation_fee_2_text.setTextColor(getResources().getColor(R.color.bt_light_black));
                    edit_invation_fee_2_img.setVisibility(View.GONE);
                    cost_str = "2";
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Records this activity in BtApplication.nowcontext each time it starts, before calling
     * super.onStart().
     */
    @Override
    protected void onStart() {
        BtApplication.nowcontext = addInvationActivity.this;
        super.onStart();
    }
}
