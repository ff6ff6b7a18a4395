/*
 * Lists the common problems. onCreate binds the list to an adapter that reads the shared data
 * list, then get_getproblemlistapi requests page 1 with show 10. The reply is parsed on OkHttp's
 * worker thread into new row maps, which are appended to data and announced to the adapter on the
 * UI thread. The progress bar is hidden after success, after a parse failure and after a network
 * failure. Tapping a row opens problemDetailActivity with that row's id and title.
 */
package com.briledor.bt.daisy.actme;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 常见问题列表
 * */
public class problemActivity extends Activity {

	private ListView problem_list;
	private ProgressBar problem_pro;
	/**
	 * Rows backing the adapter, each a map keyed by the common_problem_* field names; the list is
	 * only modified on the UI thread.
	 */
	private List<Map<String, String>> data = new ArrayList<Map<String, String>>();
	private Adapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_problem);
		problem_list = (ListView) findViewById(R.id.problem_list);
		problem_pro = (ProgressBar) findViewById(R.id.problem_pro);
		adapter = new Adapter(this);
		problem_list.setAdapter(adapter);
		problem_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Intent i = new Intent(problemActivity.this,
						problemDetailActivity.class);
				// Positions map one-to-one onto data because the list has no header views; the id
				// and title become the "id" and "title" extras that problemDetailActivity reads.
				i.putExtra("id", data.get(position).get("common_problem_id"));
				i.putExtra("title", data.get(position).get("common_problem_title"));
				startActivity(i);
				problemActivity.this.overridePendingTransition(R.anim.zoomin,
						R.anim.zoomout);
			}

		});
		get_getproblemlistapi();
	}

	public void back(View v) {
		finish();
		this.overridePendingTransition(R.anim.backin, R.anim.backout);
	}

	private void get_getproblemlistapi() {
		OkHttpClient c = ((BtApplication) getApplication()
				.getApplicationContext()).getclient();
		String url = ((BtApplication) getApplication().getApplicationContext()).URL
				+ "/home/User/getproblemlistapi";
		// Asks for the first page with 10 entries per page; no later page is requested here.
		RequestBody body = new FormEncodingBuilder().add("page", "1")
				.add("show", "10").build();
		Request request = new Request.Builder().url(url).post(body).build();

		c.newCall(request).enqueue(new Callback() {

			String common_problem_id;
			String common_problem_title;
			String common_problem_time;
			String common_problem_state;
			String message_type, message_content, message_isread, message_sendtime,
					message_isdel;
			String msg;
			String state;
			int codestate;

			@Override
			public void onFailure(Request request, IOException e) {
				problemActivity.this.runOnUiThread(new Runnable() {
					public void run() {
						problem_pro.setVisibility(View.GONE);
						new screenUtil().showAlert("网络不给力", true,
								problemActivity.this);
					}
				});
			}

			@Override
			public void onResponse(Response response) throws IOException {
				try {

					JSONObject js = new JSONObject(response.body().string());
					Log.e("js", js.toString());
					JSONArray msglist = js.getJSONArray("problemlist");
					// Rows are collected in a local list off the UI thread and added to data only
					// inside runOnUiThread, so data changes on the same thread the adapter reads
					// it from.
					final List<Map<String, String>> rows = new ArrayList<Map<String, String>>();

					for (int i = 0; i < msglist.length(); i++) {
						// The per-item strings are callback fields reused on each pass, but every
						// row gets its own map, so earlier rows keep their values.
						common_problem_id = msglist.getJSONObject(i)
								.getString("common_problem_id");
						common_problem_title = msglist.getJSONObject(i)
								.getString("common_problem_title");
						common_problem_time = msglist.getJSONObject(i)
								.getString("common_problem_time");
						common_problem_state = msglist.getJSONObject(i)
								.getString("common_problem_state");

						Map<String, String> map = new HashMap<String, String>();
						map.put("common_problem_id", common_problem_id);
						map.put("common_problem_title", common_problem_title);
						map.put("common_problem_time", common_problem_time);
						map.put("common_problem_state", common_problem_state);
						rows.add(map);
					}
					problemActivity.this.runOnUiThread(new Runnable() {
						public void run() {
							// Appends rather than replaces, so running the request a second time
							// would list the entries twice.
							data.addAll(rows);
							problem_pro.setVisibility(View.GONE);
							adapter.notifyDataSetChanged();
						}
					});
				} catch (JSONException e) {
					e.printStackTrace();
					// On a malformed reply only the progress bar is hidden, and the list stays as
					// it was, which is empty on first load.
					problemActivity.this.runOnUiThread(new Runnable() {
						public void run() {
							problem_pro.setVisibility(View.GONE);
						}
					});
				}
			}
		});
	}

	class Adapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public Adapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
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
			// View recycling: a row is inflated, and its TextView cached in the tag, only when no
			// recycled view is offered; only the title is filled in.
			if (convertView == null) {

				holder = new ViewHolder();

				convertView = mInflater.inflate(R.layout.adapter_problem, null);
				holder.title = (TextView) convertView
						.findViewById(R.id.problem_title);

				convertView.setTag(holder);

			} else {

				holder = (ViewHolder) convertView.getTag();
			}
			holder.title.setText(data.get(position).get("common_problem_title"));

			return convertView;
		}

		private final class ViewHolder {
			public TextView title, content, time;
			public ImageView img;
		}
	}

	@Override
	protected void onStart() {
		// Records this activity as the application's nowcontext each time it starts, before the
		// framework's own onStart runs.
		BtApplication app = ((BtApplication) getApplicationContext());
		app.nowcontext = this;
		super.onStart();
	}

}
