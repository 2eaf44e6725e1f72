/*
 * Robolectric tests of start-up against the device contacts and call log. The first test seeds two
 * contacts and three calls. It expects launch to open LoginActivity, Values to list the contacts
 * in name order with their companies, and the history database to hold the incoming and missed
 * numbers. After validation, a second launch must open MainActivity and add no second own contact.
 * The second test routes contact queries through CursorKeeper and checks that pContacts closes
 * every cursor.
 */
package es.pellelix.call2world;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog.Calls;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import es.pellelix.call2world.stubs.DeviceProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void splashLoadsContactsHistoryAndOpensTheRightScreen() throws Exception {
		Host.setUp();
		Host.addContact("Zoe Ortiz", null, "600111222", Phone.TYPE_MOBILE);
		Host.addContact("Ana Blanco", "Acme", "600333444", Phone.TYPE_WORK);
		// Base time in milliseconds; the calls follow one second apart, in the order incoming,
		// missed, outgoing.
		long t = 1_700_000_000_000L;
		Host.addCall("600111222", "Zoe Ortiz", Calls.INCOMING_TYPE, Phone.TYPE_MOBILE, t);
		Host.addCall("600555666", null, Calls.MISSED_TYPE, Phone.TYPE_MOBILE, t + 1000);
		Host.addCall("600333444", "Ana Blanco", Calls.OUTGOING_TYPE, Phone.TYPE_WORK, t + 2000);

		assertEquals(LoginActivity.class.getName(), Host.launch().getComponent().getClassName());

		// The app's own contact may or may not be in the list, depending on when it was created.
		List<String> names = new ArrayList<>();
		for (People p : Values.getArrayContactList()) {
			if (p.getName().equals("Ana Blanco")) {
				assertEquals("Acme", p.getCompanyName());
			} else if (p.getName().equals("Zoe Ortiz")) {
				assertNull(p.getCompanyName());
			}
			if (!p.getName().equals("Call2World Phone")) {
				names.add(p.getName());
			}
		}
		assertEquals(Arrays.asList("Ana Blanco", "Zoe Ortiz"), names);
		assertEquals(1, ownContacts());

		Database db = new Database(Host.context());
		// History rows may be stored after launch returns, so the test waits for at least two
		// before reading them.
		Host.waitFor(() -> db.getAllHistoric().size() >= 2);
		HashSet<String> stored = new HashSet<>();
		for (Historic h : db.getAllHistoric()) {
			stored.add(h.getHistoricNumPhone());
		}
		// The set must be exactly these two numbers, so the outgoing call to 600333444 must not be
		// stored.
		assertEquals(new HashSet<>(Arrays.asList("600111222", "600555666")), stored);

		Cookies.setValidate(true);
		assertEquals(MainActivity.class.getName(), Host.launch().getComponent().getClassName());
		assertEquals(1, ownContacts());
	}

	/** The device's contacts, keeping every cursor they hand out. */
	public static class CursorKeeper extends DeviceProvider {
		/**
		 * Static because Robolectric creates the provider instance itself, and the test reads the
		 * list afterwards.
		 */
		static final List<Cursor> given = new ArrayList<>();

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			Cursor c = super.query(uri, projection, selection, args, order);
			given.add(c);
			return c;
		}
	}

	@Test
	public void readingContactsClosesEveryCursor() throws Exception {
		Host.setUp();
		Host.addContact("Ana Blanco", "Acme", "600333444", Phone.TYPE_WORK);
		Robolectric.setupContentProvider(CursorKeeper.class, ContactsContract.AUTHORITY);
		pContacts contacts = new pContacts(Host.context());
		contacts.readContacts();
		contacts.readCompany();
		assertTrue(contacts.isContact("Ana Blanco"));
		// With one seeded contact, readContacts and readCompany together must make exactly five
		// queries.
		assertEquals(5, CursorKeeper.given.size());
		for (Cursor c : CursorKeeper.given) {
			assertTrue(c.isClosed());
		}
	}

	/**
	 * Counts contacts whose display name is exactly "Call2World Phone"; try-with-resources closes
	 * the cursor.
	 */
	private static int ownContacts() {
		try (Cursor c = Host.context().getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null,
				ContactsContract.Contacts.DISPLAY_NAME + " = ?", new String[]{"Call2World Phone"}, null)) {
			return c.getCount();
		}
	}
}
