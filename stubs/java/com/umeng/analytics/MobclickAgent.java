/*
 * Stand-in for the Umeng analytics SDK, which no registry serves: it logs the events it is given
 * and sends nothing anywhere.
 */
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

public class MobclickAgent {
	private static final String TAG = "MobclickAgent";

	public static void onError(Context context) {
		Log.i(TAG, "onError reporting on for " + context.getPackageName());
	}

	public static void onEvent(Context context, String eventId) {
		Log.i(TAG, "event " + eventId);
	}
}
