/*
 * Shows a list of life photos, one row per entry of the parallel lists read from the intent,
 * scrolled to the "position" extra. Each row binds the entry's image, description, time, like
 * count and a row of like avatars. The photo and each avatar are handed to a new cache_oneimg with
 * BtApplication.URL + "/" + path on every bind. image sets the row count, so the other lists must
 * be at least as long.
 */
package com.briledor.bt.daisy.actdiscover;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.briledor.bt.daisy.BtApplication;
import com.briledor.bt.daisy.R;
import com.briledor.bt.daisy.cache.cache_oneimg;
import com.briledor.bt.daisy.util.screenUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * 生活照片详情：fg_boss3 带着全部照片的平行列表打开，列表从点中的那张开始显示。
 * zanimagearr 每项是该照片点赞人头像路径用 "," 连接的字符串，没有人点赞时为 ""。
 */
public class lifeDetailActivity extends Activity {

    private ListView life_detail_list;
    /**
     * Parallel lists indexed by row position; getCount uses image.size(), so a shorter list makes
     * getView throw for the rows past its end.
     */
    private ArrayList<String> image, lifetime, zannum, describe, zanimagearr;
    private screenUtil screenUtil = new screenUtil();
    /**
     * Times from the server are Unix seconds and get "000" appended before formatting.
     */
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_life_detail);
        image = getIntent().getStringArrayListExtra("image");
        lifetime = getIntent().getStringArrayListExtra("lifetime");
        zannum = getIntent().getStringArrayListExtra("zannum");
        describe = getIntent().getStringArrayListExtra("describe");
        // Read as a Serializable and cast to ArrayList<String>; a value of any other type makes
        // the cast throw.
        zanimagearr = (ArrayList<String>) getIntent().getSerializableExtra("zanimagearr");

        ((TextView) findViewById(R.id.life_detail_title)).setText(getIntent().getStringExtra("name") + "的生活");
        life_detail_list = (ListView) findViewById(R.id.life_detail_list);
        life_detail_list.setAdapter(new Adapter(this));
        // Scrolls to the tapped photo, or to the first row when the extra is absent.
        life_detail_list.setSelection(getIntent().getIntExtra("position", 0));
    }

    public void back(View v) {
        finish();
        overridePendingTransition(R.anim.backin, R.anim.backout);
    }

    @Override
    protected void onStart() {
        BtApplication.nowcontext = this;
        super.onStart();
    }

    /**
     * Rows come straight from the activity's lists; getItem and getItemId carry no data and return
     * null and 0.
     */
    class Adapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public Adapter(Context context) {
            this.mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return image.size();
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
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.adapter_life_detail, null);
                holder.img = (ImageView) convertView.findViewById(R.id.adapter_life_detail_img);
                holder.describe = (TextView) convertView.findViewById(R.id.adapter_life_detail_describe);
                holder.time = (TextView) convertView.findViewById(R.id.adapter_life_detail_time);
                holder.zannum = (TextView) convertView.findViewById(R.id.adapter_life_detail_zannum);
                holder.zanlay = (LinearLayout) convertView.findViewById(R.id.adapter_life_detail_zanlay);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            String url = ((BtApplication) getApplicationContext()).URL;
            new cache_oneimg(holder.img, lifeDetailActivity.this).execute(url + "/" + image.get(position));
            holder.describe.setText(describe.get(position));
            // Seconds become milliseconds by appending three zeros to the text, e.g. "90" becomes
            // 90000 ms; a non-numeric entry makes parseLong throw.
            holder.time.setText(sdf.format(new Date(Long.parseLong(lifetime.get(position) + "000"))));
            holder.zannum.setText(zannum.get(position) + "人赞过");

            // A recycled row still holds the avatars of the row it showed before.
            holder.zanlay.removeAllViews();
            if (!zanimagearr.get(position).equals("")) {
                // Avatars are 30 dp squares with a 4 dp gap, converted to pixels for this screen's
                // density.
                int side = screenUtil.dip2px(lifeDetailActivity.this, 30);
                // Each comma-separated path gives one avatar, e.g. "a.jpg,b.jpg" adds two views.
                for (String path : zanimagearr.get(position).split(",")) {
                    ImageView iv = new ImageView(lifeDetailActivity.this);
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(side, side);
                    lp.rightMargin = screenUtil.dip2px(lifeDetailActivity.this, 4);
                    iv.setLayoutParams(lp);
                    iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    // A placeholder drawable is set before the avatar's load is started.
                    iv.setImageResource(R.drawable.test);
                    holder.zanlay.addView(iv);
                    new cache_oneimg(iv, lifeDetailActivity.this).execute(url + "/" + path);
                }
            }
            return convertView;
        }

        /**
         * Holds a row's views so that a recycled row skips the findViewById calls.
         */
        private final class ViewHolder {
            public ImageView img;
            public TextView describe;
            public TextView time;
            public TextView zannum;
            public LinearLayout zanlay;
        }
    }
}
