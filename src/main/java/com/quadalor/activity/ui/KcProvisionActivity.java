/*
 * Terms-of-service screen that loads a bundled HTML page. Agreeing saves the agreement flag and
 * starts the splash screen again, so the normal startup continues. Disagreeing asks the
 * application to exit and closes this screen.
 */
package com.quadalor.activity.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.ixvovia.xycall.R;
import com.quadalor.KcApplication;
import com.quadalor.SplashActivity;
import com.quadalor.activity.base.KcBaseActivity;
import com.quadalor.base.KcUserConfig;

/**
 * 服务条款：同意后重新进入软件，不同意则退出
 */
public class KcProvisionActivity extends KcBaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.kc_provision);
		((WebView) findViewById(R.id.provision_webview)).loadUrl("file:///android_asset/service_term_one.html");
		findViewById(R.id.provision_agree).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Saved before the splash screen starts, so the splash check sees the agreement.
				KcUserConfig.setData(mContext, KcUserConfig.JKEY_AGREE_SERVISE, true);
				startActivity(new Intent(mContext, SplashActivity.class));
				finish();
			}
		});
		findViewById(R.id.provision_disagree).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				KcApplication.getInstance().exit();
				finish();
			}
		});
	}
}
