/*
 * Shared helpers for the app. They cover string checks, network type, version name, first-launch
 * time, starting the core service, background balance and install-report requests, reading phone
 * numbers from contacts and the call log, dialogs, appending to a log file, reading a stream to
 * text, and bringing the main screen forward. Server calls go through KcCoreService.requstServer
 * and save results to KcUserConfig only when result is "0".
 */
package com.quadalor.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CallLog;
import android.provider.ContactsContract;

import com.quadalor.DfineAction;
import com.quadalor.KcApplication;
import com.quadalor.activity.frame.MainActivity;
import com.quadalor.base.CustomLog;
import com.quadalor.base.KcUserConfig;
import com.quadalor.json.me.JSONObject;
import com.quadalor.service.KcCoreService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 常用工具方法
 */
public class KcUtil {
	private static final String TAG = "KcUtil";

	public static boolean isNull(String str) {
		// Whitespace-only strings count as null, so "  " is rejected like "".
		return str == null || str.trim().length() == 0;
	}

	/**
	 * 当前网络类型：wifi、mobile；无网络为none
	 */
	public static String getNetTypeString() {
		ConnectivityManager cm = (ConnectivityManager) KcApplication.getContext().getSystemService(
				Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info == null) {
			return "none";
		}
		// Every connected type that is not Wi-Fi, such as Ethernet, is reported as "mobile".
		return info.getType() == ConnectivityManager.TYPE_WIFI ? "wifi" : "mobile";
	}

	public static String getAppVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	/**
	 * 只记录第一次启动的时间
	 */
	public static void setInstallTime(Context context) {
		// Written only while the key is empty, so later calls keep the first timestamp in
		// milliseconds.
		if (KcUserConfig.getDataString(context, "jkey_install_time").length() == 0) {
			KcUserConfig.setData(context, "jkey_install_time", String.valueOf(System.currentTimeMillis()));
		}
	}

	public static void startLoadInfo(Context context) {
		context.startService(new Intent(context, KcCoreService.class));
	}

	/**
	 * 查询用户信息，把余额存为BASICBALANCE
	 */
	public static void loadUserInfoForUid(Context context) {
		// The thread keeps the application context, not the caller's Activity.
		final Context appContext = context.getApplicationContext();
		new Thread(new Runnable() {
			@Override
			public void run() {
				JSONObject json = KcCoreService.requstServer(appContext, "user/info", null, DfineAction.authType_UID);
				if ("0".equals(KcCoreService.getJsonString(json, DfineAction.RESULT))) {
					// The balance is stored as the server's text, exactly as returned.
					KcUserConfig.setData(appContext, "BASICBALANCE", KcCoreService.getJsonString(json, "balance"));
				}
			}
		}).start();
	}

	/**
	 * 上报安装，服务器应答成功后清除对应的标记
	 */
	public static void uploadRecordInstall(Context context) {
		// Index 0 reports without a uid and index 1 with one; the keys and auth types are matched
		// by index.
		String[] keys = { "recordinstall_no_uid", "recordinstall_with_uid" };
		String[] authTypes = { DfineAction.authType_AUTO, DfineAction.authType_UID };
		for (int i = 0; i < keys.length; i++) {
			// Skips a report whose flag is not set; the uid report also waits until an account
			// exists.
			if (!KcUserConfig.getDataBoolean(context, keys[i], false)
					|| (i == 1 && !KcUserConfig.checkHasAccount(context))) {
				continue;
			}
			// Synchronous request, so call this method off the main thread.
			JSONObject json = KcCoreService.requstServer(context, "statistic/install", null, authTypes[i]);
			if ("0".equals(KcCoreService.getJsonString(json, DfineAction.RESULT))) {
				// The flag stays set after a failure, so the next call tries again.
				KcUserConfig.setData(context, keys[i], false);
			}
		}
	}

	/**
	 * 读取联系人和通话记录中的号码
	 */
	public static List<String> loadContactACallLog(Context context) {
		// Contact numbers come first, then call-log numbers; duplicates are kept and nothing is
		// normalised.
		List<String> numbers = new ArrayList<String>();
		readNumbers(context, ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
				ContactsContract.CommonDataKinds.Phone.NUMBER, numbers);
		readNumbers(context, CallLog.Calls.CONTENT_URI, CallLog.Calls.NUMBER, numbers);
		return numbers;
	}

	private static void readNumbers(Context context, Uri uri, String column, List<String> numbers) {
		Cursor cursor = context.getContentResolver().query(uri, new String[] { column }, null, null, null);
		// A null cursor, for example when the provider is unavailable, leaves the list unchanged.
		if (cursor == null) {
			return;
		}
		while (cursor.moveToNext()) {
			numbers.add(cursor.getString(0));
		}
		cursor.close();
	}

	public static void showMessageDialog(int titleId, String msg, int iconId,
			DialogInterface.OnClickListener okListener, Context context, String okText, String cancelText) {
		showMessageDialog(titleId, msg, iconId, okListener, context, okText, cancelText, true);
	}

	public static void showMessageDialog(int titleId, String msg, int iconId,
			DialogInterface.OnClickListener okListener, Context context, String okText, String cancelText,
			boolean cancelable) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(titleId).setMessage(msg)
				.setCancelable(cancelable).setPositiveButton(okText, okListener);
		if (iconId != 0) {
			builder.setIcon(iconId);
		}
		// A null cancelText gives a dialog with only the OK button.
		if (cancelText != null) {
			builder.setNegativeButton(cancelText, null);
		}
		builder.show();
	}

	/**
	 * 把一行带日期的日志追加到应用外部存储目录的日志文件
	 */
	public static void savedToSDCard(String content, String title) {
		// Logging is switched off as a whole by this flag.
		if (!DfineAction.issaveLog) {
			return;
		}
		File dir = KcApplication.getContext().getExternalFilesDir(null);
		// Null when external storage is not available; the line is then dropped.
		if (dir == null) {
			return;
		}
		// Each entry is one line, for example "2000-01-01 12:00:00 crash: <content>"; a multi-line
		// stack trace continues on the lines that follow.
		String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()) + " " + title
				+ ": " + content + "\n";
		try {
			// true opens the file in append mode, so earlier entries are kept.
			FileOutputStream out = new FileOutputStream(new File(dir, "kclog.txt"), true);
			out.write(line.getBytes("UTF-8"));
			out.close();
		} catch (IOException e) {
			CustomLog.i(TAG, "savedToSDCard: " + e);
		}
	}

	public static String readData(InputStream is) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = is.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		// The stream is closed here, so callers must not use it afterwards.
		is.close();
		return out.toString("UTF-8");
	}

	/**
	 * 把主界面带到前台
	 */
	public static void showInView(String tag, Context context, int index, Bundle bundle) {
		Intent intent = new Intent(context, MainActivity.class);
		// Brings an existing MainActivity to the front instead of starting a second one; the
		// extras go with the intent.
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		if (bundle != null) {
			intent.putExtras(bundle);
		}
		context.startActivity(intent);
	}
}
