/*
 * Shows a simple two-button alert; the cancel button only dismisses it.
 */
package com.quadalor.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class KcCommStaticFunction {

	public static void showCustomDialog(String title, String msg, String okText, String cancelText,
			DialogInterface.OnClickListener okListener, Context context) {
		new AlertDialog.Builder(context).setTitle(title).setMessage(msg)
				.setPositiveButton(okText, okListener).setNegativeButton(cancelText, null).show();
	}
}
