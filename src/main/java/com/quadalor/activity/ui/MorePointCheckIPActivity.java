/*
 * Runs a network diagnostic each time the screen resumes and stores the first reachable server
 * address it finds. A background thread first checks whether any network is available. If none is,
 * it records a no-network state and opens a dialog. Otherwise it tries candidate addresses from a
 * JSON source and then from a plain-text list, probing each with KcCoreService.checkMorePointWay.
 * The worker appends progress lines to the shared mStrAllLog and posts messages to mHandler, which
 * updates the views on the main thread. A copy button puts the device details and the log on the
 * clipboard.
 */
package com.quadalor.activity.ui;

import android.annotation.SuppressLint;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvovia.xycall.R;
import com.quadalor.DfineAction;
import com.quadalor.KcApplication;
import com.quadalor.KcTestAccessPoint;
import com.quadalor.activity.base.KcBaseActivity;
import com.quadalor.base.KcHttpTools;
import com.quadalor.base.KcNetWorkTools;
import com.quadalor.base.KcUserConfig;
import com.quadalor.json.me.JSONException;
import com.quadalor.json.me.JSONObject;
import com.quadalor.service.KcCoreService;
import com.quadalor.util.KcUtil;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * 网络状态检测
 */
public class MorePointCheckIPActivity extends KcBaseActivity {

	/**  刷新输出 */
	private final static int UpdateLog = 0;
	/**  检测完成 */
	private final static int CheckOver = 1;
	/**  已找到有效地址，直接返回*/
	private final static int HTML_OK = 2;
	/**  结束当前的界面 */
	private static final int BACK_RESET = 3;

	/**
	 * These four views are filled by setData on create and again on every resume. Their current
	 * text is read back when the copy button is pressed.
	 */
	private TextView mTvMobleType = null;
	private TextView mTvSoftwareVersion = null;
	private TextView mTvNetWorkType = null;
	private TextView mTvPhoneNumber = null;
	private TextView mTvLogInformation = null;
	private Button mBtnCopy = null;

	/**  拼接所有的LOG信息 */
	private StringBuffer mStrAllLog = new StringBuffer();
	/**  拼接放置所有的要被复制的内容 */
	private StringBuffer mStrAllCopyText = new StringBuffer();

	/**  所有要用的Ip */
	private List<String> mIps = new ArrayList<String>();
	/**  记录当前的时第几条Log */
	private int mCount = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_point_check_way);
		initTitleNavBar();
		mTitleTextView.setText("网络状态检测");
		showLeftNavaBtn(R.drawable.title_back_jt);
		init();
		setData();
		setListener();

		mIps.add(DfineAction.res.getString(R.string.uri_and_port));
		mIps.addAll(Arrays.asList(DfineAction.res.getStringArray(R.array.uri_ports)));
		KcApplication.getInstance().addActivity(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mTvLogInformation.setText("正在检测，请稍后...");
		// Replaces the log and copy buffers and resets the line counter on every resume, so each
		// run starts numbering at 1 instead of adding to the previous run's output.
		mStrAllLog = new StringBuffer("");
		mStrAllCopyText = new StringBuffer("");
		mCount = 1;
		setData();
		// The probing makes blocking HTTP calls, so it runs on a new thread. All view changes from
		// it go through mHandler.
		new Thread() {
			public void run() {
				if (!KcNetWorkTools.isNetworkAvailable(MorePointCheckIPActivity.this.mContext)) {
					KcUserConfig.setData(mContext, "jkey_testaccesspointstate", KcTestAccessPoint.MSG_NONETWORK);
					try {
						Thread.sleep(2000);
					} catch (InterruptedException e) {
						Log.e("CollinWang", "Information=", e);
					}
					// FLAG_ACTIVITY_NEW_TASK lets startActivity work whatever kind of Context
					// mContext is. The dialog is opened only after the two-second sleep.
					Intent i = new Intent(mContext, KcDialogActivity.class);
					i.putExtra("NetworkError", true);
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					mContext.startActivity(i);
				}else{
					checkMorePointWay();
				}
			}
		}.start();
	}

	/**
	 * 初始化
	 */
	private void init() {
		mTvMobleType = (TextView) findViewById(R.id.tv_mobile_type);
		mTvSoftwareVersion = (TextView) findViewById(R.id.tv_software_version);
		mTvNetWorkType = (TextView) findViewById(R.id.tv_network_type);
		mTvPhoneNumber = (TextView) findViewById(R.id.tv_phone_number);
		mTvLogInformation = (TextView) findViewById(R.id.tv_log);
		mBtnCopy = (Button) findViewById(R.id.btn_copy);
	}

	/**
	 * 设置数据
	 */
	private void setData() {
		mTvMobleType.setText(getCurrentTime()+Build.MODEL);
		mTvSoftwareVersion.setText("心意V"+DfineAction.v);
		mTvNetWorkType.setText(KcUtil.getNetTypeString());
		// getPhoneNumber can return null or an empty string. Either case shows the placeholder
		// text instead.
		mTvPhoneNumber.setText(getPhoneNumber()==null||getPhoneNumber().equals("") ? "未获取到" : getPhoneNumber());
	}

	/**
	 * 监听
	 */
	private void setListener() {
		mBtnCopy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clears the buffer first, so pressing the button several times copies one report,
				// not several stacked ones.
				mStrAllCopyText.setLength(0);
				mStrAllCopyText.append("手机型号：");
				mStrAllCopyText.append(mTvMobleType.getText().toString());
				mStrAllCopyText.append("\n");
				mStrAllCopyText.append("软件版本：");
				mStrAllCopyText.append(mTvSoftwareVersion.getText().toString());
				mStrAllCopyText.append("\n");
				mStrAllCopyText.append("网络类型：");
				mStrAllCopyText.append(mTvNetWorkType.getText().toString());
				mStrAllCopyText.append("\n");
				mStrAllCopyText.append("手机号码：");
				mStrAllCopyText.append(mTvPhoneNumber.getText().toString());
				mStrAllCopyText.append("\n");
				mStrAllCopyText.append(mStrAllLog);
				copyContent(mStrAllCopyText.toString(), mContext);
				Toast toast = Toast.makeText(mContext, "复制成功", Toast.LENGTH_LONG);
				toast.show();
			}
		});
	}

	/**
	 * html和TXT文件上的地址都遍历，来检测网络状况
	 */
	private void checkMorePointWay() {
		// Entry 0 of addr_urls is fetched as JSON and entry 1 as comma-separated text. The array
		// must therefore hold at least two entries.
		List<String> l = Arrays.asList(DfineAction.res.getStringArray(R.array.addr_urls));
		List<String> htmlAddr = new ArrayList<String>();
		// 先使用HTML，从web服务器直接捞一条接入点
		JSONObject json = KcHttpTools.getInstance(mContext).doGetMethod(l.get(0), KcNetWorkTools.isNetworkAvailable(mContext));

		Log.i("CollinWang","HTML------JSON="+json);
		// The "ipaddr" field is split on commas, so "a:80,b:81" gives two candidates tried in that
		// order. If a JSONException is thrown, htmlAddr stays empty and the code moves on to the
		// text stage without writing a log line.
		if (json != null) {
			String ipaddrs;
			try {
				ipaddrs = json.getString("ipaddr");
				htmlAddr = Arrays.asList(ipaddrs.split(","));
			} catch (JSONException e) {
				Log.e("CollinWang","Information=",e);
			}
		}else{
			// 刷新进度条
			mStrAllLog.append(mCount+"、");
			mStrAllLog.append("Html拉取不通路");
			mStrAllLog.append("，正在检测下一个接入点...");
			mStrAllLog.append("\n");
			mCount++;
			mHandler.sendEmptyMessage(UpdateLog);
		}

		// The first candidate that passes wins. It becomes the KcHttpTools address, and the method
		// returns, skipping the text stage and CheckOver. mCount only advances on failures, so a
		// success line has no trailing newline.
		for (int index = 0, size = htmlAddr.size(); index < size; index++) {

			// 记录当前的时第几条Log + +
			mStrAllLog.append(mCount+"、");

			boolean htmlIsOk = KcCoreService.checkMorePointWay(mContext, htmlAddr.get(index));
			if (!htmlIsOk) {
				mStrAllLog.append("不通路html"+index+"线");
				mStrAllLog.append("，正在检测下一个接入点...");
				mStrAllLog.append("\n");
				mCount++;
				mHandler.sendEmptyMessage(UpdateLog);
				continue;
			} 
			mStrAllLog.append("通路html"+index+"线");
			KcHttpTools.getInstance(mContext).setUrl_and_port(htmlAddr.get(index));
			Log.i("CollinWang","HTML通路的地址="+htmlAddr.get(index));
			Log.i("CollinWang","立即查看存储地址="+KcHttpTools.getInstance(mContext).getUrl_and_port());
			KcUserConfig.setData(mContext,"jkey_testaccesspointstate",KcTestAccessPoint.MSG_MOREPOINT_ONE_OK);
			// The HTML_OK message is delayed one second. The handler then shows a toast and
			// finishes the screen 500 ms later.
			mHandler.sendEmptyMessageDelayed(HTML_OK, 1000);
			return;

		}
		
		// html获取不通后继续获取txt的地址
		String[] TXT_URLS = new String[0];
		List<String> lx = new ArrayList<String>();
		String string = "";

		try {
			URL web_url = new URL(l.get(1));
			HttpURLConnection conn = (HttpURLConnection)web_url.openConnection();
			conn.connect();
			// Any status below 400 is accepted, which covers both 2xx and 3xx responses.
			if (conn.getResponseCode() < 400) {
				InputStream is = conn.getInputStream();
				string = KcUtil.readData(is).trim();
				TXT_URLS = string.split(",");
			}

		} catch (Exception e) {
			Log.i("CollinWang","Information=",e);
		}
		
		Log.i("CollinWang","TXT------TXT="+string);

		lx = Arrays.asList(TXT_URLS);
		if(lx.size() <= 0){
			mStrAllLog.append(mCount+"、");
			mStrAllLog.append("TXT拉取不通路");
			mStrAllLog.append("，当前网络环境差，请重新设置网络！");
			mStrAllLog.append("\n");
			mCount++;
			mHandler.sendEmptyMessage(UpdateLog);
		}
		for (int index = 0, size = lx.size(); index < size; index++) {
				// 记录当前的时第几条Log + +
				mStrAllLog.append(mCount+"、");
				boolean mIsOk = KcCoreService.checkMorePointWay(mContext,"http://" + lx.get(index));
				if (mIsOk) {
					mStrAllLog.append("通路txt"+index+"线");
					KcHttpTools.getInstance(mContext).setUrl_and_port("http://" + lx.get(index));

					KcUserConfig.setData(mContext,"jkey_testaccesspointstate",KcTestAccessPoint.MSG_MOREPOINT_ONE_OK);
					mHandler.sendEmptyMessageDelayed(HTML_OK, 1000);

					return;
				} else {
					// 刷新进度条
					mStrAllLog.append("不通路txt"+index+"线");
					// The last failed entry gets a final message instead of "checking next".
					if(index == (lx.size() - 1)){
						mStrAllLog.append("，抱歉没有找到有效地址，请联系客服！");
					}else{
						mStrAllLog.append("，正在检测下一个接入点...");
					}

					mStrAllLog.append("\n");
					mCount++;
					mHandler.sendEmptyMessage(UpdateLog);
				}
		}
		// This line is reached only when no candidate from either source passed.
		mHandler.sendEmptyMessage(CheckOver);
	}

	/**
	 * This field initializer runs while the activity is being built on the main thread. The
	 * handler is therefore tied to the main looper, and the worker thread can post to it safely.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case UpdateLog:
				mTvLogInformation.setText(mStrAllLog);
				break;
			case CheckOver:
				Toast toast = Toast.makeText(mContext, "检测完成", Toast.LENGTH_LONG);
				toast.show();
				break;
			case HTML_OK:
				// Sets the shared KcTestAccessPoint.isSuccess flag before the screen closes.
				KcTestAccessPoint.isSuccess = "no";
				Toast toastOK = Toast.makeText(mContext, "已检测到有效地址，请重试！", Toast.LENGTH_LONG);
				toastOK.show();
				mHandler.sendEmptyMessageDelayed(BACK_RESET, 500);

				break;
			case BACK_RESET:
				finish();
				break;
			default:
				break;
			}

		}
	};

	/**
	 * 复制内容到剪切板
	 * 
	 * @param content
	 * @param context
	 */
	@SuppressLint("NewApi")
	private void copyContent(String content, Context context) {
		ClipboardManager cmb = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		// Replaces the current clipboard text with the whole report.
		cmb.setText(content);
	}

	/**
	 * @return String:当前格式化时间
	 */
	@SuppressLint("SimpleDateFormat")
	private String getCurrentTime() {
		// The result is joined straight onto Build.MODEL in setData, with no separator in between.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date curDate = new Date(System.currentTimeMillis());// 获取当前时间
		String strDate = formatter.format(curDate);
		return strDate;
	}

	/**
	 * 读取手机内SIM卡的电话号码
	 * 
	 * @return String:手机内SIM卡的电话号码
	 */
	private String getPhoneNumber() {
		// 取得系統服務
		TelephonyManager mTelephonyMgr = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		// The result may be null or empty, for example when no number is stored on the SIM.
		// setData handles both cases.
		return mTelephonyMgr.getLine1Number();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		finish();
	}


	@Override
	protected void HandleLeftNavBtn() {
		// The left title button closes the screen. Any probing thread still running keeps going.
		finish();
	}
}
