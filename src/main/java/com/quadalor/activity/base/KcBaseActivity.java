/*
 * Base activity for the app's screens. It wraps the shared title bar with a back button, toasts, a
 * single reusable progress dialog, yes/no dialogs and a custom digit keypad in place of the soft
 * keyboard. requstWithReply and showReplyReason form a request cycle: a subclass shows the
 * progress dialog, registers for the reply action and asks the core service, which works on a
 * background thread. When the reply broadcast arrives, handleKcBroadcast hands it to
 * showReplyReason, which closes the dialog and toasts the server's reason.
 */
package com.quadalor.activity.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvovia.xycall.R;
import com.quadalor.DfineAction;
import com.quadalor.base.KcUserConfig;
import com.quadalor.json.me.JSONObject;
import com.quadalor.service.KcCoreService;

import java.util.Hashtable;

/**
 * 界面基类：标题栏、提示、进度框和对话框
 */
public class KcBaseActivity extends KcBaseLibActivity {
	/**
	 * Filled in by initTitleNavBar, so it is null until a subclass calls that after
	 * setContentView.
	 */
	protected TextView mTitleTextView;
	private Button mLeftNavBtn;
	protected ProgressDialog mProgressDialog;
	protected KcToast mToast = new KcToast();

	public class KcToast {
		public void show(String msg, int duration) {
			Toast.makeText(KcBaseActivity.this, msg, duration).show();
		}
	}

	/**
	 * 初始化布局中包含的标题栏
	 */
	protected void initTitleNavBar() {
		mTitleTextView = (TextView) findViewById(R.id.title_text);
		mLeftNavBtn = (Button) findViewById(R.id.title_nav_left_btn);
	}

	/**
	 * Needs initTitleNavBar to have run first, otherwise mLeftNavBtn is null.
	 */
	protected void showLeftNavaBtn(int drawableId) {
		mLeftNavBtn.setCompoundDrawablesWithIntrinsicBounds(drawableId, 0, 0, 0);
		mLeftNavBtn.setVisibility(View.VISIBLE);
		mLeftNavBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				HandleLeftNavBtn();
			}
		});
	}

	/**
	 * Default back behaviour; subclasses override it to do something other than close the screen.
	 */
	protected void HandleLeftNavBtn() {
		finish();
	}

	/**
	 * 显示进度框，已显示时只更新文字
	 */
	protected void loadProgressDialog(String msg) {
		// Keeps at most one dialog on screen: a second call while one is showing only updates the
		// text, for example from a loading message to a calling message.
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.setMessage(msg);
			return;
		}
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setMessage(msg);
		mProgressDialog.show();
	}

	protected void dismissProgressDialog() {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
		// Cleared even when the dialog is not showing, so the next loadProgressDialog always
		// builds a fresh one.
		mProgressDialog = null;
	}

	protected void go2Activity(Class<?> cls, Bundle bundle) {
		Intent intent = new Intent(this, cls);
		if (bundle != null) {
			intent.putExtras(bundle);
		}
		startActivity(intent);
	}

	/**
	 * 不弹出系统软键盘，界面使用自己的数字键盘
	 */
	protected void hideDigitsIM(Activity activity, EditText editText) {
		// Both steps are needed: the window mode stops the keyboard when the screen opens, and the
		// EditText flag stops it when the field gains focus.
		activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		editText.setShowSoftInputOnFocus(false);
	}

	protected void setEditTextTextSize(EditText editText) {
		editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
	}

	protected void showYesNoDialog(String title, String msg, String okText, String cancelText,
			DialogInterface.OnClickListener okListener, DialogInterface.OnClickListener cancelListener) {
		new AlertDialog.Builder(this).setTitle(title).setMessage(msg).setPositiveButton(okText, okListener)
				.setNegativeButton(cancelText, cancelListener).show();
	}

	/**
	 * Uses the system's own OK and Cancel labels for the buttons.
	 */
	protected void showYesNoDialog(int titleId, String msg, DialogInterface.OnClickListener okListener,
			DialogInterface.OnClickListener cancelListener) {
		showYesNoDialog(getString(titleId), msg, getString(android.R.string.ok), getString(android.R.string.cancel),
				okListener, cancelListener);
	}

	/**
	 * 注册接收应答的广播后请求服务器，应答交给handleKcBroadcast
	 */
	protected void requstWithReply(String method, Hashtable<String, String> params, String action, String authType) {
		// Removes any receiver left from an earlier request before registering a new one for this
		// action.
		unregisterKcBroadcast();
		kcBroadcastReceiver = new KcBroadcastReceiver();
		registerReceiver(kcBroadcastReceiver, new IntentFilter(action));
		KcCoreService.requstServiceMethod(this, method, params, action, authType);
	}

	/**
	 * 关闭进度框并提示应答中的reason
	 */
	protected void showReplyReason(Intent intent, String failText) {
		dismissProgressDialog();
		String reason;
		try {
			// A reply whose msg is missing or is not JSON, or whose JSON has no reason field,
			// falls back to failText.
			reason = new JSONObject(intent.getStringExtra(DfineAction.MSG)).getString(DfineAction.REASON);
		} catch (Exception e) {
			reason = failText;
		}
		mToast.show(reason, Toast.LENGTH_LONG);
	}

	protected boolean isLogin() {
		return KcUserConfig.checkHasAccount(this);
	}
}
