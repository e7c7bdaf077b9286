/*
 * Runs a phone-number entry screen that checks whether the number already has an account before
 * registration continues. The user types into two fields, a number and its confirmation, with an
 * in-screen keypad that feeds synthetic key events to whichever field has focus, while text
 * watchers insert spaces as digits arrive. After validation, a user/query_user request is sent and
 * a broadcast receiver is registered for its reply. The reply is parsed into a handler message
 * that opens the login screen, opens the card registration screen or shows the server's reason. A
 * 10-second delayed message 1111 warns about a slow network and is cancelled when the reply
 * arrives or the activity is destroyed.
 */
package com.quadalor.activity.sildingscreen;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.ixvovia.xycall.R;
import com.quadalor.KcApplication;
import com.quadalor.KcTestAccessPoint;
import com.quadalor.activity.base.KcBaseActivity;
import com.quadalor.activity.base.KcBaseLibActivity;
import com.quadalor.activity.ui.KcDialogActivity;
import com.quadalor.activity.ui.KcHtmlActivity;
import com.quadalor.base.KcHttpTools;
import com.quadalor.base.KcNetWorkTools;
import com.quadalor.base.KcUserConfig;
import com.quadalor.json.me.JSONObject;
import com.quadalor.service.KcCoreService;
import com.quadalor.util.KcUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.Hashtable;

public class KcWelcomePhoneActivity extends KcBaseActivity{
	/**
	 * Access-point test state, reloaded from KcUserConfig on each onResume; it stays 0 until the
	 * first resume.
	 */
	private int testAccessPointState = 0;
	private LinearLayout layout_keyboard;//键盘布局
	private Button btn_next;//按钮
	private EditText edit_phone;//输入账号
	private EditText edit_phone_sure;//确定账号
	ScrollView scrollView;
	
	private AudioManager audioManager;
	private ToneGenerator mToneGenerator;
	
	/**
	 * Lengths, counted with spaces, at which a space is appended: typing 1,3,8 gives "138" (length
	 * 3) and becomes "138 "; "138 1234" (length 8) becomes "138 1234 "; and "138 1234 5678"
	 * (length 13) gets a trailing space too.
	 */
	public int[] phoneCharSequence = {3, 8 , 13};//输入到这些长度时自动补空格
	
	/**
	 * what codes that handleKcBroadcast sets and handleBaseMessage switches on; 1111 is used
	 * separately as the timeout message.
	 */
	private final int MSG_ID_IS_OLD = 0;
	private final int MSG_ID_NO_OLD_USER = 1;		//新用户
	private final int MSG_ID_OTHER = 2;			//失败
	boolean result = true;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.kc_welcome_phone_login);
		initTitleNavBar();
		showLeftNavaBtn(R.drawable.title_back_jt);
		mTitleTextView.setText(getString(R.string.regiter_top_title));
		
		init();
		KcApplication.getInstance().addActivity(this);

		// Called after init, once for each of the two fields.
		hideDigitsIM(this, edit_phone);
		hideDigitsIM(this, edit_phone_sure);
				
	}

	@Override
	protected void HandleLeftNavBtn() {
		super.HandleLeftNavBtn();
		MobclickAgent.onEvent(mContext, "cgUserLoginReturn");
	}
	 
	
	/**
	 * Binds views, then wires the submit button, the text watchers, the keypad reveal listeners
	 * and each keypad key; delete gets both a click and a long-click handler.
	 */
	private void init(){
		scrollView = (ScrollView) this.findViewById(R.id.ScrollView);
		
		edit_phone = (EditText) this.findViewById(R.id.edit_phone);
		edit_phone_sure = (EditText) this.findViewById(R.id.edit_phone_sure);
		
		setEditTextTextSize(edit_phone);
		setEditTextTextSize(edit_phone_sure);
		
		btn_next = (Button) this.findViewById(R.id.btn_next);
		btn_next.setOnClickListener(onClickListener);
		layout_keyboard = (LinearLayout) this.findViewById(R.id.layout_keyboard);
		
		inputNumber();
		editFocuse();
		
		//数字键
		this.findViewById(R.id.keyboard_btn_01).setOnClickListener(onclickListener);
		this.findViewById(R.id.keyboard_btn_02).setOnClickListener(onclickListener);
		this.findViewById(R.id.keyboard_btn_03).setOnClickListener(onclickListener);
		this.findViewById(R.id.keyboard_btn_04).setOnClickListener(onclickListener);
		this.findViewById(R.id.keyboard_btn_05).setOnClickListener(onclickListener);
		this.findViewById(R.id.keyboard_btn_06).setOnClickListener(onclickListener);
		this.findViewById(R.id.keyboard_btn_07).setOnClickListener(onclickListener);
		this.findViewById(R.id.keyboard_btn_08).setOnClickListener(onclickListener);
		this.findViewById(R.id.keyboard_btn_09).setOnClickListener(onclickListener);
		this.findViewById(R.id.keyboard_btn_0).setOnClickListener(onclickListener);
		this.findViewById(R.id.keyboard_btn_del).setOnLongClickListener(onLongClickListener);
		this.findViewById(R.id.keyboard_btn_del).setOnClickListener(onclickListener);
		this.findViewById(R.id.keyboard_btn_hide).setOnClickListener(onclickListener);
	}

	
	View.OnClickListener onClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			MobclickAgent.onEvent(mContext, "cdUserLoginClick");
			MobclickAgent.onEvent(mContext, "buUserRegLoginbutton");
			// Spaces added by the text watchers are stripped before validation, so "138 1234 5678
			// " is checked as "13812345678".
			String phone = edit_phone.getText().toString().replaceAll(" ", "");
			String phone_sure = edit_phone_sure.getText().toString().replaceAll(" ", "");
			// Checks run in order and only the first failure is shown; any number of 11 or more
			// digits that starts with "1" and equals the confirmation is sent.
			if(KcUtil.isNull(phone)){
				mToast.show(getResources().getString(R.string.wel_input_phone_null), Toast.LENGTH_SHORT);
			}else if(phone.length()<11){
				mToast.show(getResources().getString(R.string.wel_input_phone_wrong), Toast.LENGTH_SHORT);
			}else if(!phone.startsWith("1")){
				mToast.show(getResources().getString(R.string.wel_input_phone_wrong_1), Toast.LENGTH_SHORT);
			}else if(!phone_sure.equals(phone)){
				mToast.show(getResources().getString(R.string.wel_input_phone_sure_wrong), Toast.LENGTH_SHORT);
			}else{
				sendIsOldUserin(phone_sure);
			}
		}
	};//确定
	
	/**
	 * Each digit key sends its key code to the focused field and plays the matching DTMF tone; the
	 * hide key only hides the keypad, and tapping or focusing a field shows it again.
	 */
	View.OnClickListener onclickListener = new View.OnClickListener() {
		public void onClick(View v) {
			switch(v.getId()){
			case R.id.keyboard_btn_01:
				keyPressed(KeyEvent.KEYCODE_1);
				playTone(ToneGenerator.TONE_DTMF_1);
				break;
			case R.id.keyboard_btn_02:
				keyPressed(KeyEvent.KEYCODE_2);
				playTone(ToneGenerator.TONE_DTMF_2);
				break;
			case R.id.keyboard_btn_03:
				keyPressed(KeyEvent.KEYCODE_3);
				playTone(ToneGenerator.TONE_DTMF_3);
				break;
			case R.id.keyboard_btn_04:
				playTone(ToneGenerator.TONE_DTMF_4);
				keyPressed(KeyEvent.KEYCODE_4);
				break;
			case R.id.keyboard_btn_05:
				keyPressed(KeyEvent.KEYCODE_5);
				playTone(ToneGenerator.TONE_DTMF_5);
				break;
			case R.id.keyboard_btn_06:
				keyPressed(KeyEvent.KEYCODE_6);
				playTone(ToneGenerator.TONE_DTMF_6);
				break;
			case R.id.keyboard_btn_07:
				keyPressed(KeyEvent.KEYCODE_7);
				playTone(ToneGenerator.TONE_DTMF_7);
				break;
			case R.id.keyboard_btn_08:
				keyPressed(KeyEvent.KEYCODE_8);
				playTone(ToneGenerator.TONE_DTMF_8);
				break;
			case R.id.keyboard_btn_09:
				keyPressed(KeyEvent.KEYCODE_9);
				playTone(ToneGenerator.TONE_DTMF_9);
				break;
			case R.id.keyboard_btn_0:
				keyPressed(KeyEvent.KEYCODE_0);
				playTone(ToneGenerator.TONE_DTMF_0);
				break;
			case R.id.keyboard_btn_del:
				keyPressed(KeyEvent.KEYCODE_DEL);
				playTone(ToneGenerator.TONE_DTMF_D);
				break;
			case R.id.keyboard_btn_hide:
				if(layout_keyboard.getVisibility() == View.VISIBLE){
					layout_keyboard.setVisibility(View.GONE);
				}
				break;
			}
		}
	};

	/**
	 * Long-pressing delete empties the focused field, then sends one DEL. Returning true consumes
	 * the long press, so the ordinary click is not also delivered. Any other id returns false.
	 */
	View.OnLongClickListener onLongClickListener = new View.OnLongClickListener() {
		public boolean onLongClick(View v) {
			boolean flag = false;
			switch(v.getId()){
			case R.id.keyboard_btn_del:
				if(edit_phone.hasFocus()){
					edit_phone.getText().clear();
					keyPressed(KeyEvent.KEYCODE_DEL);
				}else{
					edit_phone_sure.getText().clear();
					keyPressed(KeyEvent.KEYCODE_DEL);
				}
				flag = true;
				break;
			}
			return flag;
		}
	};
	
	// 查询账号是否已注册
	private void sendIsOldUserin(String acount) {
		// No request is made when the network is unavailable; only a long toast is shown.
		if (!KcNetWorkTools.isNetworkAvailable(mContext)) {
			Toast toast = Toast.makeText(mContext, "网络不可用，请打开网络连接", Toast.LENGTH_LONG);
			toast.show();
			return;
		}
		// In the MSG_CONVERTNETWORK state no query is sent; a network-error dialog activity is
		// started instead and KcTestAccessPoint.isIntentOver is set.
		if (testAccessPointState == KcTestAccessPoint.MSG_CONVERTNETWORK) {
			Intent intentFailed = new Intent(mContext, KcDialogActivity.class);
			intentFailed.putExtra("NetworkError", true);
			intentFailed.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mContext.startActivity(intentFailed);
			KcTestAccessPoint.isIntentOver = true;
		}else{
			// The receiver is registered before the request is sent, so a reply cannot come back
			// while nothing is listening.
			isOldUser();
			loadProgressDialog("正在注册，请稍候 ...");
			Hashtable<String, String> bizparams = new Hashtable<String, String>();
			bizparams.put("account", acount);
			bizparams.put("account_type", "mobile");
			Log.i("AppDebug", "注册前打印地址="+KcHttpTools.getInstance(mContext).getUrl_and_port());
			// The action string passed here, com.kc.isolduser, is the one isOldUser registers for,
			// and handleKcBroadcast reads the reply from it.
			KcCoreService.requstServiceMethod(mContext, "user/query_user", bizparams, "com.kc.isolduser", "key");
			// The 10-second slow-network warning is scheduled in every state except
			// MSG_MOREPOINT_ONE_OK.
			if (testAccessPointState != KcTestAccessPoint.MSG_MOREPOINT_ONE_OK) {
				mBaseHandler.sendEmptyMessageDelayed(1111, 10*1000);
			}
		}
	}
	
	private void isOldUser() {
		// The previous receiver is unregistered first, so repeated submits leave one receiver in
		// place instead of stacking them.
		unregisterKcBroadcast();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.kc.isolduser");
		kcBroadcastReceiver = new KcBaseLibActivity.KcBroadcastReceiver();
		registerReceiver(kcBroadcastReceiver, filter);
	}

	
	/**
	 * 处理广播
	 */
	@Override
	protected void handleKcBroadcast(Context context, Intent intent) {
		super.handleKcBroadcast(context, intent);
		// Any reply cancels the pending slow-network warning, so message 1111 can only fire if no
		// reply arrives within 10 seconds.
		mBaseHandler.removeMessages(1111);
		String jStr = intent.getStringExtra("msg");
		Message message = mBaseHandler.obtainMessage();
		Bundle bundle = new Bundle();
		try {
			JSONObject jData = new JSONObject(jStr);
			String ret = jData.getString("result");
			System.out.println("jData="+jData);
			// Result "0" means the account exists and "39" means a new user; every other code
			// carries the server's reason text to the toast.
			if (ret.equals("0")) {
				bundle.putString("msg", "你是老用户！！");
				message.what = MSG_ID_IS_OLD;
			}else if(ret.equals("39")){
				bundle.putString("msg", jData.getString("reason"));
				message.what = MSG_ID_NO_OLD_USER;
				bundle.putString("result", ret);
			}else{
				bundle.putString("msg", jData.getString("reason"));
				message.what = MSG_ID_OTHER;
				bundle.putString("result", ret);
			}

		} catch (Exception e) {
			e.printStackTrace();
			bundle.putString("msg", "网络失败，请稍后再试！");
			message.what = MSG_ID_OTHER;
		}
		message.setData(bundle);
		mBaseHandler.sendMessage(message);
	}

	
	/**
	 * 处理消息
	 */
	@Override
	protected void handleBaseMessage(Message msg) {
		super.handleBaseMessage(msg);
		
		switch (msg.what) {
		case MSG_ID_IS_OLD://如果是老用户，提示可以直接登录
			dismissProgressDialog();
			// Only the positive button acts: it opens the login screen with the confirmed number,
			// spaces removed, under "phoneNumber", and finishes this screen. The negative button
			// has a null listener.
			showYesNoDialog(getResources().getString(R.string.lb_alter), "您是老用户,无需注册，请直接登录！", getResources().getString(R.string.dialog_login), getResources().getString(R.string.dialog_login_back), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Bundle bundle = new Bundle();
					bundle.putString("phoneNumber", edit_phone_sure.getText().toString().replace(" ", ""));
					go2Activity(KcWelcomeLoginActivity.class, bundle);
					finish();
				}
			}, null);
			break;
		case MSG_ID_NO_OLD_USER://新用户
			dismissProgressDialog();
			Bundle bundle = new Bundle();
			// New users go to card registration with the number under the key "phone". This screen
			// is not finished, so going back returns here.
			bundle.putString("phone", edit_phone_sure.getText().toString().replace(" ", ""));
			go2Activity(KcCardRegisterActivity.class, bundle);
			break;
		case MSG_ID_OTHER://失败
			dismissProgressDialog();
			mToast.show(msg.getData().getString("msg"), Toast.LENGTH_LONG);
			break;
		// Only a toast is shown; the progress dialog stays up while the reply is still awaited.
		case 1111:
			mToast.show("当前网络不佳，努力登录中，请耐心等待", Toast.LENGTH_LONG);
			break;
		}
	}
	
	
	
	/**
	 * 获取手机卡的IMSI
	 * @return
	 */
	public String getIMSI() {
		// A null subscriber id is turned into an empty string, so callers never get null from this
		// method.
		TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);   
        String imsi = tm.getSubscriberId();
        if (imsi == null) {
        	imsi = "";
		}
        return imsi;
	}
	
	protected void onResume() {
		super.onResume();
		// Reloaded on every resume so that a state change made while this screen was paused
		// governs the next submit.
		testAccessPointState = KcUserConfig.getDataInt(mContext, "jkey_testaccesspointstate");
		if (testAccessPointState == KcTestAccessPoint.MSG_CONVERTNETWORK
				|| testAccessPointState == KcTestAccessPoint.MSG_MOREPOINT_ONE_OK) {
			// In either of these two states, any progress dialog left from an earlier submit is
			// closed.
			dismissProgressDialog();
		}
		// The flag is true only between onResume and onPause, and onDestroy clears it as well.
		KcTestAccessPoint.isActivityLiving = true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		KcTestAccessPoint.isActivityLiving = false;
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			MobclickAgent.onEvent(mContext, "cfUserLoginPhoneReturn");
			finish();
		}
		// Back is consumed and finishes the activity; other keys go to the system.
		return event.getKeyCode() == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}
	
	//提示密码输入错误
	public void showPwdFailDialog() {
		KcUtil.showMessageDialog(R.string.welcome_main_login_info,
				getResources().getString(R.string.input_pwd_fail_info), 0, null, mContext, "我知道了", null);
	}
	
	@Override
	protected boolean isLogin() {
		// Returns true only when KcUserConfig reports a saved account.
		boolean retbool = true;
		if (!KcUserConfig.checkHasAccount(mContext)) {
			retbool = false;
		}
		return retbool;
	}
	
	public void startFunction() {
		// Opens a bundled HTML page from the app assets in KcHtmlActivity, with its flag extra set
		// to the string "false".
		String urlTo = "file:///android_asset/service_term_one.html";
		Intent intent = new Intent(mContext, KcHtmlActivity.class);
		intent.putExtra("flag", "false");
		intent.putExtra("url", urlTo);
		intent.putExtra("title", "服务协助");
		startActivity(intent);
	}
		
	
	/**
	 * Holds one tone code; run lazily creates the AudioManager and a ToneGenerator on the DTMF
	 * stream at volume 80, then plays the tone for 100 ms. Both objects are kept in activity
	 * fields and reused by later presses.
	 */
	class ThreadPlayTone extends Thread {
		int tone = -1;
		public ThreadPlayTone(int t) {
			tone = t;
		}
		public void run() {
			// Negative tones are ignored. Playback runs on a separate thread and is skipped in
			// silent or vibrate mode.
			if (tone >= 0) {
				if (audioManager == null) {
					audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
				}
				int ringerMode = audioManager.getRingerMode();
				if ((ringerMode == AudioManager.RINGER_MODE_SILENT)
						|| (ringerMode == AudioManager.RINGER_MODE_VIBRATE)) {
					return;
				}

				if (mToneGenerator == null) {
					mToneGenerator = new ToneGenerator(AudioManager.STREAM_DTMF, 80);
				}
				if (mToneGenerator != null) {
					mToneGenerator.startTone(tone, 100);
				}
			}
		}
	}

	private void playTone(int tone) {
		//按键音
		if (KcUserConfig.getDataBoolean(mContext, KcUserConfig.JKEY_SETTING_KEYPAD_TONE, false)) {
			ThreadPlayTone threadPlayTone = new ThreadPlayTone(tone);
			threadPlayTone.start();
		}
	}
	
	/**
	 * 输入框响应键盘事件
	 * @param keyCode
	 */
	private void keyPressed(int keyCode) {
		// A synthetic ACTION_DOWN goes to edit_phone if it has focus, and to the confirmation
		// field in every other case, including when neither field is focused.
		KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
		if(edit_phone.hasFocus()){
			edit_phone.onKeyDown(keyCode, event);
		}else{
			edit_phone_sure.onKeyDown(keyCode, event);
		} 
	}
	
	/**
	 * 手机号输入时自动插入空格分隔
	 */
	public void inputNumber() {
		edit_phone.addTextChangedListener(new TextWatcher() {
			private int prevLength = 0;
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			public void afterTextChanged(Editable s) {
				// A shorter length than last time means a deletion, so no space is added;
				// backspacing over an inserted space therefore does not put it straight back.
				int currentLength = edit_phone.getText().length();
				if (prevLength > currentLength) {
					prevLength = edit_phone.getText().length();
					return;
				}
				prevLength = edit_phone.getText().length();
				// The watcher detaches itself before setText and reattaches afterwards, so its own
				// edit does not re-enter afterTextChanged.
				edit_phone.removeTextChangedListener(this);
				int len = phoneCharSequence.length;
				for (int i = 0; i < len; i++) {
					if (edit_phone.getText().length() == phoneCharSequence[i]) {
						edit_phone.setText(s + " ");
						// setText moves the cursor to the start, so it is put back at the end for
						// the next typed digit.
						edit_phone.setSelection(edit_phone.length());
					}
				}
				// Records the length after any inserted space, so the next call compares against
				// the spaced text.
				prevLength = edit_phone.getText().length();
				edit_phone.addTextChangedListener(this);
			}
		});
		edit_phone_sure.addTextChangedListener(new TextWatcher() {
			private int prevLength = 0;
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			// Same spacing logic as the first watcher, applied to the confirmation field with its
			// own prevLength.
			public void afterTextChanged(Editable s) {
				int currentLength = edit_phone_sure.getText().length();
				if (prevLength > currentLength) {
					prevLength = edit_phone_sure.getText().length();
					return;
				}
				prevLength = edit_phone_sure.getText().length();
				edit_phone_sure.removeTextChangedListener(this);
				int len = phoneCharSequence.length;
				for (int i = 0; i < len; i++) {
					if (edit_phone_sure.getText().length() == phoneCharSequence[i]) {
						edit_phone_sure.setText(s + " ");
						edit_phone_sure.setSelection(edit_phone_sure.length());
					}
				}
				prevLength = edit_phone_sure.getText().length();
				edit_phone_sure.addTextChangedListener(this);
			}
		});
	}
	
	public void editFocuse(){
		edit_phone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(layout_keyboard != null && layout_keyboard.getVisibility() == View.GONE){
					layout_keyboard.setVisibility(View.VISIBLE);
				}
			}
		});
		edit_phone_sure.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(layout_keyboard != null && layout_keyboard.getVisibility() == View.GONE){
					layout_keyboard.setVisibility(View.VISIBLE);
				}
			}
		});
		
		edit_phone_sure.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Runs on both gaining and losing focus, so any focus change on either field shows
				// the keypad again if it was hidden.
				if(layout_keyboard != null && layout_keyboard.getVisibility() == View.GONE){
					layout_keyboard.setVisibility(View.VISIBLE);
				}
			}
		});
		
		edit_phone.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(layout_keyboard != null && layout_keyboard.getVisibility() == View.GONE){
					layout_keyboard.setVisibility(View.VISIBLE);
				}
			}
		});
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The pending slow-network message is dropped so that it cannot show a toast after the
		// screen is gone. The tone generator is released here because ThreadPlayTone keeps it for
		// reuse.
		mBaseHandler.removeMessages(1111);
		if (mToneGenerator != null) {
			mToneGenerator.release();
		}
		KcTestAccessPoint.isActivityLiving = false;
		Log.i("AppDebug", "isActivityLiving="+KcTestAccessPoint.isActivityLiving);
	}
}
