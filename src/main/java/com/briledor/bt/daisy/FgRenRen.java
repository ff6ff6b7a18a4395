/*
 * Hosts three tab pages in one container and slides an indicator bar under the three clickable
 * header areas to mark the chosen one. onCreateView sizes the bar to one third of the screen
 * width, gives each header a listener carrying its index, and selects index 0. setChioceItem
 * animates the bar from currentIndex to the new index. In one transaction it then hides every
 * child page created so far, and either adds the chosen page on first use or shows it again. Each
 * child is created at most once and kept afterwards.
 */
package com.briledor.bt.daisy;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.briledor.bt.daisy.actrenren.fg_r1;
import com.briledor.bt.daisy.actrenren.fg_r2;
import com.briledor.bt.daisy.actrenren.fg_r3;

import java.util.ArrayList;

public class FgRenRen extends Fragment {
	
	DisplayMetrics dm;
    private RelativeLayout fg_renren_lay1,fg_renren_lay2,fg_renren_lay3;
    private LinearLayout renren_danghao_line;
	private View view;
	
	private fg_r1 fgr1;
	private fg_r2 fgr2;
	private fg_r3 fgr3;
	
	private FragmentManager fManager;
	private ArrayList<Fragment> fragmentsList;
	/**
	 * Index of the tab shown last. setChioceItem reads it as the animation's start point before
	 * overwriting it.
	 */
	private int currentIndex = 0;
	
	/**
	 * Width of one tab slot in pixels: one third of the display width, for example 1080 / 3 = 360.
	 */
	private int indicatorWidth1;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fg_main_renren, container, false);
		fg_renren_lay1 = (RelativeLayout)view.findViewById(R.id.fg_renren_lay1);
		fg_renren_lay2 = (RelativeLayout)view.findViewById(R.id.fg_renren_lay2);
		fg_renren_lay3 = (RelativeLayout)view.findViewById(R.id.fg_renren_lay3);
		renren_danghao_line = (LinearLayout)view.findViewById(R.id.renren_danghao_line);
		
		dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Integer division drops the remainder, so a 1000 px screen gives 333 px slots.
        indicatorWidth1 = dm.widthPixels/3;
        
        ViewGroup.LayoutParams cursor_Params = renren_danghao_line.getLayoutParams();
        cursor_Params.width = indicatorWidth1;
        renren_danghao_line.setLayoutParams(cursor_Params);
		
		fg_renren_lay1.setOnClickListener(new clickListener(0));
		fg_renren_lay2.setOnClickListener(new clickListener(1));
		fg_renren_lay3.setOnClickListener(new clickListener(2));
		
		// The child manager ties the three pages to this fragment rather than to the hosting
		// activity.
		fManager = getChildFragmentManager();
		// Here currentIndex is still 0, so the first animation runs from 0 to 0 and only the first
		// page is added.
		setChioceItem(0);
		return view;
	}
	
	public void setChioceItem(int index) {
		// the indicator has one position per tab
		TranslateAnimation anim = new TranslateAnimation(indicatorWidth1 * currentIndex,
        		indicatorWidth1 * index, 0, 0);
        anim.setInterpolator(new LinearInterpolator());
        anim.setDuration(100);
        // A TranslateAnimation does not move the view's layout. Without fill-after, the bar would
        // snap back to slot 0 after the 100 ms run.
        anim.setFillAfter(true);
        renren_danghao_line.startAnimation(anim);
		// Updated only after the animation is built, because the start point needs the old index.
		currentIndex = index;
		FragmentTransaction transaction = fManager.beginTransaction();
		hideFragments(transaction);
		// There is no default branch, so an index outside 0..2 commits a transaction that only
		// hides every page.
		switch (index) {
		case 0:

			// A null field means the page was never added, so it is created and added once; later
			// picks just show it.
			if(fgr1 == null) {
				fgr1 = new fg_r1();
				transaction.add(R.id.fg_renren_content, fgr1);
			}
			else {
				transaction.show(fgr1);
			}
			break;
		case 1:
			if(fgr2 == null) {
				fgr2 = new fg_r2();
				transaction.add(R.id.fg_renren_content, fgr2);
			}
			else {
				transaction.show(fgr2);
			}
			break;
		case 2:
			if(fgr3 == null) {
				fgr3 = new fg_r3();
				transaction.add(R.id.fg_renren_content, fgr3);
			}
			else {
				transaction.show(fgr3);
			}
			break;
		}
		transaction.commit();
	}
	
	private void hideFragments(FragmentTransaction transaction) {
		if(fgr1 != null) {
			transaction.hide(fgr1);
		}
		if(fgr2 != null) {
			transaction.hide(fgr2);
		}
		if(fgr3 != null) {
			transaction.hide(fgr3);
		}
	}
	
	/**
	 * Each instance carries the fixed tab index it was built with and forwards it on every click.
	 */
	class clickListener implements View.OnClickListener { 
		
		private int index=0; 

	    public clickListener(int i){ 
	        this.index=i; 
	    } 

	    @Override 
	    public void onClick(View v) { 
	         setChioceItem(index);
	    } 
	}

}
