/*
 * Base activity that passes messages from its own Handler and two kinds of broadcasts to hook
 * methods that subclasses override, and keeps a KcCoreService reference that KcServiceConnection
 * sets once the service is bound. Subclasses create, assign and register the receiver fields. The
 * default hooks unregister their receiver on the first delivery, and onDestroy unregisters any
 * receiver still registered.
 */
package com.quadalor.activity.base;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.quadalor.KcApplication;
import com.quadalor.base.CustomLog;
import com.quadalor.service.KcCoreService;

/**
 * 功能：Activity基类 
 */

public class KcBaseLibActivity  extends Activity {
	private final String TAG = "KcBaseLibActivity";
	protected  KcCoreService kcCoreService;
	protected  KcBroadcastReceiver kcBroadcastReceiver;
	protected  KcBroadcastReceiver_toTraceOrder kcBroadcastReceiver_toTraceOrder;
	protected Context mContext = this;
	/**
	 * Set in onCreate, so it is null until that method runs.
	 */
	protected KcBaseHandler mBaseHandler;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		// 消息回调handler
		mBaseHandler = new KcBaseHandler();
		
	}

	public KcApplication getKcApplication() {
		return (KcApplication) this.getApplicationContext();
	}

	/**
	 * 基础handleMessage方法，子类重写此方法以接收消息
	 */
	protected void handleBaseMessage(Message msg) {
	}
	
	/**
	 * Unregisters first, so unless a subclass overrides this without calling super, each
	 * registration handles at most one broadcast; the logged text comes from the "msg" extra.
	 */
	protected void handleKcBroadcast(Context context, Intent intent) {
		unregisterKcBroadcast();
		String mes = intent.getStringExtra("msg");
		CustomLog.i(TAG, mes);
	}
	/**
	 * 广播接收去处理跳转界面
	 * */
	protected void handleKcBroadcast_toTraceOrder(Context context, Intent intent) {
		unregisterKcBroadcast_toTraceOrder();
		String mes = intent.getStringExtra("msg");
		CustomLog.i(TAG, mes);
	}
	// 注销广播
	protected void unregisterKcBroadcast() {
		// The null check and the reset let this run twice, once from a hook and again from
		// onDestroy, without unregistering a receiver that is already removed, which Android
		// rejects with an exception.
		if (kcBroadcastReceiver != null) {
			unregisterReceiver(kcBroadcastReceiver);
			kcBroadcastReceiver=null;
		}
	}
	protected void unregisterKcBroadcast_toTraceOrder() {
		if (kcBroadcastReceiver_toTraceOrder!= null) {
			unregisterReceiver(kcBroadcastReceiver_toTraceOrder);
			kcBroadcastReceiver_toTraceOrder=null;
		}
	}

	/**
	 * 
	 * 广播接收
	 */
	public class KcBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// 执行子类接收
			handleKcBroadcast(context, intent);
		}

	}
	/**
	 * 去处理跳转界面
	 * */
	public class KcBroadcastReceiver_toTraceOrder extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// 执行子类接收
			handleKcBroadcast_toTraceOrder(context, intent);
		}
	}

	/**
	 * 通用消息Handler
	 */
	public class KcBaseHandler extends Handler {

		/*
		 * 接收消息
		 */
		@Override
		public void handleMessage(Message msg) {
			// 执行子类handleMessage
			handleBaseMessage(msg);
		}

	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the receivers if no broadcast arrived to unregister them earlier.
		unregisterKcBroadcast();
		unregisterKcBroadcast_toTraceOrder();
	}

	public class KcServiceConnection implements ServiceConnection {

		@Override
		public void onServiceConnected(ComponentName name, IBinder serviceBinder) {
			CustomLog.i(TAG, "onServiceConnected,serviceBinder");
			// The cast requires the bound service to return a KcCoreService.MyBinder, which holds
			// only for a local binder in this process.
			kcCoreService = ((KcCoreService.MyBinder) serviceBinder).getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			CustomLog.i(TAG, "onServiceDisconnected");
			 // Cleared so code that uses kcCoreService can test for null once the service is gone.
			 kcCoreService = null;
		}

	}

}
