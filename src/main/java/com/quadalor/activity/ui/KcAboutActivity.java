/*
 * Shows the about screen: a logo, the version text, the customer-service hours and phone number,
 * and a link to a mobile web page. Tapping "check upgrade" shows a progress dialog and posts a
 * delayed message that handleBaseMessage answers from upgrade keys already in KcUserConfig.
 * Tapping the service-phone row either opens the system dialer or, for a logged-in user with a
 * balance of at least 0.15, offers a choice. OkBtnListener handles the in-app call path and
 * CancelBtnListener handles the local phone path. Every displayed or dialed value is read from
 * KcUserConfig string keys, with string resources as fallbacks.
 */
package com.quadalor.activity.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvovia.xycall.R;
import com.quadalor.DfineAction;
import com.quadalor.KcApplication;
import com.quadalor.activity.base.KcBaseActivity;
import com.quadalor.base.CustomLog;
import com.quadalor.base.KcNetWorkTools;
import com.quadalor.base.KcUserConfig;
import com.quadalor.util.KcUpdateAPK;
import com.quadalor.util.KcUtil;
import com.quadalor.util.ViewUtil;
import com.umeng.analytics.MobclickAgent;

import it.sauronsoftware.base64.Base64;

import java.io.InputStream;
import java.util.Properties;

public class KcAboutActivity extends KcBaseActivity {
	private final String	TAG							= "KcAboutActivity";
	/**
	 * The what code of the delayed message that mCheckUpgradeListener posts to mBaseHandler and
	 * that handleBaseMessage switches on.
	 */
	private static final int	MSG_ID_SendUpgradeMsg		= 0;

	private TextView			mMobileWapTextView			= null;
	private LinearLayout		mKfMobileLinearLayout;
	private TextView			mCheckUpgrade;
	private TextView			mKfMobileTextView;
	private TextView			mKfTime;
	private TextView			mVersionInfoTextView;
	/**
	 * Filled through ViewUtil.setBigImage in init and released through ViewUtil.destroyBigImage in
	 * onDestroy, so the two calls must stay paired.
	 */
	private ImageView			image_about_top_logo;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.kc_about);
		initTitleNavBar();
		mTitleTextView.setText(getResources().getString(R.string.about_top_title) + "心意");
		showLeftNavaBtn(R.drawable.title_back_jt);
		init();
		KcApplication.getInstance().addActivity(this);
	}

	private void init() {
		String isTestV = "";
		image_about_top_logo = (ImageView) findViewById(R.id.image_about_top_logo);
		ViewUtil.setBigImage(mContext, image_about_top_logo, R.drawable.splash_screen_img);
		// try-with-resources closes the asset stream; if the file is missing or unreadable, the
		// stack trace is printed and isTestV stays an empty string.
		try (InputStream in = getAssets().open("config.properties")) {
			Properties properties = new Properties();
			properties.load(in);
			isTestV = properties.getProperty("istestv", "no");
			properties.clear();
		} catch (Exception e) {
			e.printStackTrace();
		}

		mVersionInfoTextView = (TextView) findViewById(R.id.version_info_textview);
		// When DfineAction.v is empty, the text view keeps whatever the layout gives it.
		if (DfineAction.v.length() > 0) {
			if (isTestV.equals("yes")) {
				mVersionInfoTextView.setText(getResources().getString(R.string.about_version) + DfineAction.v);
			} else {
				mVersionInfoTextView.setText(getResources().getString(R.string.about_version) + DfineAction.v);
			}
		}
		mKfTime = (TextView) findViewById(R.id.kf_time);
		mCheckUpgrade = (TextView) findViewById(R.id.check_upgrade);
		mCheckUpgrade.setOnClickListener(mCheckUpgradeListener);
		mKfMobileTextView = (TextView) findViewById(R.id.kf_mobile);
		mKfMobileLinearLayout = (LinearLayout) findViewById(R.id.kf_mobile_layout);
		String serverPhone = KcUserConfig.getDataString(mContext, "service_phone");
		String serverTime = KcUserConfig.getDataString(mContext, "service_time");
		// A stored value replaces the resource default only when it is non-empty, so an empty
		// string saved under either key shows the built-in text.
		if (serverTime.length() > 0) {
			mKfTime.setText(serverTime);
		} else {
			mKfTime.setText(R.string.ke_time);
		}
		if (serverPhone.length() > 0) {
			mKfMobileTextView.setText(serverPhone);
		} else {
			mKfMobileTextView.setText(R.string.ap_kf_mobile);
		}
		// The number is read from the view once here and captured by the listener, so a later
		// change to service_phone only takes effect when the activity is created again.
		mKfMobileLinearLayout.setOnClickListener(new CustomerListener(mKfMobileTextView.getText().toString()));

		mMobileWapTextView = (TextView) findViewById(R.id.mobile_gw);
		mMobileWapTextView.setText(Html.fromHtml("<u>" + getResources().getString(R.string.about_mobile_wap) + "</u>"));
		mMobileWapTextView.setOnClickListener(mMobileWapListener);

	}

	@Override
	protected void handleBaseMessage(Message msg) {
		super.handleBaseMessage(msg);
		switch (msg.what) {
		case MSG_ID_SendUpgradeMsg:
			dismissProgressDialog();
			// The stored upgrade URL must be longer than 5 characters to count as an upgrade; an
			// empty or very short value gives the "already latest" toast.
			if (KcUserConfig.getDataString(mContext, "JKey_UpgradeUrl").length() > 5) {
				showYesNoDialog(R.string.upgrade_check_title, KcUserConfig.getDataString(mContext, "JKey_UpgradeInfo"),
						new okUpgradeBtnListener(), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int arg1) {
								dialog.dismiss();
							}
						});
			} else {
				mToast.show("您的心意版本已是最新版本，无需升级！", Toast.LENGTH_SHORT);
			}
			break;

		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		ViewUtil.destroyBigImage(image_about_top_logo);
		super.onDestroy();
	}

	private View.OnClickListener mCheckUpgradeListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			loadProgressDialog(getResources().getString(R.string.upgrade_checking_version));
			// No request is made here: after a fixed 1000 ms, handleBaseMessage only reads the
			// upgrade keys that are already stored.
			mBaseHandler.sendEmptyMessageDelayed(MSG_ID_SendUpgradeMsg, 1000);
		}
	};
	private class okUpgradeBtnListener implements DialogInterface.OnClickListener {
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			// The URL is read again at click time, so it uses whatever value is stored when the
			// user confirms.
			KcUpdateAPK mUpdateAPK = new KcUpdateAPK(mContext);
			mUpdateAPK.NotificationDowndload(KcUserConfig.getDataString(mContext, "JKey_UpgradeUrl"), true, null);
		}
	}

	@Override
	protected void HandleLeftNavBtn() {
		finish();
	}

	private View.OnClickListener mMobileWapListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			MobclickAgent.onEvent(mContext, "htOfficeWebsite");
			if (KcNetWorkTools.isNetworkAvailable(mContext)) {
				Intent intent = new Intent();
				String id = KcUserConfig.getDataString(mContext, "PREFS_ID_OF_KC");
				String pass = KcUserConfig.getDataString(mContext, "PREFS_PASSWORD_OF_KC");
				String targetUrl = "index.php";
				Base64.encode(targetUrl);

				String urlTo = "https://wap.portal.example?userDto.account=" + id + "&userDto.password=" + pass;
				CustomLog.i(TAG, "urlTo account=" + id);
				intent.putExtra("flag", "false");
				intent.putExtra("url", urlTo);
				intent.putExtra("title", "心意" + getResources().getString(R.string.setting_governmentwap));
				intent.setClass(mContext, KcHtmlActivity.class);
				startActivity(intent);
			} else {
				mToast.show(getResources().getString(R.string.not_network_connon_msg), Toast.LENGTH_SHORT);
			}
		}
	};

	private class CustomerListener implements View.OnClickListener {
		private String	callNumber	= "";

		public CustomerListener(String callNumber) {
			this.callNumber = callNumber;
		}

		public void onClick(View v) {
			MobclickAgent.onEvent(mContext,"hwHotLineDialClick");
			String basicBalanceStr = KcUserConfig.getDataString(mContext, "BASICBALANCE");
			float basicBalance = 0;
			// A null or empty balance stays 0, which is below 0.15 and sends the user to the
			// dialer. For example, "0.10" goes to the dialer and "0.20" with a login goes to the
			// choice dialog.
			if (basicBalanceStr != null && !basicBalanceStr.equals("")) {
				basicBalance = Float.parseFloat(basicBalanceStr);
			}
			// Only offer the in-app call when logged in with enough balance
			if (!isLogin() || basicBalance < 0.15f) {
				Intent dial = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + callNumber));
				startActivity(dial);
			} else {
				// The positive button ("心意拨打") leads to OkBtnListener and the negative button
				// (phone_call) leads to CancelBtnListener, and both receive the same number.
				showYesNoDialog(getResources().getString(R.string.prompt), "您可以选择心意网络电话或本地手机拨打客服热线", "心意拨打",
						getResources().getString(R.string.phone_call), new OkBtnListener(callNumber), new CancelBtnListener(callNumber));
			}
		}
	}

	private class OkBtnListener implements DialogInterface.OnClickListener {
		private String	callNumber	= "";

		public OkBtnListener(String callNumber) {
			this.callNumber = callNumber;
		}

		public void onClick(DialogInterface dialog, int which) {
			// The activity finishes and the view switch runs before the broadcast carrying the
			// number is sent.
			finish();
			KcUtil.showInView("000", mContext, 0, null);

			// The broadcast is sent from a new thread after a 500 ms sleep, so it goes out after
			// onClick has returned and the screen has switched; an interrupt only cuts the wait
			// short.
			Thread thread = new Thread(new Runnable() {
				public void run() {
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					Intent intent = new Intent();
					intent.putExtra("callNumber", callNumber);
					// The action string must match the one the receiving component listens for, or
					// the number is silently dropped.
					intent.setAction("com.sangcall.action.setcallphone");
					sendBroadcast(intent);
				}
			});
			thread.start();
		}
	}

	private class CancelBtnListener implements DialogInterface.OnClickListener {
		private String	callNumber	= "";

		public CancelBtnListener(String callNumber) {
			this.callNumber = callNumber;
		}

		public void onClick(DialogInterface dialog, int which) {
			// ACTION_DIAL only opens the dialer with the number filled in, and the user still
			// places the call.
			Intent dial = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + callNumber));
			startActivity(dial);
		}
	}
}
