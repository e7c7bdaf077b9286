/*
 * Application subclass that keeps the application context in a static field, installs the crash
 * handler, seeds a default server address when none is stored, and starts a background address
 * check. It also keeps a list of registered activities so that all of them can be finished
 * together.
 */
package com.quadalor;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;

import com.ixvovia.xycall.R;
import com.quadalor.base.KcHttpTools;
import com.quadalor.base.KcUserConfig;

import java.util.LinkedList;
import java.util.List;

public class KcApplication extends Application {
	public static Context mContext;

	private List<Activity> activityList = new LinkedList<Activity>();

	private static KcApplication instance;

	@Override
	public void onCreate() {
		super.onCreate();
		mContext = getApplicationContext();

		CrashHandler crashHandler = CrashHandler.getInstance();
		crashHandler.init(this, Build.BRAND + ":"
				+ Build.MODEL);

		// jkey_url_port为空，设置网站地址，以免地址不清错误
		if (KcUserConfig.getDataString(mContext, "jkey_url_port") == null || "".equals(KcUserConfig.getDataString(mContext, "jkey_url_port"))) {
			// Runs only when jkey_url_port is null or empty, so an address chosen on an earlier
			// launch is kept.
			KcHttpTools.getInstance(mContext).setUrl_and_port(getContext().getResources().getString(R.string.uri_and_port));
		}

		//测试IP端口通畅
		KcTestAccessPoint testAccessPoint = new KcTestAccessPoint(mContext);
		testAccessPoint.setPriority(Thread.MAX_PRIORITY);
		// The check runs on its own thread, so onCreate returns before any network result is
		// known.
		testAccessPoint.start();

	}


	public static KcApplication getInstance() {
		if (instance == null) {
			instance = new KcApplication();
		}
		return instance;
	}

	public static Context getContext() {
		return mContext;
	}

	// 添加Activity到容器中
	public void addActivity(Activity activity) {
		if (activityList == null) {
			activityList = new LinkedList<Activity>();
		}
		activityList.add(activity);
	}

	public int getActivitySize() {
		return activityList == null ? 0 : activityList.size() ;
	}
	
	public List<Activity> getActivitys(){
		return activityList ;
	}
	
	// 遍历所有Activity并finish
	public void exit() {
		if (activityList == null) {
			return;
		}
		for(Activity activity : activityList) {
			if (activity != null) {
				activity.finish();
			}
		}

		activityList.clear();
		// The list is nulled after clearing; addActivity recreates it, and getActivitySize reports
		// 0 until then.
		activityList = null;
	}

	public void exitActivity(Activity activity) {
		if (activity != null) {
			activity.finish();
		}
	}
}
