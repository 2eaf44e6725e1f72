package es.pellelix.call2world;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import es.pellelix.call2world.stubs.BusinessPhoneServer;
import es.pellelix.call2world.stubs.DeviceProvider;

import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** What the phone and the network give the app under Robolectric: the stand-ins, and time for its tasks. */
final class Host {
	static BusinessPhoneServer server;

	/** Starts the stand-in server once and points the app's server setting at it; registers the device's providers. */
	static void setUp() {
		// The static server lives for the whole run; port 0 takes a free port. The property is set
		// only once because the port never changes afterwards.
		if (server == null) {
			server = BusinessPhoneServer.start(0);
			System.setProperty("call2world.server", "http://127.0.0.1:" + server.port());
		}
		// Tests turn the server off, so each setUp turns it back on.
		server.setAvailable(true);
		Robolectric.setupContentProvider(DeviceProvider.class, ContactsContract.AUTHORITY);
		Robolectric.setupContentProvider(DeviceProvider.class, CallLog.AUTHORITY);
	}

	static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/** Puts a contact into the device's contacts; company may be null. */
	static void addContact(String name, String company, String number, int phoneType) throws Exception {
		ArrayList<ContentProviderOperation> ops = new ArrayList<>();
		// The raw contact comes first; back reference 0 makes each data row belong to it.
		ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI).build());
		ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
				.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
				.withValue(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
				.withValue(StructuredName.DISPLAY_NAME, name).build());
		ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
				.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
				.withValue(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
				.withValue(Phone.NUMBER, number).withValue(Phone.TYPE, phoneType).build());
		if (company != null) {
			ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
					.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
					.withValue(ContactsContract.Data.MIMETYPE, Organization.CONTENT_ITEM_TYPE)
					.withValue(Organization.COMPANY, company).build());
		}
		context().getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
	}

	/** Puts a call into the device's call log. */
	static void addCall(String number, String cachedName, int type, int numberType, long date) {
		ContentValues v = new ContentValues();
		v.put(CallLog.Calls.NUMBER, number);
		v.put(CallLog.Calls.CACHED_NAME, cachedName);
		v.put(CallLog.Calls.TYPE, type);
		v.put(CallLog.Calls.CACHED_NUMBER_TYPE, numberType);
		v.put(CallLog.Calls.DATE, date);
		v.put(CallLog.Calls.DURATION, 10);
		context().getContentResolver().insert(CallLog.Calls.CONTENT_URI, v);
	}

	/** Runs the main looper, letting background tasks finish, until the condition holds. */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		// The 10 s deadline is wall-clock time. Each pass first runs pending main-thread work,
		// such as task results posted back, then sleeps so background threads can progress.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			Thread.sleep(10);
		}
	}

	/** Registers and validates the number on the stand-in and stores that login as the app does; returns the validation's answer. */
	static String logIn(String number) throws Exception {
		// The key from registration is needed to validate, and is then stored as the device key.
		String key = Connection.postPhoneValidate(number);
		String validated = Connection.postValidateCode(key, number, server.code(number));
		Cookies.setValidate(true);
		Cookies.setPhoneNum(number);
		Cookies.setDeviceKey(key);
		return validated;
	}

	/** Waits for the latest dialog to show a message containing the text, and returns it. */
	static AlertDialog waitForDialog(String text) throws Exception {
		waitFor(() -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			// Before any dialog is shown there is none, and a dialog may have no message.
			CharSequence m = d == null ? null : shadowOf(d).getMessage();
			return d != null && d.isShowing() && m != null && m.toString().contains(text);
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Launches SplashActivity as the launcher does, lets it load, and returns the screen it opens. */
	static Intent launch() throws Exception {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// The splash opens its next screen only after its delay, so the looper is advanced by that
		// time once the company is loaded.
		waitFor(() -> Values.getCompanyLoaded());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(splash.SPLASH_TIME_OUT));
		return shadowOf(splash).getNextStartedActivity();
	}
}
