/*
 * Info-level logging that a single static flag can switch off.
 */
package com.quadalor.base;

import android.util.Log;

/**
 * 可开关的日志输出
 */
public class CustomLog {
	private static boolean printlog = true;

	public static void setPrintlog(boolean print) {
		printlog = print;
	}

	public static void i(String tag, String msg) {
		if (printlog) {
			// String.valueOf lets a null message print as "null" instead of throwing.
			Log.i(tag, String.valueOf(msg));
		}
	}
}
