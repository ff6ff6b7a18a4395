/*
 * Shows a five-tab discovery screen: a row of radio buttons, one per title, with a sliding
 * indicator under it, and a content area whose child fragments are created on first use and then
 * swapped by hide and show. onCreateView inflates the layout and then runs findViewById, initView
 * and setListener in that order, because each step uses views or sizes set by the one before; it
 * then clicks the first button so tab 0 is shown. A checked change slides the indicator from its
 * last position to the chosen button and calls setChioceItem, which hides every created child and
 * adds or shows the chosen one in a single transaction.
 */
package com.briledor.bt.daisy;

import android.annotation.TargetApi;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import com.briledor.bt.daisy.actdiscover.fg_d1;
import com.briledor.bt.daisy.actdiscover.fg_d2;
import com.briledor.bt.daisy.actdiscover.fg_d3;
import com.briledor.bt.daisy.actdiscover.fg_d4;
import com.briledor.bt.daisy.actdiscover.fg_d5;
import com.briledor.bt.daisy.widget.SyncHorizontalScrollView;

public class FgDiscover extends Fragment {
	/**
	 * Array order fixes each tab's index: the radio button ids and the cases in setChioceItem both
	 * use a title's position here.
	 */
	public static String[] tabTitle={"帮推","人物","组局","乐活","视野"};
	private RelativeLayout rl_nav;
	private SyncHorizontalScrollView mHsv;
	private RadioGroup rg_nav_content;
	private ImageView iv_nav_indicator;
	private ImageView iv_nav_left;
	private ImageView iv_nav_right;
	/**
	 * Left offset the indicator reached in the last animation; the next animation starts from it,
	 * so each slide begins where the previous one ended.
	 */
	private int currentIndicatorLeft = 0;
	private LayoutInflater mInflater;
	private MyFragmentPagerAdapter mAdapter;
	/**
	 * Width of one tab: the screen width divided by the number of titles.
	 */
	private int indicatorWidth1;
	private int indicatorWidth2;
	private View view;
	DisplayMetrics dm;
	public  fg_d1 fg_d1;
	public  fg_d2 fg_d2;
	public  fg_d3 fg_d3;
	public  fg_d4 fg_d4;
	public  fg_d5 fg_d5;
	private FragmentManager fManager;
	/**
	 * X position of the latest ACTION_DOWN delivered through MainActivity's touch listener.
	 */
	private float oldx;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		view=inflater.inflate(R.layout.fg_main_discover, container,false);


		fManager = getChildFragmentManager();

		findViewById();
		initView();
		setListener();
		// performClick checks button 0, which fires the listener registered just before and so
		// adds the first child fragment; if this ran before setListener, no content would appear.
		rg_nav_content.getChildAt(0).performClick();

		return view;
	}
	
	private void findViewById() {
		rl_nav = (RelativeLayout) view.findViewById(R.id.rl_nav);
		mHsv = (SyncHorizontalScrollView) view.findViewById(R.id.mHsv);
		rg_nav_content = (RadioGroup) view.findViewById(R.id.rg_nav_content);
		iv_nav_indicator = (ImageView) view.findViewById(R.id.iv_nav_indicator);
		iv_nav_left = (ImageView) view.findViewById(R.id.iv_nav_left);
		iv_nav_right = (ImageView) view.findViewById(R.id.iv_nav_right);
	}
	
	private void initView() {
		dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Example: a 1080-pixel-wide screen gives each of the five tabs and the indicator 216
		// pixels; integer division drops the remainder, so 1084 pixels also gives 216.
		indicatorWidth1 = dm.widthPixels / tabTitle.length;
		indicatorWidth2 = dm.widthPixels / 2;
		
		ViewGroup.LayoutParams cursor_Params = iv_nav_indicator.getLayoutParams();
		cursor_Params.width = indicatorWidth1;// 初始化滑动下标的宽
		iv_nav_indicator.setLayoutParams(cursor_Params);
		mInflater = (LayoutInflater) getActivity().getSystemService(getActivity().LAYOUT_INFLATER_SERVICE);
		initNavigationHSV();
	}
	
	private void initNavigationHSV() {
		RadioButton rb = null;
		// Clears any buttons already in the group, so a repeated call does not append a second
		// set.
		rg_nav_content.removeAllViews();
		for(int i = 0 ; i<tabTitle.length ; i++){
			rb = (RadioButton) mInflater.inflate(R.layout.nav_radiogroup_item, null);
			// The id equals the tab index, so the checkedId in onCheckedChanged serves both as the
			// child position for getChildAt and as the case in setChioceItem.
			rb.setId(i);
			rb.setText(tabTitle[i]);
			rb.setLayoutParams(new ViewGroup.LayoutParams(indicatorWidth1, ViewGroup.LayoutParams.MATCH_PARENT));//这边的宽度按你所要显示的TAB宽度来
			rg_nav_content.addView(rb);
		}
	}
	
	@TargetApi(23)
	private void setListener() {
		RadioGroup.OnCheckedChangeListener checkedChangeListener = new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// getChildAt returns null for any id outside 0 to 4, such as -1 when the check is
				// cleared, and then nothing happens.
				if(rg_nav_content.getChildAt(checkedId)!=null){
					// The slide runs from the previous left to the new button's left; with
					// 216-pixel buttons placed edge to edge, moving from tab 1 to tab 3 goes from
					// 216 to 648 in 100 ms.
					TranslateAnimation animation = new TranslateAnimation(
							currentIndicatorLeft,
							((RadioButton) rg_nav_content.getChildAt(checkedId)).getLeft(), 0f, 0f);
					animation.setInterpolator(new LinearInterpolator());
					animation.setDuration(100);
					// The animation does not change the view's layout position, so fill-after
					// keeps it drawn at the end point, and currentIndicatorLeft has to remember
					// that offset for the next slide.
					animation.setFillAfter(true);
					iv_nav_indicator.startAnimation(animation);
					currentIndicatorLeft = ((RadioButton) rg_nav_content.getChildAt(checkedId)).getLeft();
					setChioceItem(checkedId);
				}
				

			}
		}; 
		
		rg_nav_content.setOnCheckedChangeListener(checkedChangeListener);

		//实现全屏的横向滑动
		MainActivity.MyTouchListener mTouchListener=new MainActivity.MyTouchListener(){
			@Override
			public void onTouchEvent(MotionEvent event) {
				// Only the press position is recorded; move and up events pass through with no
				// effect here.
				if(event.getAction()== MotionEvent.ACTION_DOWN){
					oldx=event.getX();
				}
			}
		};
		//注册监听
		((MainActivity)getActivity()).registerMyTouchListener(mTouchListener);
		// Returns true for every action, so touch events that reach the strip itself are consumed
		// there; the ACTION_MOVE branch returns the same value as the fall-through.
		mHsv.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();
				if (action == MotionEvent.ACTION_MOVE) {
					//屏蔽滑动
					return true;
				}
				return true;
			}
		});

		iv_nav_left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

			}
		});
		iv_nav_right.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
	}

	/**
	 * Expects an index from 0 to 4; any other value only hides all children and commits, which
	 * leaves the content area empty.
	 */
	public void setChioceItem(int index) {
		FragmentTransaction fragmentTransaction = fManager.beginTransaction();
		// Hiding every created child first means that at most one child is visible after the
		// commit.
		hideFragments(fragmentTransaction);//清除当前显示的fragment，为切换做准备
		switch (index) {
			case 0:
				// The first visit to a tab creates and adds its fragment; later visits only show
				// the kept instance, so its view and state persist across tab switches.
				if(fg_d1==null){
					fg_d1=new fg_d1();
					fragmentTransaction.add(R.id.fg_dis_content, fg_d1);
				}else{
					fragmentTransaction.show(fg_d1);
				}
				break;
			case 1:
				if(fg_d2==null){
					fg_d2=new fg_d2();
					fragmentTransaction.add(R.id.fg_dis_content,fg_d2);
				}else{
					fragmentTransaction.show(fg_d2);
				}
				break;
			case 2:
				if(fg_d3==null){
					fg_d3=new fg_d3();
					fragmentTransaction.add(R.id.fg_dis_content,fg_d3);
				}else{
					fragmentTransaction.show(fg_d3);
				}
				break;
			case 3:
				if(fg_d4==null){
					fg_d4=new fg_d4();
					fragmentTransaction.add(R.id.fg_dis_content,fg_d4);
				}else{
					fragmentTransaction.show(fg_d4);
				}
				break;
			case 4:
				if(fg_d5==null){
					fg_d5=new fg_d5();
					fragmentTransaction.add(R.id.fg_dis_content,fg_d5);
				}else{
					fragmentTransaction.show(fg_d5);
				}
				break;

		}
		// commit is asynchronous: the transaction runs on a later pass of the main thread, and
		// commit throws if it is called after the host activity has saved its state.
		fragmentTransaction.commit(); //提交
	}
	/**
	 * Null checks skip the children of tabs that have never been opened.
	 */
	private void hideFragments(FragmentTransaction fragmentTransaction) {
		if (fg_d1 != null) {
			fragmentTransaction.hide(fg_d1);
		}
		if (fg_d2 != null) {
			fragmentTransaction.hide(fg_d2);
		}
		if (fg_d3 != null) {
			fragmentTransaction.hide(fg_d3);
		}
		if (fg_d4 != null) {
			fragmentTransaction.hide(fg_d4);
		}
		if (fg_d5 != null) {
			fragmentTransaction.hide(fg_d5);
		}
	}

}
