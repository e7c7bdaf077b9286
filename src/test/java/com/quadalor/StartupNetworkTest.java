/*
 * Covers the app's startup work and network diagnosis. This includes the access-point check, which
 * stores server config, picks an answering address or records a failure state. It also covers the
 * splash start, which applies config, records the install and loads user info, plus the crash
 * handler, the network error dialog and the multi-point check screen. KcTestAccessPoint is run
 * directly with run(), so its results are stored before the asserts. Its failure state goes into
 * "jkey_testaccesspointstate", which KcDialogActivity reads to choose its message. Tests that stop
 * or narrow the server depend on AppTestSupport restoring it afterwards.
 */
package com.quadalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Build;
import android.widget.TextView;

import com.ixvovia.xycall.R;
import com.quadalor.activity.frame.MainActivity;
import com.quadalor.activity.ui.KcDialogActivity;
import com.quadalor.activity.ui.MorePointCheckIPActivity;
import com.quadalor.base.KcHttpTools;
import com.quadalor.base.KcUserConfig;
import com.quadalor.service.KcCoreService;
import com.quadalor.util.Resource;

import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class StartupNetworkTest extends AppTestSupport {

	private static String text(android.app.Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private String nextStartedClass() {
		return shadowOf(app).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void startupCheckStoresServerConfigOrMovesToAnAnsweringAddress() throws Exception {
		// These values come from the startup check the app ran at launch. awaitStartupCheck joined
		// that thread before this test began.
		assertTrue(KcUserConfig.getDataString(app, "JKey_UpgradeUrl").endsWith("/download/xycall.apk"));
		assertTrue(KcUserConfig.getDataString(app, "JKey_UpgradeInfo").contains("1.0.6"));
		assertEquals("400-800-1234", KcUserConfig.getDataString(app, "service_phone"));
		assertEquals("每天 9:00-21:00", KcUserConfig.getDataString(app, "service_time"));
		assertEquals("2", KcUserConfig.getDataString(app, "APPSERVER_DEFAULT_CONFIG"));

		// Only agw2 and agw4 answer now. The check must switch to agw2, while the stored list
		// keeps all three addresses the server returned.
		serve("agw2.callservice.example:2003", "agw4.callservice.example:2005");
		new KcTestAccessPoint(app).run();
		assertEquals("http://agw2.callservice.example:2003", KcHttpTools.getInstance(app).getUrl_and_port());
		assertEquals("http://agw2.callservice.example:2003,http://agw3.callservice.example:2004,"
				+ "http://agw4.callservice.example:2005", KcUserConfig.getDataString(app, "addr_ip_list"));
	}

	@Test
	public void startupCheckReportsNoServerAndNoNetwork() throws Exception {
		// With no server, the check records MSG_CONVERTNETWORK. Because isActivityLiving is true,
		// it also opens KcDialogActivity.
		stopServer();
		KcTestAccessPoint.isActivityLiving = true;
		new KcTestAccessPoint(app).run();
		assertEquals(KcTestAccessPoint.MSG_CONVERTNETWORK, KcUserConfig.getDataInt(app, "jkey_testaccesspointstate"));
		assertEquals(KcDialogActivity.class.getName(), nextStartedClass());

		// Without an active network the check records MSG_NONETWORK instead of trying the servers.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		new KcTestAccessPoint(app).run();
		assertEquals(KcTestAccessPoint.MSG_NONETWORK, KcUserConfig.getDataInt(app, "jkey_testaccesspointstate"));
	}

	@Test
	public void splashStartAppliesConfigRecordsInstallAndLoadsUserInfo() throws Exception {
		String uid = server.addAccount("13900000001", "123456", 12.5);
		KcUserConfig.setData(app, "PREFS_ID_OF_KC", uid);
		KcUserConfig.setData(app, "PREFS_PASSWORD_OF_KC", "123456");
		KcUserConfig.setData(app, KcUserConfig.JKEY_AGREE_SERVISE, true);
		// The statics are blanked so the test can see the splash refill them from the server's
		// config.
		DfineAction.invite = "";
		Resource.moRegister = "";
		DfineAction.cpcswitch = true;
		launch(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
		// Each flag reads false only once its job is done. The default of true makes a missing key
		// count as not done.
		waitUntil(() -> "12.50".equals(KcUserConfig.getDataString(app, "BASICBALANCE"))
				&& !KcUserConfig.getDataBoolean(app, "ShortCut", true)
				&& !KcUserConfig.getDataBoolean(app, "recordinstall_no_uid", true)
				&& !KcUserConfig.getDataBoolean(app, "recordinstall_with_uid", true));
		assertEquals("2", DfineAction.invite);
		assertEquals("yes", Resource.moRegister);
		assertFalse(DfineAction.cpcswitch);
		assertEquals("1.0.5", KcUserConfig.getDataString(app, "DfineV"));
		assertEquals("1.0.5", KcUserConfig.getDataString(app, "jkey_version"));
		assertTrue(KcUserConfig.getDataString(app, "jkey_install_time").length() > 0);
		assertTrue(shadowOf(app).getBroadcastIntents().stream()
				.anyMatch(i -> "com.android.launcher.action.INSTALL_SHORTCUT".equals(i.getAction())));
		// The splash starts KcCoreService. Robolectric only records the start.
		assertEquals(KcCoreService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		launchNext(MainActivity.class);
	}

	@Test
	public void crashIsLoggedWithDeviceInfoThenHandedOn() throws Exception {
		List<Throwable> handedOn = new ArrayList<Throwable>();
		// This handler is installed before init, so the test requires CrashHandler to pass the
		// exception on to the handler it replaced.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handedOn.add(e));
		try {
			CrashHandler.getInstance().init(app, Build.BRAND + ":" + Build.MODEL);
			Thread thread = new Thread(() -> {
				throw new IllegalStateException("boom");
			});
			thread.start();
			thread.join();
		} finally {
			// Clearing the default handler in finally keeps it from affecting later tests.
			Thread.setDefaultUncaughtExceptionHandler(null);
		}
		// The crash log is kclog.txt in the app's external files directory. It must contain the
		// device string given to init and the exception.
		String log = new String(Files.readAllBytes(new File(app.getExternalFilesDir(null), "kclog.txt").toPath()),
				StandardCharsets.UTF_8);
		assertTrue(log, log.contains(Build.BRAND + ":" + Build.MODEL) && log.contains("IllegalStateException: boom"));
		assertEquals("boom", handedOn.get(0).getMessage());
	}

	@Test
	public void networkErrorDialogTellsNoNetworkFromNoServerAndOpensTheCheck() {
		Intent intent = new Intent().putExtra("NetworkError", true);
		KcUserConfig.setData(app, "jkey_testaccesspointstate", KcTestAccessPoint.MSG_NONETWORK);
		// The same NetworkError intent shows a different message depending on the stored check
		// state.
		assertEquals(DfineAction.NETWORK_INVISIBLE, text(launch(KcDialogActivity.class, intent), R.id.dialog_message));
		KcUserConfig.setData(app, "jkey_testaccesspointstate", KcTestAccessPoint.MSG_CONVERTNETWORK);
		KcDialogActivity dialog = launch(KcDialogActivity.class, intent);
		assertEquals("无法连接到服务器，请进行网络检测！", text(dialog, R.id.dialog_message));
		// The check button opens MorePointCheckIPActivity.
		click(dialog, R.id.dialog_check);
		assertEquals(MorePointCheckIPActivity.class.getName(), nextStartedClass());
	}

	@Test
	public void networkCheckFindsAnAddressOnTheJsonPageElseOnTheTextPage() throws Exception {
		// The current address is set to agw3 before the check runs, and after it the check settles
		// on agw, so the address is changed by the check.
		KcHttpTools.getInstance(app).setUrl_and_port("http://agw3.callservice.example:2004");
		MorePointCheckIPActivity check = launch(MorePointCheckIPActivity.class, new Intent());
		assertTrue(text(check, R.id.tv_mobile_type).endsWith(Build.MODEL));
		assertEquals("心意V1.0.5", text(check, R.id.tv_software_version));
		// "mobile" is the network type of Robolectric's default connection.
		assertEquals("mobile", text(check, R.id.tv_network_type));
		// Without a readable phone number the screen shows its "not obtained" text.
		assertEquals("未获取到", text(check, R.id.tv_phone_number));
		// The screen finishes itself once an address has been found.
		waitUntil(check::isFinishing);
		assertEquals("http://agw.callservice.example:2001", KcHttpTools.getInstance(app).getUrl_and_port());
		assertEquals(KcTestAccessPoint.MSG_MOREPOINT_ONE_OK, KcUserConfig.getDataInt(app, "jkey_testaccesspointstate"));

		// With only agw4 served, the check ends on that address.
		serve("agw4.callservice.example:2005");
		check = launch(MorePointCheckIPActivity.class, new Intent());
		waitUntil(check::isFinishing);
		assertEquals("http://agw4.callservice.example:2005", KcHttpTools.getInstance(app).getUrl_and_port());
	}

	@Test
	public void networkCheckSaysSoWhenBothPagesFailAndCopiesTheReport() throws Exception {
		stopServer();
		MorePointCheckIPActivity check = launch(MorePointCheckIPActivity.class, new Intent());
		// The log fills in as the attempts fail, so the test waits for the TXT line and then
		// checks the HTML line.
		waitUntil(() -> text(check, R.id.tv_log).contains("TXT拉取不通路"));
		assertTrue(text(check, R.id.tv_log).contains("Html拉取不通路"));
		click(check, R.id.btn_copy);
		String copied = ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString();
		// The copied report includes the phone number line and the log text.
		assertTrue(copied, copied.contains("手机号码：未获取到") && copied.contains("TXT拉取不通路"));
	}
}
