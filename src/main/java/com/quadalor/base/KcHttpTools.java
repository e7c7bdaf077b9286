/*
 * Keeps the server base address in config and makes GET requests that return parsed JSON. All
 * failures come back as null instead of exceptions, so callers test the result.
 */
package com.quadalor.base;

import android.content.Context;

import com.quadalor.json.me.JSONObject;
import com.quadalor.util.KcUtil;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 服务器地址的存取和HTTP请求
 */
public class KcHttpTools {
	private static final String TAG = "KcHttpTools";
	private static KcHttpTools instance;
	private Context mContext;

	public static synchronized KcHttpTools getInstance(Context context) {
		if (instance == null) {
			instance = new KcHttpTools();
		}
		// The application context is refreshed on every call, so the singleton never holds on to
		// an Activity.
		instance.mContext = context.getApplicationContext();
		return instance;
	}

	/**
	 * The value is stored as the base of every request URL, so it is expected to hold the scheme,
	 * host and port.
	 */
	public void setUrl_and_port(String urlAndPort) {
		KcUserConfig.setData(mContext, "jkey_url_port", urlAndPort);
	}

	public String getUrl_and_port() {
		return KcUserConfig.getDataString(mContext, "jkey_url_port");
	}

	/**
	 * GET请求，返回JSON；无网络、请求失败或返回的不是JSON时为null
	 */
	public JSONObject doGetMethod(String url, boolean networkAvailable) {
		// The caller decides whether there is a network; false skips the connection attempt
		// entirely.
		if (!networkAvailable) {
			return null;
		}
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(10000);
			// Any 4xx or 5xx status counts as failure before the body is read.
			if (conn.getResponseCode() >= 400) {
				return null;
			}
			return new JSONObject(KcUtil.readData(conn.getInputStream()));
		} catch (Exception e) {
			CustomLog.i(TAG, url + " : " + e);
			return null;
		} finally {
			// Runs on every exit path, including the early null returns.
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
