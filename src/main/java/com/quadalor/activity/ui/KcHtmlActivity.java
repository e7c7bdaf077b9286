/*
 * Shows a web page whose title and URL come from the launching intent, with a back button that
 * closes the screen.
 */
package com.quadalor.activity.ui;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixvovia.xycall.R;
import com.quadalor.activity.base.KcBaseActivity;

/**
 * 显示网页，标题和地址由title、url传入
 */
public class KcHtmlActivity extends KcBaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.kc_html);
		initTitleNavBar();
		mTitleTextView.setText(getIntent().getStringExtra("title"));
		showLeftNavaBtn(R.drawable.title_back_jt);
		WebView webView = (WebView) findViewById(R.id.html_webview);
		// With a plain WebViewClient, links open inside this view instead of in an external
		// browser.
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(getIntent().getStringExtra("url"));
	}
}
