/*
 * Reads contacts, company names, photos and the call log from the Android contacts and call-log
 * providers, and inserts a fixed contact for the app itself. readContacts and readCompany each
 * walk the Contacts table and run one extra query per contact, producing People lists that Values
 * later merges by contact id. getCalls turns the newest call-log rows into Historic records, looks
 * up each caller's contact id by number, and takes the company from Values. Values' contact list
 * should therefore be loaded first, or each company comes back as "". The context sits in a static
 * field, so every instance uses the context passed by the last constructor.
 */
package es.pellelix.call2world;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.CallLog;
import android.provider.ContactsContract;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

public class pContacts {
    /**
     * Static, so constructing a second instance replaces the context for the static photo helpers
     * and for every existing instance.
     */
    static Context context;
    /**
     * Set only by createContact.
     */
    Bitmap mBitmap;

    public pContacts(Context _context) {
        context = _context;
    }

    /**
     * Returns true only on an exact display-name match among the filter results.
     */
    public Boolean isContact(String contName) {
        Uri lkup = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_FILTER_URI, contName);
        Cursor idCursor = context.getContentResolver().query(lkup, null, null, null, null);
        String name;

        while(idCursor.moveToNext()) {
            name = idCursor.getString(idCursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
            // The comparison is case-sensitive: a filter hit named "ana" does not match a request
            // for "Ana".
            if (name.compareTo(contName) == 0) {
                idCursor.close();
                return true;
            }
        }

        idCursor.close();
        return false;
    }

    /**
     * Get the ID from number. Search the id in the whole contact list.
     */
    public int getContactIDFromNumber(String contactNumber) {
        // Stays 0 when no saved contact has the number, and getCalls passes that 0 straight to
        // Values.getCompanyFromID.
        int phoneContactID = 0;
        // Encoding keeps characters such as "+" or "#" from breaking the path segment appended to
        // the lookup URI.
        String UriContactNumber = Uri.encode(contactNumber);

        Cursor contactLookupCursor = context.getContentResolver().query(Uri.withAppendedPath(
                ContactsContract.PhoneLookup.CONTENT_FILTER_URI, UriContactNumber),
                new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup._ID},
                null, null, null);

        // When several contacts share the number, the id from the last row wins.
        while (contactLookupCursor.moveToNext()) {
            phoneContactID = contactLookupCursor.getInt(contactLookupCursor.getColumnIndexOrThrow(ContactsContract.PhoneLookup._ID));
        }

        contactLookupCursor.close();

        return phoneContactID;
    }

    /**
     * Contacts with no phone number are left out. Each remaining contact costs one query to its
     * Phone rows, and each People carries all of its numbers with a label for each.
     */
    public ArrayList<People> readContacts() {
        People p;
        phoneNumbers pNumbers;

        ContentResolver cr = context.getContentResolver();
        Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI,
                null, null, null, null);
        ArrayList<People> list = new ArrayList<>();

        if (cur.getCount() > 0) {
            while (cur.moveToNext()) {
                p = new People();
                p.idContact = cur.getInt(cur.getColumnIndex(ContactsContract.Contacts._ID));
                p.name = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

                // HAS_PHONE_NUMBER is read as text and parsed, and any value above zero counts as
                // having a number.
                if (Integer.parseInt(cur.getString(cur.getColumnIndex(
                        ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0) {
                    Cursor pCur = cr.query(
                            ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                            null,
                            ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                            new String[]{p.idContact + ""}, null);
                    while (pCur.moveToNext()) {
                        pNumbers = new phoneNumbers();
                        pNumbers.number = pCur.getString(pCur.getColumnIndex(
                                ContactsContract.CommonDataKinds.Phone.NUMBER));

                        int phone_type = pCur.getInt(pCur.getColumnIndex(
                                ContactsContract.CommonDataKinds.Phone.TYPE));
                        // Any type but home, mobile and work is labelled other.
                        switch (phone_type) {
                            case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
                                pNumbers.type = context.getString(R.string.home);
                                break;
                            case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
                                pNumbers.type = context.getString(R.string.mobile);
                                break;
                            case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
                                pNumbers.type = context.getString(R.string.work);
                                break;
                            default:
                                pNumbers.type = context.getString(R.string.other);
                                break;
                        }
                        p.numStruct.add(pNumbers);
                    }
                    pCur.close();
                    // Added only after all of the contact's numbers have been collected.
                    list.add(p);
                }
            }
        }
        cur.close();

        return list;
    }

    /**
     * The organization query runs for every contact, but only contacts with a phone number are
     * returned. This is the same filter readContacts applies, so the ids of the two lists match up
     * in Values.setCompanyToContact.
     */
    public ArrayList<People> readCompany() {
        People p;

        ContentResolver cr = context.getContentResolver();
        Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI,
                null, null, null, null);
        ArrayList<People> list = new ArrayList<>();

        if (cur.getCount() > 0) {
            while (cur.moveToNext()) {
                p = new People();
                p.idContact = cur.getInt(cur.getColumnIndex(ContactsContract.Contacts._ID));
                String orgWhere = ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?";
                String[] orgWhereParams = new String[]{p.idContact + "",
                        ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE};
                Cursor orgCur = cr.query(ContactsContract.Data.CONTENT_URI,
                        null, orgWhere, orgWhereParams, null);

                // Only the first organization row is used. A contact with none keeps whatever
                // companyName People starts with.
                if (orgCur.moveToNext()) {
                    // Organization.DATA is the first data column, where the organization row
                    // stores the company name.
                    p.companyName = orgCur.getString(orgCur.getColumnIndex(ContactsContract.CommonDataKinds.Organization.DATA));
                }
                orgCur.close();

                if (Integer.parseInt(cur.getString(
                        cur.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0) {
                    list.add(p);
                }
            }
        }
        cur.close();

        return list;
    }

    /**
     * Reads the thumbnail blob from the contact's photo directory. It returns null when the query
     * gives no cursor, no row or a null blob, and BitmapFactory also returns null for bytes it
     * cannot decode.
     */
    public static Bitmap openPhoto(ContentResolver cr, long contactId) {
        Uri photoUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
        Uri photoUri2 = Uri.withAppendedPath(photoUri, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
        Cursor cursor = cr.query(photoUri2, new String[]{ContactsContract.CommonDataKinds.Photo.PHOTO}, null, null, null);

        if (cursor == null)
            return null;

        try {
            if (cursor.moveToFirst()) {
                byte[] data = cursor.getBlob(0);
                if (data != null)
                    return BitmapFactory.decodeStream(new ByteArrayInputStream(data));
            }
        } finally {
            // The finally block closes the cursor on the early return from inside the try as well.
            cursor.close();
        }

        return null;
    }

    /**
     * Opens the full-size display photo through a file descriptor. When the contact has none,
     * openAssetFileDescriptor throws FileNotFoundException, an IOException, which is caught, so
     * the method returns null.
     */
    public static Bitmap loadContactPhoto(ContentResolver cr, long id) {
        Bitmap bitmap = null;
        Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id);
        Uri displayPhotoUri = Uri.withAppendedPath(uri, ContactsContract.Contacts.Photo.DISPLAY_PHOTO);
        AssetFileDescriptor fd;

        try {
            fd = cr.openAssetFileDescriptor(displayPhotoUri, "r");
            bitmap = BitmapFactory.decodeStream(fd.createInputStream());
            fd.close();

        } catch (IOException e) {
        }

        return bitmap;
    }

    /**
     * Builds three or four insert operations and applies them in one batch. The null account type
     * and name make a device-local raw contact. Nothing checks for an existing copy, so each call
     * inserts another contact with the same name and number. getCalls filters that number out of
     * the history.
     */
    public void createContact() {
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();

        // Always 0, since the list is empty. The later withValueBackReference calls use it to take
        // the id of the raw contact inserted by the first operation.
        int rawContactInsertIndex = ops.size();
        ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                .build());

        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, rawContactInsertIndex)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, "Call2World Phone")
                .build());

        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, rawContactInsertIndex)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, "555012345")
                .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
                .build());

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        mBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.call2world_contact);

        // If the drawable cannot be decoded, the contact is inserted without a photo.
        if (mBitmap != null) {
            // The photo is stored as a JPEG at quality 100.
            mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, rawContactInsertIndex)
                    .withValue(ContactsContract.Data.IS_SUPER_PRIMARY, 1)
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Photo.PHOTO, stream.toByteArray())
                    .build());

            try {
                stream.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        try {
            // A provider failure is ignored, so the caller cannot tell whether the contact was
            // created.
            context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
        } catch (RemoteException | OperationApplicationException e) {
        }
    }

    /**
     * Scans the call log newest first and returns the first incoming or missed call that has a
     * non-empty name and a number with no hyphen. Outgoing rows are passed over. If no row
     * qualifies, the caller gets a Historic with nothing set by this method.
     */
    public Historic getLastCall() {
        Historic h = new Historic();
        String[] projection = {
                CallLog.Calls._ID,
                CallLog.Calls.TYPE,
                CallLog.Calls.CACHED_NAME,
                CallLog.Calls.NUMBER
        };
        int type;
        String name, number;
        boolean found = false;

        Cursor cur = context.getContentResolver().query(
                CallLog.Calls.CONTENT_URI,
                projection,
                null,
                null,
                "date desc");

        while (cur.moveToNext() && !found) {
            type = cur.getInt(1);
            name = cur.getString(2);
            number = cur.getString(3);
            // The fallback only feeds the emptiness test. historicName is read again from the raw
            // cached-name column, so for a number not saved as a contact it keeps that column's
            // value rather than the number.
            if (name == null)
                name = number;

            if (!name.isEmpty() && !number.isEmpty() && !number.contains("-")) {
                switch (type) {
                    case CallLog.Calls.INCOMING_TYPE:
                        h.historicIDIncomingCall = cur.getInt(0);
                        h.historicName = cur.getString(2);
                        h.historicTypeCall = context.getString(R.string.incoming);
                        found = true;
                        break;
                    case CallLog.Calls.MISSED_TYPE:
                        h.historicIDIncomingCall = cur.getInt(0);
                        h.historicName = cur.getString(2);
                        h.historicTypeCall = context.getString(R.string.missed);
                        found = true;
                        break;
                }
            }
        }
        cur.close();

        return h;
    }

    /**
     * Returns at most 31 calls, newest first. index starts at 0 and the loop runs while index <=
     * 30, so entries 0 through 30 can be added. Skipped rows do not count toward the limit, so
     * more than 31 rows may be read.
     */
    public ArrayList<Historic> getCalls() {
        ArrayList<Historic> arr = new ArrayList<Historic>();
        Cursor callLogCursor;
        int typePhone;
        int typeCall;
        long dateTime, duration = 0;
        Historic h;
        int index = 0;

        callLogCursor = context.getContentResolver().query(CallLog.Calls.CONTENT_URI,
                null, null, null, CallLog.Calls.DATE + " DESC");

        if (callLogCursor != null) {
            while (callLogCursor.moveToNext() && (index <= 30)) {
                h = new Historic();
                // The row id is read as text and parsed to an int.
                h.historicIDIncomingCall = Integer.parseInt(callLogCursor.getString(
                        callLogCursor.getColumnIndex(CallLog.Calls._ID)));
                typePhone = callLogCursor.getInt(callLogCursor.getColumnIndex(
                        CallLog.Calls.CACHED_NUMBER_TYPE));
                h.historicName = callLogCursor.getString(
                        callLogCursor.getColumnIndex(CallLog.Calls.CACHED_NAME));
                h.historicNumPhone = callLogCursor.getString(callLogCursor.getColumnIndex(
                        CallLog.Calls.NUMBER));
                dateTime = callLogCursor.getLong(callLogCursor.getColumnIndex(
                        CallLog.Calls.DATE));
                duration = callLogCursor.getLong(callLogCursor.getColumnIndex(
                        CallLog.Calls.DURATION));
                typeCall = callLogCursor.getInt(callLogCursor.getColumnIndex(
                        CallLog.Calls.TYPE));

                // The date and the hour both use the device's time zone. Example: "05-03-2024"
                // becomes "05/03/2024".
                SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
                SimpleDateFormat sdfDate = new SimpleDateFormat("HH:mm:ss");

                sdf.setTimeZone(TimeZone.getDefault());
                h.historicDate = sdf.format(new Date(dateTime));
                h.historicDate = h.historicDate.replace("-","/");
                // Uses 24-hour time, so a call at 3:05:09 pm becomes "15:05:09".
                h.historicHour = sdfDate.format(new Date(dateTime));

                // For a number with no cached contact name, the number itself becomes the display
                // name.
                if (h.historicName == null) {
                    h.historicName = h.getHistoricNumPhone();
                }

                // Any value other than home, mobile or work is shown as other.
                switch (typePhone) {
                    case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:    //1
                        h.historicTypePhone = context.getString(R.string.home);
                        break;
                    case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:  //2
                        h.historicTypePhone = context.getString(R.string.mobile);
                        break;
                    case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:    //3
                        h.historicTypePhone = context.getString(R.string.work);
                        break;
                    default:
                        h.historicTypePhone = context.getString(R.string.other);
                        break;
                }

                // Any other call type leaves historicTypeCall as it was, and the null check below
                // relies on that.
                switch (typeCall) {
                    case CallLog.Calls.INCOMING_TYPE:
                        h.historicTypeCall = context.getString(R.string.incoming);
                        break;
                    case CallLog.Calls.MISSED_TYPE:
                        h.historicTypeCall = context.getString(R.string.missed);
                        break;
                }

                // Skip the app's own contact number and outgoing calls
                if (!h.getHistoricName().isEmpty() && h.getHistoricNumPhone().compareTo("555012345") != 0
                        && !h.getHistoricNumPhone().isEmpty() && !h.getHistoricNumPhone().contains("-")) {
                    // A row reaches the result only when historicTypeCall is non-null.
                    if (h.getHistoricTypeCall() != null) {
                        // Each kept row costs one phone-lookup query. A number not saved as a
                        // contact gives id 0.
                        h.historicIdContact = getContactIDFromNumber(h.getHistoricNumPhone());
                        // This synchronized call waits while Values.setArrayContactList is
                        // appending to or sorting the list.
                        h.historicCompany = Values.getCompanyFromID(h.getHistoricIdContact());
                        arr.add(h);
                        index++;
                    }
                }
            }//while
            callLogCursor.close();
        }//if callLogCursor

        return arr;
    }

}
