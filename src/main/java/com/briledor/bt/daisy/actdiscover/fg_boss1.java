/*
 * Shows one bangzhu's detail screen. onCreateView binds the views, attaches three list adapters
 * and starts get_bangzhuinfoapi, which posts the id and a big/small type code and parses the JSON
 * reply on OkHttp's callback thread. Parsed rows are gathered in local lists and copied into the
 * shared data_point, data_invite and data_comment lists only on the UI thread; after that the
 * adapters are notified and the list heights recomputed. The three adapter classes read those
 * shared lists directly. update() adjusts the collection count that the reply stored in
 * bangzhu_collectnum, and get_bangzhureplysapi appends further reply pages to data_comment using
 * the page counter.
 */
package com.briledor.bt.daisy.actdiscover;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.briledor.bt.daisy.BtApplication;
import com.briledor.bt.daisy.R;
import com.briledor.bt.daisy.cache.cache_oneimg;
import com.briledor.bt.daisy.util.screenUtil;
import com.briledor.bt.daisy.widget.MyListView;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.text.DateFormat;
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
 * Detail page for one bangzhu. It casts getActivity() to bossActivity to read bangzhu_id and
 * bangzhu_type and to set bangzhu_name from the server's reply, so it must be hosted by that activity.
 */
public class fg_boss1 extends Fragment
{
	private View view;
	/**
	 * The point list shows the reply's comments array through Adapter1, the comment list shows
	 * replies through Adapter2, and the invite list shows invitelist through Adapter1invite.
	 */
	private MyListView boss1_point_list, boss1_comment_list, boss1_invite_list;
	private TextView fg_boss1_canhelp, boss1_name, boss1_position, boss1_collection_count, boss1_address, boss1_more_comment, boss1_more_invitation;
	private ImageView boss1_bigimage;
	private ProgressBar boss1_pro;
	boolean isfirst = true;
	private Adapter1 adapter_1;
	private Adapter2 adapter_2;
	private Adapter1invite adapter1invite;
	private ScrollView scroll;
	/**
	 * Built in initpop as a window that fills the screen, holding the pop_progress layout.
	 */
	private PopupWindow pop_progress;
	/**
	 * One-shot timer started in onCreateView. Its task cancels it on the first run.
	 */
	Timer timer;
	/**
	 * Collection count as the server's string. The info callback declares no field of this name,
	 * so its assignment writes this field, which update() later reads and changes.
	 */
	private String bangzhu_collectnum;
	private screenUtil screenUtil = new screenUtil();
	/**
	 * Backing lists for the three adapters. They are changed only inside runOnUiThread blocks, so
	 * the adapters' getCount and getView, which run on the UI thread, always match the last
	 * notifyDataSetChanged.
	 */
	private List<Map<String, String>> data_point = new ArrayList<Map<String, String>>();
	private List<Map<String, String>> data_invite = new ArrayList<Map<String, String>>();
	private List<Map<String, String>> data_comment = new ArrayList<Map<String, String>>();
	/**
	 * Total reply count from the info reply. It drives the more-comments label: for example, 7
	 * gives 查看7条评价.
	 */
	private int replycount;
	/**
	 * Reply page number that get_bangzhureplysapi sends. It starts at 1, the page the info request
	 * asks for. The more-comments click increments it and a failed reply-page request decrements
	 * it.
	 */
	int page = 1;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{

		isfirst = true;

		// attachToRoot is false because the fragment manager adds the returned view to container
		// itself.
		view = inflater.inflate(R.layout.fg_boss1, container, false);

		boss1_point_list = (MyListView) view.findViewById(R.id.boss1_point_list);
		boss1_comment_list = (MyListView) view.findViewById(R.id.boss1_comment_list);
		boss1_invite_list = (MyListView) view.findViewById(R.id.boss1_invite_list);
		boss1_pro = (ProgressBar) view.findViewById(R.id.boss1_pro);

		fg_boss1_canhelp = (TextView) view.findViewById(R.id.fg_boss1_canhelp);
		boss1_bigimage = (ImageView) view.findViewById(R.id.boss1_bigimage);

		boss1_name = (TextView) view.findViewById(R.id.boss1_name);
		boss1_position = (TextView) view.findViewById(R.id.boss1_position);
		boss1_collection_count = (TextView) view.findViewById(R.id.boss1_collection_count);
		boss1_address = (TextView) view.findViewById(R.id.boss1_address);
		boss1_more_comment = (TextView) view.findViewById(R.id.boss1_more_comment);

		// The spinner starts hidden, and every completion path below sets it to GONE again.
		boss1_pro.setVisibility(View.GONE);
		adapter_1 = new Adapter1(getActivity());
		boss1_point_list.setAdapter(adapter_1);
		scroll = (ScrollView) view.findViewById(R.id.boss1_scroll);
		adapter_2 = new Adapter2(getActivity());
		boss1_comment_list.setAdapter(adapter_2);
		// Sized now, while data_comment is still empty. Adapter2 therefore reports its single
		// placeholder row, and the list gets that row's height before any reply arrives.
		setListViewHeightBasedOnChildren(boss1_comment_list);
		adapter1invite = new Adapter1invite(getActivity());
		boss1_invite_list.setAdapter(adapter1invite);

		// Opens the full comment list, passing this bangzhu's id and type from bossActivity as the
		// extras "id" and "bangzhu_type".
		boss1_more_comment.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Advances the counter that get_bangzhureplysapi sends; this handler sends no page
				// request itself.
				page++;
				boss1_pro.setVisibility(View.GONE);
				getActivity().runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						Intent i = new Intent(getActivity(), BangzhucommentActivity.class);
						i.putExtra("id", ((bossActivity) getActivity()).bangzhu_id);
						i.putExtra("bangzhu_type", ((bossActivity) getActivity()).bangzhu_type);
						startActivity(i);
						// Replaces the default activity transition with the zoom animations. It
						// has to follow startActivity to apply to that transition.
						getActivity().overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
					}
				});

			}
		});

		boss1_more_invitation = (TextView) view.findViewById(R.id.boss1_more_invitation);
		// Opens the invitation list with the same two extras as the comment link.
		boss1_more_invitation.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent i = new Intent(getActivity(), BangzhuInvitationllistActivity.class);
				i.putExtra("id", ((bossActivity) getActivity()).bangzhu_id);
				i.putExtra("bangzhu_type", ((bossActivity) getActivity()).bangzhu_type);
				startActivity(i);
				getActivity().overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
			}
		});

		// initpop inflates with getActivity(), so it runs here, while the fragment is attached.
		initpop();

		// The request reads bangzhu_id and bangzhu_type from the hosting bossActivity, so both
		// must already be set when this view is created.
		get_bangzhuinfoapi();
		timer = new Timer();
		// Half a second later, TimerTestTask scrolls the page back to its top.
		timer.schedule(new TimerTestTask(), 500);
		return view;
	}

	private void initpop()
	{
		View vv = View.inflate(getActivity(), R.layout.pop_progress, null);
		pop_progress = new PopupWindow(vv);
		pop_progress.setHeight(android.view.ViewGroup.LayoutParams.MATCH_PARENT);
		pop_progress.setWidth(android.view.ViewGroup.LayoutParams.MATCH_PARENT);
	}

	/**
	 * Calling cancel on its own Timer first lets this run finish but schedules nothing further,
	 * and the timer thread ends.
	 */
	class TimerTestTask extends TimerTask
	{
		@Override
		public void run()
		{
			timer.cancel();
			// TimerTask runs on the timer's own thread, so the scroll has to be posted to the UI
			// thread. The fragment may have left its activity within the half second.
			final Activity a = getActivity();
			if (a == null)
			{
				return;
			}
			a.runOnUiThread(new Runnable()
			{
				public void run()
				{
					scroll.scrollTo(0, 0);
				}
			});
		}
	}

	/**
	 * Adds change to the stored count and redraws the label. For example, "12" with change 1
	 * becomes "13" and shows 13人已收藏, and with change -1 it shows 11人已收藏. If bangzhu_collectnum is
	 * still unset or is not a number, parseInt throws and the empty catch leaves both the field
	 * and the label as they were. A detached fragment also throws at getActivity(), but only after
	 * the field has already changed.
	 */
	public void update(int change)
	{
		try
		{
			bangzhu_collectnum = (Integer.parseInt(bangzhu_collectnum) + change) + "";
			getActivity().runOnUiThread(new Runnable()
			{
				public void run()
				{
					boss1_collection_count.setText(bangzhu_collectnum + "人已收藏");
				}
			});
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Requests the bangzhu's details with page 1 and show 10, then fills the header, comments,
	 * invites and first reply from the reply. type is "1" only when bossActivity.bangzhu_type
	 * equals "big"; any other value sends "0". getActivity() is dereferenced directly, so the
	 * fragment must be attached when this is called.
	 */
	private void get_bangzhuinfoapi()
	{
		final String type;
		if (((bossActivity) getActivity()).bangzhu_type.equals("big"))
		{
			type = "1";
		}
		else
		{
			type = "0";
		}
		// The client and the base URL both come from the BtApplication instance, obtained by
		// casting the application's context.
		OkHttpClient client = ((BtApplication) getActivity().getApplication().getApplicationContext()).getclient();
		final String url = ((BtApplication) getActivity().getApplication().getApplicationContext()).URL + "/home/Leader/bangzhuinfoapi";
		RequestBody formBody = new FormEncodingBuilder().add("bangzhuid", ((bossActivity) getActivity()).bangzhu_id).add("type", type).add("page", "1").add("show", "10").build();
		Request request = new Request.Builder()
				.url(url)
				.post(formBody)
				.build();
		// enqueue returns at once. Both callback methods run on an OkHttp worker thread, which is
		// why every view change below is posted with runOnUiThread.
		client.newCall(request).enqueue(new Callback()
		{
			// Scratch fields of the callback. Each parsed value is held here before it is copied
			// into a row map.
			int codestate;
			String count, islogin;

			String bangzhu_id, bangzhu_uid, bangzhu_time, bangzhu_title, angzhu_type, bangzhu_tag, bangzhu_bigimage, bangzhu_realname, bangzhu_wanttomeet, bangzhu_canhelp, bangzhu_location, bangzhu_position;

			String invite_id, invite_uid, invite_num, invite_gengder, invite_cost, invite_time, invite_location, invite_title, invite_image, invite_content, invite_sendtime, invite_enrollment, invite_state;

			String bangzhu_comments_id, bangzhu_comments_title, bangzhu_comments_content, bangzhu_comments_time, bangzhu_comments_adminid, bangzhu_comments_state;

			String bangzhu_reply_id, bangzhu_reply_uid, bangzhu_reply_content, bangzhu_reply_addtime, bangzhu_reply_recontent, bangzhu_reply_retime, bangzhu_reply_restate, bangzhu_reply_adminid, bangzhu_reply_state, user_nickname, user_image;

			@Override
			public void onFailure(Request request, IOException e)
			{
				// Read once into a local because getActivity() can become null between the check
				// and its later use if the fragment detaches.
				final Activity a = getActivity();
				if (a != null)
				{
					a.runOnUiThread(new Runnable()
					{

						@Override
						public void run()
						{
							screenUtil u = new screenUtil();
							u.showAlert("网络不给力", true, a);

							boss1_pro.setVisibility(View.GONE);
						}
					});
				}

			}

			@Override
			public void onResponse(Response response) throws IOException
			{
				try
				{
					// string() reads the whole body at once. A body that is not a JSON object
					// throws JSONException, which the catch at the end handles.
					JSONObject js = new JSONObject(response.body().string());
					Log.e("js", js.toString());

					// The server prefixes every bangzhu key with bangzhu_big_ or bangzhu_small_
					// according to the type sent. The small branch reads no time or title, so
					// those fields stay null.
					if (type.equals("1"))
					{
						bangzhu_id = js.getJSONObject("bangzhu").getString("bangzhu_big_id");
						bangzhu_uid = js.getJSONObject("bangzhu").getString("bangzhu_big_uid");
						bangzhu_time = js.getJSONObject("bangzhu").getString("bangzhu_big_time");
						bangzhu_title = js.getJSONObject("bangzhu").getString("bangzhu_big_title");
						angzhu_type = js.getJSONObject("bangzhu").getString("bangzhu_big_type");
						bangzhu_tag = js.getJSONObject("bangzhu").getString("bangzhu_big_tag");
						bangzhu_bigimage = js.getJSONObject("bangzhu").getString("bangzhu_big_bigimage");
						bangzhu_realname = js.getJSONObject("bangzhu").getString("bangzhu_big_realname");
						bangzhu_wanttomeet = js.getJSONObject("bangzhu").getString("bangzhu_big_wanttomeet");
						// This writes the fragment's own bangzhu_collectnum, not a callback field.
						bangzhu_collectnum = js.getJSONObject("bangzhu").getString("bangzhu_big_collectnum");
						bangzhu_canhelp = js.getJSONObject("bangzhu").getString("bangzhu_big_canhelp");
						bangzhu_location = js.getJSONObject("bangzhu").getString("bangzhu_big_location");
						bangzhu_position = js.getJSONObject("bangzhu").getString("bangzhu_big_position");
					}
					else if (type.equals("0"))
					{
						bangzhu_id = js.getJSONObject("bangzhu").getString("bangzhu_small_id");
						bangzhu_uid = js.getJSONObject("bangzhu").getString("bangzhu_small_uid");
						angzhu_type = js.getJSONObject("bangzhu").getString("bangzhu_small_type");
						bangzhu_tag = js.getJSONObject("bangzhu").getString("bangzhu_small_tag");
						bangzhu_bigimage = js.getJSONObject("bangzhu").getString("bangzhu_small_bigimage");
						bangzhu_realname = js.getJSONObject("bangzhu").getString("bangzhu_small_realname");
						bangzhu_wanttomeet = js.getJSONObject("bangzhu").getString("bangzhu_small_wanttomeet");
						bangzhu_collectnum = js.getJSONObject("bangzhu").getString("bangzhu_small_collectnum");
						bangzhu_canhelp = js.getJSONObject("bangzhu").getString("bangzhu_small_canhelp");
						bangzhu_location = js.getJSONObject("bangzhu").getString("bangzhu_small_location");
						bangzhu_position = js.getJSONObject("bangzhu").getString("bangzhu_small_position");
					}

					// The fragment is detached once the user has left the screen: nothing to show.
					final bossActivity a = (bossActivity) getActivity();
					if (a == null)
					{
						return;
					}
					// Stored on the activity before the rows are parsed, so it is already set even
					// if a later key is missing and parsing stops with JSONException.
					a.bangzhu_bigimage = bangzhu_bigimage;

					// Rows go into local lists and are handed to the UI thread whole, so the
					// adapters never see a partly filled list.
					final List<Map<String, String>> inviteRows = new ArrayList<Map<String, String>>();
					final List<Map<String, String>> pointRows = new ArrayList<Map<String, String>>();
					final List<Map<String, String>> commentRows = new ArrayList<Map<String, String>>();
					// isNull is true for both an absent key and a JSON null. In either case no
					// invite rows are read.
					if (!js.isNull("invitelist"))
					{

						JSONArray invitelist = js.getJSONArray("invitelist");
						for (int i = 0; i < invitelist.length(); i++)
						{
							// Each invite's fields are copied under their own names, except
							// invite_gender, which is stored under invite_gengder. Adapter1invite
							// reads only invite_content and invite_title.
							invite_id = invitelist.getJSONObject(i).getString("invite_id");
							invite_uid = invitelist.getJSONObject(i).getString("invite_uid");
							invite_num = invitelist.getJSONObject(i).getString("invite_num");
							invite_gengder = invitelist.getJSONObject(i).getString("invite_gender");
							invite_cost = invitelist.getJSONObject(i).getString("invite_cost");
							invite_time = invitelist.getJSONObject(i).getString("invite_time");
							invite_location = invitelist.getJSONObject(i).getString("invite_location");
							invite_title = invitelist.getJSONObject(i).getString("invite_title");
							invite_image = invitelist.getJSONObject(i).getString("invite_image");
							invite_content = invitelist.getJSONObject(i).getString("invite_content");
							invite_sendtime = invitelist.getJSONObject(i).getString("invite_sendtime");
							invite_enrollment = invitelist.getJSONObject(i).getString("invite_enrollment");
							invite_state = invitelist.getJSONObject(i).getString("invite_state");

							Map<String, String> map = new HashMap<String, String>();
							map.put("invite_id", invite_id);
							map.put("invite_uid", invite_uid);
							map.put("invite_num", invite_num);
							map.put("invite_gengder", invite_gengder);
							map.put("invite_cost", invite_cost);
							map.put("invite_time", invite_time);
							map.put("invite_location", invite_location);
							map.put("invite_title", invite_title);
							map.put("invite_image", invite_image);
							map.put("invite_content", invite_content);
							map.put("invite_sendtime", invite_sendtime);
							map.put("invite_enrollment", invite_enrollment);
							map.put("invite_state", invite_state);

							inviteRows.add(map);
						}
					}

					// Comments go into pointRows and from there into data_point, which Adapter1
					// shows in boss1_point_list. Replies, not comments, fill data_comment.
					if (!js.isNull("comments"))
					{

						JSONArray comments = js.getJSONArray("comments");
						for (int i = 0; i < comments.length(); i++)
						{
							if (type.equals("1"))
							{
								bangzhu_comments_id = comments.getJSONObject(i).getString("bangzhu_big_comments_id");
								bangzhu_comments_title = comments.getJSONObject(i).getString("bangzhu_big_comments_title");
								bangzhu_comments_content = comments.getJSONObject(i).getString("bangzhu_big_comments_content");
								bangzhu_comments_time = comments.getJSONObject(i).getString("bangzhu_big_comments_time");
								bangzhu_comments_adminid = comments.getJSONObject(i).getString("bangzhu_big_comments_adminid");
								bangzhu_comments_state = comments.getJSONObject(i).getString("bangzhu_big_comments_state");
							}
							else if (type.equals("0"))
							{
								bangzhu_comments_id = comments.getJSONObject(i).getString("bangzhu_small_comments_id");
								bangzhu_comments_title = comments.getJSONObject(i).getString("bangzhu_small_comments_title");
								bangzhu_comments_content = comments.getJSONObject(i).getString("bangzhu_small_comments_content");
								bangzhu_comments_time = comments.getJSONObject(i).getString("bangzhu_small_comments_time");
								bangzhu_comments_adminid = comments.getJSONObject(i).getString("bangzhu_small_comments_adminid");
								bangzhu_comments_state = comments.getJSONObject(i).getString("bangzhu_small_comments_state");
							}
							Map<String, String> map = new HashMap<String, String>();
							map.put("bangzhu_comments_id", bangzhu_comments_id);
							map.put("bangzhu_comments_title", bangzhu_comments_title);
							map.put("bangzhu_comments_content", bangzhu_comments_content);
							map.put("bangzhu_comments_time", bangzhu_comments_time);
							map.put("bangzhu_comments_adminid", bangzhu_comments_adminid);
							map.put("bangzhu_comments_state", bangzhu_comments_state);

							pointRows.add(map);

						}
					}

					// replycount must be present. A missing key throws JSONException and skips
					// every UI update in this try. A value that is not a number throws
					// NumberFormatException, which the JSONException catch does not take.
					replycount = Integer.parseInt(js.getString("replycount"));

					// When there are replies, replys is read as a single object rather than an
					// array, so exactly one reply row is added here however large replycount is.
					// For example, replycount 5 shows 查看5条评价 above one row.
					if (replycount > 0)
					{
						a.runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								boss1_more_comment.setText("查看" + replycount + "条评价");
							}
						});

						if (type.equals("1"))
						{
							bangzhu_reply_id = js.getJSONObject("replys").getString("bangzhu_big_reply_id");
							bangzhu_reply_uid = js.getJSONObject("replys").getString("bangzhu_big_reply_uid");
							bangzhu_reply_content = js.getJSONObject("replys").getString("bangzhu_big_reply_content");
							bangzhu_reply_addtime = js.getJSONObject("replys").getString("bangzhu_big_reply_addtime");
							bangzhu_reply_recontent = js.getJSONObject("replys").getString("bangzhu_big_reply_recontent");
							bangzhu_reply_retime = js.getJSONObject("replys").getString("bangzhu_big_reply_retime");
							bangzhu_reply_restate = js.getJSONObject("replys").getString("bangzhu_big_reply_restate");

							bangzhu_reply_adminid = js.getJSONObject("replys").getString("bangzhu_big_reply_adminid");
							bangzhu_reply_state = js.getJSONObject("replys").getString("bangzhu_big_reply_state");
							user_nickname = js.getJSONObject("replys").getString("user_nickname");
							user_image = js.getJSONObject("replys").getString("user_image");
						}
						else if (type.equals("0"))
						{
							bangzhu_reply_id = js.getJSONObject("replys").getString("bangzhu_small_reply_id");
							bangzhu_reply_uid = js.getJSONObject("replys").getString("bangzhu_small_reply_uid");
							bangzhu_reply_content = js.getJSONObject("replys").getString("bangzhu_small_reply_content");
							bangzhu_reply_addtime = js.getJSONObject("replys").getString("bangzhu_small_reply_addtime");
							bangzhu_reply_recontent = js.getJSONObject("replys").getString("bangzhu_small_reply_recontent");
							bangzhu_reply_retime = js.getJSONObject("replys").getString("bangzhu_small_reply_retime");
							bangzhu_reply_restate = js.getJSONObject("replys").getString("bangzhu_small_reply_restate");
							bangzhu_reply_adminid = js.getJSONObject("replys").getString("bangzhu_small_reply_adminid");
							bangzhu_reply_state = js.getJSONObject("replys").getString("bangzhu_small_reply_state");
							user_nickname = js.getJSONObject("replys").getString("user_nickname");
							user_image = js.getJSONObject("replys").getString("user_image");
						}

						Map<String, String> map = new HashMap<String, String>();
						map.put("bangzhu_reply_id", bangzhu_reply_id);
						map.put("bangzhu_reply_uid", bangzhu_reply_uid);
						map.put("bangzhu_reply_content", bangzhu_reply_content);
						map.put("bangzhu_reply_addtime", bangzhu_reply_addtime);
						map.put("bangzhu_reply_recontent", bangzhu_reply_recontent);
						map.put("bangzhu_reply_retime", bangzhu_reply_retime);
						map.put("bangzhu_reply_restate", bangzhu_reply_restate);

						map.put("bangzhu_reply_adminid", bangzhu_reply_adminid);
						map.put("bangzhu_reply_state", bangzhu_reply_state);
						map.put("user_nickname", user_nickname);
						map.put("user_image", user_image);

						commentRows.add(map);

					}
					else
					{
						// With no replies the more-comments link is hidden and commentRows stays
						// empty, so Adapter2 shows its placeholder row.
						a.runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{

								boss1_more_comment.setVisibility(View.GONE);

							}
						});
					}

					// Checked again after parsing, since the fragment can detach while the reply
					// is being read.
					if (getActivity() != null)
					{
						a.runOnUiThread(new Runnable()
						{

							@Override
							public void run()
							{
								// The user may have left while this waited for the UI thread.
								if (getActivity() == null)
								{
									return;
								}
								// A recreated view loads the info again: its rows replace the old ones.
								data_invite.clear();
								data_point.clear();
								data_comment.clear();
								data_invite.addAll(inviteRows);
								data_point.addAll(pointRows);
								data_comment.addAll(commentRows);
								boss1_pro.setVisibility(View.GONE);
								// Each list's height is recomputed after its adapter is notified,
								// because the height is measured from the adapter's current rows.
								adapter_1.notifyDataSetChanged();
								adapter1invite.notifyDataSetChanged();
								adapter_2.notifyDataSetChanged();
								// The comment list is measured by this class's
								// setListViewHeightBasedOnChildren and then by screenUtil's method
								// of the same name. The other two lists use only screenUtil's,
								// because this class's version casts the adapter to Adapter2.
								setListViewHeightBasedOnChildren(boss1_comment_list);
								screenUtil.setListViewHeightBasedOnChildren(boss1_point_list);
								screenUtil.setListViewHeightBasedOnChildren(boss1_comment_list);
								screenUtil.setListViewHeightBasedOnChildren(boss1_invite_list);

								// The image path from the reply is joined to the base URL with "/"
								// and passed, together with boss1_bigimage, to cache_oneimg.
								new cache_oneimg(boss1_bigimage, getActivity()).execute(((BtApplication) getActivity().getApplicationContext()).URL + "/" + bangzhu_bigimage);

								((bossActivity) getActivity()).bangzhu_name = bangzhu_realname;
								boss1_name.setText(bangzhu_realname);
								boss1_position.setText(bangzhu_position);
								// Same label format as update(): the count followed by 人已收藏.
								boss1_collection_count.setText(bangzhu_collectnum + "人已收藏");
								boss1_address.setText(bangzhu_location);
								fg_boss1_canhelp.setText(bangzhu_canhelp);
							}
						});
					}
				}
				catch (JSONException e)
				{
					// On a parse failure the shared lists keep their earlier rows. The spinner is
					// hidden and the lists are redrawn and resized from those rows.
					if (getActivity() != null)
					{
						getActivity().runOnUiThread(new Runnable()
						{

							@Override
							public void run()
							{
								boss1_pro.setVisibility(View.GONE);
								adapter_1.notifyDataSetChanged();
								adapter1invite.notifyDataSetChanged();
								adapter_2.notifyDataSetChanged();
								setListViewHeightBasedOnChildren(boss1_comment_list);
								screenUtil.setListViewHeightBasedOnChildren(boss1_point_list);
								screenUtil.setListViewHeightBasedOnChildren(boss1_comment_list);
								screenUtil.setListViewHeightBasedOnChildren(boss1_invite_list);
							}
						});
						e.printStackTrace();
					}
				}

			}
		});
	}

	/**
	 * Fetches reply page number page with show 10 and appends its rows to data_comment, after the
	 * reply the info request already put there. It uses the same big/small type code as
	 * get_bangzhuinfoapi.
	 */
	private void get_bangzhureplysapi()
	{
		final String type;
		if (((bossActivity) getActivity()).bangzhu_type.equals("big"))
		{
			type = "1";
		}
		else
		{
			type = "0";
		}

		OkHttpClient client = ((BtApplication) getActivity().getApplication().getApplicationContext()).getclient();
		final String url = ((BtApplication) getActivity().getApplication().getApplicationContext()).URL + "/home/Leader/bangzhureplysapi";
		RequestBody formBody = new FormEncodingBuilder().add("bangzhuid", ((bossActivity) getActivity()).bangzhu_id).add("type", type).add("page", page + "").add("show", "10").build();
		Request request = new Request.Builder()
				.url(url)
				.post(formBody)
				.build();
		client.newCall(request).enqueue(new Callback()
		{
			int codestate;
			String count, islogin;
			String bangzhu_reply_id, bangzhu_reply_uid, bangzhu_reply_content, bangzhu_reply_addtime, bangzhu_reply_recontent, bangzhu_reply_retime, bangzhu_reply_restate, bangzhu_reply_adminid, bangzhu_reply_state, user_nickname, user_image;

			@Override
			public void onFailure(Request request, IOException e)
			{
				// Undoes the page advance so the same page is asked for next time. This runs even
				// when the fragment has detached.
				page--;
				final Activity a = getActivity();
				if (a != null)
				{
					a.runOnUiThread(new Runnable()
					{

						@Override
						public void run()
						{
							screenUtil u = new screenUtil();
							u.showAlert("网络不给力", true, a);

							boss1_pro.setVisibility(View.GONE);
						}
					});
				}

			}

			@Override
			public void onResponse(Response response) throws IOException
			{
				try
				{
					JSONObject js = new JSONObject(response.body().string());
					Log.e("js", js.toString());

					// Here replys must be an array; a missing value or one that is not an array
					// throws JSONException.
					JSONArray replys = js.getJSONArray("replys");
					final List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
					for (int i = 0; i < replys.length(); i++)
					{
						if (type.equals("1"))
						{
							bangzhu_reply_id = replys.getJSONObject(i).getString("bangzhu_big_reply_id");
							bangzhu_reply_uid = replys.getJSONObject(i).getString
									("bangzhu_big_reply_uid");
							bangzhu_reply_content = replys.getJSONObject(i).getString("bangzhu_big_reply_content");
							bangzhu_reply_addtime = replys.getJSONObject(i).getString("bangzhu_big_reply_addtime");
							bangzhu_reply_recontent = replys.getJSONObject(i).getString("bangzhu_big_reply_recontent");
							bangzhu_reply_retime = replys.getJSONObject(i).getString("bangzhu_big_reply_retime");
							bangzhu_reply_restate = replys.getJSONObject(i).getString("bangzhu_big_reply_restate");

							bangzhu_reply_adminid = replys.getJSONObject(i).getString("bangzhu_big_reply_adminid");
							bangzhu_reply_state = replys.getJSONObject(i).getString("bangzhu_big_reply_state");
							user_nickname = replys.getJSONObject(i).getString("user_nickname");
							user_image = replys.getJSONObject(i).getString("user_image");
						}
						else if (type.equals("0"))
						{
							bangzhu_reply_id = replys.getJSONObject(i).getString("bangzhu_small_reply_id");
							bangzhu_reply_uid = replys.getJSONObject(i).getString("bangzhu_small_reply_uid");
							bangzhu_reply_content = replys.getJSONObject(i).getString("bangzhu_small_reply_content");
							bangzhu_reply_addtime = replys.getJSONObject(i).getString("bangzhu_small_reply_addtime");
							bangzhu_reply_recontent = replys.getJSONObject(i).getString("bangzhu_small_reply_recontent");
							bangzhu_reply_retime = replys.getJSONObject(i).getString("bangzhu_small_reply_retime");
							bangzhu_reply_restate = replys.getJSONObject(i).getString("bangzhu_small_reply_restate");
							bangzhu_reply_adminid = replys.getJSONObject(i).getString("bangzhu_small_reply_adminid");
							bangzhu_reply_state = replys.getJSONObject(i).getString("bangzhu_small_reply_state");
							user_nickname = replys.getJSONObject(i).getString("user_nickname");
							user_image = replys.getJSONObject(i).getString("user_image");
						}

						Map<String, String> map = new HashMap<String, String>();
						map.put("bangzhu_reply_id", bangzhu_reply_id);
						map.put("bangzhu_reply_uid", bangzhu_reply_uid);
						map.put("bangzhu_reply_content", bangzhu_reply_content);
						map.put("bangzhu_reply_addtime", bangzhu_reply_addtime);
						map.put("bangzhu_reply_recontent", bangzhu_reply_recontent);
						map.put("bangzhu_reply_retime", bangzhu_reply_retime);
						map.put("bangzhu_reply_restate", bangzhu_reply_restate);

						map.put("bangzhu_reply_adminid", bangzhu_reply_adminid);
						map.put("bangzhu_reply_state", bangzhu_reply_state);
						map.put("user_nickname", user_nickname);
						map.put("user_image", user_image);

						rows.add(map);

					}

					if (getActivity() != null)
					{
						getActivity().runOnUiThread(new Runnable()
						{

							@Override
							public void run()
							{
								// Appended, not replaced, so earlier rows stay above the new ones.
								// For example, the single row from the info reply plus a page of
								// 10 gives 11 rows.
								data_comment.addAll(rows);
								boss1_pro.setVisibility(View.GONE);
								adapter_2.notifyDataSetChanged();
								setListViewHeightBasedOnChildren(boss1_comment_list);
								screenUtil.setListViewHeightBasedOnChildren(boss1_comment_list);
							}
						});
					}
				}
				catch (JSONException e)
				{
					if (getActivity() != null)
					{
						getActivity().runOnUiThread(new Runnable()
						{

							@Override
							public void run()
							{
								boss1_pro.setVisibility(View.GONE);
								adapter_2.notifyDataSetChanged();
								setListViewHeightBasedOnChildren(boss1_comment_list);
								screenUtil.setListViewHeightBasedOnChildren(boss1_comment_list);
							}
						});
						// The counter is stepped back only when the fragment is still attached; on
						// a detached fragment it keeps its advanced value.
						page--;
						e.printStackTrace();
					}
				}

			}
		});
	}

	/**
	 * Lists the bangzhu's comments from data_point in the adapter_boss1 layout, showing each
	 * comment's title and content. getItem returns null and getItemId returns 0 for every
	 * position, so callers cannot use them to identify a row.
	 */
	class Adapter1 extends BaseAdapter
	{
		private LayoutInflater mInflater;

		public Adapter1(Context context)
		{
			this.mInflater = LayoutInflater.from(context);

		}

		@Override
		public int getCount()
		{
			return data_point.size();
		}

		@Override
		public Object getItem(int position)
		{
			return null;
		}

		@Override
		public long getItemId(int position)
		{
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder;

			{
				// A new row is inflated and its TextViews are cached in a ViewHolder tag; a
				// recycled row reuses them. Inflating with a null parent drops the layout root's
				// layout params.
				if (convertView == null)
				{
					holder = new ViewHolder();
					convertView = mInflater.inflate(R.layout.adapter_boss1, null);
					holder.content = (TextView) convertView.findViewById(R.id.adapter_boss1_content);
					holder.title = (TextView) convertView.findViewById(R.id.adapter_boss1_title);
					convertView.setTag(holder);
				}
				else
				{
					holder = (ViewHolder) convertView.getTag();
				}

				holder.content.setText(data_point.get(position).get("bangzhu_comments_content"));
				holder.title.setText(data_point.get(position).get("bangzhu_comments_title"));

			}

			return convertView;
		}

		/**
		 * Only title and content are assigned; bg, img and type stay null.
		 */
		private final class ViewHolder
		{
			public ImageView bg, img;
			public TextView type, content, title;
		}
	}

	/**
	 * Same row layout and recycling as Adapter1, fed from data_invite using invite_title and
	 * invite_content.
	 */
	class Adapter1invite extends BaseAdapter
	{
		private LayoutInflater mInflater;

		public Adapter1invite(Context context)
		{
			this.mInflater = LayoutInflater.from(context);

		}

		@Override
		public int getCount()
		{
			return data_invite.size();
		}

		@Override
		public Object getItem(int position)
		{
			return null;
		}

		@Override
		public long getItemId(int position)
		{
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder;

			{
				if (convertView == null)
				{
					holder = new ViewHolder();
					convertView = mInflater.inflate(R.layout.adapter_boss1, null);
					holder.content = (TextView) convertView.findViewById(R.id.adapter_boss1_content);
					holder.title = (TextView) convertView.findViewById(R.id.adapter_boss1_title);
					convertView.setTag(holder);
				}
				else
				{
					holder = (ViewHolder) convertView.getTag();
				}

				holder.content.setText(data_invite.get(position).get("invite_content"));
				holder.title.setText(data_invite.get(position).get("invite_title"));

			}

			return convertView;
		}

		private final class ViewHolder
		{
			public ImageView bg, img;
			public TextView type, content, title;
		}
	}

	/**
	 * Shows replies from data_comment with nickname, date, avatar and text, or a single "暂时没有评价"
	 * placeholder row when the list is empty.
	 */
	class Adapter2 extends BaseAdapter
	{
		private LayoutInflater mInflater;

		public Adapter2(Context context)
		{
			this.mInflater = LayoutInflater.from(context);

		}

		@Override
		public int getCount()
		{
			// one placeholder row when there are no comments
			return data_comment.size() == 0 ? 1 : data_comment.size();
		}

		@Override
		public Object getItem(int position)
		{
			return null;
		}

		@Override
		public long getItemId(int position)
		{
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			// The placeholder is inflated fresh on every call and never tagged. Position is always
			// 0 here, because getCount returns 1.
			if (data_comment.size() == 0)
			{
				convertView = mInflater.inflate(R.layout.adapter_nocomment, null);
				TextView txt = (TextView) convertView.findViewById(R.id.nocomment_text);
				txt.setText("暂时没有评价");
			}
			else
			{

				ViewHolder holder;
				Boolean havecon = false;
				// a recycled view may be the placeholder row, which has no ViewHolder tag
				try
				{
					// For a recycled placeholder, getTag() returns null and reading holder.name
					// throws NullPointerException. The catch turns that into havecon false, so a
					// real row is inflated instead.
					if (convertView == null)
					{
						havecon = false;
					}
					else
					{
						holder = (ViewHolder) convertView.getTag();
						TextView name = holder.name;
						havecon = true;
					}
				}
				catch (Exception e)
				{
					havecon = false;
				}

				{
					if (!havecon)
					{
						holder = new ViewHolder();
						convertView = mInflater.inflate(R.layout.adapter_boss1_comment, null);
						holder.name = (TextView) convertView.findViewById(R.id.boss1_comment_name);
						holder.content = (TextView) convertView.findViewById(R.id.boss1_comment_ccontent);
						holder.img = (ImageView) convertView.findViewById(R.id.boss1_comment_touxiang);
						holder.line = convertView.findViewById(R.id.adapter_boss1_comment_line);

						convertView.setTag(holder);
					}
					else
					{
						holder = (ViewHolder) convertView.getTag();
					}

					// Only the last row hides its divider line. For example, with 3 replies,
					// position 2 hides it and positions 0 and 1 show it.
					if (position == data_comment.size() - 1)
					{
						holder.line.setVisibility(View.GONE);
					}
					else
					{
						holder.line.setVisibility(View.VISIBLE);
					}

					// The server's addtime is in seconds. Appending "000" to the string multiplies
					// it by 1000 to give the milliseconds Date expects, so "60" becomes 60000. The
					// date is formatted as yyyy-MM-dd in the device's default time zone, and a
					// value that is not a number makes parseLong throw.
					DateFormat df1 = new SimpleDateFormat("yyyy-MM-dd");
					String realaddtime = data_comment.get(position).get("bangzhu_reply_addtime");
					String addddate = df1.format(new Date(Long.parseLong(realaddtime + "000")));

					holder.name.setText(data_comment.get(position).get("user_nickname") + "   " + addddate);
					// An empty user_image shows the bundled test drawable instead of fetching an
					// image.
					if (data_comment.get(position).get("user_image").equals(""))
					{
						holder.img.setImageResource(R.drawable.test);
					}
					else
					{
						// Every bind starts a new cache_oneimg load into the row's ImageView,
						// recycled rows included.
						new cache_oneimg(holder.img, getActivity()).execute(((BtApplication) getActivity().getApplicationContext()).URL + "/" + data_comment.get(position).get("user_image"));
					}
					holder.content.setText(data_comment.get(position).get("bangzhu_reply_content"));

				}
			}

			return convertView;
		}

		private final class ViewHolder
		{
			public ImageView bg, img;
			public TextView type, content, name;
			public View line;
		}
	}

	/**
	 * Sets the list's height to the total height of its rows, so the enclosing ScrollView can show
	 * every row. The adapter is cast to Adapter2, so only a list backed by Adapter2 may be passed.
	 * A null list or adapter leaves the height unchanged.
	 */
	public void setListViewHeightBasedOnChildren(MyListView listView)
	{
		// 获取ListView对应的Adapter
		if (listView != null)
		{
			Adapter2 listAdapter = (Adapter2) listView.getAdapter();
			if (listAdapter != null)
			{
				int totalHeight = 0;
				for (int i = 0, len = listAdapter.getCount(); i < len; i++)
				{ // listAdapter.getCount()返回数据项的数目
					// Each row is built fresh with a null convertView and measured with measure(0,
					// 0), which is MeasureSpec UNSPECIFIED in both directions, so each row reports
					// its natural height.
					View listItem = listAdapter.getView(i, null, listView);
					listItem.measure(0, 0); // 计算子项View 的宽高
					totalHeight += listItem.getMeasuredHeight(); // 统计所有子项的总高度
				}

				ViewGroup.LayoutParams params = listView.getLayoutParams();
				// Adds one divider between each pair of rows. For example, 3 rows of 100 px with 2
				// px dividers give 300 + 2 × 2 = 304, while the single placeholder row adds no
				// divider.
				params.height =
						totalHeight + listView.getDividerHeight() * (listAdapter.getCount() - 1);
				// listView.getDividerHeight()获取子项间分隔符占用的高度
				// params.height最后得到整个ListView完整显示需要的高度
				listView.setLayoutParams(params);
			}
		}
	}
}
