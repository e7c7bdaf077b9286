/*
 * Background thread that checks whether a server can be reached and records the outcome in the
 * jkey_testaccesspointstate preference. run first tries an update request on the current address.
 * If that fails and no usable address list is stored, getResqust walks the default addresses one
 * at a time, switching the HTTP client to each. Failure sets an error state and, while
 * isActivityLiving is true, opens KcDialogActivity with NetworkError; isCurrentNetworkAvailable
 * reads that state later.
 */
package com.quadalor;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.ixvovia.xycall.R;
import com.quadalor.activity.ui.KcDialogActivity;
import com.quadalor.base.KcHttpTools;
import com.quadalor.base.KcNetWorkTools;
import com.quadalor.base.KcUserConfig;
import com.quadalor.service.KcCoreService;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * 测试IP和端口是否通畅
 */
public class KcTestAccessPoint extends Thread {
	private Context mContext;
	/**
	 * States of the address check, stored under jkey_testaccesspointstate; 0 means no error.
	 */
	public  static int MSG_NONETWORK=100,MSG_NOLINKNETWORK=200,MSG_CONVERTNETWORK=300,MSG_MOREPOINT_ONE_OK=400;
	private String[] addr_urls = null;
	/**
	 * Static flags shared with other code: isActivityLiving gates the error dialog, and
	 * isIntentOver keeps the final-failure dialog from opening twice.
	 */
	public static boolean isIntentOver = false,isActivityLiving=false;
	private ArrayList<String> ipsList = new ArrayList<String>();
	private Hashtable<String, String> appParams = new Hashtable<String, String>();
	public static String isSuccess = null;

	public KcTestAccessPoint(Context context) {
		mContext = context;
	}

	@Override
	public void run() {
		// Resets the state to 0 first, so an error left from an earlier run does not outlive a
		// successful check.
		KcUserConfig.setData(mContext, "jkey_testaccesspointstate", 0);

		if (!KcNetWorkTools.isNetworkAvailable(mContext)) {
			KcUserConfig.setData(mContext, "jkey_testaccesspointstate", MSG_NONETWORK);
			try {
				Thread.sleep(2100);
			} catch (InterruptedException e) {
				Log.e("TestAccessPoint", "Information=",e);
			}
			if(isActivityLiving){
				Intent intent = new Intent(mContext,KcDialogActivity.class);
				intent.putExtra("NetworkError",true);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				mContext.startActivity(intent);	
			}else{
				Log.i("TestAccessPoint","网络不通但软件界面不存活！");	
			}
			isSuccess = "no";
		} else {
			Boolean updateSuccess = KcCoreService.requstUpdate(mContext, "config/update", "com.quadalor.action.upgrade", DfineAction.authType_AUTO);
			Log.i("TestAccessPoint", "结果b1="+updateSuccess);
			if (updateSuccess) {
				appParams.clear();
				appParams.put("flag", KcUserConfig.getDataString(mContext, "APPSERVER_DEFAULT_CONFIG"));
				KcCoreService.requstConfigAppMethod(mContext, "config/app", appParams, DfineAction.authType_AUTO);
				isSuccess = "no";
			} else {
				// 没有存储可用的地址列表时，逐个测试默认地址
				if (KcUserConfig.getDataString(mContext, "addr_ip_list").trim().length() < 5) {
					// A stored list shorter than 5 characters after trimming, an empty one
					// included, counts as absent, so the defaults from R.array.uri_ports are
					// tested instead.
					addr_urls = DfineAction.res.getStringArray(R.array.uri_ports);
					setListData(ipsList,addr_urls);
					if (getResqust(ipsList)) {
						return;
					} else {
						addr_urls = null;
					}
				}
				// Reached when the stored list was long enough to skip testing or when every
				// default failed; isIntentOver becomes true only when the dialog is actually
				// started.
				if (!isIntentOver) {
					Log.i("TestAccessPoint","KcTestAccessPoint最终没通走了！");	
					KcUserConfig.setData(mContext, "jkey_testaccesspointstate",MSG_CONVERTNETWORK );
					if(isActivityLiving){
						Intent intentFailed = new Intent(mContext,KcDialogActivity.class);
						intentFailed.putExtra("NetworkError",true);
						intentFailed.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						mContext.startActivity(intentFailed);
						isIntentOver = true;
					}else{
						Log.i("TestAccessPoint","软件界面不存活！");	
					}
				}
			}
		}
	}
	
	
	// 测试多个端口
		public boolean getResqust(ArrayList<String> ips) {
			int i;
			// Each pass tests only the head of the list, and a failure removes it. For [A, B, C]
			// where A fails and B answers, addr_ip_list is stored as "B,C" and the client stays on
			// B.
			while (ips.size() > 0) {
				for (i = 0; i < 1; i++) {
					Log.i("TestAccessPoint", "port" + i + ":" + ips.get(i));
					KcHttpTools.getInstance(mContext).setUrl_and_port(
							ips.get(i));
					Boolean requestSuccess = KcCoreService
							.requstUpdate(
									mContext,
									"config/update",
									"com.quadalor.action.upgrade",
									DfineAction.authType_AUTO);
					Log.i("TestAccessPoint", "结果b2="+requestSuccess);
					if (requestSuccess) {
					    appParams.clear();
					    appParams.put("flag", KcUserConfig.getDataString(mContext, "APPSERVER_DEFAULT_CONFIG"));
					    KcCoreService.requstConfigAppMethod(mContext, "config/app", appParams, DfineAction.authType_AUTO);
						KcUserConfig.setData(mContext, "addr_ip_list", getIpListStr(ips)); // 存储已经ok的ip
						if(KcUserConfig.getDataInt(mContext, "jkey_testaccesspointstate")==MSG_MOREPOINT_ONE_OK){
							Log.i("TestAccessPoint","检测MSG_MOREPOINT_ONE_OK，TestAccessPoint不存！");
						}else{
							KcHttpTools.getInstance(mContext).setUrl_and_port(ips.get(i)); // 存储ok的ip
							Log.i("TestAccessPoint","Application里setUrl_and_port地址="+ips.get(i));
						}
						isSuccess = "no";
						return true;
					} else {
						ipsList.remove(i);
					}
				}
			}
			// Every address failed, so the stored list is emptied.
			KcUserConfig.setData(mContext, "addr_ip_list", "");
			return false;

		}
	
	
	public static boolean isCurrentNetworkAvailable(Context context) {
		// Any nonzero state, such as MSG_NONETWORK or MSG_CONVERTNETWORK, opens the error dialog
		// and returns false.
		if(KcUserConfig.getDataInt(context, "jkey_testaccesspointstate")!=0){
		Intent intent = new Intent(context,KcDialogActivity.class);
		intent.putExtra("NetworkError",true);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
		return false;
		}
	return true;	
	}

	// 添加数据
		public void setListData(ArrayList<String> ips,String[] uri) {
			if (ips == null) {
				ips = new ArrayList<String>();
			}
			for (int i = 0; i < uri.length; i++) {
				if (uri[i].contains("http://")) {
					
				} else {
					uri[i] = "http://" + addr_urls[i];
				}
				ips.add(uri[i]);
			}
		}

		// 组成ips字符串
		public String getIpListStr(ArrayList<String> ips) {
			// Joins with commas and no trailing separator: ["a", "b"] gives "a,b", and an empty
			// list gives an empty string.
			StringBuffer iplist = new StringBuffer();
			for (int i = 0; i < ips.size(); i++) {
				if (i < ips.size() - 1) {
					iplist.append(ips.get(i));
					iplist.append(",");
				} else {
					iplist.append(ips.get(i));
				}
				Log.i("TestAccessPoint", "port" + i + ":" + ips.get(i));
			}
			return iplist.toString();
		}
}
