/*
 * Launcher screen that decides where the user goes first. onCreate finishes every activity
 * registered with KcApplication, takes a phone number from the intent data, and records the screen
 * metrics. If the service terms still need agreement, it opens KcProvisionActivity instead.
 * Otherwise a background thread loads config.properties and runs the startup tasks. Meanwhile the
 * UI thread either shows the splash image and opens MainActivity 1900 ms later, or goes to the
 * welcome screen when there is no account and no link.
 */
package com.quadalor;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.os.Parcelable;
import android.util.DisplayMetrics;
import android.view.Window;
import android.widget.ImageView;

import com.ixvovia.xycall.R;
import com.quadalor.activity.base.KcBaseActivity;
import com.quadalor.activity.frame.MainActivity;
import com.quadalor.activity.sildingscreen.KcWelcomeNewMainActivity;
import com.quadalor.activity.ui.KcProvisionActivity;
import com.quadalor.base.CustomLog;
import com.quadalor.base.KcUserConfig;
import com.quadalor.service.KcCoreService;
import com.quadalor.util.KcUtil;
import com.quadalor.util.Resource;
import com.quadalor.util.ViewUtil;
import com.umeng.analytics.MobclickAgent;

import java.io.InputStream;
import java.util.Properties;

public class SplashActivity extends KcBaseActivity {

	private final int GOTO_KCMAIN = 1;

	private String link;

	private String systemCallNumber = null;

	private ImageView splash_screen_iv;

	/**
	 * Screen size and density are written here in onCreate for other classes to read; density
	 * stays at 1.5 until then.
	 */
	public static int height;
	public static int width;
	public static Float density = 1.5f;

	@Override
	protected void handleBaseMessage(Message msg) {
		super.handleBaseMessage(msg);
		switch (msg.what) {
		case GOTO_KCMAIN:
			Bundle bundle = new Bundle();
			if (link != null && link.length() > 0) {
				bundle.putString("messagelink", link);
			}
			// systemCallNumber is put into the bundle even when null, while messagelink is added
			// only when it is non-empty.
			bundle.putString("systemCallNumber", systemCallNumber);
			go2Activity(MainActivity.class, bundle);
			finish();
			break;
		}
	}

	public void createDeskShortCut() {
		// 创建快捷方式的Intent
		Intent shortcutIntent = new Intent(
				"com.android.launcher.action.INSTALL_SHORTCUT");
		// 不允许重复创建
		shortcutIntent.putExtra("duplicate", false);
		// 需要现实的名称
		shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME,
				getString(R.string.app_name));
		// 快捷图片
		Parcelable ico = Intent.ShortcutIconResource.fromContext(
				getApplicationContext(), R.drawable.icon);
		shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, ico);

		Intent intent = new Intent(getApplicationContext(), SplashActivity.class);
		intent.setAction(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		// 下次进入的程序入口
		shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
		// 发送广播
		sendBroadcast(shortcutIntent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Finishing all earlier registered activities makes this screen the start of a fresh
		// stack; the addActivity calls below recreate the list.
		KcApplication.getInstance().exit();
		Intent intent = getIntent();
		if (null != intent) {
			Uri uri = intent.getData();
			// 从系统拨号等外部入口传入的号码
			if (uri != null
					&& !uri.toString().startsWith(DfineAction.image_head)) {
				// Removes encoded spaces, then %2B86, then any remaining %2B, so
				// "tel:%2B8613800000000" becomes "tel:13800000000". Removing %2B first would leave
				// the 86 in the number.
				String tempStr = uri.toString().replaceAll("%20", "")
						.replaceAll("%2B86", "").replaceAll("%2B", "");
				// substring(4) drops a four-character scheme such as "tel:"; a result that still
				// holds any % escape is not used as a number.
				tempStr = tempStr.substring(4);
				if (tempStr.indexOf("%") == -1) {
					systemCallNumber = tempStr;
				}
			}
		}

		MobclickAgent.onError(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		density = dm.density; // 屏幕密度（像素比例：0.75/1.0/1.5/2.0）
		width = dm.widthPixels; // 屏幕宽（像素，如：480px）
		height = dm.heightPixels; // 屏幕高（像素，如：800px）

		KcApplication.getInstance().addActivity(this);

		String packageName = getApplication().getPackageName();
		if (packageName.equals(DfineAction.PACKAGE_FIRST)
				|| packageName.equals(DfineAction.PACKAGE_SECOND)) {
			KcApplication.getInstance().addActivity(SplashActivity.this);
			// 如果用户同意 协议
			if (getResources().getString(R.string.is_show_service_rule)
					.equals("true")
					&& KcUserConfig.getDataBoolean(mContext,
							KcUserConfig.JKEY_YESORNOT_SHOW, false) == false
					&& KcUserConfig.getDataBoolean(mContext,
							KcUserConfig.JKEY_AGREE_SERVISE, false) == false) {
				// The terms screen opens only when the resource flag is "true" and the user has
				// neither chosen to hide it nor agreed; the startup thread and navigation below
				// are then skipped.
				Intent iProvision = new Intent(mContext,
						KcProvisionActivity.class);
				iProvision.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(iProvision);
			} else {
				new Thread(new Runnable() {

					@Override
					public void run() {
						// Runs off the UI thread. A failure reading config.properties is only
						// printed, and the tasks after the try block still run with the earlier
						// static values.
						try (InputStream in = SplashActivity.this
								.getAssets().open("config.properties")) {
							Properties properties = new Properties();
							properties.load(in);
							DfineAction.invite = properties.getProperty(
									"inviete", "5");
							DfineAction.v = KcUtil.getAppVersionName(mContext);
							KcUserConfig.setData(mContext, "DfineV",
									DfineAction.v);
							Resource.moRegister = properties.getProperty(
									"moRegister", "yes");
							String temp = properties.getProperty("cpcswitch",
									"no");
							if ("yes".equals(temp)) {
								DfineAction.cpcswitch = true;
							} else {
								DfineAction.cpcswitch = false;
							}
							if (properties.getProperty("istestv", "no").equals(
									"yes")) {
								CustomLog.setPrintlog(true);
							} else {
								CustomLog.setPrintlog(false);
							}
							properties.clear();
						} catch (Exception e) {
							e.printStackTrace();
						}
						KcUtil.setInstallTime(SplashActivity.this.mContext);
						// 初始一些数据
						if (KcUserConfig.checkHasAccount(mContext)) {
							KcUtil.startLoadInfo(mContext);
							KcUtil.loadUserInfoForUid(mContext);
							getPushMsg();
						}
						// When the installed version differs from the stored one, including on
						// first install, both install-record flags are set to true before
						// uploadRecordInstall runs.
						if (!KcUtil.getAppVersionName(mContext).equals(
								KcUserConfig.getDataString(mContext,
										"jkey_version", ""))) {
							KcUserConfig.setData(mContext, "jkey_version",
									KcUtil.getAppVersionName(mContext));

							KcUserConfig.setData(mContext,
									"recordinstall_no_uid", true);
							KcUserConfig.setData(mContext,
									"recordinstall_with_uid", true);
						}
						KcUtil.uploadRecordInstall(mContext);
						if (getResources()
								.getString(R.string.is_before_yes_do_something)
								.equals("true")) {
							KcUtil.loadContactACallLog(mContext);
						}
						// ShortCut defaults to true, so the launcher shortcut is requested once
						// and the flag is then cleared.
						if (KcUserConfig.getDataBoolean(mContext, "ShortCut",
								true)) {
							createDeskShortCut();
							KcUserConfig.setData(mContext, "ShortCut", false);
						}

					}
				}).start();

				link = getIntent().getStringExtra("messagelink");
				// Navigation happens at once on the UI thread and does not wait for the startup
				// thread.
				if (!KcUserConfig.checkHasAccount(mContext)) {
					if (link != null && link.length() > 0) {
						goMain();
					} else {
						goNewLogin();
					}
				} else {
					goMain();
				}
			}
		}

	}

	/**
	 * 进入软件
	 */
	public void goMain() {
		setContentView(R.layout.kc_splash);
		splash_screen_iv = (ImageView) findViewById(R.id.splash_screen_iv);
		ViewUtil.setBigImage(mContext, splash_screen_iv,
				R.drawable.splash_screen_img);
		// The delayed GOTO_KCMAIN message leads handleBaseMessage to open MainActivity and finish
		// this screen.
		mBaseHandler.sendEmptyMessageDelayed(GOTO_KCMAIN, 1900);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		ViewUtil.destroyBigImage(splash_screen_iv);
	}

	public void getPushMsg() {
		KcCoreService.requstServiceMethod(KcApplication.getContext(),
				DfineAction.INTERFACE_PULLMSG, null, "action_pull_msg",
				DfineAction.authType_UID);

	}

	public void goNewLogin() {
		Intent iNewLogin = new Intent();
		iNewLogin.setClass(this, KcWelcomeNewMainActivity.class);
		startActivity(iNewLogin);
		finish();
	}
}
