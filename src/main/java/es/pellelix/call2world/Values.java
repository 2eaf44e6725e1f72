/*
 * Holds the app's process-wide static state: the contacts read from the phone, their company
 * names, the call history, a Database handle and a few shared references. init must run before any
 * other member, because it creates every list and the database, and most methods walk the lists
 * with no null checks. Contacts are matched to each other and to call records by contact id, using
 * linear scans in which the last match wins. updateDB writes names and companies from the
 * in-memory lists back into stored history rows, and isNull lets callers check whether the state
 * has been set up.
 */
package es.pellelix.call2world;

import android.app.Activity;
import android.content.Context;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

public class Values {
    /**
     * Key codes: the two negative codes and the run from 55000 to 55006 lie in separate ranges, so
     * no two of these constants share a value.
     */
    public static final int CodeCancel = -3;
    public static final int CodeDelete = -5;
    public static final int CodePrev = 55000;
    public static final int CodeAllLeft = 55001;
    public static final int CodeLeft = 55002;
    public static final int CodeRight = 55003;
    public static final int CodeAllRight = 55004;
    public static final int CodeNext = 55005;
    public static final int CodeClear = 55006;
    private static Context context;
    /**
     * Both flags stay null until init sets them to false, so a caller that unboxes
     * getContactsLoaded or getCompanyLoaded before init gets a NullPointerException.
     */
    private static Boolean isContactsLoaded;
    private static Boolean isCompanyLoaded;
    /**
     * The main contact list, kept sorted by name. getContact, getNameFromID, getPositionFromID and
     * getCompanyFromID all search it by id.
     */
    private static ArrayList<People> ArrayContactList;
    private static ArrayList<People> ArrayContactListBackup;
    private static ArrayList<People> ArrayUsedContacts;
    /**
     * Holds the ids that filterArrays keeps from the main list. Only the idContact of each entry
     * is read.
     */
    private static ArrayList<People> ArrayIDContacts;
    /**
     * Company names by contact id, which setCompanyToContact copies onto the main list's People
     * objects.
     */
    private static ArrayList<People> ArrayCompanyContacts;
    private static ArrayList<Historic> ArrayCallHistoric;
    private static Database db;

    public static SmsUpdater smsUpdater;

    public static Activity instanceMainActivity;

    /**
     * Calling this again discards every loaded contact and history entry, opens a new Database and
     * resets both loaded flags to false. It leaves smsUpdater, instanceMainActivity and listHeight
     * as they were.
     */
    public static void init(Context _context) {
        context = _context;
        ArrayContactList = new ArrayList<People>();
        ArrayContactListBackup = new ArrayList<People>();
        ArrayUsedContacts = new ArrayList<People>();
        ArrayIDContacts = new ArrayList<People>();
        ArrayCompanyContacts = new ArrayList<People>();
        ArrayCallHistoric = new ArrayList<Historic>();
        db = new Database(context);
        isContactsLoaded = false;
        isCompanyLoaded = false;
    }

    /**
     * Returns the live list, not a copy, so a caller that edits it changes what every lookup in
     * this class sees.
     */
    public static ArrayList<People> getArrayContactList() {
        return ArrayContactList;
    }

    public static ArrayList<People> getArrayContactListBackup() {
        return ArrayContactListBackup;
    }

    public static ArrayList<People> getArrayUsedContacts() {
        return ArrayUsedContacts;
    }

    public static synchronized void setArrayContactList(ArrayList<People> _ArrayContactList) {
        // Appends to the current list rather than replacing it, so calling this twice keeps the
        // earlier entries, then re-sorts the whole list by name under the device locale's
        // collation rules. Synchronized with updateDB and getCompanyFromID, which read the list from
        // the call-history tasks while the contacts load.
        ArrayContactList.addAll(_ArrayContactList);

        // A Collator for the device locale puts accented names among their base letters.
        // String.compareTo orders by UTF-16 code instead, which would sort "Álvaro" after "Zoe".
        final Collator collator = Collator.getInstance(Locale.getDefault());

        // Every entry needs a non-null name, since Collator.compare does not accept null.
        Collections.sort(ArrayContactList, new Comparator<People>() {
            public int compare(People q1, People q2) {
                return collator.compare(q1.getName(), q2.getName());
            }
        });
    }

    public static Context getContext() {
        return context;
    }

    public static void setContext(Context context) {
        Values.context = context;
    }

    public static Boolean getCompanyLoaded() {
        return isCompanyLoaded;
    }

    public static void setCompanyLoaded(Boolean isCompanyLoaded) {
        Values.isCompanyLoaded = isCompanyLoaded;
    }

    public static Boolean getContactsLoaded() {
        return isContactsLoaded;
    }

    public static void setContactsLoaded(Boolean isContactsLoaded) {
        Values.isContactsLoaded = isContactsLoaded;
    }

    /**
     * Swaps in a new list object without sorting it and without the lock that setArrayContactList
     * takes. References taken earlier from getArrayContactList keep pointing at the old list.
     */
    public static void setArrayContactListAgain(ArrayList<People> _ArrayContactList) {
        ArrayContactList = new ArrayList<People>();
        ArrayContactList.addAll(_ArrayContactList);
    }

    /**
     * Clears and refills the same list object, so earlier references see the new contents. Passing
     * the backup list itself empties it: clear runs before addAll.
     */
    public static void setArrayContactListBackup(ArrayList<People> _ArrayContactList) {
        ArrayContactListBackup.clear();
        ArrayContactListBackup.addAll(_ArrayContactList);
    }

    /**
     * Replaces the list object, unlike the backup and company setters, which refill in place.
     */
    public static void setArrayUsedContacts(ArrayList<People> _ArrayContactList) {
        ArrayUsedContacts = new ArrayList<People>();
        ArrayUsedContacts.addAll(_ArrayContactList);
    }

    public static void setArrayIDsContacts(ArrayList<People> _ArrayContactList) {
        ArrayIDContacts = new ArrayList<People>();
        ArrayIDContacts.addAll(_ArrayContactList);
    }

    /**
     * Refills in place. Passing the company list itself leaves it empty.
     */
    public static void setArrayCompanyContacts(ArrayList<People> _ArrayContactList) {
        ArrayCompanyContacts.clear();
        ArrayCompanyContacts.addAll(_ArrayContactList);
    }

    public static ArrayList<Historic> getArrayCallHistoric() {
        return ArrayCallHistoric;
    }

    public static void setArrayCallHistoric(ArrayList<Historic> arrayCallHistoric) {
        ArrayCallHistoric.clear();
        ArrayCallHistoric.addAll(arrayCallHistoric);
    }

    /**
     * Sorts the argument in place with the same locale rules as setArrayContactList, and returns
     * that same list object.
     */
    public static ArrayList<People> sortContacts(ArrayList<People> _arrayList) {
        final Collator collator = Collator.getInstance(Locale.getDefault());

        Collections.sort(_arrayList, new Comparator<People>() {
            public int compare(People q1, People q2) {
                return collator.compare(q1.getName(), q2.getName());
            }
        });

        return _arrayList;
    }

    /**
     * Covers only the acute, grave and diaeresis forms of the five vowels. For example, "canción"
     * becomes "cancion", while "niño" and "ç" stay unchanged. A null input throws at replace.
     */
    public static String removeAccents(String input) {
        // Cadena de caracteres original a sustituir.
        String original = "áàäéèëíìïóòöúùüÁÀÄÉÈËÍÌÏÓÒÖÚÙÜ";
        // Cadena de caracteres ASCII que reemplazarán los originales.
        String ascii = "aaaeeeiiiooouuuAAAEEEIIIOOOUUU";
        String output = input;
        for (int i = 0; i < original.length(); i++) {
            // Reemplazamos los caracteres especiales.
            output = output.replace(original.charAt(i), ascii.charAt(i));
        }//for i
        return output;
    }

    /**
     * Never returns null: when no id matches, a fresh empty People comes back. When ids repeat,
     * the last match in sorted order wins.
     */
    public static People getContact(int _id) {
        People p = new People();

        for (People p1 : ArrayContactList) {
            if (p1.getIdContact() == _id) {
                p = p1;
            }
        }

        return p;
    }

    /**
     * Keeps the order of the main list. An id listed twice in ArrayIDContacts adds that contact
     * twice.
     */
    public static ArrayList<People> filterArrays() {
        ArrayList<People> arr = new ArrayList<>();

        for (People pC : ArrayContactList) {
            for (People pId : ArrayIDContacts) {
                if (pC.getIdContact() == pId.getIdContact()) {
                    arr.add(pC);
                }
            }
        }

        return arr;
    }

    /**
     * Changes the People objects in the main list in place. Contacts with no company entry keep
     * their current company, and when company entries repeat an id, the last one wins.
     */
    public static void setCompanyToContact() {
        for (People pC : ArrayContactList) {
            for (People pCC : ArrayCompanyContacts) {
                if (pC.getIdContact() == pCC.getIdContact()) {
                    pC.setCompanyName(pCC.getCompanyName());
                }
            }
        }
    }

    /**
     * Returns "" when no contact has the id. It is synchronized, so it cannot read the list while
     * setArrayContactList is appending to or sorting it.
     */
    public static synchronized String getCompanyFromID(int _id) {
        String result = "";

        for (People pC : ArrayContactList) {
            if (pC.getIdContact() == _id) {
                result = pC.getCompanyName();
            }
        }

        return result;
    }

    /**
     * Returns "" when the id is absent. Unlike getCompanyFromID, this lookup is not synchronized.
     */
    public static String getNameFromID(int _id) {
        String result = "";

        for (int i = 0; i < ArrayContactList.size(); i++) {
            if (ArrayContactList.get(i).getIdContact() == _id) {
                result = ArrayContactList.get(i).getName();
            }
        }

        return result;
    }

    /**
     * Returns -1 when the id is absent. The index refers to the current sorted order, so it can
     * change after setArrayContactList runs.
     */
    public static int getPositionFromID(int _id) {
        int result = -1;

        for (int i = 0; i < ArrayContactList.size(); i++) {
            if (ArrayContactList.get(i).getIdContact() == _id) {
                result = i;
            }
        }

        return result;
    }

    /**
     * Returns the entries of _arrayHistoric that are not already stored. An entry is dropped only
     * when the database holds the same call id and the entry's type is not "outgoing". For
     * example, incoming id 42 stored and present is dropped, while an entry with id 42 typed
     * outgoing is kept. It needs init's context for the string lookup.
     */
    public static ArrayList<Historic> compareHistorics(ArrayList<Historic> _arrayHistoric, ArrayList<Historic> _arrayDB) {
        ArrayList<Historic> arr = new ArrayList<>();
        // Compare last and fair call with database because if one call is in the database, add
        // the call will add at the end
        Boolean callFound = false;

        if (_arrayDB.size() > 0) {
            for (Historic hC : _arrayHistoric) {
                // Reset for each entry, so a match for one call does not carry over to the next.
                callFound = false;
                for (Historic hDB : _arrayDB) {
                    if (hC.getHistoricIDIncomingCall() == hDB.getHistoricIDIncomingCall() &&
                            hC.getHistoricTypeCall().compareTo(context.getString(R.string.outgoing)) != 0) {
                        callFound = true;
                    }
                }

                if (!callFound) {
                    arr.add(hC);
                }
            }
        } else {
            // With nothing stored, every entry counts as new.
            arr.addAll(_arrayHistoric);
        }

        return arr;
    }

    /**
     * For each stored history row, rewrites the name and company from the contact with the same
     * contact id, then rewrites name, company, phone type and number from the in-memory call with
     * the same call id. Each match costs one database write, and the work grows with rows ×
     * (contacts + calls). It is synchronized so the contact list cannot be appended to or sorted
     * mid-scan.
     */
    public static synchronized void updateDB() {
        ArrayList<Historic> arrHistoric = db.getAllHistoric();
        ArrayList<People> arrContacts = getArrayContactList();
        ArrayList<Historic> arrCall = getArrayCallHistoric();

        for (Historic h : arrHistoric) {
            for (People pC : arrContacts) {
                if (pC.getIdContact() == h.getHistoricIdContact()) {
                    db.updateHistoric(pC.getIdContact(), pC.getName(), pC.getCompanyName());
                }
            }

            for (Historic hC : arrCall) {
                if (hC.getHistoricIDIncomingCall() == h.getHistoricIDIncomingCall()) {
                    db.updateHistoricIdCall(hC.getHistoricIDIncomingCall(), hC.getHistoricName(),
                            hC.getHistoricCompany(), hC.getHistoricTypePhone(),
                            hC.getHistoricNumPhone());
                }
            }
        }
    }

    public static SmsUpdater getSmsUpdater() {
        return smsUpdater;
    }

    public static void setSmsUpdater(SmsUpdater _smsUpdater) {
        smsUpdater = _smsUpdater;
    }

    /**
     * Returns true if init has not run or setContext(null) was called. It does not check the
     * backup, id or company lists, or the database.
     */
    public static Boolean isNull() {
        if (getContext() != null && getArrayCallHistoric() != null &&
                getArrayContactList() != null && getArrayUsedContacts() != null) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Starts at 0. Nothing in this class reads or changes it.
     */
    public static int listHeight = 0;
}
