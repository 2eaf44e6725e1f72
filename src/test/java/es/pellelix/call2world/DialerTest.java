/*
 * Drives MainActivity's dial pad under Robolectric by dispatching touch events at key centres. It
 * then checks the calls recorded by Host.server, the rows written to the history database and the
 * alerts shown for refused or failed calls. The first test logs in through Host so calls go
 * through. The second sets the login cookies by hand for a number the server does not know, to
 * reach its error answers. Calls finish off the main thread, so completion is awaited with
 * Host.waitFor.
 */
package es.pellelix.call2world;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.inputmethodservice.Keyboard;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.MotionEvent;
import android.widget.TextView;

import es.pellelix.call2world.widget.CustomKeyboardView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The dial pad: typing with its keys, calling through the stand-in, the history row and the alerts. */
@RunWith(RobolectricTestRunner.class)
public class DialerTest {

	@Test
	public void dialPadCallsAndLogsTheCall() throws Exception {
		Host.setUp();
		// The contact's number is stored with spaces. The call below dials it without them and the
		// history still shows Ana, so the name lookup matches despite the spacing.
		Host.addContact("Ana", null, "612 345 678", Phone.TYPE_MOBILE);
		String user = "600000006";
		Host.launch();
		Host.logIn(user);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

		// Thirteen digits are typed only to give the long press something to clear.
		type(main, "6001234567890");
		press(main, Values.CodeDelete, 700); // held past the long-press timeout: clears the field
		assertEquals("", main.editTextPhone.getText().toString());

		// The trailing delete removes the last of ten digits, leaving 612345678.
		type(main, "6123456789<");
		assertEquals("612345678", main.editTextPhone.getText().toString());
		callAndWait(main, user, "612345678");
		assertEquals("Ana", newestRow().getHistoricName());
		assertEquals(main.getString(R.string.outgoing), newestRow().getHistoricTypeCall());

		// A number with no contact is logged with the number itself as its name.
		type(main, "777");
		callAndWait(main, user, "777");
		assertEquals("777", newestRow().getHistoricName());

		// Two digits are refused with error1_info_call. The history count at the end shows that
		// neither this attempt nor the no-network one was logged.
		type(main, "12");
		main.bCall.performClick();
		assertEquals(main.getString(R.string.error1_info_call), alertText());

		ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, the app reports error1_no_network.
		shadowOf(cm).setActiveNetworkInfo(null);
		main.bCall.performClick();
		assertEquals(main.getString(R.string.error1_no_network), alertText());
		assertEquals(2, new Database(main).getAllHistoric().size());
	}

	@Test
	public void serverErrorsOnTheCallShowTheirAlerts() throws Exception {
		Host.setUp();
		Host.launch();
		Cookies.setValidate(true);
		Cookies.setPhoneNum("699000001"); // unknown to the stand-in: 403
		Cookies.setDeviceKey("none");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		type(main, "612345678");

		// While the server is marked unavailable, the call ends in the error_server_unavaliable
		// alert. Once the server is back, the unknown number gets error2_info_call instead.
		Host.server.setAvailable(false);
		main.bCall.performClick();
		waitForAlert(main.getString(R.string.error_server_unavaliable));

		Host.server.setAvailable(true);
		main.bCall.performClick();
		waitForAlert(main.getString(R.string.error2_info_call));
		// Neither failed call leaves a history row.
		assertEquals(0, new Database(main).getAllHistoric().size());
	}

	/** Presses the dial pad's keys with touches at their centres; '<' is the delete key. */
	static void type(MainActivity main, String keys) {
		// Each character's value is used as the key code, so digit keys are found by their char
		// codes. Each press is held 50 ms, well short of the 700 ms long press.
		for (char c : keys.toCharArray()) {
			press(main, c == '<' ? Values.CodeDelete : c, 50);
		}
	}

	/** Touches the key with the code at its centre, runs the main looper for the time held, then lifts the touch. */
	private static void press(MainActivity main, int code, long heldMillis) {
		CustomKeyboardView view = (CustomKeyboardView) main.findViewById(R.id.keyboardview);
		Keyboard.Key key = null;
		for (Keyboard.Key k : view.getKeyboard().getKeys()) {
			// The code must belong to a key on the pad. If several keys share the first code, the
			// last one wins.
			if (k.codes[0] == code) {
				key = k;
			}
		}
		// Key positions are relative to the keyboard's content, so padding is added to reach the
		// key's centre in view coordinates.
		float x = view.getPaddingLeft() + key.x + key.width / 2f;
		float y = view.getPaddingTop() + key.y + key.height / 2f;
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// Idling the main looper for the held time lets delayed handlers, such as the long-press
		// timeout, run as if the finger stayed down.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(heldMillis));
		// The up event keeps the down time t, so the view sees one continuous gesture.
		view.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
	}

	private static void callAndWait(MainActivity main, String user, String number) throws Exception {
		int before = Host.server.calls().size();
		main.bCall.performClick();
		// The field is emptied once the call completes, which is the signal to check the server.
		// Exactly one new call must have been recorded.
		Host.waitFor(() -> main.editTextPhone.getText().length() == 0);
		assertEquals(before + 1, Host.server.calls().size());
		assertTrue(Host.server.calls().contains(user + "->" + number));
	}

	private static Historic newestRow() {
		return new Database(Host.context()).getAllHistoric().get(0);
	}

	private static String alertText() {
		// Reads the most recent AlertDialog and fails if it is not showing. A dialog with no
		// message view yields an empty string.
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(d.isShowing());
		TextView message = d.findViewById(android.R.id.message);
		return message == null ? "" : message.getText().toString().trim();
	}

	private static void waitForAlert(String text) throws Exception {
		// waitForDialog only checks that the message contains the text; this then requires an
		// exact, trimmed match.
		Host.waitForDialog(text);
		assertEquals(text, alertText());
	}
}
