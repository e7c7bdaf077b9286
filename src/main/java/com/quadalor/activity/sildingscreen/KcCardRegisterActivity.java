/*
 * Registers a phone user either with a card key typed on an on-screen keypad or without one, then
 * logs the new account in. The register button checks the space-formatted card key and sends
 * account/nobind_paycard_reg. The free-register link sends account/nobind_reg. Before each send,
 * the single broadcast receiver is switched to the matching reply action. handleKcBroadcast turns
 * the JSON reply into a handler message; handleBaseMessage then stores uid, phone and hashed
 * password in KcUserConfig, calls login and moves on to MainActivity, while a delayed message 1111
 * shows a slow-network toast unless a reply removes it first.
 */
package com.quadalor.activity.sildingscreen;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvovia.xycall.R;
import com.quadalor.KcApplication;
import com.quadalor.KcTestAccessPoint;
import com.quadalor.activity.base.KcBaseActivity;
import com.quadalor.activity.base.KcBaseLibActivity;
import com.quadalor.activity.frame.MainActivity;
import com.quadalor.activity.ui.KcDialogActivity;
import com.quadalor.base.KcNetWorkTools;
import com.quadalor.base.KcUserConfig;
import com.quadalor.json.me.JSONObject;
import com.quadalor.msg.KcLoginPacket;
import com.quadalor.service.KcCoreService;
import com.quadalor.util.KcMd5;
import com.quadalor.util.KcRc4;
import com.quadalor.util.KcUtil;

import java.util.Hashtable;

/**
 * 终端注册
 */
public class KcCardRegisterActivity extends KcBaseActivity {

	/**
	 * 每隔4位输入加空格
	 */
	
	public int[] phoneCharSequence = new int[] {4,9,14,19,24};
	 
	/**
	 * 终端注册
	 */
	private EditText mEditText_cardpwd;
	private Button mRegister;
	private TextView mFreeRegister;
	private AudioManager audioManager;
	private ToneGenerator mToneGenerator;
	private LinearLayout layout_keyboard;//数字键盘
	/**
	 * Set only from the "phone" extra in onCreate and sent unchanged in both register requests and
	 * the stored config.
	 */
	private String mPhoneNumber = null;
	private String mCardPwd = null;
	private TextView  tv_phone;
	/**
	 * Handler ids for the four reply outcomes; the slow-network timer uses the literal 1111
	 * instead, which none of these equals.
	 */
	private final int MSG_ID_CARDPWD_REGISTERSUCC = 4;
	private final int MSG_ID_CARDPWD_ERROR = 5;
	private final int MSG_ID_PHONE_REGISTERSUCC = 8;
	private final int MSG_ID_PHONE_ERROR= 9;
	/**
	 * Refreshed from config in every onResume; login reads it to choose between opening the
	 * network-error dialog, logging in with a timer, or logging in without one.
	 */
	private int testAccessPointState = 0;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.kc_card_register);

		initTitleNavBar();
		showLeftNavaBtn(R.drawable.title_back_jt);
		mTitleTextView.setText(getString(R.string.regiter_top_title));
		init(); 
		
		KcApplication.getInstance().addActivity(this);		
		
		Intent intent = this.getIntent();
		if (intent.hasExtra("phone")) {
			mPhoneNumber = intent.getStringExtra("phone");
			tv_phone.setText("手机号码：" + mPhoneNumber);
		}
		

		// Runs after init so that mEditText_cardpwd is already bound.
		hideDigitsIM(this,mEditText_cardpwd);
	}

	private void init() {
		/**
		 * 终端注册
		 */
		tv_phone=(TextView)findViewById(R.id.tv_phone); 
		mEditText_cardpwd = (EditText) findViewById(R.id.card_pwd);
		mRegister = (Button) findViewById(R.id.card_register_btn);
		mRegister.setVisibility(View.VISIBLE);
		mRegister.setOnClickListener(onClickListener);
		layout_keyboard = (LinearLayout) findViewById(R.id.layout_keyboard);
		// Both helpers attach listeners to mEditText_cardpwd and layout_keyboard, so they must run
		// after the findViewById calls above.
		inputNumber();
		editFocuse();
		
		findViewById(R.id.keyboard_btn_01).setOnClickListener(onclickListener);
		findViewById(R.id.keyboard_btn_02).setOnClickListener(onclickListener);
		findViewById(R.id.keyboard_btn_03).setOnClickListener(onclickListener);
		findViewById(R.id.keyboard_btn_04).setOnClickListener(onclickListener);
		findViewById(R.id.keyboard_btn_05).setOnClickListener(onclickListener);
		findViewById(R.id.keyboard_btn_06).setOnClickListener(onclickListener);
		findViewById(R.id.keyboard_btn_07).setOnClickListener(onclickListener);
		findViewById(R.id.keyboard_btn_08).setOnClickListener(onclickListener);
		findViewById(R.id.keyboard_btn_09).setOnClickListener(onclickListener);
		findViewById(R.id.keyboard_btn_0).setOnClickListener(onclickListener);
		// The delete key has both a long-click handler (clear all) and a click handler (one
		// backspace).
		findViewById(R.id.keyboard_btn_del).setOnLongClickListener(onLongClickListener);
		findViewById(R.id.keyboard_btn_del).setOnClickListener(onclickListener);
		findViewById(R.id.keyboard_btn_hide).setOnClickListener(onclickListener);
		
		mFreeRegister=(TextView)findViewById(R.id.free_register);
		mFreeRegister.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				phoneRegiter();
				
			}
			
		});


	}
	@Override
	protected void HandleLeftNavBtn() {
		super.HandleLeftNavBtn();
	}
	public void regiterOnclick() {
		// Spaces inserted by the auto-format watcher are stripped, so "1234 5678 9012" becomes 12
		// characters and passes the length check.
		mCardPwd = mEditText_cardpwd.getText().toString().replace(" ", "");

		if (KcUtil.isNull(mCardPwd)) {
			mToast.show(getResources().getString(R.string.regiter_input_card_null), Toast.LENGTH_SHORT);
			return;
		}else if (mCardPwd.length() < 12) {
			mToast.show(getResources().getString(R.string.regiter_input_card_wrong), Toast.LENGTH_SHORT);
			return;
		}
		// Reached only with a non-empty key of at least 12 characters.
		Cardregiter();

	}
	
	

	public void Cardregiter() {
		// Reads the field again, so calling Cardregiter directly still sends the current key
		// without spaces.
		mCardPwd = mEditText_cardpwd.getText().toString().replace(" ", "");
		// Closes any earlier progress dialog before a new one is shown; a non-cancelable one stays
		// until a reply message dismisses it.
		dismissProgressDialog();
		if (!KcNetWorkTools.isNetworkAvailable(mContext)) {
			Toast toast = Toast.makeText(mContext, "网络不可用，请打开网络连接", Toast.LENGTH_LONG);
			toast.show();
		} else {
			loadProgressDialog("注册领取中，请稍候 ...");
			mProgressDialog.setCancelable(false);
			// The receiver is registered before the request is sent, so an early reply on
			// com.kc.logic.register is not missed.
			registerBroadcast();
			String deciceid = KcCoreService.getMacAddress(mContext);
			Hashtable<String, String> bizparams = new Hashtable<String, String>();
			bizparams.put("phone", mPhoneNumber);
			bizparams.put("cardkey", mCardPwd);
			bizparams.put("device_id", deciceid);
			bizparams.put("ptype", Build.MODEL);
			bizparams.put("type", "8");
			bizparams.put("imei", getImeiInfo());
			// The reply arrives as a broadcast with this action name, which handleKcBroadcast uses
			// to tell the card flow from the free flow.
			KcCoreService.requstServiceMethod(mContext, "account/nobind_paycard_reg", bizparams, "com.kc.logic.register", "key");
			}
	}
	public void phoneRegiter(){
		dismissProgressDialog();
		loadProgressDialog("注册领取中，请稍候 ...");
		mProgressDialog.setCancelable(false);
		// Unlike Cardregiter, this path does not check the network first; the 10-second 1111 timer
		// below covers a slow reply instead.
		phoneBroadcast();
		String deciceid= KcCoreService.getMacAddress(mContext);
		Hashtable<String, String> bizparams = new Hashtable<String, String>();
		bizparams.put("phone", mPhoneNumber);
		bizparams.put("device_id", deciceid);
		bizparams.put("ptype", Build.MODEL);
		bizparams.put("type", "8");
		bizparams.put("imei", getImeiInfo());
		KcCoreService.requstServiceMethod(mContext, "account/nobind_reg", bizparams, "com.kc.logic.register_free", "key");
		// Removed by the first broadcast reply or by onDestroy; otherwise it shows the
		// slow-network toast after 10 seconds.
		mBaseHandler.sendEmptyMessageDelayed(1111 ,10000);
	}
	private String getImeiInfo() {
		TelephonyManager mTm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		String imei = null;
		try {
			imei = mTm.getDeviceId();
		} catch (SecurityException e) {
			e.printStackTrace();
		}
		// Returns "" when the permission is missing or no id is available, so the "imei" parameter
		// is always a non-null string.
		return imei == null ? "" : imei;
	}
	private void registerBroadcast() {
		// Only one KcBroadcastReceiver is registered at a time; each register helper drops the
		// previous one before adding a new filter.
		unregisterKcBroadcast();
		IntentFilter filter = new IntentFilter();
		//可以同时注册多个Action
		filter.addAction("com.kc.logic.register");
		registerKcReceiver(filter);		
	}
	private void registerKcReceiver(IntentFilter filter) {
		kcBroadcastReceiver = new KcBaseLibActivity.KcBroadcastReceiver();
		// On Android 13 and later the receiver is registered as not exported, so it only gets
		// broadcasts sent within this app.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(kcBroadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(kcBroadcastReceiver, filter);
		}
	}
	private void phoneBroadcast() {
		// Replaces the card-register receiver, so after this call only com.kc.logic.register_free
		// replies reach handleKcBroadcast.
		unregisterKcBroadcast();
		IntentFilter filter = new IntentFilter();
		//可以同时注册多个Action
		filter.addAction("com.kc.logic.register_free");
		registerKcReceiver(filter);
		
	}
	/*
	 * 解析注册回应，并把结果转交给 handler
	 */
	protected void handleKcBroadcast( Context context, Intent intent)  {
		super.handleKcBroadcast(context, intent);
		// Any reply cancels the pending slow-network toast, even before the payload is checked.
		mBaseHandler.removeMessages(1111);
		String jstr = intent.getStringExtra("msg");
		Message message = mBaseHandler.obtainMessage();
		Bundle bundle = new Bundle();
		// A missing or empty "msg" extra sends no message, so the progress dialog opened by the
		// request stays up.
		if(jstr!=null&&jstr.length()>0){
			try {
				JSONObject jData =  new JSONObject(jstr);
				String retStr = jData.getString("result");
				// The action name picks the message family, and result "0" means success; the
				// receiver registered last decides which action can arrive.
				if(intent.getAction().equals("com.kc.logic.register")){
					if ("0".equals(retStr)) {
						message.what = MSG_ID_CARDPWD_REGISTERSUCC;
						bundle.putString("msg", jData.getString("reason"));
						bundle.putString("uid", jData.getString("uid"));
						bundle.putString("password", jData.getString("password"));
						message.setData(bundle);
						mBaseHandler.sendMessage(message);
					} else {
						message.what = MSG_ID_CARDPWD_ERROR;
						bundle.putString("msg", jData.getString("reason"));
						message.setData(bundle);
						mBaseHandler.sendMessage(message);
					}
				}else if(intent.getAction().equals("com.kc.logic.register_free")){
					if ("0".equals(retStr)) {
						message.what = MSG_ID_PHONE_REGISTERSUCC;
						bundle.putString("msg", jData.getString("reason"));
						message.setData(bundle);
						// uid and password are needed by handleBaseMessage to store credentials
						// and log in.
						bundle.putString("uid", jData.getString("uid"));
						bundle.putString("password", jData.getString("password"));
						mBaseHandler.sendMessage(message);
					} else {
						message.what = MSG_ID_PHONE_ERROR;
						bundle.putString("msg", jData.getString("reason"));
						message.setData(bundle);
						mBaseHandler.sendMessage(message);
					}
					
				}
			} catch (Exception e) {
				// Any parse failure or missing key, in either flow, is reported as
				// MSG_ID_CARDPWD_ERROR with a fixed text.
				message.what = MSG_ID_CARDPWD_ERROR;
				bundle.putString("msg", "服务器异常,您可以先去体验!");
				message.setData(bundle);
				mBaseHandler.sendMessage(message);
				e.printStackTrace();
			}
		}
	}
	// 对按钮添加点击事件
		private View.OnClickListener onClickListener = new View.OnClickListener() {
			public void onClick(View v) {
				switch (v.getId()) {
				// Only the register button uses this listener; the keypad digits go to
				// onclickListener.
				case R.id.card_register_btn: {
					// 终端注册按钮
					regiterOnclick();
				}
					break;
				}
			}
		};
		@Override
		protected void handleBaseMessage(Message msg) {
			super.handleBaseMessage(msg);
			switch (msg.what) {
				case MSG_ID_CARDPWD_REGISTERSUCC: {
					dismissProgressDialog();
			     	// Credentials are written to config before login, which then reads the phone
			     	// number back from config.
			     	KcUserConfig.setData(mContext, "CardLogin", true);
					KcUserConfig.setData(mContext, "PREFS_ID_OF_KC", msg.getData().getString("uid"));
					KcUserConfig.setData(mContext, "PREFS_PHONE_NUMBER", mPhoneNumber);
					// The password arrives RC4-encrypted. The plain text is passed to login, which
					// MD5-hashes it for "passwd", so the stored hash equals the value sent.
					String password = KcRc4.decry_RC4(msg.getData().getString("password"),"RC4_KEY_PLACEHOLDER");
					KcUserConfig.setData(mContext, "PREFS_PASSWORD_OF_KC",KcMd5.md5(password));
					
					login(KcUserConfig.getDataString(mContext, "PREFS_PHONE_NUMBER"),password);
					KcUtil.loadUserInfoForUid(mContext);
					// The confirm button runs MainClickListener, which exits and opens
					// MainActivity; until then this activity stays on screen.
					KcUtil.showMessageDialog(R.string.dialog_login_info_title, getResources().getString(R.string.dialog_login_info_message), 0, new MainClickListener(), mContext, "确认",
							null,false);
				}
					break;

				case MSG_ID_CARDPWD_ERROR: {
					dismissProgressDialog();
					
					mToast.show(msg.getData().getString("msg"), Toast.LENGTH_LONG);

				}
					break;
				case MSG_ID_PHONE_REGISTERSUCC:{	
					dismissProgressDialog();
					mToast.show("欢迎使用心意电话！", Toast.LENGTH_LONG);
					// Exit is called before the credentials are stored and MainActivity is started
					// from mContext.
					KcApplication.getInstance().exit();
					KcUserConfig.setData(mContext, "CardLogin", true);
					Intent intent = new Intent(mContext,MainActivity.class);
					
					/**
					 * 将账号密码保存至config
					 */
					KcUserConfig.setData(mContext, "PREFS_ID_OF_KC", msg.getData().getString("uid"));
					KcUserConfig.setData(mContext, "PREFS_PHONE_NUMBER", mPhoneNumber);
					String password = KcRc4.decry_RC4(msg.getData().getString("password"),"RC4_KEY_PLACEHOLDER");
					KcUserConfig.setData(mContext, "PREFS_PASSWORD_OF_KC", KcMd5.md5(password));
					login(KcUserConfig.getDataString(mContext, "PREFS_PHONE_NUMBER"),password);
					mContext.startActivity(intent);
					KcUtil.loadUserInfoForUid(mContext);
				
				}
					break;
				case MSG_ID_PHONE_ERROR:{
					dismissProgressDialog();
					mToast.show(msg.getData().getString("msg"), Toast.LENGTH_LONG);
					
				}
					break;
				// Shown 10 seconds after a free-register or login request if no reply has removed
				// the message.
				case 1111:{
					mToast.show("当前网络不佳，努力登录中，请耐心等待", Toast.LENGTH_LONG);
				}break;
				
				
			}
		}
		
	
	/**
	 * Opens MainActivity and closes this screen.
	 */
	public void goKc2011(){
		Intent intent = new Intent(mContext,MainActivity.class);		
		startActivity(intent);
		finish();
	}
	/**
	 * Strips a country prefix: "+8612345" and "8612345" both become "12345"; a null line number
	 * gives "".
	 */
	public String getPhoneNumber() {
		String phonenumber;
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		phonenumber = tm.getLine1Number();
		if (phonenumber == null) {
			phonenumber = "";
		}else if(phonenumber.startsWith("+86")){
			phonenumber =phonenumber.substring(3);
		}else if(phonenumber.startsWith("86")){
			phonenumber = phonenumber.substring(2);
		}
		return phonenumber;
	}
	@Override
	protected void onResume() {
		super.onResume();
		testAccessPointState = KcUserConfig.getDataInt(mContext, "jkey_testaccesspointstate");
		// In these two test states, any progress dialog left over from an earlier request is
		// closed when the screen returns.
		if (testAccessPointState == KcTestAccessPoint.MSG_CONVERTNETWORK || testAccessPointState == KcTestAccessPoint.MSG_MOREPOINT_ONE_OK) {
			dismissProgressDialog();
		}
		
	}
	@Override
	protected void onPause() {
		super.onPause();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Prevents the delayed slow-network toast from firing after the activity is gone.
		mBaseHandler.removeMessages(1111);
		// The generator exists only if a tone has been played at least once.
		if (mToneGenerator != null) {
			mToneGenerator.release();
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			// When a progress dialog object exists, back dismisses it and then still falls through
			// to the default handling below.
			if (mProgressDialog != null) {
				dismissProgressDialog();
			} else {
				return super.onKeyDown(keyCode, event);
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Plays a short keypad tone off the UI thread, creating the AudioManager and ToneGenerator on
	 * first use.
	 */
	class ThreadPlayTone extends Thread {
		int tone = -1;
		public ThreadPlayTone(int t) {
			tone = t ;
		}
		@Override
		public void run() {
			// A negative tone, the field default, plays nothing.
			if(tone>=0){
				if (audioManager == null) {
					audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
				}
				int ringerMode = audioManager.getRingerMode();
				// No sound in silent or vibrate mode.
				if(ringerMode!=AudioManager.RINGER_MODE_SILENT&&ringerMode!=AudioManager.RINGER_MODE_VIBRATE){
					if (mToneGenerator == null) {
						// DTMF stream at volume 80; each tone lasts 100 ms and the generator is
						// released in onDestroy.
						mToneGenerator = new ToneGenerator(AudioManager.STREAM_DTMF, 80);
					}
					if (mToneGenerator != null) {
						mToneGenerator.startTone(tone,100);
					}
				}
			}
		}
	}
	private void playTone(int tone) {
		// Tones play only when the keypad-tone setting is on; it defaults to off.
		if (KcUserConfig.getDataBoolean(mContext,KcUserConfig.JKEY_SETTING_KEYPAD_TONE, false)) {
			new ThreadPlayTone(tone).start();
		}
	}
	
	private void keyPressed(int keyCode) {
		// Feeds a synthetic key-down to the EditText, so digits go through its normal key handling
		// and trigger the spacing watcher; nothing happens without focus.
		KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
		if (mEditText_cardpwd.hasFocus()) {
			mEditText_cardpwd.onKeyDown(keyCode, event);
		}
	}
	
	private View.OnClickListener onclickListener = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.keyboard_btn_01: { // 按下1
				keyPressed(KeyEvent.KEYCODE_1);
				playTone(ToneGenerator.TONE_DTMF_1);
			}
				break;
			case R.id.keyboard_btn_02: { // 按下2
				keyPressed(KeyEvent.KEYCODE_2);
				playTone(ToneGenerator.TONE_DTMF_2);
			}
				break;
			case R.id.keyboard_btn_03: { // 按下3
				keyPressed(KeyEvent.KEYCODE_3);
				playTone(ToneGenerator.TONE_DTMF_3);
			}
				break;
			case R.id.keyboard_btn_04: { // 按下4
				playTone(ToneGenerator.TONE_DTMF_4);
				keyPressed(KeyEvent.KEYCODE_4);
				
			}
				break;
			case R.id.keyboard_btn_05: { // 按下5
				keyPressed(KeyEvent.KEYCODE_5);
				playTone(ToneGenerator.TONE_DTMF_5);
			}
				break;
			case R.id.keyboard_btn_06: { // 按下6
				keyPressed(KeyEvent.KEYCODE_6);
				playTone(ToneGenerator.TONE_DTMF_6);
			}
				break;
			case R.id.keyboard_btn_07: { // 按下7
				keyPressed(KeyEvent.KEYCODE_7);
				playTone(ToneGenerator.TONE_DTMF_7);
			}
				break;
			case R.id.keyboard_btn_08: { // 按下8
				keyPressed(KeyEvent.KEYCODE_8);
				playTone(ToneGenerator.TONE_DTMF_8);
			}
				break;
			case R.id.keyboard_btn_09: { // 按下9
				keyPressed(KeyEvent.KEYCODE_9);
				playTone(ToneGenerator.TONE_DTMF_9);
			}
				break;
			case R.id.keyboard_btn_0: { // 按下0
				keyPressed(KeyEvent.KEYCODE_0);
				playTone(ToneGenerator.TONE_DTMF_0);
			}
				break;
			case R.id.keyboard_btn_del://退格
				keyPressed(KeyEvent.KEYCODE_DEL);
				playTone(ToneGenerator.TONE_DTMF_D);
				break;
			// Hides the keypad; a click or focus change on the field shows it again.
			case R.id.keyboard_btn_hide://隐藏
				if(layout_keyboard.getVisibility()==View.VISIBLE){
					layout_keyboard.setVisibility(View.GONE);
				}
				break;
			}
		}
	};
	
	private View.OnLongClickListener onLongClickListener = new View.OnLongClickListener() {
		public boolean onLongClick(View v) {
			boolean ret = false;
			switch (v.getId()) {
				// Clears the whole field, then sends one more delete; returning true consumes the
				// long press, so the click handler does not also fire.
				case R.id.keyboard_btn_del:
					//选中清除
					if (mEditText_cardpwd.hasFocus()) {
						mEditText_cardpwd.getText().clear();
						keyPressed(KeyEvent.KEYCODE_DEL);
					}
					ret = true;
					break;
			}
			return ret;
		}
	};
	
	/**
	 * 输入自动添加空格
	 */
	public void inputNumber(){
		// Inserts a space after each group of four digits using phoneCharSequence {4,9,14,19,24}:
		// typing the 4th digit makes length 4 and a space brings it to 5; the 8th digit makes 9
		// and a space brings it to 10.
		mEditText_cardpwd.addTextChangedListener(new TextWatcher() {
			// Length after the previous change; used to tell deletions from additions.
			private int prevLength = 0;

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Formatting runs only when the text did not shrink, so backspacing over a
				// trailing space does not re-add it.
				if (!(prevLength > mEditText_cardpwd.getText().length())) {
					// The watcher is detached while calling setText, since setText would otherwise
					// re-enter afterTextChanged.
					mEditText_cardpwd.removeTextChangedListener(this);
					for (int i = 0, len = phoneCharSequence.length; i < len; i++) {
						if (mEditText_cardpwd.getText().length() == phoneCharSequence[i]) {
							// Appends the space and moves the cursor to the end so typing
							// continues after it.
							mEditText_cardpwd.setText(s + " ");
							mEditText_cardpwd.setSelection(mEditText_cardpwd.length());
						}
					}
					// Records the new length, including any added space, for the next comparison.
					prevLength = mEditText_cardpwd.getText().length();
					mEditText_cardpwd.addTextChangedListener(this);
				} else {
					prevLength = mEditText_cardpwd.getText().length();
				}
			}
		});
	}
	public void editFocuse(){
		// Both a click and any focus change make a hidden keypad visible again.
		mEditText_cardpwd.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				if(layout_keyboard!=null&&layout_keyboard.getVisibility()==View.GONE){
					layout_keyboard.setVisibility(View.VISIBLE);
				}
				
			}
			
		});
		mEditText_cardpwd.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if(layout_keyboard!=null&&layout_keyboard.getVisibility()==View.GONE){
					layout_keyboard.setVisibility(View.VISIBLE);
				}
			}
		});
	}
	private void login(String acount,String pwd) {
		if (!KcNetWorkTools.isNetworkAvailable(mContext)) {
			Toast toast = Toast.makeText(mContext, "网络不可用，请打开网络连接", Toast.LENGTH_LONG);
			toast.show();
		} else if (testAccessPointState == KcTestAccessPoint.MSG_CONVERTNETWORK) {
			Intent intentFailed = new Intent(mContext,KcDialogActivity.class);
			intentFailed.putExtra("NetworkError", true);
			intentFailed.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mContext.startActivity(intentFailed);
		}else {
			// The login receiver replaces the register receiver before the request goes out.
			loginAccount();
			String netType = KcLoginPacket.getNetTypeString();
			Hashtable<String, String> bizparams = new Hashtable<String, String>();
			// A leading "+86" is dropped, so "+8612345" is sent as "12345".
			bizparams.put("account", acount.indexOf("+86")==0?acount.substring(3,acount.length()):acount);
			// pwd is the decrypted plain password; only its MD5 hash is sent.
			bizparams.put("passwd", KcMd5.md5(pwd)); 
			bizparams.put("netmode", netType);
			bizparams.put("ptype", Build.MODEL);
			KcCoreService.requstServiceMethod(mContext, "account/nobind_login", bizparams, "com.kc.logic.login", "key");
			// The slow-network timer is skipped in the MSG_MOREPOINT_ONE_OK test state.
			if (testAccessPointState != KcTestAccessPoint.MSG_MOREPOINT_ONE_OK) {
				mBaseHandler.sendEmptyMessageDelayed(1111, 10000);
			}
		}
	}
	/**
	 * Registers for com.kc.logic.login, so register replies no longer reach this activity after
	 * login starts.
	 */
	private void loginAccount() {
		unregisterKcBroadcast();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.kc.logic.login");
		registerKcReceiver(filter);

	}

	/**
	 * Confirm handler of the card-success dialog: exits through the application, then starts
	 * MainActivity.
	 */
	private class MainClickListener implements DialogInterface.OnClickListener {
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			KcApplication.getInstance().exit();
	        Intent intent = new Intent(mContext,MainActivity.class);
	        mContext.startActivity(intent);
		}
	}
	

}
