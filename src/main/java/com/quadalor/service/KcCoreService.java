/*
 * Background service and static gateway to the server. The static request methods build a GET URL
 * from the stored base address, the method path, the caller's parameters and fixed brand and
 * version fields, and add uid when the UID auth type is used. They return parsed JSON, or null on
 * failure. requstServiceMethod runs a request on a new thread and broadcasts the reply inside the
 * app. The others save chosen fields to config when result is "0". While it runs, the service also
 * listens for pushed messages and posts a notification that reopens the app at the message's link.
 */
package com.quadalor.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.IBinder;

import com.ixvovia.xycall.R;
import com.quadalor.DfineAction;
import com.quadalor.SplashActivity;
import com.quadalor.base.CustomLog;
import com.quadalor.base.KcHttpTools;
import com.quadalor.base.KcNetWorkTools;
import com.quadalor.base.KcUserConfig;
import com.quadalor.json.me.JSONException;
import com.quadalor.json.me.JSONObject;

import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.Map;

/**
 * 核心服务：与服务器通讯，接收推送消息并显示通知
 */
public class KcCoreService extends Service {
	private static final String TAG = "KcCoreService";
	/**
	 * Fixed id, so a newer push notification replaces the previous one instead of stacking.
	 */
	private static final int PUSH_NOTIFY_ID = 2001;

	public static boolean sendMsSucc = false, isAppOnForeground = false, moThreading = false;
	public static long StartMoTime = 0;

	private final MyBinder mBinder = new MyBinder();

	public class MyBinder extends Binder {
		public KcCoreService getService() {
			return KcCoreService.this;
		}
	}

	private final BroadcastReceiver mPullMsgReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			showPushMsg(intent.getStringExtra(DfineAction.MSG));
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		// Paired with unregisterReceiver in onDestroy.
		registerReceiver(mPullMsgReceiver, new IntentFilter("action_pull_msg"));
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(mPullMsgReceiver);
		super.onDestroy();
	}

	/**
	 * 有新消息时发通知，点击打开SplashActivity并带上消息链接
	 */
	private void showPushMsg(String jStr) {
		JSONObject json;
		try {
			json = new JSONObject(jStr);
		} catch (JSONException e) {
			return;
		}
		// Only messages whose result is "0" are shown; a missing result reads as "" and is
		// dropped.
		if (!"0".equals(getJsonString(json, DfineAction.RESULT))) {
			return;
		}
		Intent intent = new Intent(this, SplashActivity.class);
		intent.putExtra("messagelink", getJsonString(json, "link"));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// FLAG_UPDATE_CURRENT puts the newest link into the existing pending intent; request code
		// 0 is shared by all push notifications.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		Notification notification = new Notification.Builder(this).setSmallIcon(R.drawable.icon)
				.setContentTitle(getJsonString(json, "title")).setContentText(getJsonString(json, "content"))
				.setContentIntent(pendingIntent).setAutoCancel(true).build();
		((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(PUSH_NOTIFY_ID, notification);
	}

	/**
	 * JSON中的字段，没有时为""
	 */
	public static String getJsonString(JSONObject json, String key) {
		// A null json, as returned for failed requests, gives "". Callers can therefore compare
		// against "0" without a null check.
		if (json == null) {
			return "";
		}
		try {
			return json.getString(key);
		} catch (JSONException e) {
			return "";
		}
	}

	private static String buildUrl(Context context, String address, String method,
			Hashtable<String, String> params, String authType) {
		Hashtable<String, String> all = new Hashtable<String, String>();
		if (params != null) {
			// Caller parameters go in first, so the brandid, pv, v and uid written after them
			// replace any same-named caller entries.
			all.putAll(params);
		}
		all.put("brandid", DfineAction.brandid);
		all.put("pv", DfineAction.pv);
		all.put("v", DfineAction.v);
		if (DfineAction.authType_UID.equals(authType)) {
			all.put("uid", KcUserConfig.getDataString(context, "PREFS_ID_OF_KC"));
		}
		StringBuilder url = new StringBuilder(address).append('/').append(method).append('?');
		try {
			for (Map.Entry<String, String> entry : all.entrySet()) {
				// Values are URL-encoded as UTF-8; keys are appended as they are.
				url.append(entry.getKey()).append('=').append(URLEncoder.encode(entry.getValue(), "UTF-8")).append('&');
			}
		} catch (java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
		// Removes the trailing '&' left by the loop; the fixed fields mean at least one parameter
		// is always present.
		return url.substring(0, url.length() - 1);
	}

	/**
	 * 同步请求当前服务器地址上的接口
	 */
	public static JSONObject requstServer(Context context, String method, Hashtable<String, String> params,
			String authType) {
		// The base address comes from config, so setUrl_and_port must have run or the URL starts
		// with an empty address.
		KcHttpTools httpTools = KcHttpTools.getInstance(context);
		String url = buildUrl(context, httpTools.getUrl_and_port(), method, params, authType);
		CustomLog.i(TAG, url);
		// Runs on the calling thread; use it from a background thread, as requstServiceMethod
		// does.
		return httpTools.doGetMethod(url, KcNetWorkTools.isNetworkAvailable(context));
	}

	/**
	 * 在新线程中请求，结果以广播action发出，附带msg：返回的JSON或默认失败结果
	 */
	public static void requstServiceMethod(final Context context, final String method,
			final Hashtable<String, String> params, final String action, final String authType) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				JSONObject json = requstServer(context, method, params, authType);
				Intent intent = new Intent(action);
				// Limiting the broadcast to this package keeps the reply inside the app, where the
				// receiver registered by requstWithReply picks it up.
				intent.setPackage(context.getPackageName());
				// The receiver always gets a msg: the reply JSON text, or the preset failure
				// result when the request returned null.
				intent.putExtra(DfineAction.MSG, json == null ? DfineAction.defaultResult : json.toString());
				context.sendBroadcast(intent);
			}
		}).start();
	}

	/**
	 * 检查升级，保存升级地址和说明；服务器返回成功时为true
	 */
	public static Boolean requstUpdate(Context context, String method, String action, String authType) {
		// A failed request gives null json, its result reads as "", and false is returned without
		// touching config.
		JSONObject json = requstServer(context, method, null, authType);
		if (!"0".equals(getJsonString(json, DfineAction.RESULT))) {
			return false;
		}
		KcUserConfig.setData(context, "JKey_UpgradeUrl", getJsonString(json, "url"));
		KcUserConfig.setData(context, "JKey_UpgradeInfo", getJsonString(json, "info"));
		return true;
	}

	/**
	 * 获取客服电话、服务时间和配置标记
	 */
	public static void requstConfigAppMethod(Context context, String method, Hashtable<String, String> params,
			String authType) {
		JSONObject json = requstServer(context, method, params, authType);
		// Config is only overwritten on success, so the last good values stay after a failed
		// request.
		if ("0".equals(getJsonString(json, DfineAction.RESULT))) {
			KcUserConfig.setData(context, "service_phone", getJsonString(json, "service_phone"));
			KcUserConfig.setData(context, "service_time", getJsonString(json, "service_time"));
			KcUserConfig.setData(context, "APPSERVER_DEFAULT_CONFIG", getJsonString(json, "flag"));
		}
	}

	/**
	 * 检测地址是否可用，不改变已保存的地址
	 */
	public static boolean checkMorePointWay(Context context, String address) {
		// Uses the given address rather than the stored one, so candidate servers can be tested
		// before one is saved.
		String url = buildUrl(context, address, "config/update", null, DfineAction.authType_AUTO);
		JSONObject json = KcHttpTools.getInstance(context).doGetMethod(url, KcNetWorkTools.isNetworkAvailable(context));
		return "0".equals(getJsonString(json, DfineAction.RESULT));
	}

	public static String getMacAddress(Context context) {
		WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifiManager.getConnectionInfo();
		String mac = info == null ? null : info.getMacAddress();
		// No Wi-Fi info, or no address, gives "" instead of null.
		return mac == null ? "" : mac;
	}

	public static boolean checkPhone(String phone) {
		// Matches exactly 11 digits starting with 1: "13800000000" passes, "+8613800000000" and
		// "1380000000" fail.
		return phone != null && phone.matches("1\\d{10}");
	}
}
