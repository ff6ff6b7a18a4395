/*
 * Shows a server page in a WebView. The from extra picks the title and, for register, aboutus and
 * private, a path appended to BtApplication.URL; problem sets only the title. JavaScript, zoom and
 * overview-mode layout are switched on before the single loadUrl call.
 */
package com.briledor.bt.daisy.actme;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.briledor.bt.daisy.BtApplication;
import com.briledor.bt.daisy.R;

public class webviewActivity extends Activity {
	private WebView webview_wb;
	private TextView webview_title;
	private String from = "";
	private String url = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_webview);
		webview_wb = (WebView) findViewById(R.id.webview_wb);
		webview_title = (TextView) findViewById(R.id.webview_title);
		from = getIntent().getExtras().getString("from", "");
		// These are independent ifs, but the compared values differ, so at most one of them
		// applies.
		if (from.equals("register")) {
			webview_title.setText("帮拖用户协议");
			url = ((BtApplication) getApplicationContext()).URL
					+ "/index.php/Home/Index/registerxy";
		}
		if (from.equals("aboutus")) {
			webview_title.setText("关于我们");
			url = ((BtApplication) getApplicationContext()).URL
					+ "/index.php/Home/Index/abortus";
		}
		if (from.equals("private")) {
			webview_title.setText("服务及隐私条款");
			url = ((BtApplication) getApplicationContext()).URL
					+ "/index.php/Home/Index/provision";
		}
		if (from.equals("problem")) {
			webview_title.setText("常见问题");
		}
		// With a plain WebViewClient set, links load inside this WebView instead of being handed
		// to another app.
		webview_wb.setWebViewClient(new WebViewClient());
		WebSettings settings = webview_wb.getSettings();
		settings.setJavaScriptEnabled(true);//设置JS
		settings.setSupportZoom(true);  //支持缩放
		settings.setBuiltInZoomControls(true);
		settings.setUseWideViewPort(true);
		settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);//支持内容重新布局
		settings.setLoadWithOverviewMode(true);
		webview_wb.loadUrl(url);
	}

	public void back(View v) {
		finish();
		overridePendingTransition(R.anim.backin, R.anim.backout);
	}

	@Override
	protected void onStart() {
		// Sets the static BtApplication.nowcontext to this screen on each start.
		BtApplication.nowcontext = this;
		super.onStart();
	}
}
