/*
 * Checks the first start path: with no agreement stored, the splash leads to the terms screen.
 * Agreeing saves the flag and restarts the splash, which then goes on to welcome.
 */
package com.quadalor;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.ixvovia.xycall.R;
import com.quadalor.activity.sildingscreen.KcWelcomeNewMainActivity;
import com.quadalor.activity.ui.KcProvisionActivity;
import com.quadalor.base.KcUserConfig;

import org.junit.Test;

public class FirstStartTest extends AppTestSupport {

	@Test
	public void firstStartShowsTermsThenWelcome() throws Exception {
		// No agreement flag is set here, so the splash must go to KcProvisionActivity first.
		launch(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
		KcProvisionActivity provision = launchNext(KcProvisionActivity.class);
		click(provision, R.id.provision_agree);
		assertTrue(KcUserConfig.getDataBoolean(app, KcUserConfig.JKEY_AGREE_SERVISE, false));
		// Agreeing starts the splash again, and this time it takes the welcome route.
		launchNext(SplashActivity.class);
		launchNext(KcWelcomeNewMainActivity.class);
	}
}
