/*
 * Stores the app's settings as key-value pairs in one private preferences file. Typed setters
 * write each value at once, and the getters fall back to defaults: an empty string, 0 or the given
 * default. checkHasAccount combines two stored strings to decide whether the user is signed in.
 */
package com.quadalor.base;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 软件配置信息，存储在一个SharedPreferences文件中
 */
public class KcUserConfig {
	private static final String PREFS_NAME = "kc_user_config";

	public static final String JKEY_YESORNOT_SHOW = "JKEY_YESORNOT_SHOW",
			JKEY_AGREE_SERVISE = "JKEY_AGREE_SERVISE",
			JKEY_SETTING_KEYPAD_TONE = "JKEY_SETTING_KEYPAD_TONE",
			JKEY_ISLOGOUTBUTTON = "JKEY_ISLOGOUTBUTTON";

	private static SharedPreferences getPrefs(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public static void setData(Context context, String key, String value) {
		// commit writes to disk before returning, so a read right after sees the new value; it
		// blocks the calling thread while it writes.
		getPrefs(context).edit().putString(key, value).commit();
	}

	public static void setData(Context context, String key, int value) {
		getPrefs(context).edit().putInt(key, value).commit();
	}

	public static void setData(Context context, String key, boolean value) {
		getPrefs(context).edit().putBoolean(key, value).commit();
	}

	public static String getDataString(Context context, String key) {
		return getDataString(context, key, "");
	}

	public static String getDataString(Context context, String key, String defValue) {
		return getPrefs(context).getString(key, defValue);
	}

	public static int getDataInt(Context context, String key) {
		// A key that was never set reads as 0.
		return getPrefs(context).getInt(key, 0);
	}

	public static boolean getDataBoolean(Context context, String key, boolean defValue) {
		return getPrefs(context).getBoolean(key, defValue);
	}

	/**
	 * 是否已有账号：账号和密码都已保存
	 */
	public static boolean checkHasAccount(Context context) {
		// Both the id and the password must be non-empty; a saved id with no password counts as
		// not signed in.
		return getDataString(context, "PREFS_ID_OF_KC").length() > 0
				&& getDataString(context, "PREFS_PASSWORD_OF_KC").length() > 0;
	}
}
