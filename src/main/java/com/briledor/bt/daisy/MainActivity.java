/*
 * Main screen that shows one of three tab fragments in a single frame, with bottom tab areas whose
 * icons swap between a "_g" and a "_b" drawable. It publishes the latest instance in a static
 * field and keeps a static foreground flag that is true between onResume and onPause. Every touch
 * event is passed to registered listeners before normal dispatch. reload rebuilds the tab
 * fragments from scratch. When started with extra "from" equal to "noti", it opens a message
 * detail screen for the "msgid" extra after the first tab is set up.
 */
package com.briledor.bt.daisy;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.briledor.bt.daisy.actme.messageDetailActivity;

import java.util.ArrayList;

public class MainActivity extends FragmentActivity {
	
	private RelativeLayout main_lay_1,main_lay_2,main_lay_3;
	private ImageView main_discover_img,main_renren_img,main_me_img;
	private FrameLayout main_fg_content;
	/**
	 * The three tab fragments are created lazily by setChioceItem; null means not yet added, and
	 * reload sets them back to null.
	 */
	public FgRenRen fgRenRen;
	public FgDiscover fgDiscover;
	public FgMe fgMe;
	/**
	 * Last selected tab index, reused by reload to reopen the same tab.
	 */
	private int nowchoice = 0;
	/**
	 * Set in onCreate to the newest activity; fg_login reads it to finish the current main screen
	 * before starting a fresh one.
	 */
	public static MainActivity instance;
    public static boolean isForeground = false;
    
	
	private FragmentManager fManager;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		instance = this;
		
		main_fg_content = (FrameLayout)findViewById(R.id.main_fg_content);
		
		main_lay_1 = (RelativeLayout)findViewById(R.id.main_lay_1);
		main_lay_2 = (RelativeLayout)findViewById(R.id.main_lay_2);
		main_lay_3 = (RelativeLayout)findViewById(R.id.main_lay_3);
		
		main_discover_img = (ImageView)findViewById(R.id.main_discover_img);
		main_renren_img = (ImageView)findViewById(R.id.main_renren_img);
		main_me_img = (ImageView)findViewById(R.id.main_me_img);
		
		fManager = getSupportFragmentManager();
		
		clickListener cl = new clickListener();
		main_lay_1.setOnClickListener(cl);
		main_lay_2.setOnClickListener(cl);
		main_lay_3.setOnClickListener(cl);
		
		// The first tab is added before the launch intent is checked, so the detail screen opens
		// over an already populated main screen.
		setChioceItem(0);
		
		Intent i = getIntent();
		
		// Calling equals on the constant means a missing "from" extra gives false instead of
		// throwing.
		if("noti".equals(i.getStringExtra("from"))) {
			Intent ii = new Intent(MainActivity.this, messageDetailActivity.class);
			ii.putExtra("id", i.getStringExtra("msgid"));
			startActivity(ii);
			// Must follow startActivity to apply the zoom transition to that launch.
			overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
		}
		
	}

	public void setChioceItem(int index) {
		// Icons are updated before the fragment switch, so the highlight follows the requested
		// index even if no tab matches.
		clearChioce(index);
		nowchoice = index;
		FragmentTransaction transaction = fManager.beginTransaction();
		hideFragments(transaction);

		// Index 0 is discover, 1 is renren and 2 is me, matching main_lay_1..3 in the click
		// listener and the icons in clearChioce.
		switch (index) {
		case 0:
			if(fgDiscover == null) {
				fgDiscover = new FgDiscover();
				transaction.add(R.id.main_fg_content, fgDiscover);
			}
			else {
				transaction.show(fgDiscover);
			}
			break;
		case 1:
			if(fgRenRen == null) {
				fgRenRen = new FgRenRen();
				transaction.add(R.id.main_fg_content, fgRenRen);
			}
			else {
				transaction.show(fgRenRen);
			}
			break;
		case 2:
			if(fgMe == null) {
				fgMe = new FgMe();
				transaction.add(R.id.main_fg_content, fgMe);
			}
			else {
				transaction.show(fgMe);
			}
			break;
		}
		transaction.commit();
	}
	
	private void hideFragments(FragmentTransaction transaction) {
		if(fgDiscover != null) {
			transaction.hide(fgDiscover);
		}
		if(fgRenRen != null) {
			transaction.hide(fgRenRen);
		}
		if(fgMe != null) {
			transaction.hide(fgMe);
		}
	}
	
	/**
	 * Resets all three icons to their "_g" drawable, then swaps only the chosen one to "_b". An
	 * index outside 0..2 leaves all three in the "_g" state.
	 */
	private void clearChioce(int index) {
		main_discover_img.setImageDrawable(getResources().getDrawable(R.drawable.discover_g));
		main_renren_img.setImageDrawable(getResources().getDrawable(R.drawable.renren_g));
		main_me_img.setImageDrawable(getResources().getDrawable(R.drawable.me_g));
		if(index == 0) {
			main_discover_img.setImageDrawable(getResources().getDrawable(R.drawable.discover_b));
		}
		if(index == 1) {
			main_renren_img.setImageDrawable(getResources().getDrawable(R.drawable.renren_b));
		}
		if(index == 2) {
			main_me_img.setImageDrawable(getResources().getDrawable(R.drawable.me_b));
		}
	}

	private class clickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// One shared listener tells the tab areas apart by view id; other ids do nothing.
			switch (v.getId()) {
			case R.id.main_lay_1:
				setChioceItem(0);
				break;
			case R.id.main_lay_2:
				setChioceItem(1);
				break;
			case R.id.main_lay_3:
				setChioceItem(2);
				break;

			default:
				break;
			}
		}
	}
	
	/**
	 * Listeners are called in registration order; the same listener can appear more than once.
	 */
	private ArrayList<MyTouchListener> myTouchListeners = new ArrayList<MainActivity.MyTouchListener>();

	/**
	 * 提供给Fragment通过getActivity()方法来注册自己的触摸事件的方法
	 * 
	 * @param listener
	 */
	public void registerMyTouchListener(MyTouchListener listener) {
		myTouchListeners.add(listener);
	}

	/**
	 * 提供给Fragment通过getActivity()方法来解除注册自己的触摸事件的方法
	 * 
	 * @param listener
	 */
	public void unRegisterMyTouchListener(MyTouchListener listener) {
		// ArrayList.remove drops only the first equal entry, so a listener registered twice needs
		// two calls.
		myTouchListeners.remove(listener);
	}

	/**
	 * 分发触摸事件给所有注册了MyTouchListener的接口
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Listeners only observe the event; their outcome is ignored, and the return value comes
		// from the normal dispatch. A listener must not register or unregister inside
		// onTouchEvent, because changing the ArrayList during this for-each loop throws
		// ConcurrentModificationException.
		for (MyTouchListener listener : myTouchListeners) {
			listener.onTouchEvent(ev);
		}
		return super.dispatchTouchEvent(ev);
	}

	public interface MyTouchListener {
		public void onTouchEvent(MotionEvent ev);
	}
	
	public static final String KEY_TITLE = "title";
    public static final String KEY_MESSAGE = "message";
    public static final String KEY_EXTRAS = "extras";

    public static final String MESSAGE_RECEIVED_ACTION = "com.kylin.kaiyin.MESSAGE_RECEIVED_ACTION";
    
    @Override
    protected void onPause() {
        isForeground = false;
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        isForeground = true;
    }

    @Override
 	protected void onStart() {
		// Publishes this activity as the application's current context each time it becomes
		// visible.
		BtApplication.nowcontext = this;
		super.onStart();
	}
    
    /**
     * Removes all existing tab fragments in one transaction and clears their fields. The following
     * setChioceItem then creates only the last selected tab anew; the others are rebuilt when
     * tapped.
     */
    public void reload() {
    	FragmentTransaction transaction = fManager.beginTransaction();
		hideFragments(transaction);
		if(fgDiscover != null) {
			transaction.remove(fgDiscover);
			fgDiscover = null;
		}
		if(fgRenRen != null) {
			transaction.remove(fgRenRen);
			fgRenRen = null;
		}
		if(fgMe != null) {
			transaction.remove(fgMe);
			fgMe = null;
		}
		transaction.commit();
		// Starts a second transaction after the removal commit; both are committed in order.
		setChioceItem(nowchoice);
    }
	
}
