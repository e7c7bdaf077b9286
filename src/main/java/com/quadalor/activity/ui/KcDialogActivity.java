/*
 * Dialog-style screen shown after a network failure. When the NetworkError extra is true, it picks
 * its message from the last saved access-point test state: no network at all, or a server that
 * cannot be reached. The check button opens the address-check screen and closes this one; cancel
 * only closes it.
 */
package com.quadalor.activity.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.ixvovia.xycall.R;
import com.quadalor.DfineAction;
import com.quadalor.KcTestAccessPoint;
import com.quadalor.activity.base.KcBaseActivity;
import com.quadalor.base.KcUserConfig;

/**
 * 网络错误提示框，可进入网络检测
 */
public class KcDialogActivity extends KcBaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.kc_dialog);
		if (getIntent().getBooleanExtra("NetworkError", false)) {
			TextView message = (TextView) findViewById(R.id.dialog_message);
			// The state is read from saved config; if it was never saved the default 0 is compared
			// instead.
			if (KcUserConfig.getDataInt(mContext, "jkey_testaccesspointstate") == KcTestAccessPoint.MSG_NONETWORK) {
				message.setText(DfineAction.NETWORK_INVISIBLE);
			} else {
				message.setText("无法连接到服务器，请进行网络检测！");
			}
		}
		findViewById(R.id.dialog_check).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				go2Activity(MorePointCheckIPActivity.class, null);
				finish();
			}
		});
		findViewById(R.id.dialog_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
