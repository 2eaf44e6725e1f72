/*
 * Robolectric tests of MainActivity's options menu, and of its start when Values has no context.
 * The first test picks the info and legal items and checks which activity each one starts. It then
 * picks the about item, whose dialog must show version 1.0, and checks that
 * CustomAboutDialogBuilder paints the divider in the given colour. The second test clears the
 * Values context before building MainActivity and expects it to finish and start SplashActivity in
 * a new task.
 */
package es.pellelix.call2world;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.TextView;

import es.pellelix.call2world.widget.CustomAboutDialogBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

/** The options menu, and the restart when Values is lost. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {

	@Test
	public void menuOpensInfoLegalAndAbout() throws Exception {
		Host.setUp();
		Host.launch();
		Cookies.setValidate(true);
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();

		a.onOptionsItemSelected(new RoboMenuItem(R.id.action_info));
		// getNextStartedActivity takes the intent off Robolectric's list, so the legal check below
		// sees only the intent that the legal item started.
		assertEquals(InfoActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		a.onOptionsItemSelected(new RoboMenuItem(R.id.action_legal));
		assertEquals(LegalActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

		a.onOptionsItemSelected(new RoboMenuItem(R.id.action_about));
		AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(about.isShowing());
		assertEquals("1.0", ((TextView) about.findViewById(R.id.textVersionNumber)).getText().toString());
		// A second dialog, built directly, checks the colour path: "#FF0000" must come back from
		// the divider's ColorDrawable as Color.RED.
		AlertDialog red = new CustomAboutDialogBuilder(a).setDividerColor("#FF0000").show();
		assertEquals(Color.RED, ((ColorDrawable) red.findViewById(R.id.divider).getBackground()).getColor());
	}

	@Test
	public void lostValuesRestartsAtSplash() throws Exception {
		Host.setUp();
		Host.launch();
		Values.setContext(null);
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue(a.isFinishing());
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());
		// The flag is tested bitwise, so other flags may be set as well.
		assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}
}
