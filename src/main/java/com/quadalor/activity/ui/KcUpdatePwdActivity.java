/*
 * Password recovery screen. The account entered, with spaces removed, is sent to the find_pwd
 * server method. It uses the base class request cycle: show the progress dialog, wait for the
 * reply broadcast, then toast the server's reason or a fallback text.
 */
package com.quadalor.activity.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.ixvovia.xycall.R;
import com.quadalor.DfineAction;
import com.quadalor.activity.base.KcBaseActivity;
import com.quadalor.util.KcUtil;

import java.util.Hashtable;

/**
 * 找回密码（isBind为findPwd）
 */
public class KcUpdatePwdActivity extends KcBaseActivity {
	private static final String ACTION_FIND_PWD = "com.kc.logic.find_pwd";
	private EditText mAccount;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.kc_update_pwd);
		initTitleNavBar();
		mTitleTextView.setText("找回密码");
		showLeftNavaBtn(R.drawable.title_back_jt);
		mAccount = (EditText) findViewById(R.id.update_pwd_account);
		findViewById(R.id.update_pwd_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Spaces are removed here, before the empty check in findPwd.
				findPwd(mAccount.getText().toString().replaceAll(" ", ""));
			}
		});
	}

	private void findPwd(String account) {
		// Also rejects input that was only spaces.
		if (KcUtil.isNull(account)) {
			mToast.show("请输入手机号或账号", Toast.LENGTH_SHORT);
			return;
		}
		loadProgressDialog("正在提交，请稍候...");
		Hashtable<String, String> bizparams = new Hashtable<String, String>();
		bizparams.put("account", account);
		// Key auth type, so no uid is added; the user may not be signed in on this screen.
		requstWithReply("user/find_pwd", bizparams, ACTION_FIND_PWD, DfineAction.authType_Key);
	}

	@Override
	protected void handleKcBroadcast(Context context, Intent intent) {
		super.handleKcBroadcast(context, intent);
		showReplyReason(intent, "提交失败，请稍后再试！");
	}
}
