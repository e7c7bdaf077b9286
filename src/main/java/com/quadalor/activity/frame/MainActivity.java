/*
 * Main screen for placing a callback call: the user enters a number and the app asks the server to
 * call back. A number can also come from the setcallphone broadcast or from the systemCallNumber
 * launch extra; both fill the field and dial at once. A messagelink extra opens that link in the
 * HTML screen. The server reply comes back through handleKcBroadcast.
 */
package com.quadalor.activity.frame;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.ixvovia.xycall.R;
import com.quadalor.DfineAction;
import com.quadalor.KcApplication;
import com.quadalor.activity.base.KcBaseActivity;
import com.quadalor.activity.ui.KcAboutActivity;
import com.quadalor.activity.ui.KcHtmlActivity;
import com.quadalor.util.KcUtil;

import java.util.Hashtable;

/**
 * 主界面：输入号码，通过服务回拨
 */
public class MainActivity extends KcBaseActivity {
	private static final String ACTION_CALLBACK = "com.kc.logic.callback";
	private EditText mCallNumber;

	/**
	 * Registered in onCreate and removed in onDestroy, so an external number is only handled while
	 * this screen exists.
	 */
	private BroadcastReceiver mSetCallPhoneReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String number = intent.getStringExtra("callNumber");
			mCallNumber.setText(number);
			call(number);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.kc_main);
		initTitleNavBar();
		mTitleTextView.setText(R.string.app_name);
		mCallNumber = (EditText) findViewById(R.id.main_call_number);
		findViewById(R.id.main_call_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				call(mCallNumber.getText().toString());
			}
		});
		findViewById(R.id.main_about).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				go2Activity(KcAboutActivity.class, null);
			}
		});
		registerReceiver(mSetCallPhoneReceiver, new IntentFilter("com.sangcall.action.setcallphone"));
		KcApplication.getInstance().addActivity(this);

		// An empty or whitespace-only extra is ignored, so a plain launch does not try to dial.
		String systemCallNumber = getIntent().getStringExtra("systemCallNumber");
		if (!KcUtil.isNull(systemCallNumber)) {
			mCallNumber.setText(systemCallNumber);
			call(systemCallNumber);
		}
		String link = getIntent().getStringExtra("messagelink");
		if (!KcUtil.isNull(link)) {
			Intent intent = new Intent(this, KcHtmlActivity.class);
			intent.putExtra("url", link);
			intent.putExtra("title", getString(R.string.app_name));
			startActivity(intent);
		}
	}

	/**
	 * 通过服务器回拨号码
	 */
	private void call(String number) {
		// Only spaces are removed; for example "138 0000 0000" becomes "13800000000", while dashes
		// or other characters are sent as they are.
		number = number == null ? "" : number.replaceAll(" ", "");
		if (number.length() == 0) {
			mToast.show("请输入要拨打的号码", Toast.LENGTH_SHORT);
			return;
		}
		loadProgressDialog("正在呼叫，请稍候...");
		Hashtable<String, String> bizparams = new Hashtable<String, String>();
		bizparams.put("callee", number);
		// Uses the UID auth type, so buildUrl adds the saved account id as uid.
		requstWithReply("call/callback", bizparams, ACTION_CALLBACK, DfineAction.authType_UID);
	}

	@Override
	protected void handleKcBroadcast(Context context, Intent intent) {
		// The base class runs first; then the dialog is closed and the reason, or the failure
		// text, is shown.
		super.handleKcBroadcast(context, intent);
		showReplyReason(intent, "呼叫失败，请稍后再试！");
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(mSetCallPhoneReceiver);
		super.onDestroy();
	}
}
