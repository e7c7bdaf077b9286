/*
 * Login screen: it checks the typed account and password, sends a login request through
 * KcCoreService, and turns the reply broadcast into a handler message that decides the next
 * screen. A click goes from mLoginListener to login(), which first calls loginAccount() to
 * register the receiver and then sends the request. The reply comes back through
 * handleKcBroadcast(), which parses it, saves the credentials on success and posts a message to
 * mBaseHandler; handleBaseMessage() then shows the result. testAccessPointState is reloaded from
 * stored config in every onResume and decides whether login may send at all. The lifecycle methods
 * keep the shared static KcTestAccessPoint.isActivityLiving true only while this screen is
 * resumed.
 */
package com.quadalor.activity.sildingscreen;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvovia.xycall.R;
import com.quadalor.KcApplication;
import com.quadalor.KcTestAccessPoint;
import com.quadalor.activity.base.KcBaseActivity;
import com.quadalor.activity.base.KcBaseLibActivity;
import com.quadalor.activity.frame.MainActivity;
import com.quadalor.activity.ui.KcDialogActivity;
import com.quadalor.activity.ui.KcHtmlActivity;
import com.quadalor.activity.ui.KcUpdatePwdActivity;
import com.quadalor.activity.util.TextURLView;
import com.quadalor.base.KcNetWorkTools;
import com.quadalor.base.KcUserConfig;
import com.quadalor.json.me.JSONObject;
import com.quadalor.msg.KcLoginPacket;
import com.quadalor.service.KcCoreService;
import com.quadalor.util.KcMd5;
import com.quadalor.util.KcUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.Hashtable;

/**
 * 用户登录页
 * 
 */
public class KcWelcomeLoginActivity extends KcBaseActivity {

	private TextView goGetPwdTextView;
	/**
	 * mEditText_newnumber holds the account (phone number or account ID) and mEditText_pwd the
	 * password; both are read only when the login button is clicked.
	 */
	private EditText mEditText_newnumber, mEditText_pwd;
	/**
	 * pwd is replaced with the typed text on every login click, and handleKcBroadcast hashes this
	 * same field when it saves the password.
	 */
	private String phoneNumber, pwd;

	private TextView tv_service_terms_1;
	private TextURLView tv_service_term;
	ScrollView scrollView;

	private Button mLoginButton;
	/**
	 * handleBaseMessage also handles id 1111 (the slow-network notice), so new message ids must
	 * not be 0, 1 or 1111.
	 */
	private final int MSG_ID_Show_Succeed_Message = 0;
	private final int MSG_ID_Show_Fail_Message = 1;

	/**
	 * Holds a KcTestAccessPoint constant loaded in onResume; login() refuses to send when it
	 * equals MSG_CONVERTNETWORK.
	 */
	private int testAccessPointState = 0;// 网络测试的状态
	boolean result = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.kc_welcome_manual_login);
		init();
		KcApplication.getInstance().addActivity(this);
	}

	@Override
	protected void HandleLeftNavBtn() {
		super.HandleLeftNavBtn();
		MobclickAgent.onEvent(mContext, "cgUserLoginReturn");
	}

	private void init() {
		tv_service_terms_1 = (TextView) findViewById(R.id.service_terms_1);
		tv_service_term = (TextURLView) findViewById(R.id.service_terms_tv);
		tv_service_term.setText(R.string.welcom_login_service_1);
		tv_service_term.setOnClickListener(onclikListener);

		Intent intent = getIntent();
		// The phone-number extra is optional; when it is missing or empty, the check further down
		// leaves the account field blank.
		if (intent.hasExtra("phoneNumber")) {
			phoneNumber = intent.getStringExtra("phoneNumber");
		}
		// This password extra is never put into a field, and the next login click overwrites it.
		pwd = intent.getStringExtra("pwd");
		scrollView = (ScrollView) findViewById(R.id.ScrollView);
		mEditText_newnumber = (EditText) findViewById(R.id.welcome_logon);
		mEditText_pwd = (EditText) findViewById(R.id.welcome_logon_pwd);
		goGetPwdTextView = (TextView) findViewById(R.id.goGetPwd);
		tv_service_terms_1.setText(Html.fromHtml("<u>《服务条款》<u>"));

		setEditTextTextSize(mEditText_newnumber);
		setEditTextTextSize(mEditText_pwd);

		if (!KcUtil.isNull(phoneNumber)) {
			mEditText_newnumber.setText(phoneNumber);
		}

		mLoginButton = (Button) findViewById(R.id.welcome_manual_login_btn);
		mLoginButton.setOnClickListener(mLoginListener);
		tv_service_terms_1.setOnClickListener(onclikListener);
		goGetPwdTextView.setOnClickListener(onclikListener);

	}

	/**
	 * Spaces are removed before the length check, so "138 0013 8000" becomes 11 characters and
	 * passes; the account must be 6–11 characters and the password 6–16. A request is sent only
	 * when both checks pass.
	 */
	private View.OnClickListener mLoginListener = new View.OnClickListener() {

		public void onClick(View view) {
			MobclickAgent.onEvent(mContext, "cdUserLoginClick");
			MobclickAgent.onEvent(mContext, "buUserRegLoginbutton");
			String phone = mEditText_newnumber.getText().toString()
					.replaceAll(" ", "");
			pwd = mEditText_pwd.getText().toString();
			if (phone == null) {
				mToast.show("请输入账号", Toast.LENGTH_SHORT);
			} else if (phone.length() < 6 || phone.length() > 11) {
				mToast.show("帐号格式错误", Toast.LENGTH_SHORT);
			} else {
				if (pwd == null) {
					mToast.show("请输入密码", Toast.LENGTH_SHORT);
				} else if (pwd.length() < 6 || pwd.length() > 16) {
					mToast.show("密码位数不对", Toast.LENGTH_SHORT);
				} else {
					// checkPhone decides only which analytics event is logged; the same login call
					// follows either way.
					if (KcCoreService.checkPhone(phone)) {
						MobclickAgent.onEvent(mContext, "chUserLoginPhone");
					} else {
						MobclickAgent.onEvent(mContext, "ciUserLoginAccount");
					}
					// Any open progress dialog is closed before a new one opens, so repeated
					// clicks do not pile up dialogs.
					dismissProgressDialog();
					loadProgressDialog("正在登录,请稍候...");
					login(phone, pwd);
				}
			}
		}
	};

	/**
	 * The find-password link and the underlined terms text share this listener; service_terms_tv
	 * falls to the default branch and does nothing here.
	 */
	private View.OnClickListener onclikListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.service_terms_1:
				startFunction();
				break;
			case R.id.goGetPwd:
				Bundle bundle = new Bundle();
				bundle.putString("isBind", "findPwd");
				go2Activity(KcUpdatePwdActivity.class, bundle);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Either shows a no-network toast, opens the network-error dialog, or sends the login request;
	 * each path except the request closes the progress dialog.
	 */
	private void login(String acount, String pwd) {
		Log.i("AppDebug",
				"缓存地址="
						+ KcUserConfig.getDataString(mContext,
								"jkey_url_port"));
		if (!KcNetWorkTools.isNetworkAvailable(mContext)) {
			Toast toast = Toast.makeText(mContext, "网络不可用，请打开网络连接",
					Toast.LENGTH_LONG);
			toast.show();
			dismissProgressDialog();
		} else {

			if (testAccessPointState == KcTestAccessPoint.MSG_CONVERTNETWORK) {
				Intent intentFailed = new Intent(mContext,
						KcDialogActivity.class);
				intentFailed.putExtra("NetworkError", true);
				intentFailed.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// KcDialogActivity gets NetworkError=true, and isIntentOver is set so
				// KcTestAccessPoint knows the error screen has been shown.
				mContext.startActivity(intentFailed);
				KcTestAccessPoint.isIntentOver = true;
				dismissProgressDialog();
			} else {
				loadProgressDialog("正在登录,请稍候...");
				// The receiver is registered before the request is sent, so the reply broadcast
				// cannot arrive before anything is listening for it.
				loginAccount();
				// 网络类型
				String netType = KcLoginPacket.getNetTypeString();
				// 用户登录操作
				Hashtable<String, String> bizparams = new Hashtable<String, String>();
				// A leading "+86" is removed, for example "+8613800138000" is sent as
				// "13800138000"; other accounts are sent unchanged.
				bizparams.put("account",
						acount.indexOf("+86") == 0 ? acount.substring(3,
								acount.length()) : acount);
				bizparams.put("passwd", KcMd5.md5(pwd));
				bizparams.put("netmode", netType);
				bizparams.put("ptype", android.os.Build.MODEL);
				// The service answers with the action "com.kc.logic.login", which matches the
				// filter set up in loginAccount().
				KcCoreService.requstServiceMethod(mContext,
						"account/nobind_login", bizparams,
						"com.kc.logic.login", "key");
				// The reminder is skipped when the stored test state is already
				// MSG_MOREPOINT_ONE_OK; case 1111 in handleBaseMessage handles it.
				if (testAccessPointState != KcTestAccessPoint.MSG_MOREPOINT_ONE_OK) {
					// 10秒后若网络测试仍无结果，则提示网络不佳
					mBaseHandler.sendEmptyMessageDelayed(1111, 10000);
				}
			}

		}
	}

	/**
	 * The old receiver is unregistered first, so repeated login attempts keep only one registered
	 * receiver.
	 */
	private void loginAccount() {
		// 注册接收登录结果的广播
		unregisterKcBroadcast();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.kc.logic.login");
		kcBroadcastReceiver = new KcBaseLibActivity.KcBroadcastReceiver();
		registerReceiver(kcBroadcastReceiver, filter);
	}

	@Override
	protected void handleKcBroadcast(Context context, Intent intent) {
		super.handleKcBroadcast(context, intent);
		String jStr = intent.getStringExtra("msg");
		Message message = mBaseHandler.obtainMessage();
		Bundle bundle = new Bundle();
		JSONObject jData;
		try {
			jData = new JSONObject(jStr);
			String retStr = jData.getString("result");
			System.out.println("jData=" + jData);
			if (retStr.equals("0")) {
				// 用户没有手动退出，此按键为false
				KcUserConfig.setData(mContext,
						KcUserConfig.JKEY_ISLOGOUTBUTTON, false);
				String phonecard_number = jData.getString("mobile");// 获取手机号
				String kcId = jData.getString("uid");// 获取用户kcId
				// 保存用户id、密码和手机号
				KcUserConfig.setData(mContext,
						"PREFS_ID_OF_KC", kcId);
				// The MD5 of pwd is saved, which is the same value sent as passwd in login().
				KcUserConfig.setData(mContext,
						"PREFS_PASSWORD_OF_KC", KcMd5.md5(pwd));
				KcUserConfig.setData(mContext,
						"PREFS_PHONE_NUMBER", phonecard_number);
				bundle.putString("msg", "登录成功！您现在就可以拨打电话啦！");
				// 保存日志
				KcUtil.savedToSDCard("登录成功！您现在就可以拨打电话啦", "登录信息");
				// 登陆成功后把当前的域名保存起来
				KcUtil.savedToSDCard(
						"登录成功使用的域名："
								+ KcUserConfig.getDataString(mContext,
										"jkey_url_port"), "登录信息");
				// The success broadcast carries this app's package name so receivers can tell
				// which package registered.
				Intent intent2 = new Intent(
						"com.kc.succeed_register");
				intent2.putExtra("sucessRegister", true);
				intent2.putExtra("packname", mContext.getPackageName());
				sendBroadcast(intent2);
				message.what = MSG_ID_Show_Succeed_Message;

			} else {
				bundle.putString("msg", jData.getString("reason"));
				message.what = MSG_ID_Show_Fail_Message;
				// The server's result code travels with the failure message so handleBaseMessage
				// can show the password dialog for codes "3" and "5".
				bundle.putString("result", retStr);
				KcUtil.savedToSDCard("登录失败", "登录信息");
			}
		} catch (Exception e) {
			e.printStackTrace();
			bundle.putString("msg", "登录失败，请稍后再试！");
			message.what = MSG_ID_Show_Fail_Message;
		}
		message.setData(bundle);
		mBaseHandler.sendMessage(message);
	}

	@Override
	protected void handleBaseMessage(Message msg) {
		super.handleBaseMessage(msg);
		switch (msg.what) {
		case MSG_ID_Show_Succeed_Message:
			dismissProgressDialog();
			KcApplication.getInstance().exit();
			Intent intent = new Intent(this, MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			KcUtil.loadUserInfoForUid(mContext);
			break;

		case MSG_ID_Show_Fail_Message:
			String result = msg.getData().getString("result");
			if ("3".equals(result)) {
				dismissProgressDialog();
				showPwdFailDialog();
			} else if ("5".equals(result)) {
				dismissProgressDialog();
				showPwdFailDialog();
			} else {
				dismissProgressDialog();
				System.out.println("msg==" + msg.getData().getString("msg"));
				mToast.show(msg.getData().getString("msg"), Toast.LENGTH_SHORT);
			}
			break;
		case 1111:
			// A null isSuccess means the access-point test has no outcome yet, so the notice
			// appears only while it is still pending.
			if (KcTestAccessPoint.isSuccess == null)
				mToast.show("当前网络不佳，努力登录中，请耐心等待", Toast.LENGTH_LONG);
			break;
		}

	}

	/**
	 * 获取IMSI号
	 * 
	 * @return String
	 */
	public String getIMSI() {
		// Returns an empty string instead of null when the device reports no subscriber ID.
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		String imsi = tm.getSubscriberId();
		if (imsi == null) {
			imsi = "";
		}
		return imsi;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The progress dialog is closed when the stored state is MSG_CONVERTNETWORK or
		// MSG_MOREPOINT_ONE_OK.
		testAccessPointState = KcUserConfig.getDataInt(mContext,
				"jkey_testaccesspointstate");
		if (testAccessPointState == KcTestAccessPoint.MSG_CONVERTNETWORK
				|| testAccessPointState == KcTestAccessPoint.MSG_MOREPOINT_ONE_OK) {
			dismissProgressDialog();
		}
		KcTestAccessPoint.isActivityLiving = true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		KcTestAccessPoint.isActivityLiving = false;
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
		// Back logs an event, finishes the screen and consumes the key; every other key goes to
		// the base class.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			MobclickAgent.onEvent(mContext, "cfUserLoginPhoneReturn");
			finish();
		}
		return event.getKeyCode() == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}

	public void showPwdFailDialog() {
		KcUtil.showMessageDialog(R.string.welcome_main_login_info,
				getResources().getString(R.string.input_pwd_fail_info),
				0, null, mContext, "我知道了", null);
	}

	@Override
	protected boolean isLogin() {
		boolean retbool = true;
		if (!KcUserConfig.checkHasAccount(mContext)) {
			retbool = false;
		}
		return retbool;
	}

	public void startFunction() {
		// Opens the bundled terms HTML asset in KcHtmlActivity, passing flag "false" and a title.
		String urlTo = "file:///android_asset/service_term_one.html";
		Intent intent = new Intent(mContext, KcHtmlActivity.class);
		intent.putExtra("flag", "false");
		intent.putExtra("url", urlTo);
		intent.putExtra("title", "服务协助");
		startActivity(intent);
	}
}
