/*
 * Covers the main call screen, the about screen with upgrade and hotline, and push messages.
 * loginAs writes an account straight into KcUserConfig, as a finished login would. Tests can then
 * start at MainActivity or the splash without going through login. Results are read from started
 * intents, toasts, dialogs and NotificationManager entries. Callback calls are checked by the
 * server's reply toast. Some tests narrow the server or change its version, and AppTestSupport
 * restores the full server afterwards.
 */
package com.quadalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.ixvovia.xycall.R;
import com.quadalor.activity.frame.MainActivity;
import com.quadalor.activity.ui.KcAboutActivity;
import com.quadalor.activity.ui.KcHtmlActivity;
import com.quadalor.base.KcUserConfig;
import com.quadalor.service.KcCoreService;
import com.quadalor.util.KcMd5;
import com.quadalor.util.KcUtil;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import server.CallServer;

public class MainAboutPushTest extends AppTestSupport {

	private String loginAs(String phone, double balance) {
		// The balance set on the server decides whether a call request succeeds. A balance of 0
		// makes the server refuse.
		String uid = server.addAccount(phone, "123456", balance);
		KcUserConfig.setData(app, "PREFS_ID_OF_KC", uid);
		KcUserConfig.setData(app, "PREFS_PASSWORD_OF_KC", KcMd5.md5("123456"));
		// With the agreement flag set, the splash skips the terms screen.
		KcUserConfig.setData(app, KcUserConfig.JKEY_AGREE_SERVISE, true);
		return uid;
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private Intent nextStarted() throws Exception {
		// Unlike launchNext, this takes the next started intent of any kind without launching it.
		// That covers dial, install and website intents.
		waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void telNumberGivenToTheAppIsCalledThroughTheService() throws Exception {
		loginAs("13700000001", 10);
		// "%20" in the tel URI is an encoded space. The call field shows "13700000009" with the
		// space removed.
		launch(SplashActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("tel:137%2000000009")));
		MainActivity main = launchNext(MainActivity.class);
		assertEquals("13700000009", text(main, R.id.main_call_number));
		// The success toast comes from the server's reply, so the call really went through the
		// service.
		awaitToast("回拨成功，请注意接听来电");
	}

	@Test
	public void callButtonRefusesEmptyNumberAndShowsTheServersReason() throws Exception {
		loginAs("13700000002", 0);
		MainActivity main = launch(MainActivity.class, new Intent());
		click(main, R.id.main_call_btn);
		// An empty number is refused before any request is made.
		awaitToast("请输入要拨打的号码");
		((EditText) main.findViewById(R.id.main_call_number)).setText("13700000009");
		click(main, R.id.main_call_btn);
		// With a zero balance the server refuses the call, and its reason is shown as a toast.
		awaitToast("余额不足，请充值后再拨打");
		click(main, R.id.main_about);
		assertEquals(KcAboutActivity.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void aboutShowsServiceInfoAndDownloadsAndInstallsTheUpgrade() throws Exception {
		KcAboutActivity about = launch(KcAboutActivity.class, new Intent());
		assertEquals("版本：1.0.5", text(about, R.id.version_info_textview));
		// The hotline and hours match the service_phone and service_time values the startup check
		// stores from the server.
		assertEquals("400-800-1234", text(about, R.id.kf_mobile));
		assertEquals("每天 9:00-21:00", text(about, R.id.kf_time));
		click(about, R.id.check_upgrade);
		// Confirming the upgrade dialog starts the download. When it finishes, an install intent
		// and a notification follow.
		awaitDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Intent install = nextStarted();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The downloaded file must match stubs/server/upgrade.apk byte for byte.
		assertTrue(Arrays.equals(Files.readAllBytes(Paths.get("stubs/server/upgrade.apk")),
				Files.readAllBytes(new File(install.getData().getPath()).toPath())));
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals("下载完成", shadowOf(shadowOf(nm).getAllNotifications().get(0)).getContentText());
	}

	@Test
	public void aboutWithoutUpgradeOrAccountSaysLatestAndDialsTheShownHotline() throws Exception {
		// Restarting on CallServer.ADDRESSES sets partial, so the full server comes back after
		// this test.
		serve(CallServer.ADDRESSES);
		// Making the server's latest version equal the app's own version leaves nothing to
		// upgrade.
		server.setLatestVersion("1.0.5");
		// run() executes the check on this thread, so its stored config is in place before the
		// about screen opens.
		new KcTestAccessPoint(app).run();
		// Blanking the stored hotline and hours makes the screen fall back to its string
		// resources.
		KcUserConfig.setData(app, "service_phone", "");
		KcUserConfig.setData(app, "service_time", "");
		KcAboutActivity about = launch(KcAboutActivity.class, new Intent());
		assertEquals(about.getString(R.string.ap_kf_mobile), text(about, R.id.kf_mobile));
		assertEquals(about.getString(R.string.ke_time), text(about, R.id.kf_time));
		click(about, R.id.check_upgrade);
		awaitToast("您的心意版本已是最新版本，无需升级！");
		// With no account stored, the hotline opens the system dialer instead of offering a
		// callback.
		click(about, R.id.kf_mobile_layout);
		Intent dial = nextStarted();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:" + about.getString(R.string.ap_kf_mobile), dial.getData().toString());
	}

	@Test
	public void aboutWithAccountOpensWebsiteAndCallsTheHotlineThroughTheService() throws Exception {
		String uid = loginAs("13700000003", 5);
		// The user info loads in the background, so the test waits until the balance is stored,
		// formatted to two decimals.
		KcUtil.loadUserInfoForUid(app);
		waitUntil(() -> "5.00".equals(KcUserConfig.getDataString(app, "BASICBALANCE")));
		// MainActivity is launched first, so the callback started from the about screen reaches
		// this instance. Its call field is checked at the end.
		MainActivity main = launch(MainActivity.class, new Intent());
		KcAboutActivity about = launch(KcAboutActivity.class, new Intent());
		click(about, R.id.mobile_gw);
		Intent website = nextStarted();
		assertEquals(KcHtmlActivity.class.getName(), website.getComponent().getClassName());
		// The website link carries the uid and the MD5 password as query parameters.
		assertEquals("https://wap.portal.example?userDto.account=" + uid + "&userDto.password=" + KcMd5.md5("123456"),
				website.getStringExtra("url"));

		click(about, R.id.kf_mobile_layout);
		// The negative button dials the hotline directly.
		awaitDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertEquals("tel:400-800-1234", nextStarted().getData().toString());
		click(about, R.id.kf_mobile_layout);
		// The positive button routes the hotline through MainActivity as a callback call.
		awaitDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
		awaitToast("回拨成功，请注意接听来电");
		assertEquals("400-800-1234", text(main, R.id.main_call_number));
	}

	@Test
	public void pushMessageIsNotifiedAndItsLinkOpens() throws Exception {
		String uid = loginAs("13700000004", 1);
		server.addMessage(uid, "新活动", "充值送话费", "http://wap.portal.example/act");
		// Robolectric only records startService, so the service is created here directly and can
		// fetch the queued message.
		Robolectric.buildService(KcCoreService.class).create();
		launch(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		waitUntil(() -> !shadowOf(nm).getAllNotifications().isEmpty());
		Notification notification = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("新活动", shadowOf(notification).getContentTitle());
		launchNext(MainActivity.class);

		// Starting the splash with the intent saved in the notification's PendingIntent is what a
		// tap on the notification does. It leads through MainActivity to the message's link.
		launch(SplashActivity.class, shadowOf(notification.contentIntent).getSavedIntent());
		launchNext(MainActivity.class);
		KcHtmlActivity html = launchNext(KcHtmlActivity.class);
		WebView webView = (WebView) html.findViewById(R.id.html_webview);
		assertEquals("http://wap.portal.example/act", shadowOf(webView).getLastLoadedUrl());
	}

	@Test
	public void testScreenShowsTheSplashLayout() {
		// Fully qualified because org.junit.Test is imported.
		assertNotNull(launch(com.quadalor.Test.class, new Intent()).findViewById(R.id.splash_screen_iv));
	}
}
