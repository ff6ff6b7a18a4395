/*
 * Builds the newcomer guide page, which has a doubleScrollview with 130dp cut from its first
 * layout's height, a button that opens applyBossActivity, a poster image from posterimageapi and a
 * WebView showing the intro page under the app's base URL. The poster request and the page load
 * both start in onCreateView and run independently. Only the poster result comes back through an
 * OkHttp callback, which posts the image load to the UI thread.
 */
package com.briledor.bt.daisy.actrenren;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;

import com.briledor.bt.daisy.BtApplication;
import com.briledor.bt.daisy.R;
import com.briledor.bt.daisy.cache.cache_oneimg;
import com.briledor.bt.daisy.util.screenUtil;
import com.briledor.bt.daisy.widget.doubleScrollview;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/*新人引导页面*/
public class fg_r1  extends Fragment {
    private View view;
    private doubleScrollview r1_double_scrollview;
    private Button r1_becomeboss_button;
    private ImageView fg_r1_post;
    private WebView fg_r1_web;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fg_r1 , container, false);
        r1_double_scrollview = (doubleScrollview)view.findViewById(R.id.r1_double_scrollview);
        r1_becomeboss_button = (Button)view.findViewById(R.id.r1_becomeboss_button);
        fg_r1_post = (ImageView)view.findViewById(R.id.fg_r1_post);
        fg_r1_web = (WebView)view.findViewById(R.id.fg_r1_web);
        //输入你想去掉的部分高度
        r1_double_scrollview.setlayout1Height_cut(new screenUtil().dip2px(getActivity(),130));
        r1_becomeboss_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity() , applyBossActivity.class));
                getActivity().overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
            }
        });
        /*获取海报*/
        get_posterimageapi();
        /*绑定webview*/
        fg_r1_web.setWebViewClient(new WebViewClient());
        //设置支持JavaScript
        fg_r1_web.getSettings().setJavaScriptEnabled(true);
        // A wide viewport with overview mode makes the page use its own viewport width and open
        // zoomed out to fit, and SINGLE_COLUMN asks for text laid out in one column.
        fg_r1_web.getSettings().setUseWideViewPort(true);
        fg_r1_web.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        fg_r1_web.getSettings().setLoadWithOverviewMode(true);
        String url = ((BtApplication)getActivity().getApplicationContext()).URL+"/index.php/Home/Index/intro";
        fg_r1_web.loadUrl(url);
        return  view;
    }
    private void get_posterimageapi() {
        // The response is expected to hold posterimage.setting_value, a path relative to the base
        // URL.
        OkHttpClient client = ((BtApplication)getActivity().getApplication().getApplicationContext()).getclient();
        String url = ((BtApplication)getActivity().getApplication().getApplicationContext()).URL+"/home/Index/posterimageapi";
        Request request = new Request.Builder()
                .url(url)
                .post(null)
                .build();
        client.newCall(request).enqueue(new Callback() {
            // Starts empty, and an empty value from the server means no poster is loaded and the
            // image view stays as inflated.
            String setting_value = "";
            String state;
            String msg;
            String bangzhu_small_position;
            String user_image;
            String user_nickname;
            String isfavor;
            String bangzhu_small_tag;
            int codestate;

            @Override
            public void onFailure(Request request, IOException e) {
                // The fragment may be gone by the time the runnable runs: it keeps the activity
                // seen here.
                final Activity a = getActivity();
                if(a!=null){
                    a.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new screenUtil().showAlert("网络不给力" , true , a);
                        }
                    });
                }
            }

            @Override
            public void onResponse(Response response) throws IOException {
                try {
                    JSONObject js = new JSONObject(response.body().string());
                    Log.e("js", js.toString());
                    // A missing posterimage object or setting_value key throws JSONException,
                    // which is only logged, with no alert and no poster.
                    setting_value = js.getJSONObject("posterimage").getString("setting_value");
                    final Activity a = getActivity();
                    if(a!=null){
                        a.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                //绑定图片
                                if(!setting_value.equals("")){
                                    // The image is loaded from the base URL plus "/" plus
                                    // setting_value into fg_r1_post, using the activity captured
                                    // above.
                                    new cache_oneimg(fg_r1_post, a).execute(
                                            ((BtApplication) a.getApplicationContext()).URL+"/"+setting_value);
                                }
                            }
                        });
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
