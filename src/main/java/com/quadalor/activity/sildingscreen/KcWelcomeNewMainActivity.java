/*
 * Welcome screen for new users: it sends register, login and terms taps to KcWelcomePhoneActivity,
 * KcWelcomeLoginActivity and KcHtmlActivity. handleBaseMessage also runs a self-reposting
 * countdown for SMS registration: each MSG_MO_UpdateProgressDialog tick lowers progressPercent,
 * updates the dialog text and reposts itself after 1.5 s. The countdown ends in a success or
 * failure message. The shared static flags in KcCoreService (sendMsSucc, isAppOnForeground,
 * moThreading) connect this loop to the service.
 */
package com.quadalor.activity.sildingscreen;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvovia.xycall.R;
import com.quadalor.KcApplication;
import com.quadalor.KcTestAccessPoint;
import com.quadalor.activity.base.KcBaseActivity;
import com.quadalor.activity.frame.MainActivity;
import com.quadalor.activity.ui.KcHtmlActivity;
import com.quadalor.base.CustomLog;
import com.quadalor.base.KcNetWorkTools;
import com.quadalor.base.KcUserConfig;
import com.quadalor.service.KcCoreService;
import com.quadalor.util.KcCommStaticFunction;
import com.umeng.analytics.MobclickAgent;

/**
 * 新用户欢迎界面，提供手机号注册、马上登录入口以及“服务条款”链接
 * 
 */
public class KcWelcomeNewMainActivity extends KcBaseActivity {

	/**
	 * The countdown tick id; each tick reposts this id until the countdown ends or the progress
	 * dialog is gone.
	 */
	private static final int MSG_MO_UpdateProgressDialog = 103;
	private Button welcome_main_register_btn;
	private Button welcome_login_ll;
	private TextView tv_service_terms_1;
	/**
	 * Starts at 30 and drops by one per tick; the ticks at 30 down to 2 each decrement it (29
	 * ticks, 1.5 s apart, about 43.5 s), and the tick that finds 1 ends the countdown and resets
	 * it to 30.
	 */
	private int progressPercent = 30;
	private final int MSG_ID_MOREG_SUCC = 1003;
	private final int MSG_ID_MOREG_FAIL = 1004;
	private final int MSG_ID_CHANGEPHONEFAIL = 1005;
	private final int MSG_ID_WAITGETPHONETHREAD = 1006;
	private final int MSG_ID_GETPHONESUCC = 1007;
	private boolean isNeedGetPhoneNumber = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.kc_welcome_main);
		init();
		KcApplication.getInstance().addActivity(this);

	}

	@Override
	protected void onResume() {
		super.onResume();
		KcTestAccessPoint.isActivityLiving = true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		KcTestAccessPoint.isActivityLiving = false;
	}

	/**
	 * 短信注册失败
	 */
	public void goMoRegisterFail() {
	}

	/**
	 * 进入主界面
	 */
	public void goKc2011() {
		// MainActivity is started without CLEAR_TOP, so this welcome screen stays on the back
		// stack.
		Intent intent = new Intent(mContext, MainActivity.class);
		startActivity(intent);
	}

	private void init() {
		welcome_main_register_btn = (Button) findViewById(R.id.welcome_main_register_btn);
		welcome_main_register_btn.setOnClickListener(onClickListener);
		welcome_login_ll = (Button) findViewById(R.id.welcome_login_ll);
		welcome_login_ll.setOnClickListener(onClickListener);
		tv_service_terms_1 = (TextView) findViewById(R.id.service_terms_1);
		tv_service_terms_1.setText(Html.fromHtml("<u>《服务条款》<u>"));
		tv_service_terms_1.setOnClickListener(onClickListener);
	}

	/**
	 * sendMsSucc and StartMoTime are set before the network check. With no network, a dialog
	 * offers the wireless settings; with an account already stored, nothing opens; otherwise
	 * KcCardRegisterActivity opens with mtRegister=true.
	 */
	private View.OnClickListener mGetValidateCode = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			KcCoreService.sendMsSucc = true;
			MobclickAgent.onEvent(mContext, "bpUserRegMessageClick");
			KcCoreService.StartMoTime = System.currentTimeMillis();
			if (!KcNetWorkTools.isNetworkAvailable(KcWelcomeNewMainActivity.this)) {
				KcCommStaticFunction.showCustomDialog("提示",
						"网络连接异常，请检查您的网络是否连接！", "设置", "取消",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								Intent intent = new Intent(
										"android.settings.WIRELESS_SETTINGS");
								startActivity(intent);
							}
						}, KcWelcomeNewMainActivity.this);
			} else if (isLogin()) {
				KcUserConfig.getDataString(mContext, "PREFS_PHONE_NUMBER")
						.length();
			} else {
				MobclickAgent.onEvent(mContext, "brUserRegPhoneClick");
				Intent intent = new Intent(mContext,
						KcCardRegisterActivity.class);
				intent.putExtra("mtRegister", true);
				startActivity(intent);
			}
		}
	};

	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.welcome_main_register_btn:
				go2Activity(KcWelcomePhoneActivity.class, null);
				break;
			case R.id.welcome_login_ll:
				MobclickAgent.onEvent(mContext, "bsUserRegLogin");
				go2Activity(KcWelcomeLoginActivity.class, null);
				break;
			case R.id.service_terms_1:
				startFunction();
				break;
			default:
				break;
			}
		}
	};

	public void startFunction() {
		String urlTo = "file:///android_asset/service_term_one.html";
		Intent intent = new Intent(mContext, KcHtmlActivity.class);
		intent.putExtra("flag", "false");
		intent.putExtra("url", urlTo);
		intent.putExtra("title", "用户协议书");
		startActivity(intent);
	}

	@Override
	protected void handleBaseMessage(Message msg) {
		switch (msg.what) {

		case MSG_MO_UpdateProgressDialog:
			CustomLog.i("RegTrace", "progressPercent=" + progressPercent
					+ "mProgressDialog=" + mProgressDialog);
			// When sendMsSucc is false the loop stops: moThreading is cleared and no tick is
			// reposted.
			if (KcCoreService.sendMsSucc) {
				if (progressPercent > 1) {
					progressPercent--;
					// During the countdown, finding a stored account while the app is in the
					// foreground ends the wait early with the success message.
					if (KcCoreService.isAppOnForeground) {
						if (isLogin()) {
							dismissProgressDialog();
							mBaseHandler
									.sendEmptyMessage(MSG_ID_MOREG_SUCC);
						}
					}

				} else {
					// Final tick: mProgressDialog is set to null so the repost check below stops
					// the loop, and the result depends on whether an account now exists.
					dismissProgressDialog();
					progressPercent = 30;
					mProgressDialog = null;
					if (KcCoreService.isAppOnForeground) {
						if (isLogin()) {
							mBaseHandler
									.sendEmptyMessage(MSG_ID_MOREG_SUCC);
						} else {
							mBaseHandler
									.sendEmptyMessage(MSG_ID_MOREG_FAIL);
						}
					}
					KcCoreService.moThreading = false;
				}
				// The next tick is scheduled only while the dialog reference is non-null, which
				// ties the loop's life to the dialog.
				if (mProgressDialog != null) {
					mProgressDialog.setMessage("话费领取中，请稍后("
							+ progressPercent + ")");
					mBaseHandler.sendEmptyMessageDelayed(
							MSG_MO_UpdateProgressDialog, 1500);
				}
			} else {
				KcCoreService.moThreading = false;
				dismissProgressDialog();
			}

			break;
		case MSG_ID_MOREG_SUCC:
			dismissProgressDialog();
			mToast.show("恭喜您，注册成功，赶紧去体验免费通话吧！", Toast.LENGTH_LONG);
			// Success opens MainActivity after the congratulation toast.
			goKc2011();
			break;
		case MSG_ID_MOREG_FAIL:
			dismissProgressDialog();
			goMoRegisterFail();
			break;
		case MSG_ID_CHANGEPHONEFAIL:
			dismissProgressDialog();
			mToast.show("领取失败,请确认网络状态！", Toast.LENGTH_LONG);
			break;
		default:
			break;
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		KcTestAccessPoint.isActivityLiving = false;
		Log.i("AppDebug", "isActivityLiving="
				+ KcTestAccessPoint.isActivityLiving);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}
}
