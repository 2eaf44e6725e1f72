// Stand-in for the phone's own contacts (ContactsContract) and call-log (CallLog) providers, which
// Robolectric does not have. Registered by the start class and the tests for the authorities
// "com.android.contacts" and "call_log"; answers only the calls that pContacts makes.
package es.pellelix.call2world.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class DeviceProvider extends ContentProvider {

    private static final String CONTACTS = ContactsContract.AUTHORITY; // "com.android.contacts"
    private static final String CALL_LOG = CallLog.AUTHORITY;          // "call_log"

    private static final int M_CONTACTS = 1;
    private static final int M_CONTACTS_FILTER = 2;
    private static final int M_PHONE_LOOKUP = 3;
    private static final int M_PHONES = 4;
    private static final int M_DATA = 5;
    private static final int M_CONTACT_PHOTO = 6;
    private static final int M_DISPLAY_PHOTO = 7;
    private static final int M_RAW_CONTACTS = 8;
    private static final int M_CALLS = 9;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(CONTACTS, "contacts", M_CONTACTS);
        MATCHER.addURI(CONTACTS, "contacts/filter/*", M_CONTACTS_FILTER);
        MATCHER.addURI(CONTACTS, "contacts/#/photo", M_CONTACT_PHOTO);
        MATCHER.addURI(CONTACTS, "contacts/#/display_photo", M_DISPLAY_PHOTO);
        MATCHER.addURI(CONTACTS, "phone_lookup/*", M_PHONE_LOOKUP);
        MATCHER.addURI(CONTACTS, "data/phones", M_PHONES);
        MATCHER.addURI(CONTACTS, "data", M_DATA);
        MATCHER.addURI(CONTACTS, "raw_contacts", M_RAW_CONTACTS);
        MATCHER.addURI(CALL_LOG, "calls", M_CALLS);
    }

    private static final Set<String> DATA_COLUMNS = new HashSet<>(Arrays.asList(
            "raw_contact_id", "mimetype", "data1", "data2", "data15", "is_super_primary"));
    private static final Set<String> RAW_CONTACT_COLUMNS = new HashSet<>(Arrays.asList(
            "account_type", "account_name"));
    private static final Set<String> CALL_COLUMNS = new HashSet<>(Arrays.asList(
            "_id", "number", "name", "type", "numbertype", "date", "duration"));

    /** Rows of both authorities live in one database file, so the two registered instances share them. */
    private static final class Db extends SQLiteOpenHelper {
        Db(Context context) {
            super(context, "device.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " account_type TEXT, account_name TEXT)");
            // data2 has no declared type so Phone.TYPE keeps the int it was given.
            db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " raw_contact_id INTEGER NOT NULL, mimetype TEXT NOT NULL, data1 TEXT, data2,"
                    + " data15 BLOB, is_super_primary INTEGER NOT NULL DEFAULT 0)");
            // A contact is one raw contact; its name is the data1 of its StructuredName row.
            db.execSQL("CREATE VIEW contacts AS SELECT r._id AS _id,"
                    + " (SELECT d.data1 FROM data d WHERE d.raw_contact_id = r._id AND d.mimetype = '"
                    + StructuredName.CONTENT_ITEM_TYPE + "' ORDER BY d._id LIMIT 1) AS display_name,"
                    + " CASE WHEN EXISTS (SELECT 1 FROM data d WHERE d.raw_contact_id = r._id AND d.mimetype = '"
                    + Phone.CONTENT_ITEM_TYPE + "') THEN '1' ELSE '0' END AS has_phone_number"
                    + " FROM raw_contacts r");
            // contact_id is simply raw_contact_id here, because each raw contact is its own
            // contact; the real provider groups raw contacts into aggregate contacts, so the two
            // ids usually differ.
            db.execSQL("CREATE VIEW data_view AS SELECT _id, raw_contact_id AS contact_id, raw_contact_id,"
                    + " mimetype, data1, data2, data15, is_super_primary FROM data");
            db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, name TEXT,"
                    + " type INTEGER, numbertype INTEGER, date INTEGER, duration INTEGER)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    private Db db;

    @Override
    public boolean onCreate() {
        db = new Db(getContext());
        // Creates the tables now, on the registering thread, before the app's loads query from two threads.
        db.getWritableDatabase();
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase d = db.getReadableDatabase();
        switch (MATCHER.match(uri)) {
            case M_CONTACTS:
                // This view has only _id, display_name and has_phone_number, so asking for any
                // other Contacts column fails here, unlike the real provider, which offers many
                // more.
                return d.query("contacts", projection, selection, selectionArgs, null, null, sortOrder);
            case M_CONTACTS_FILTER:
                return filterContacts(d, uri.getLastPathSegment(), projection, sortOrder);
            case M_PHONE_LOOKUP: {
                // Numbers match only when they are equal once spaces are removed, and a null
                // projection gives just two columns; the real lookup also matches other formats of
                // the same number and returns all its columns.
                String number = uri.getLastPathSegment().replaceAll("\\s", "");
                return d.query("contacts", projection != null ? projection : new String[]{"display_name", "_id"},
                        "_id IN (SELECT raw_contact_id FROM data WHERE mimetype = ? AND replace(data1, ' ', '') = ?)",
                        new String[]{Phone.CONTENT_ITEM_TYPE, number}, null, null, sortOrder);
            }
            case M_PHONES:
                return d.query("data_view", projection, and(selection, "mimetype = ?"),
                        append(selectionArgs, Phone.CONTENT_ITEM_TYPE), null, null, sortOrder);
            case M_DATA:
                return d.query("data_view", projection, selection, selectionArgs, null, null, sortOrder);
            case M_CONTACT_PHOTO:
                return d.query("data_view", projection, "contact_id = ? AND mimetype = ?",
                        new String[]{uri.getPathSegments().get(1), Photo.CONTENT_ITEM_TYPE},
                        null, null, "is_super_primary DESC, _id", "1");
            case M_CALLS:
                return d.query("calls", projection, selection, selectionArgs, null, null, sortOrder);
            default:
                throw new IllegalArgumentException("DeviceProvider: unsupported query " + uri);
        }
    }

    /** Contacts whose display name contains the text, ignoring case. */
    private Cursor filterContacts(SQLiteDatabase d, String text, String[] projection, String sortOrder) {
        String wanted = text == null ? "" : text.toLowerCase(Locale.ROOT);
        List<String> ids = new ArrayList<>();
        try (Cursor c = d.query("contacts", new String[]{"_id", "display_name"}, null, null, null, null, null)) {
            while (c.moveToNext()) {
                String name = c.getString(1);
                if (name != null && name.toLowerCase(Locale.ROOT).contains(wanted)) {
                    ids.add(c.getString(0));
                }
            }
        }
        StringBuilder in = new StringBuilder("_id IN (");
        for (int i = 0; i < ids.size(); i++) {
            in.append(i == 0 ? "?" : ",?");
        }
        in.append(')');
        return d.query("contacts", projection, in.toString(), ids.toArray(new String[0]), null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase d = db.getWritableDatabase();
        switch (MATCHER.match(uri)) {
            case M_RAW_CONTACTS: {
                check(values, RAW_CONTACT_COLUMNS, uri);
                long id = d.insertOrThrow("raw_contacts", "account_type", values);
                return ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, id);
            }
            case M_DATA: {
                check(values, DATA_COLUMNS, uri);
                long id = d.insertOrThrow("data", null, values);
                return ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, id);
            }
            case M_CALLS: {
                check(values, CALL_COLUMNS, uri);
                long id = d.insertOrThrow("calls", "number", values);
                return ContentUris.withAppendedId(CallLog.Calls.CONTENT_URI, id);
            }
            default:
                throw new IllegalArgumentException("DeviceProvider: unsupported insert " + uri);
        }
    }

    /**
     * Any column outside the given set is rejected with IllegalArgumentException, while the real
     * providers accept many more columns.
     */
    private static void check(ContentValues values, Set<String> allowed, Uri uri) {
        if (values == null) {
            return;
        }
        for (String key : values.keySet()) {
            if (!allowed.contains(key)) {
                throw new IllegalArgumentException("DeviceProvider: column " + key + " not supported for " + uri);
            }
        }
    }

    /** Contacts/<id>/display_photo: the contact's photo blob, served from a file in the cache dir. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (MATCHER.match(uri) != M_DISPLAY_PHOTO || !"r".equals(mode)) {
            throw new FileNotFoundException("DeviceProvider: cannot open " + uri + " mode " + mode);
        }
        String contactId = uri.getPathSegments().get(1);
        byte[] photo = null;
        try (Cursor c = db.getReadableDatabase().query("data", new String[]{"data15"},
                "raw_contact_id = ? AND mimetype = ? AND data15 IS NOT NULL",
                new String[]{contactId, Photo.CONTENT_ITEM_TYPE}, null, null, "is_super_primary DESC, _id", "1")) {
            if (c.moveToFirst()) {
                photo = c.getBlob(0);
            }
        }
        if (photo == null) {
            throw new FileNotFoundException("DeviceProvider: no photo for contact " + contactId);
        }
        File file = new File(getContext().getCacheDir(), "display_photo_" + contactId);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(photo);
        } catch (IOException e) {
            FileNotFoundException f = new FileNotFoundException("DeviceProvider: cannot write " + file);
            f.initCause(e);
            throw f;
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        // Always null here; the real contacts and call-log providers return a MIME type for the
        // URIs they serve.
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Updates always throw here, and so do deletes below, while the real providers support
        // both.
        throw new UnsupportedOperationException("DeviceProvider: update not supported");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("DeviceProvider: delete not supported");
    }

    private static String and(String selection, String extra) {
        return selection == null || selection.isEmpty() ? extra : "(" + selection + ") AND " + extra;
    }

    private static String[] append(String[] args, String value) {
        String[] out = args == null ? new String[1] : Arrays.copyOf(args, args.length + 1);
        out[out.length - 1] = value;
        return out;
    }
}
