/*
 * Drives the account screens end to end against the in-process CallServer: welcome routing, phone
 * check, card and free registration, login and password recovery. Each test launches a screen,
 * types on its keypad or sets fields directly, clicks, then waits for the next activity, dialog or
 * toast through the AppTestSupport helpers. Each test adds accounts to the shared server under its
 * own phone numbers, so runs don't collide. Results are checked in KcUserConfig preferences and by
 * asking the server whether it accepts the stored password.
 */
package com.quadalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.TextView;

import com.ixvovia.xycall.R;
import com.quadalor.activity.frame.MainActivity;
import com.quadalor.activity.sildingscreen.KcCardRegisterActivity;
import com.quadalor.activity.sildingscreen.KcWelcomeLoginActivity;
import com.quadalor.activity.sildingscreen.KcWelcomeNewMainActivity;
import com.quadalor.activity.sildingscreen.KcWelcomePhoneActivity;
import com.quadalor.activity.ui.KcHtmlActivity;
import com.quadalor.activity.ui.KcUpdatePwdActivity;
import com.quadalor.base.KcUserConfig;
import com.quadalor.service.KcCoreService;
import com.quadalor.util.KcMd5;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Hashtable;

public class AccountJobsTest extends AppTestSupport {
	/**
	 * Indexed by digit value, so DIGIT_KEYS[c - '0'] maps the character '7' to keyboard_btn_07.
	 */
	private static final int[] DIGIT_KEYS = { R.id.keyboard_btn_0, R.id.keyboard_btn_01, R.id.keyboard_btn_02,
			R.id.keyboard_btn_03, R.id.keyboard_btn_04, R.id.keyboard_btn_05, R.id.keyboard_btn_06,
			R.id.keyboard_btn_07, R.id.keyboard_btn_08, R.id.keyboard_btn_09 };

	/** Focuses the field as a tap would, then types the digits on the screen's own keypad. */
	private static String typeOnKeypad(Activity activity, int fieldId, String digits) {
		EditText field = (EditText) activity.findViewById(fieldId);
		// The keypad types into whichever field has focus, so focus must be taken first. Text
		// already in the field stays, and new digits are appended.
		assertTrue(field.requestFocus());
		for (char c : digits.toCharArray()) {
			click(activity, DIGIT_KEYS[c - '0']);
		}
		// Returns the field as the screen formats it, spaces included, not the raw digits typed.
		return field.getText().toString();
	}

	private static String toastAfterClick(Activity activity, int id) {
		click(activity, id);
		// Reads the latest toast straight after the click, so this only suits checks the screen
		// makes synchronously, before any server call.
		return ShadowToast.getTextOfLatestToast().toString();
	}

	/**
	 * Sends the saved account id and password to the account/nobind_login endpoint. A "result" of
	 * "0" in the JSON reply counts as accepted, which proves that what was stored works against
	 * the server.
	 */
	private boolean serverAcceptsStoredPassword() {
		Hashtable<String, String> params = new Hashtable<String, String>();
		params.put("account", KcUserConfig.getDataString(app, "PREFS_ID_OF_KC"));
		params.put("passwd", KcUserConfig.getDataString(app, "PREFS_PASSWORD_OF_KC"));
		return "0".equals(KcCoreService.getJsonString(
				KcCoreService.requstServer(app, "account/nobind_login", params, "key"), "result"));
	}

	private KcCardRegisterActivity cardScreen(String phone) {
		// Gives the telephony shadow a fixed device id before the register screen reads it, so
		// every card screen sees the same device.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("860000000000001");
		return launch(KcCardRegisterActivity.class, new Intent().putExtra("phone", phone));
	}

	@Test
	public void welcomeScreenOpensRegisterLoginAndTerms() throws Exception {
		KcWelcomeNewMainActivity welcome = launch(KcWelcomeNewMainActivity.class, new Intent());
		click(welcome, R.id.welcome_main_register_btn);
		launchNext(KcWelcomePhoneActivity.class);
		click(welcome, R.id.welcome_login_ll);
		launchNext(KcWelcomeLoginActivity.class);
		click(welcome, R.id.service_terms_1);
		Intent terms = shadowOf(app).getNextStartedActivity();
		assertEquals(KcHtmlActivity.class.getName(), terms.getComponent().getClassName());
		assertEquals("file:///android_asset/service_term_one.html", terms.getStringExtra("url"));
		// Opening the asset throws IOException if the terms page the intent points to is not
		// packaged, so this line checks that the file exists.
		app.getAssets().open("service_term_one.html").close();
	}

	@Test
	public void phoneCheckOpensCardRegisterForNewNumberAndLoginForOldOne() throws Exception {
		KcWelcomePhoneActivity phone = launch(KcWelcomePhoneActivity.class, new Intent());
		// The field groups digits as 3, 4 and 4, each group followed by a space: "13800000001"
		// shows as "138 0000 0001 ".
		assertEquals("138 0000 0001 ", typeOnKeypad(phone, R.id.edit_phone, "13800000001"));
		// A long press on delete clears the whole field, where a tap would remove one digit. The
		// assertTrue checks that a long-click listener is set.
		assertTrue(phone.findViewById(R.id.keyboard_btn_del).performLongClick());
		assertEquals("", ((EditText) phone.findViewById(R.id.edit_phone)).getText().toString());
		typeOnKeypad(phone, R.id.edit_phone, "13800000001");
		typeOnKeypad(phone, R.id.edit_phone_sure, "13800000001");
		click(phone, R.id.btn_next);
		assertEquals("13800000001", launchNext(KcCardRegisterActivity.class).getIntent().getStringExtra("phone"));

		// An already known number must make the screen offer login instead of registration.
		server.addAccount("13800000002", "123456", 0);
		phone = launch(KcWelcomePhoneActivity.class, new Intent());
		typeOnKeypad(phone, R.id.edit_phone, "13800000002");
		typeOnKeypad(phone, R.id.edit_phone_sure, "13800000002");
		click(phone, R.id.btn_next);
		// The positive button of the "already registered" dialog leads to login, with the number
		// carried over into the login field.
		awaitDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		KcWelcomeLoginActivity login = launchNext(KcWelcomeLoginActivity.class);
		assertEquals("13800000002", ((EditText) login.findViewById(R.id.welcome_logon)).getText().toString());
	}

	@Test
	public void phoneCheckRefusesBadNumbers() {
		KcWelcomePhoneActivity phone = launch(KcWelcomePhoneActivity.class, new Intent());
		assertEquals(phone.getString(R.string.wel_input_phone_null), toastAfterClick(phone, R.id.btn_next));
		typeOnKeypad(phone, R.id.edit_phone, "1380000");
		// "1380000" has only seven digits, so the format check fails before the confirmation field
		// is compared.
		assertEquals(phone.getString(R.string.wel_input_phone_wrong), toastAfterClick(phone, R.id.btn_next));
		// Appending "0001" turns the field into the eleven-digit "13800000001". The mismatching
		// confirmation then trips the second check.
		typeOnKeypad(phone, R.id.edit_phone, "0001");
		typeOnKeypad(phone, R.id.edit_phone_sure, "13800000009");
		assertEquals(phone.getString(R.string.wel_input_phone_sure_wrong), toastAfterClick(phone, R.id.btn_next));
		((EditText) phone.findViewById(R.id.edit_phone)).setText("23800000001");
		// setText skips the keypad. A number that starts with 2 has the right length but fails the
		// leading-digit rule.
		assertEquals(phone.getString(R.string.wel_input_phone_wrong_1), toastAfterClick(phone, R.id.btn_next));
	}

	@Test
	public void cardRegisterStoresTheAccountAndOpensMain() throws Exception {
		KcCardRegisterActivity card = cardScreen("13800000003");
		assertEquals("手机号码：13800000003", ((TextView) card.findViewById(R.id.tv_phone)).getText().toString());
		// Card numbers are grouped in fours with a trailing space after each group, so 16 digits
		// show as four groups.
		assertEquals("1234 5678 9012 3456 ", typeOnKeypad(card, R.id.card_pwd, "1234567890123456"));
		click(card, R.id.card_register_btn);
		// Confirming the success dialog is what moves on to MainActivity. The card login flag and
		// the phone number are stored by then.
		awaitDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		launchNext(MainActivity.class);
		assertEquals("13800000003", KcUserConfig.getDataString(app, "PREFS_PHONE_NUMBER"));
		assertTrue(KcUserConfig.getDataBoolean(app, "CardLogin", false));
		assertTrue(serverAcceptsStoredPassword());
	}

	@Test
	public void cardRegisterRefusesUsedUnknownEmptyAndShortCards() throws Exception {
		KcCardRegisterActivity card = cardScreen("13800000004");
		assertEquals(card.getString(R.string.regiter_input_card_null), toastAfterClick(card, R.id.card_register_btn));
		typeOnKeypad(card, R.id.card_pwd, "12345678");
		// Eight digits is too short, and the screen refuses it locally with a toast.
		assertEquals(card.getString(R.string.regiter_input_card_wrong), toastAfterClick(card, R.id.card_register_btn));
		// Appended to the earlier eight digits, this makes "1234567800000000", which is well
		// formed. It goes to the server, which replies that the card number does not exist.
		typeOnKeypad(card, R.id.card_pwd, "00000000");
		click(card, R.id.card_register_btn);
		awaitToast("充值卡卡号不存在");

		card = cardScreen("13800000005");
		typeOnKeypad(card, R.id.card_pwd, "2345678901234567");
		click(card, R.id.card_register_btn);
		// Waiting for the success dialog makes sure the first registration has used the card
		// before another phone tries the same number.
		awaitDialog();
		card = cardScreen("13800000006");
		typeOnKeypad(card, R.id.card_pwd, "2345678901234567");
		click(card, R.id.card_register_btn);
		// The second phone sends the same card number, and the server refuses it as already used.
		awaitToast("该充值卡已被使用");
	}

	@Test
	public void freeRegisterStoresTheAccountAndOpensMain() throws Exception {
		KcCardRegisterActivity card = cardScreen("13800000007");
		click(card, R.id.free_register);
		launchNext(MainActivity.class);
		assertEquals("13800000007", KcUserConfig.getDataString(app, "PREFS_PHONE_NUMBER"));
		assertTrue(serverAcceptsStoredPassword());

		card = cardScreen("13800000012");
		// With READ_PHONE_STATE denied, free registration must still complete and reach
		// MainActivity.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setReadPhoneStatePermission(false);
		click(card, R.id.free_register);
		launchNext(MainActivity.class);
	}

	private KcWelcomeLoginActivity login(String account, String password) {
		// Fields are filled with setText rather than the keypad, so the account can carry spaces
		// or be a uid.
		KcWelcomeLoginActivity login = launch(KcWelcomeLoginActivity.class, new Intent());
		((EditText) login.findViewById(R.id.welcome_logon)).setText(account);
		((EditText) login.findViewById(R.id.welcome_logon_pwd)).setText(password);
		click(login, R.id.welcome_manual_login_btn);
		return login;
	}

	@Test
	public void loginWithPhoneOrUidStoresTheAccountAndOpensMain() throws Exception {
		// addAccount returns the uid the server assigned, which is used below to log in by uid.
		String uid = server.addAccount("13800000008", "654321", 5);
		// The account is given spaced, as the phone field formats it. The test requires login to
		// accept it and store the bare number.
		login("138 0000 0008", "654321");
		launchNext(MainActivity.class);
		assertEquals(uid, KcUserConfig.getDataString(app, "PREFS_ID_OF_KC"));
		// Login stores the MD5 of the password, not the clear text.
		assertEquals(KcMd5.md5("654321"), KcUserConfig.getDataString(app, "PREFS_PASSWORD_OF_KC"));
		assertEquals("13800000008", KcUserConfig.getDataString(app, "PREFS_PHONE_NUMBER"));

		// Blanking the stored phone number shows that a uid login restores it from the server's
		// reply.
		KcUserConfig.setData(app, "PREFS_PHONE_NUMBER", "");
		login(uid, "654321");
		launchNext(MainActivity.class);
		assertEquals("13800000008", KcUserConfig.getDataString(app, "PREFS_PHONE_NUMBER"));
	}

	@Test
	public void loginRefusesWrongPasswordAndBadAccount() throws Exception {
		server.addAccount("13800000010", "654321", 5);
		KcWelcomeLoginActivity screen = login("13800000010", "111111");
		AlertDialog dialog = awaitDialog();
		// The wrong-password dialog shows the input_pwd_fail_info text, and no account id is
		// saved.
		assertEquals(screen.getString(R.string.input_pwd_fail_info),
				((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		assertEquals("", KcUserConfig.getDataString(app, "PREFS_ID_OF_KC"));
		login("12345", "654321");
		// "12345" fails the local account format check, so the toast is read at once without
		// waiting.
		assertEquals("帐号格式错误", ShadowToast.getTextOfLatestToast().toString());

		// Clearing the active network makes the screen refuse before it contacts the server.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		login("13800000010", "654321");
		assertEquals("网络不可用，请打开网络连接", ShadowToast.getTextOfLatestToast().toString());
		// No dialog may stay showing when the network is missing.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void forgotPasswordAsksTheServer() throws Exception {
		server.addAccount("13800000011", "654321", 0);
		KcWelcomeLoginActivity login = launch(KcWelcomeLoginActivity.class, new Intent());
		click(login, R.id.goGetPwd);
		KcUpdatePwdActivity findPwd = launchNext(KcUpdatePwdActivity.class);
		// The update-password screen is reused for recovery, selected by the "isBind" extra
		// "findPwd".
		assertEquals("findPwd", findPwd.getIntent().getStringExtra("isBind"));
		// An empty account is refused locally with a toast.
		assertEquals("请输入手机号或账号", toastAfterClick(findPwd, R.id.update_pwd_btn));
		((EditText) findPwd.findViewById(R.id.update_pwd_account)).setText("13800000011");
		click(findPwd, R.id.update_pwd_btn);
		// The reply masks the middle four digits of the phone number: "13800000011" becomes
		// "138****0011".
		awaitToast("密码已通过短信发送到138****0011");
	}
}
