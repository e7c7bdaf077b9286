/*
 * Walks the app as a user would see it, screen by screen, printing each screen's class and visible
 * texts. Every started activity is launched in turn until none is requested. Runs against the same
 * shared server as the tests, through AppTestSupport.
 */
package com.quadalor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;

/**
 * The start command (mvn -B test -Dtest=AppHost): runs the stand-in server and launches the app
 * from its launcher activity, starting each screen it asks for and printing its texts.
 */
public class AppHost extends AppTestSupport {

	@Test
	public void start() throws Exception {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		Activity screen = launch(SplashActivity.class, intent);
		// The loop ends when an idle period passes and no new activity was started. A screen that
		// waits for input therefore ends the walk.
		while (screen != null) {
			System.out.println("== " + screen.getClass().getSimpleName());
			printTexts(screen.getWindow().getDecorView());
			// Advances the main looper's clock by two seconds, so delayed posts such as splash
			// timers fire before the next start is read.
			idleFor(2000);
			intent = shadowOf(app).getNextStartedActivity();
			// Takes the target class from the intent's component. asSubclass throws if the named
			// class is not an Activity.
			screen = intent == null ? null
					: launch(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
		}
	}

	private static void printTexts(View view) {
		// TextView subclasses such as buttons and edit fields print too. Hidden or empty views are
		// skipped, and views that are neither are not descended into.
		if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
			System.out.println("   " + ((TextView) view).getText());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
