/*
 * Exercises the contact screens under Robolectric. Each test fills the device's contacts through
 * Host and runs the splash launch so the app loads them into Values. It then builds
 * ContactsActivity, ContactProfileActivity or FavoriteActivity and checks what they show and which
 * intent a click starts. Search is driven by setting the search field's text and reading the rows
 * back through the list's adapter, and each search is also checked to leave the shared contact
 * list in Values untouched. The last test calls StringMatcher directly.
 */
package es.pellelix.call2world;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import es.pellelix.call2world.util.StringMatcher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Contacts list and search, a contact's profile, and the favourites. */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {

	/**
	 * Arguments come in name, number pairs, all saved as mobile numbers. The contacts must be in
	 * the device before Host.launch, because the launch is what loads them into Values.
	 */
	private static void start(String... nameNumber) throws Exception {
		Host.setUp();
		for (int i = 0; i < nameNumber.length; i += 2) {
			Host.addContact(nameNumber[i], null, nameNumber[i + 1], Phone.TYPE_MOBILE);
		}
		Host.launch();
	}

	/**
	 * Looks the contact up by exact display name in the list the app loaded, so ids come from the
	 * app's own data. A missing name fails the test with that name as the message.
	 */
	private static int id(String name) {
		for (People p : Values.getArrayContactList()) {
			if (name.equals(p.getName())) {
				return p.getIdContact();
			}
		}
		throw new AssertionError(name);
	}

	/** The names the list shows, in order. */
	private static List<String> shown(ListView list) {
		List<String> names = new ArrayList<>();
		// Each row is built fresh from the adapter with no recycled view, so this reads the
		// adapter's current, possibly filtered, data rather than what happens to be drawn.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.contactName)).getText().toString());
		}
		return names;
	}

	private static List<String> names(List<People> people) {
		List<String> names = new ArrayList<>();
		for (People p : people) {
			names.add(p.getName());
		}
		return names;
	}

	/**
	 * Setting the field's text is what re-filters the list. The rows are read straight after, with
	 * no looper turn, so the callers rely on the filter having applied when setText returns.
	 */
	private static List<String> search(Activity a, String text) {
		((EditText) a.findViewById(R.id.editTextSearch)).setText(text);
		return shown((ListView) a.findViewById(R.id.contacts_list));
	}

	@Test
	public void contactsListSearchesAndOpensProfile() throws Exception {
		start("Ana López", "699333444", "José García", "600111222");
		// The expected order is whatever order the app loaded, so the test assumes no sort; the
		// next checks only need both names to be in it.
		List<String> all = names(Values.getArrayContactList());
		ContactsActivity a = Robolectric.buildActivity(ContactsActivity.class).setup().get();
		ListView list = (ListView) a.findViewById(R.id.contacts_list);
		assertEquals(all, shown(list));
		assertTrue(all.containsAll(Arrays.asList("Ana López", "José García")));

		// A lower-case "josé" finds José García. Each search is followed by a check that Values
		// still holds the full list, so filtering must not trim the shared list.
		assertEquals(Arrays.asList("José García"), search(a, "josé"));
		assertEquals(all, names(Values.getArrayContactList()));
		// A run of digits matches on the phone number: "69933" begins Ana's 699333444 and appears
		// in no name.
		assertEquals(Arrays.asList("Ana López"), search(a, "69933"));
		assertEquals(all, names(Values.getArrayContactList()));
		// An empty query brings back every contact, in the loaded order.
		assertEquals(all, search(a, ""));
		assertEquals(all, names(Values.getArrayContactList()));

		// With "ana" typed, Ana is the only row, so clicking position 0 checks that a click
		// resolves through the filtered rows to that contact's id.
		search(a, "ana");
		shadowOf(list).performItemClick(0);
		Intent profile = shadowOf(a).getNextStartedActivity();
		assertEquals(ContactProfileActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals(id("Ana López"), profile.getIntExtra("idContact", -1));
		// Opening from the contact list must not mark the intent with the "fav" origin the
		// favourites screen uses.
		assertNotEquals("fav", profile.getStringExtra("origin"));
	}

	@Test
	public void profileShowsCallsAndStars() throws Exception {
		Host.setUp();
		// A work number and a company give the profile's company line and phone type label
		// something to show.
		Host.addContact("José García", "Acme", "600111222", Phone.TYPE_WORK);
		Host.launch();
		String me = "611000111";
		// For a good code, logIn's validation answer is the number itself; the call below is
		// placed from this number.
		assertEquals(me, Host.logIn(me));

		int id = id("José García");
		Intent intent = new Intent(Host.context(), ContactProfileActivity.class)
				.putExtra("origin", "contacts").putExtra("idContact", id).putExtra("positionContact", Values.getPositionFromID(id));
		ContactProfileActivity a = Robolectric.buildActivity(ContactProfileActivity.class, intent).setup().get();
		assertEquals("José García", ((TextView) a.findViewById(R.id.profileNameContact)).getText().toString());
		assertEquals("Acme", ((TextView) a.findViewById(R.id.profileCompanyContact)).getText().toString());
		GridView grid = (GridView) a.findViewById(R.id.gridView);
		// Row 0 is the contact's only number. Its type label is the localized work string, not the
		// raw Phone.TYPE_WORK value.
		View row = grid.getAdapter().getView(0, null, grid);
		assertEquals("600111222", ((TextView) row.findViewById(R.id.numberPhone)).getText().toString());
		assertEquals(a.getString(R.string.work), ((TextView) row.findViewById(R.id.typePhone)).getText().toString());

		Database db = new Database(Host.context());
		// Tapping the number places the call off the main thread, so the first history row
		// appearing is how the test knows it finished. The server records each call as
		// caller->callee.
		grid.performItemClick(row, 0, 0);
		Host.waitFor(() -> !db.getAllHistoric().isEmpty());
		assertTrue(Host.server.calls().contains(me + "->600111222"));
		Historic h = db.getAllHistoric().get(0);
		// The history row copies name, number, type label and contact id from the profile, with
		// the call typed as outgoing.
		assertEquals(Arrays.asList("José García", "600111222", a.getString(R.string.work), a.getString(R.string.outgoing), id),
				Arrays.asList(h.getHistoricName(), h.getHistoricNumPhone(), h.getHistoricTypePhone(), h.getHistoricTypeCall(), h.getHistoricIdContact()));

		// Each tap on the star toggles the favourite: isFavorite reads 1 after the first tap and 0
		// after the second.
		a.findViewById(R.id.imgFavorite).performClick();
		assertEquals(1, db.isFavorite(id));
		a.findViewById(R.id.imgFavorite).performClick();
		assertEquals(0, db.isFavorite(id));

		// The own contact that the start creates has a display photo, which LoadImage shows in place of the placeholder.
		// The start's contact load may run before that contact exists, so replace the list with a fresh read, as the next start has.
		Values.setArrayContactListAgain(new pContacts(Host.context()).readContacts());
		int own = id("Call2World Phone");
		intent = new Intent(Host.context(), ContactProfileActivity.class)
				.putExtra("origin", "contacts").putExtra("idContact", own).putExtra("positionContact", Values.getPositionFromID(own));
		ImageView photo = (ImageView) Robolectric.buildActivity(ContactProfileActivity.class, intent).setup().get().findViewById(R.id.profileImgContact);
		// The image starts as the dummy placeholder and is swapped later, so the test waits until
		// the drawable no longer comes from that resource.
		Host.waitFor(() -> shadowOf(photo.getDrawable()).getCreatedFromResId() != R.drawable.dummy);
		Bitmap expected = BitmapFactory.decodeResource(Host.context().getResources(), R.drawable.call2world_contact);
		Bitmap shown = ((BitmapDrawable) photo.getDrawable()).getBitmap();
		// Only the width and height of the shown bitmap are checked against the bundled
		// call2world_contact image.
		assertEquals(Arrays.asList(expected.getWidth(), expected.getHeight()), Arrays.asList(shown.getWidth(), shown.getHeight()));
	}

	@Test
	public void favouritesListStarredAndOpenProfile() throws Exception {
		start("Ana López", "699333444", "José García", "600111222");
		// The favourite is written straight into the database before the screen is built, so
		// FavoriteActivity must read it on creation. Ana, never starred, must not appear.
		new Database(Host.context()).addFavorite(id("José García"), "José García");
		FavoriteActivity a = Robolectric.buildActivity(FavoriteActivity.class).setup().get();
		ListView list = (ListView) a.findViewById(R.id.favorite_list);
		assertEquals(Arrays.asList("José García"), shown(list));

		shadowOf(list).performItemClick(0);
		Intent profile = shadowOf(a).getNextStartedActivity();
		assertEquals(ContactProfileActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals(id("José García"), profile.getIntExtra("idContact", -1));
		// The favourites screen marks the profile intent with origin "fav", unlike the contact
		// list.
		assertEquals("fav", profile.getStringExtra("origin"));
	}

	/** ContactListIndexableAdapter.filter: accents, prefixes in any order, every word must match, no name word twice. */
	@Test
	public void searchMatchesWordsIgnoringAccents() throws Exception {
		// Both contacts contain the word José: first in one name, second in the other. The word
		// rules below rely on that to tell them apart.
		start("José García", "600111222", "Jorge José Ruiz", "600333444");
		ContactsActivity a = Robolectric.buildActivity(ContactsActivity.class).setup().get();
		List<String> garcia = Arrays.asList("José García");
		// Accented and unaccented queries find the same contact, so the comparison ignores
		// accents.
		assertEquals(garcia, search(a, "garcía"));
		assertEquals(garcia, search(a, "garcia"));
		// "jose" matches both names, since José is a word in each; the rows keep the list's order.
		assertEquals(Arrays.asList("Jorge José Ruiz", "José García"), search(a, "jose"));
		// Query words are prefixes and may come in any order: "gar" matches García and "jos"
		// matches José.
		assertEquals(garcia, search(a, "gar jos"));
		// Every query word must match a name word. "xyz" matches nothing, so no row is left.
		assertEquals(Arrays.asList(), search(a, "jos xyz"));
		// Each query word needs its own name word. In Jorge José Ruiz, "jo" fits both Jorge and
		// José, but José García has only one word starting "jo", so it drops out.
		assertEquals(Arrays.asList("Jorge José Ruiz"), search(a, "jo jo"));
	}

	/** StringMatcher, behind the list's index: a key found after a false start, an empty key, no match. */
	@Test
	public void indexMatcherFindsKeyAfterFalseStart() {
		// After "a" matches and the next "a" fails against "b", the matcher must retry from the
		// following position to find "ab" at index 1.
		assertTrue(StringMatcher.match("aab", "ab"));
		// An empty key counts as a match.
		assertTrue(StringMatcher.match("Ana", ""));
		// "Ana" has no "b", so this is false.
		assertFalse(StringMatcher.match("Ana", "b"));
	}
}
