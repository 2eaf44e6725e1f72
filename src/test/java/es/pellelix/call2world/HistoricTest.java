/*
 * Checks the call-history screen and the Values helpers that merge the phone's call log into the
 * app's history database. Calls are put into the device's call log through Host before the launch,
 * which copies them into the database. HistoricActivity then lists them newest first, calls back
 * from a row after a confirmation dialog, and reloads on a pull-to-refresh. The other two tests
 * call Values.compareHistorics and Values.updateDB directly. Rows are read through the
 * pull-to-refresh list's adapter, where a header view sits before the first item.
 */
package es.pellelix.call2world;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.SystemClock;
import android.provider.CallLog.Calls;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The history screen and the Values rules that keep the stored history in step with the phone. */
@RunWith(RobolectricTestRunner.class)
public class HistoricTest {
	/** Noon UTC of the local today: the app writes the call's date in GMT and compares it with the local day. */
	static final long TODAY = LocalDate.now().atTime(12, 0).toInstant(ZoneOffset.UTC).toEpochMilli();
	/**
	 * One day in milliseconds, 86 400 000, used to date calls days before TODAY.
	 */
	static final long DAY = 24 * 3600 * 1000L;

	@Test
	public void historyListsCallsAndRefreshes() throws Exception {
		Host.setUp();
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis()); // the framework's clock (Time.setToNow) starts at 1970 under Robolectric
		// Bob's incoming call is three days old and Carol's missed call is from today, so Carol
		// comes first with the today label.
		Host.addCall("611111111", "Bob", Calls.INCOMING_TYPE, Phone.TYPE_MOBILE, TODAY - 3 * DAY);
		Host.addCall("622222222", "Carol", Calls.MISSED_TYPE, Phone.TYPE_MOBILE, TODAY);
		String user = "600000010";
		Host.launch();
		// The launch copies the call log into the database off the main thread; the screen is
		// built once both calls are stored.
		Host.waitFor(() -> new Database(Host.context()).getAllHistoric().size() == 2);
		Host.logIn(user);
		HistoricActivity screen = Robolectric.buildActivity(HistoricActivity.class).setup().get();
		ListView list = screen.historicList.getRefreshableView();

		assertEquals(2, rows(list));
		assertEquals("Carol", row(list, 0, R.id.historicName));
		assertEquals(screen.getString(R.string.today), row(list, 0, R.id.historicDate));
		assertEquals("Bob", row(list, 1, R.id.historicName));

		// List position 1 is history item 0, Carol, because position 0 is the pull header. The tap
		// asks for confirmation before calling back.
		shadowOf(list).performItemClick(1);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(screen.getString(R.string.message2_info_call),
				((TextView) confirm.findViewById(android.R.id.message)).getText().toString().trim());
		// Confirming calls Carol's number back, which adds an outgoing row that takes the top slot
		// under her name.
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.waitFor(() -> rows(list) == 3);
		assertTrue(Host.server.calls().contains(user + "->622222222"));
		assertEquals("Carol", row(list, 0, R.id.historicName));
		assertEquals(screen.getString(R.string.outgoing), new Database(screen).getAllHistoric().get(0).getHistoricTypeCall());

		// Dan's call enters the log after the screen is built, dated just after TODAY. The
		// pull-to-refresh brings it in as the newest row.
		Host.addCall("633333333", "Dan", Calls.INCOMING_TYPE, Phone.TYPE_WORK, TODAY + 1000);
		pullDown(screen.historicList);
		Host.waitFor(() -> rows(list) == 4);
		assertEquals("Dan", row(list, 0, R.id.historicName));
	}

	@Test
	public void compareHistoricsKeepsOnlyCallsNotStored() throws Exception {
		Host.setUp();
		Host.launch();
		String outgoing = Host.context().getString(R.string.outgoing);
		String incoming = Host.context().getString(R.string.incoming);
		Historic in5 = call(5, incoming), out5 = call(5, outgoing), in6 = call(6, incoming);
		ArrayList<Historic> phone = new ArrayList<>(Arrays.asList(in5, out5, in6));

		// With nothing stored, every phone call is new and the list comes back unchanged.
		assertEquals(phone, Values.compareHistorics(phone, new ArrayList<>()));
		Database db = new Database(Host.context());
		// The stored row has incoming-call id 5 and the incoming type. So in5 is dropped, while
		// out5 (same id, outgoing type) and in6 are kept.
		db.addHistoric("X", "", "", incoming, "611", 0, 5, "01/01/2020", "10:00:00");
		assertEquals(Arrays.asList(out5, in6), Values.compareHistorics(phone, db.getAllHistoric()));
	}

	@Test
	public void updateDBRewritesRowsFromContactsAndCalls() throws Exception {
		Host.setUp();
		Host.addContact("Ana", "Acme", "612345678", Phone.TYPE_MOBILE);
		Host.addCall("699999999", null, Calls.INCOMING_TYPE, Phone.TYPE_HOME, TODAY);
		Host.launch();
		Host.waitFor(() -> new Database(Host.context()).getAllHistoric().size() == 1);
		// Ana is taken from the contacts the launch loaded, so her id is the one the database row
		// gets.
		People ana = Values.getArrayContactList().stream().filter(p -> p.name.equals("Ana")).findFirst().get();
		Database db = new Database(Host.context());
		// A second row is stored under Ana's contact id with -1 as its incoming-call id, next to
		// the one the launch imported from the log.
		db.addHistoric("Ana", "Acme", "Mobile", "Outgoing", "612345678", ana.getIdContact(), -1, "01/01/2020", "10:00:00");

		// Only the in-memory objects in Values are edited; updateDB must carry both sets of edits
		// into the database.
		ana.name = "Ana Pérez";
		ana.setCompanyName("NewCo");
		Historic call = Values.getArrayCallHistoric().get(0);
		call.historicName = "Zoe";
		call.historicNumPhone = "698888888";
		call.historicTypePhone = "Work";
		Values.updateDB();

		ArrayList<Historic> rows = db.getAllHistoric();
		// The row tied to Ana's contact takes her new name and company. The imported call's row
		// takes the edited call's name, number and phone type.
		assertEquals("Ana Pérez", rows.get(0).getHistoricName());
		assertEquals("NewCo", rows.get(0).getHistoricCompany());
		assertEquals("Zoe", rows.get(1).getHistoricName());
		assertEquals("698888888", rows.get(1).getHistoricNumPhone());
		assertEquals("Work", rows.get(1).getHistoricTypePhone());
	}

	/** Number of history items the list shows, without the pull-to-refresh header and footer. */
	private static int rows(ListView list) {
		// The adapter's count includes the header and footer views, so they are subtracted.
		return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	/** The pull-to-refresh gesture: a finger pulls the list's top down and lets go. */
	private static void pullDown(View view) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 50, 0));
		// The pointer moves from y 50 to 1050 in 20-pixel steps, with event times rising
		// alongside, before the finger lifts.
		for (int y = 70; y <= 1050; y += 20) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 1100, MotionEvent.ACTION_UP, 100, 1050, 0));
	}

	private static Historic call(int id, String type) {
		Historic h = new Historic();
		// Only the id and call type are set, the two fields the comparison test varies.
		h.historicIDIncomingCall = id;
		h.historicTypeCall = type;
		return h;
	}

	/** Text of a view in history item i as the list draws it (position i + 1, after the pull header). */
	private static String row(ListView list, int i, int id) {
		// i + 1 skips the pull header.
		return ((TextView) list.getAdapter().getView(i + 1, null, list).findViewById(id)).getText().toString();
	}
}
