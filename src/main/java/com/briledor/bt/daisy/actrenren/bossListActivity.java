/*
 * Shows two switchable lists under a title passed in the starting intent. Tapping either tab
 * header calls setChioceItem, which slides a half-width indicator line under the chosen tab and
 * shows that tab's fragment. The fragments are created on first selection, tagged, and afterwards
 * only hidden or shown. After a recreation they are looked up by tag, so the same instances are
 * reused.
 */
package com.briledor.bt.daisy.actrenren;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.briledor.bt.daisy.BtApplication;
import com.briledor.bt.daisy.R;

public class bossListActivity extends FragmentActivity {

	private RelativeLayout boss_lay1;
	private RelativeLayout boss_lay2;
	private LinearLayout boss_danghao_line;
	private RelativeLayout boss_add_bangtuo;
	private TextView bosslist_title;
	DisplayMetrics dm;//获取分辨率
	    /**
	     * Half the screen width, one slot per tab; the indicator is moved in multiples of it.
	     */
	    private int indicatorWidth1;//指示条宽度
	public String tag="";
	/**
	 * Tab the indicator currently sits under; it is the start point of the next slide animation.
	 */
	private int currentIndex=0;
	public fg_bosslist1 fg_boss1;
	public fg_bosslist2 fg_boss2;
	private FragmentManager fm;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_boss_list);
		Bundle bl=this.getIntent().getExtras();
		// The intent must carry extras, since bl is used without a check; a missing "tag" becomes
		// an empty title.
		tag=bl.getString("tag", "");
		
		boss_lay1=(RelativeLayout) findViewById(R.id.boss_lay1);
		boss_lay2=(RelativeLayout) findViewById(R.id.boss_lay2);
		boss_danghao_line=(LinearLayout) findViewById(R.id.boss_danghao_line);
		boss_add_bangtuo=(RelativeLayout) findViewById(R.id.boss_add_bangtuo);
		bosslist_title=(TextView) findViewById(R.id.bosslist_title);
		dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// A 1080-pixel-wide screen gives 540, so the indicator covers exactly one of the two tabs.
		indicatorWidth1 = dm.widthPixels / 2;
		ViewGroup.LayoutParams cursor_Params = boss_danghao_line.getLayoutParams();
		cursor_Params.width = indicatorWidth1;
		boss_danghao_line.setLayoutParams(cursor_Params);
       // 获得fragmentManager对象
      fm = getSupportFragmentManager();
      // After a recreation the manager has put the tabs' fragments back itself: take them up
      // again rather than adding new ones over them.
      fg_boss1 = (fg_bosslist1) fm.findFragmentByTag("boss1");
      fg_boss2 = (fg_bosslist2) fm.findFragmentByTag("boss2");
		boss_lay1.setOnClickListener(new clickListener(0));
		boss_lay2.setOnClickListener(new clickListener(1));
		 // The first call slides from slot 0 to slot 0, so the indicator stays put while the first
		 // tab is added or shown.
		 setChioceItem(0);
		 bosslist_title.setText(tag);
	}
	public void back(View v){
		finish();
		overridePendingTransition(R.anim.backin, R.anim.backout);
	}
	class clickListener implements OnClickListener
	 {
		private int index = 0;
       public clickListener(int i) 
       {
             index = i;
       }
      @Override
      public void onClick(View v)
      {
           setChioceItem(index);
      }
	}
	/*
     * 选择要显示的界面
     */
   public void setChioceItem(int index) 
   {
     // Slides from the current slot to the new one: going from 0 to 1 on a 540-pixel slot moves it
     // from 0 to 540 in 100 ms. fillAfter keeps it drawn there, because the view's layout position
     // itself never changes.
     TranslateAnimation animation = new TranslateAnimation(indicatorWidth1 * currentIndex,indicatorWidth1 * index, 0, 0);
     animation.setInterpolator(new LinearInterpolator());
     animation.setDuration(100);
     animation.setFillAfter(true);
     boss_danghao_line.startAnimation(animation);
         currentIndex = index;
         //开始一个fragment事务
      FragmentTransaction transaction = fm.beginTransaction();
       //隐藏所有的fragment
       hideFragments(transaction);
       // Both fragments were hidden just before, so exactly one is shown for index 0 or 1. It is
       // added on the first visit under the tag later used by findFragmentByTag; any other index
       // leaves both hidden.
       switch (index) 
       {
              case 0:
               if (null == fg_boss1)
               {
            	   fg_boss1 = new fg_bosslist1();
                     transaction.add(R.id.boss_content, fg_boss1, "boss1");
               }
               else 
               {
                     transaction.show(fg_boss1);
               }
               break; 
              case 1:
            	  if (null == fg_boss2)
                  {
            		  fg_boss2 = new fg_bosslist2();
                        transaction.add(R.id.boss_content, fg_boss2, "boss2");
                  } 
                  else 
                  {
                     transaction.show(fg_boss2);
                  }
                  break;
        }
          //提交事务
            transaction.commit();
   }
   
   /*
    * 隐藏所有的fragment
    * transaction对象
    */
   private void hideFragments(FragmentTransaction transaction)
    {
     if (null != fg_boss1)
         {
        	 transaction.hide(fg_boss1);
    	}
     if (null != fg_boss2)
         {
         transaction.hide(fg_boss2);
    	}
    }
   @Override
   protected void onStart()
   {
  	 // Stores this activity in the application's nowcontext field each time it starts, before
  	 // super.onStart.
  	 BtApplication app = (BtApplication) getApplicationContext();
	     app.nowcontext = this;
	     super.onStart();
   }
}
