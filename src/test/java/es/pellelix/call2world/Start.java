/*
 * Runs the app's start path and prints the first screen. After Host.setUp it prints the
 * call2world.server property, builds the activity named by the intent that Host.launch returns
 * (passing that intent on), then prints the texts in the screen's view tree.
 */
package es.pellelix.call2world;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts the app as a phone would: stand-ins up, the launcher's SplashActivity, then the screen it opens. */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		Host.setUp();
		System.out.println("business-phone stand-in at " + System.getProperty("call2world.server"));
		Intent next = Host.launch();
		Activity screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
		Host.waitFor(() -> true);
		System.out.println("== " + screen.getClass().getSimpleName());
		print(screen.getWindow().getDecorView());
	}

	/**
	 * Walks depth first: a view that isn't VISIBLE is skipped with its whole subtree, and empty
	 * texts are not printed.
	 */
	private static void print(View v) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			System.out.println(((TextView) v).getText());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				print(((ViewGroup) v).getChildAt(i));
			}
		}
	}
}
