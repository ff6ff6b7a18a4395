/*
 * Shows one sight's detail page in a WebView and offers sharing. The title, id and image path come
 * from intent extras. The id selects the page loaded from the base URL and also builds the shared
 * link, and the image path gives the shared picture. ShareSDK is started in onCreate and stopped
 * in onDestroy.
 */
package com.briledor.bt.daisy.actdiscover;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.briledor.bt.daisy.BtApplication;
import com.briledor.bt.daisy.R;

public class shiYeDetailActivity extends Activity {

	private WebView webview;
	private TextView shiye_detail_title;
	private String title = "";
	private String id="";
	private String sight_image="";

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shiye_detail);
		shiye_detail_title=(TextView) findViewById(R.id.shiye_detail_title);
		
		title = getIntent().getExtras().getString("sight_title", "");
		// Unlike the title, id and image have no default; an absent extra is null and prints as
		// "null" in the URLs.
		id=getIntent().getStringExtra("sight_id");
		sight_image=getIntent().getStringExtra("sight_image");
		
		webview = (WebView) findViewById(R.id.shiye_detail_webview);
		// A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
		// a browser.
		webview.setWebViewClient(new WebViewClient());
		webview.getSettings().setJavaScriptEnabled(true);
		webview.getSettings().setSupportZoom(true);
		webview.getSettings().setBuiltInZoomControls(true);
		// A wide viewport with overview mode starts the page zoomed out to the screen width, and
		// the built-in controls let the user zoom in.
		webview.getSettings().setUseWideViewPort(true);
		webview.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);  
		webview.getSettings().setLoadWithOverviewMode(true);  
		
		String url=((BtApplication)this.getApplication()).URL+"/index.php/Home/Index/sightdetail?sightid="+id;
		webview.loadUrl(url);
		
		ShareSDK.initSDK(this);
		
		
		shiye_detail_title.setText(title);
	}


	public void back(View v) {
		finish();
		overridePendingTransition(R.anim.backin, R.anim.backout);
	}
	
	
	@Override
	protected void onStart() {
		BtApplication btapplication=(BtApplication) getApplicationContext();
		// Set before super.onStart, so the application's nowcontext points at this activity once
		// it starts.
		btapplication.nowcontext=this;
		
		super.onStart();
	}
	
	   public void showShare(View v) {
		   // Any exception while building or opening the share UI is caught and dropped.
		   try{
		        OnekeyShare oks = new OnekeyShare();
	      	   // The link targets the web page for this sight id and serves both as the share text
	      	   // and as the share URL.
	      	   String url=((BtApplication)this.getApplicationContext()).URL+"/shiye.html?sightid="+id;
			    	// 关闭sso授权
			    	oks.disableSSOWhenAuthorize(); 
			        oks.setTitle(title+"  -[帮拖]");
			    	
			        // text是分享文本
			    	oks.setText(url); 
			    	oks.setImageUrl(((BtApplication)this.getApplicationContext()).URL+"/"+sight_image);
			    	
			    	oks.setUrl(url); 
			    	// 启动分享GUI
			    	oks.show(this);
			    	} catch(Exception e) {
			    	}
		    }
	   
	   @Override
		protected void onDestroy() {
			super.onDestroy();
			ShareSDK.stopSDK(this);
		}
}
