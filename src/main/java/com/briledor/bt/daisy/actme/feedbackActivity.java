/*
 * Lets the user send feedback text to the reportapi endpoint and lists what was sent. Tapping send
 * checks the edit box, stores its text in content and calls get_reportapi, which posts it
 * asynchronously. On a "00000" state the box is cleared and the sent text is appended to data for
 * the list; any other state shows the reply's msg. Network failures and unparsable replies both
 * show the same failure alert, and neither adds anything to the list.
 */
package com.briledor.bt.daisy.actme;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class feedbackActivity extends Activity {

	private ListView feedback_list;
	private Adapter adapter;
	private EditText feedback_edit;

	/**
	 * Text of the latest send tap; get_reportapi puts it in the form body.
	 */
	String content="";

	private TextView feedback_send;
    /**
     * Starts empty and grows only on a "00000" reply, so the list shows feedback sent from this
     * screen since it was created.
     */
    private List<Map<String, String>> data = new ArrayList<Map<String, String>>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback);

		feedback_list=(ListView)this.findViewById(R.id.feedback_list);
		feedback_edit=(EditText)this.findViewById(R.id.feedback_edit);
		feedback_send=(TextView)this.findViewById(R.id.feedback_send);


        adapter = new Adapter(this);
        feedback_list.setAdapter(adapter);

        feedback_send.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// Empty input gets an alert and sends no request.
				if(feedback_edit.getText().toString() ==null|feedback_edit.getText().toString().equals("")){
					new screenUtil().showAlert("输入内容为空", true,feedbackActivity.this);
				}else{
					// Kept in a field for the request; each request's handler keeps its own copy.
					content=feedback_edit.getText().toString();
					get_reportapi();
				}
			}

		});


	}

	public  void back(View view)
	{
		finish();
        overridePendingTransition(R.anim.backin, R.anim.backout);
	}


	/**
	 * Posts content to reportapi using the shared client and base URL. enqueue returns at once,
	 * and the reply is handled on OkHttp's worker thread.
	 */
	private void get_reportapi() {
		final String sent=content;

		OkHttpClient client=((BtApplication) getApplication()
				.getApplicationContext()).getclient();
		String url = ((BtApplication) getApplication()
				.getApplicationContext()).URL+"/home/User/reportapi";

		RequestBody requestBody = new FormEncodingBuilder()
				.add("content", content)
				.build();

		Request request = new Request.Builder().url(url).post(requestBody)
				.build();

		client.newCall(request).enqueue(new Callback() {
			@Override
			public void onFailure(Request request, IOException e) {
				feedbackActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						new screenUtil().showAlert("网络不给力", true, feedbackActivity.this);
					}
				});
			}
			int codestate;
			String state;
			String msg;

			 String user_id;
		     String user_nickname;
		     String user_image;
			 String bangzhu_small_position;
			 String bangzhu_small_tag;
			 String isfavor;
			@Override
			public void onResponse(Response response) throws IOException {
                try {
					JSONObject js=new JSONObject(response.body().string());
					Log.e("js", js.toString());
                    // state is kept in a callback field so that the runnable posted below can
                    // still read it after this method returns.
                    state = js.getString("state");

					if (state.equals("00000")) {

					}
					else
					{
						msg = js.getString("msg");

					}

					// UI work is posted to the main thread. A "00000" state clears the box and
					// appends a row holding the sent text and a state of "0"; the adapter shows
					// only the content.
					feedbackActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
                            if (state.equals("00000")) {
                                feedback_edit.setText("");
                    			Map<String, String> map = new HashMap<String, String>();
                    			map.put("content",sent);
                    			map.put("state","0");
                    			data.add(map);
                    			adapter.notifyDataSetChanged();
							}
							else
							{
								new screenUtil().showAlert(msg, true, feedbackActivity.this);
							}

						}
					});
				} catch (JSONException e) {
					// A body that cannot be parsed is logged, and the user sees the failure alert.
					e.printStackTrace();
					feedbackActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							new screenUtil().showAlert("网络不给力", true, feedbackActivity.this);
						}
					});
				}
			}
		});
	}

	/**
	 * Registers this screen as the application's nowcontext on each start, before the superclass
	 * start runs.
	 */
	@Override
	protected void onStart() {
		((BtApplication) getApplicationContext()).nowcontext = this;
		super.onStart();
	}

    /**
     * Shows each sent message's content in an adapter_feedback row and reuses recycled views
     * through the ViewHolder tag. getItem and getItemId return fixed values.
     */
    class Adapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public Adapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.adapter_feedback, null);

                holder.text = (TextView) convertView.findViewById(R.id.adapter_feedback_text);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }


            holder.text.setText(data.get(position).get("content"));


            return convertView;
        }

        private final class ViewHolder {
            public TextView title;
            public TextView type;
            public TextView text;
            public ImageView bg;
            public ImageView like;


        }

    }

}
