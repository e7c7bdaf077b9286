/*
 * Holds the app-wide constants plus a few mutable static settings: server hosts and ports, intent
 * action names built on the package prefix, preference keys, default payment and recharge tables,
 * and fixed texts. Most fields are final. invite, v and cpcswitch are overwritten at startup by
 * the splash screen, using config.properties and the installed version. Because res is filled from
 * KcApplication's context during class initialisation, nothing may touch this class before
 * KcApplication.onCreate has stored that context.
 */
package com.quadalor;

import android.content.res.Resources;

import com.ixvovia.xycall.R;

/**
 * 静态定义各种静态字段
 */
public class DfineAction {
		public static String uri_prefix = "agw.callservice.example";
		public static String uri_port = "2001";

		public static String uri_prefix_test= "203.0.113.10";
		public static String uri_and_port_test="http://203.0.113.10:11314";
		public static String uri_port_test="11314";
		public static boolean istest=false;
		public static final String defaultIp = "vps1.relay.example",
				defaultPort = "21";	
		
		/**
		 * Both package constants hold the same value, so a check against either one accepts the
		 * same package name.
		 */
		public static final String PACKAGE_FIRST = "com.ixvovia.xycall";
		public static final String PACKAGE_SECOND = "com.ixvovia.xycall";
	
	public static final String brandid = "xy", pv = "android",
			orderListReason_action = PACKAGE_SECOND+".succeed_getorderlist", mobile = "0755-12345678";
	
	public static final String feedbackbid = "xy";

	/**
	 * Six rows, each a display label followed by two code strings; the bank card and credit card
	 * rows share the first code and differ only in the second.
	 */
	public static final String[][] defaultRegType = {
			{ "移动充值卡支付","211", "701"}, { "联通充值卡支付","213", "702"},  {"支付宝客户端支付","31","704"},{ "支付宝网页支付","236", "707"}, { "银行卡支付", "225" ,"705"}, { "信用卡支付","225", "706"} };
	/**
	 * Five rows of nine strings each; the first column matches brandid.
	 */
	public static final String[][] defaultPackage = {
			{"xy","1","y","充100元话费","","10000","0","money","y"},
			{"xy", "5", "n", "充30元话费", "","3000","0","money","y"},
			{"xy", "6", "n", "充50元话费", "","5000","0","money","y"},
			{"xy", "2", "n", "充200元话费", "","20000","0","money","y"},
			{"xy", "3", "n", "充300元话费", "","30000","0","money","y"}};
 
	/**
	 * url_arr and url_and_port are parallel: they list the same four hosts, and the second array
	 * adds the scheme and a port to each.
	 */
	public static final String[] url_arr = {"agw1.callservice.example","agw2.callservice.example","agw3.callservice.example","agw4.callservice.example"};
	public static final String[] url_and_port = {"http://agw1.callservice.example:2002","http://agw2.callservice.example:2003","http://agw3.callservice.example:2004","http://agw4.callservice.example:2005"};
		public static boolean cpcswitch = false;
		public static String NETWORK_INVISIBLE = "当前网络不可以用，请检查网络!";
public static String phoneNumberUrl = "http://wap.lookup.example/location/PhoneNumberQuery.dat";		

	public static final String ACTION_UPMOP = PACKAGE_SECOND+".upmop";// 上传MOP事件的ACTION

	/**
	 * Despite the ACTION_ prefix this is a raw sound resource id, not an intent action string.
	 */
	public static final int ACTION_INCALL_DRWDIAL = R.raw.dialling_tone;// 呼出的回音
	public final static String DIAL_DEFAULT = "0";
	public static final String JKey_TimeoutCount = "TimeoutCount";
	/**
	 * defaultResult is a JSON text whose keys match RESULT and REASON, with result set to -99.
	 */
	public static final String authType_Key = "key", authType_UID = "uid",
			authType_AUTO = "auto", getNumberType_bind = "bind",
			defaultResult = "{\"result\":-99,\"reason\":\"网络连接失败，请检查你的网络!\"}",
			Tcp_key = "YOUR_TCP_KEY";

	public static final String KC_ACTION_LOCALPUSH_ALARM = "android.alarm.localpush.action.ixvovia.xycall",
			ACTION_DIAL_CALL = PACKAGE_SECOND+".dial.call",
			ACTION_DIAL_BroadcastReceiver = PACKAGE_SECOND+".dial.call.BroadcastReceiver",
			ACTION_SHOW_CALLLOG = PACKAGE_SECOND+".show.calllog",
			ACTION_SHOW_NOTICEACTIVITY = "android.intent.action.ixvovia.xycall.noticeactivity",
			ACTION_SHOW_NOTICE = PACKAGE_SECOND+".shownotice",
			ACTION_LOAD_NOTICE = PACKAGE_SECOND+".loadnotice",
			ACTION_UPDATETIPSCONTENT = PACKAGE_SECOND+".updatetipscontent",
			ACTION_UPDATENOTICENUM = PACKAGE_SECOND+".updatenoticenum",
			CURRENT_LOGD_CONTACTLISTACTION = PACKAGE_SECOND+".currentloadcontentlistaction",
			ACTION_REGSENDMONEY = PACKAGE_SECOND+".regsendmoeny",
			MSG = "msg", REASON = "reason", RESULT = "result",

			PUSH_NOTIFY = "statistic/push_notify",
			INTERFACE_PULLMSG = "statistic/pull_msg2";
 
	public static String uri_verson = "1.0";

	public static boolean issaveLog = true;

	
	public static final String REFERSHLISTACTION = PACKAGE_SECOND+".refreshlistaction";
	public static String AUTO_REG_MARK = "J";
	
	/**
	 * Resolved once at class load from KcApplication.getContext(); if that context is still null
	 * at that moment, class initialisation fails.
	 */
	public static Resources res = KcApplication.getContext().getResources();

	// 产品名
	public static final String product = "心意";
	
	/**
	 * Replaced at startup with the installed version name.
	 */
	public static   String v = "1.0.5";
	public static String invite = "2";
	public static String partner = "l";
	
	public static String goMainAction = "android.intent.action.xycall";

	// 图片上下文
	public static final String image_head = "xyadspace://";
	
	public static final String WAPURI = "http://wap.portal.example",
	computerwap = "wap.portal.example", mobilewap = "wap.portal.example",
	passwad_key = "CHANGE_ME_KEY_16";// 加解密的key

	public static String projectAUTHORITY = PACKAGE_SECOND+".provider.customprovider";

	
}
