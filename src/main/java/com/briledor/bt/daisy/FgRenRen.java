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

import com.briledor.bt.daisy.actdiscover.fg_d4;
import com.briledor.bt.daisy.actdiscover.fg_d5;

import java.util.ArrayList;

public class FgRenRen extends Fragment {
	
	DisplayMetrics dm;
    private RelativeLayout fg_renren_lay1,fg_renren_lay2,fg_renren_lay3;
    private LinearLayout renren_danghao_line;
	private View view;
	
	private fg_d4 fgd4;
	private fg_d5 fgd5;
	
	private FragmentManager fManager;
	private ArrayList<Fragment> fragmentsList;
	private int currentIndex = 0;
	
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
        indicatorWidth1 = dm.widthPixels/2;
        
        ViewGroup.LayoutParams cursor_Params = renren_danghao_line.getLayoutParams();
        cursor_Params.width = indicatorWidth1;
        renren_danghao_line.setLayoutParams(cursor_Params);
		
		fg_renren_lay1.setOnClickListener(new clickListener(0));
		fg_renren_lay2.setOnClickListener(new clickListener(1));
		fg_renren_lay3.setOnClickListener(new clickListener(2));
		
		fManager = getChildFragmentManager();
		setChioceItem(0);
		return view;
	}
	
	public void setChioceItem(int index) {
		// the indicator has two positions: tab 0, and tabs 1 and 2 together
		TranslateAnimation anim = new TranslateAnimation(indicatorWidth1 * (currentIndex==0?0:1),
        		indicatorWidth1 * (index==0?0:1), 0, 0);
        anim.setInterpolator(new LinearInterpolator());
        anim.setDuration(100);
        anim.setFillAfter(true);
        renren_danghao_line.startAnimation(anim);
		currentIndex = index;
		FragmentTransaction transaction = fManager.beginTransaction();
		hideFragments(transaction);
		switch (index) {
		case 0:

			if(fgd4 == null) {
				fgd4 = new fg_d4();
				transaction.add(R.id.fg_renren_content, fgd4);
			}
			else {
				transaction.show(fgd4);
			}
			break;
		case 1:
		case 2:
			if(fgd5 == null) {
				fgd5 = new fg_d5();
				transaction.add(R.id.fg_renren_content, fgd5);
			}
			else {
				transaction.show(fgd5);
			}
			break;
		}
		transaction.commit();
	}
	
	private void hideFragments(FragmentTransaction transaction) {
		if(fgd4 != null) {
			transaction.hide(fgd4);
		}
		if(fgd5 != null) {
			transaction.hide(fgd5);
		}
	}
	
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
