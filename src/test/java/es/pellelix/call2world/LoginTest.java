/*
 * Walks LoginActivity's two steps, phone number then code, against Host.server. A good number
 * stores a device key and switches the header to the code step; a good code sets the validated
 * cookie, and its welcome dialog opens MainActivity. The same field and button serve both steps,
 * and Cookies.getPhoneValidate decides which step a press belongs to. Other tests cover the help
 * grid, going back to the phone step, codes arriving by SMS broadcast or handed straight to
 * gotSms, and the server-unavailable alerts. Requests run on background threads, so results are
 * awaited with Host.waitFor and waitForDialog.
 */
package es.pellelix.call2world;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.telephony.SmsMessage;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	@Test
	public void phoneStepRegistersNumberOrShowsPhoneError() throws Exception {
		LoginActivity a = login();
		// Letters are refused with error1_info_login, and the phone step is not marked done.
		press(a, "abc");
		Host.waitForDialog(a.getString(R.string.error1_info_login));
		assertFalse(Cookies.getPhoneValidate());

		// A valid number gets a code on the server, a device key in Cookies and the code-step
		// header.
		registerPhone(a, "600100001");
		assertNotNull(Host.server.code("600100001"));
		assertFalse(Cookies.getDeviceKey().isEmpty());
		assertEquals(codeHeader(a), header(a));
	}

	@Test
	public void codeStepValidatesOrOffersANewCode() throws Exception {
		LoginActivity a = login();
		registerPhone(a, "600100002");
		String key = Cookies.getDeviceKey();
		// Appending a digit makes the code wrong: error2_info_login shows and the login stays
		// unvalidated.
		press(a, Host.server.code("600100002") + "9");
		AlertDialog error = Host.waitForDialog(a.getString(R.string.error2_info_login));
		assertFalse(Cookies.getValidate());
		// The dialog's positive button asks for a new code, which replaces the stored device key.
		error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.waitFor(() -> !Cookies.getDeviceKey().equals(key));

		press(a, Host.server.code("600100002"));
		// The welcome dialog is found by the number in its message; its positive button opens
		// MainActivity.
		AlertDialog welcome = Host.waitForDialog("600100002");
		assertTrue(Cookies.getValidate());
		welcome.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
		assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void helpGridAndChangeNumberLink() throws Exception {
		// Marking the phone step done before building the screen makes it open on the code step,
		// which the header check confirms.
		Intent next = launch();
		Cookies.setPhoneValidate(true);
		LoginActivity a = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
		GridView grid = (GridView) a.findViewById(R.id.gridLogin);
		// Grid items 0, 1 and 2 start, in that order, a dial intent, an email chooser wrapping a
		// send intent, and a view intent for the web page.
		grid.performItemClick(null, 0, 0);
		Intent dial = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:900000000", dial.getDataString());
		grid.performItemClick(null, 1, 1);
		Intent chooser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("app@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		grid.performItemClick(null, 2, 2);
		Intent web = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("http://www.contact.example/contacto", web.getDataString());

		assertEquals(codeHeader(a), header(a));
		// The footer link goes back to the phone step: the header changes and phone validation is
		// cleared.
		a.findViewById(R.id.tFooterValidate2).performClick();
		assertEquals(a.getString(R.string.header1_validate) + " " + a.getString(R.string.header2_validate), header(a));
		assertFalse(Cookies.getPhoneValidate());
	}

	@Test
	public void smsFromBizphoneValidatesTheCode() throws Exception {
		LoginActivity a = login();
		registerPhone(a, "600100003");
		String code = Host.server.code("600100003");

		// A code arriving from a plain numeric sender is ignored.
		sms(pdu(false, "600999888", "Your code: " + code));
		// Waits for the progress dialog to close, then gives the looper one more turn, so any
		// validation the SMS started would have finished before the check.
		Host.waitFor(() -> !a.pDialog.isShowing());
		Host.waitFor(() -> true);
		assertFalse(Cookies.getValidate());

		// The same text from the alphanumeric sender BIZPHONE validates the login with no button
		// pressed.
		sms(pdu(true, "BIZPHONE", "Your code: " + code));
		Host.waitFor(Cookies::getValidate);
	}

	@Test
	public void codesFromButtonAndSmsAtOnceGetTheirOwnReplies() throws Exception {
		LoginActivity a = login();
		registerPhone(a, "600100005");
		String code = Host.server.code("600100005");
		// The SMS is handed over as the receiver does, with no turn of the main looper, so both
		// replies come in before the main thread handles either of them.
		a.gotSms(new SmsMessage[]{SmsMessage.createFromPdu(pdu(true, "BIZPHONE", "Your code: " + code), "3gpp")});
		press(a, code + "9");
		// Both requests run on the AsyncTask pool. The loop waits at least 300 ms, and until the
		// pool has no running or queued task, without turning the main looper, so both replies are
		// queued before either is handled.
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		long settle = System.currentTimeMillis() + 300;
		while (System.currentTimeMillis() < settle || pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()) {
			Thread.sleep(10);
		}
		shadowOf(Looper.getMainLooper()).idle();

		// Each reply keeps its own result: the SMS code validates, and the wrong typed code still
		// shows error2_info_login.
		assertTrue(Cookies.getValidate());
		boolean codeError = false;
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			CharSequence m = d instanceof AlertDialog ? shadowOf((AlertDialog) d).getMessage() : null;
			codeError |= m != null && m.toString().contains(a.getString(R.string.error2_info_login));
		}
		assertTrue(codeError);
	}

	@Test
	public void unavailableServerIsReportedOnBothSteps() throws Exception {
		LoginActivity a = login();
		Host.server.setAvailable(false);
		String unavailable = a.getString(R.string.error_server_unavaliable);
		// The phone step with the server down shows the unavailable message.
		press(a, "600100004");
		Host.waitForDialog(unavailable);

		// Marking the phone step done moves the next press to the code step, whose error offers
		// send_again.
		Cookies.setPhoneValidate(true);
		press(a, "123456");
		AlertDialog codeError = Host.waitForDialog(unavailable);
		assertEquals(a.getString(R.string.send_again), codeError.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
	}

	private static LoginActivity login() throws Exception {
		return Robolectric.buildActivity(LoginActivity.class, launch()).setup().get();
	}

	private static Intent launch() throws Exception {
		Host.setUp();
		return Host.launch();
	}

	/**
	 * Fills the login field and presses validate; which step runs depends on
	 * Cookies.getPhoneValidate.
	 */
	private static void press(LoginActivity a, String text) {
		((EditText) a.findViewById(R.id.editTextPhoneLogin)).setText(text);
		a.findViewById(R.id.bValidatePhone).performClick();
	}

	private static void registerPhone(LoginActivity a, String number) throws Exception {
		press(a, number);
		// Done once the phone step is marked validated.
		Host.waitFor(Cookies::getPhoneValidate);
	}

	private static String header(LoginActivity a) {
		return ((TextView) a.findViewById(R.id.tHeaderValidate1)).getText().toString();
	}

	/**
	 * The code step's header: three strings joined with spaces.
	 */
	private static String codeHeader(LoginActivity a) {
		return a.getString(R.string.header1_validate) + " " + a.getString(R.string.header4_validate) + " "
				+ a.getString(R.string.header5_validate);
	}

	private static void sms(byte[] pdu) {
		// Sent as a broadcast carrying the pdus and format extras, so the app's SMS receiver gets
		// it as if from the system.
		Intent i = new Intent("android.provider.Telephony.SMS_RECEIVED");
		i.putExtra("pdus", new Object[]{pdu});
		i.putExtra("format", "3gpp");
		Host.context().sendBroadcast(i);
	}

	/** 3GPP SMS-DELIVER PDU without SMSC, GSM 7-bit body, from an alphanumeric or a numeric sender. */
	private static byte[] pdu(boolean alpha, String from, String body) {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		o.write(0);
		o.write(0x04);
		// For an alphanumeric sender, the length byte counts semi-octets of the packed name.
		// "BIZPHONE" is 8 characters, 56 bits, so (56 + 3) / 4 = 14, and pack gives 7 bytes.
		if (alpha) {
			byte[] a = pack(from);
			o.write((from.length() * 7 + 3) / 4);
			o.write(0xD0);
			o.write(a, 0, a.length);
		} else {
			// For a numeric sender, the length is the digit count and digits go two per byte,
			// swapped, with F padding an odd count. "600999888" becomes 06 90 99 88 F8.
			o.write(from.length());
			o.write(0x81);
			String d = from.length() % 2 == 0 ? from : from + "F";
			for (int i = 0; i < d.length(); i += 2) {
				o.write(Integer.parseInt("" + d.charAt(i + 1) + d.charAt(i), 16));
			}
		}
		o.write(0);
		o.write(0);
		o.write(new byte[]{0x42, 0x10, 0x10, 0x21, 0x43, 0x65, 0x00}, 0, 7);
		// The body length counts characters, not packed bytes.
		o.write(body.length());
		byte[] b = pack(body);
		o.write(b, 0, b.length);
		return o.toByteArray();
	}

	private static byte[] pack(String s) {
		// Each character takes 7 bits, so n characters need ceil(7n / 8) bytes; 8 characters fit
		// in 7.
		byte[] out = new byte[(s.length() * 7 + 7) / 8];
		for (int i = 0; i < s.length(); i++) {
			// Character i starts at bit 7i. Its low bits go into byte 7i / 8, shifted by 7i % 8,
			// and when that shift is above 1 its top bits spill into the next byte. For i = 1, at
			// bit 7, the lowest bit lands in byte 0 and v >> 1 fills byte 1.
			int bit = i * 7, v = s.charAt(i) & 0x7F;
			out[bit / 8] |= v << (bit % 8);
			if (bit % 8 > 1) {
				out[bit / 8 + 1] |= v >> (8 - bit % 8);
			}
		}
		return out;
	}
}
