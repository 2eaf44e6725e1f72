package es.pellelix.call2world;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * Local database with the call history and the favourite contacts. Each method opens and closes
 * the database itself.
 */
public class Database extends SQLiteOpenHelper {
    private static final String DB_NAME = "call2world.db";
    private static final int DB_VERSION = 1;

    private static final String TABLE_HISTORIC = "historic";
    private static final String TABLE_FAVORITES = "favorites";

    private static final String[] HISTORIC_COLUMNS = {"name", "company", "typePhone", "typeCall",
            "numPhone", "idContact", "idIncomingCall", "date", "hour"};

    public Database(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_HISTORIC + " (id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "name TEXT, company TEXT, typePhone TEXT, typeCall TEXT, numPhone TEXT, "
                + "idContact INTEGER, idIncomingCall INTEGER, date TEXT, hour TEXT)");
        db.execSQL("CREATE TABLE " + TABLE_FAVORITES + " (idContact INTEGER, name TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_HISTORIC);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_FAVORITES);
        onCreate(db);
    }

    /**
     * Calls placed from the app pass idIncomingCall -1.
     */
    public void addHistoric(String name, String company, String typePhone, String typeCall,
                            String numPhone, int idContact, int idIncomingCall, String date, String hour) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("company", company);
        values.put("typePhone", typePhone);
        values.put("typeCall", typeCall);
        values.put("numPhone", numPhone);
        values.put("idContact", idContact);
        values.put("idIncomingCall", idIncomingCall);
        values.put("date", date);
        values.put("hour", hour);

        SQLiteDatabase db = getWritableDatabase();
        db.insert(TABLE_HISTORIC, null, values);
        db.close();
    }

    /**
     * Whole history, newest insertion first.
     */
    public ArrayList<Historic> getAllHistoric() {
        ArrayList<Historic> list = new ArrayList<Historic>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.query(TABLE_HISTORIC, HISTORIC_COLUMNS, null, null, null, null, "id DESC");

        while (c.moveToNext()) {
            Historic h = new Historic();
            h.historicName = c.getString(0);
            h.historicCompany = c.getString(1);
            h.historicTypePhone = c.getString(2);
            h.historicTypeCall = c.getString(3);
            h.historicNumPhone = c.getString(4);
            h.historicIdContact = c.getInt(5);
            h.historicIDIncomingCall = c.getInt(6);
            h.historicDate = c.getString(7);
            h.historicHour = c.getString(8);
            list.add(h);
        }

        c.close();
        db.close();
        return list;
    }

    /**
     * Call-log id of the newest stored phone call, 0 when there is none.
     */
    public int getLastHistoricIncomingCall() {
        int result = 0;
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.query(TABLE_HISTORIC, new String[]{"idIncomingCall"}, "idIncomingCall <> ?",
                new String[]{"-1"}, null, null, "id DESC");

        if (c.moveToFirst()) {
            result = c.getInt(0);
        }

        c.close();
        db.close();
        return result;
    }

    public void updateHistoric(int idContact, String name, String company) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("company", company);

        SQLiteDatabase db = getWritableDatabase();
        db.update(TABLE_HISTORIC, values, "idContact = ?", new String[]{String.valueOf(idContact)});
        db.close();
    }

    public void updateHistoricIdCall(int idIncomingCall, String name, String company, String typePhone,
                                     String numPhone) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("company", company);
        values.put("typePhone", typePhone);
        values.put("numPhone", numPhone);

        SQLiteDatabase db = getWritableDatabase();
        db.update(TABLE_HISTORIC, values, "idIncomingCall = ?",
                new String[]{String.valueOf(idIncomingCall)});
        db.close();
    }

    /**
     * Number of favourite rows of the contact; 0 when it is not a favourite.
     */
    public int isFavorite(int idContact) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.query(TABLE_FAVORITES, new String[]{"idContact"}, "idContact = ?",
                new String[]{String.valueOf(idContact)}, null, null, null);
        int count = c.getCount();

        c.close();
        db.close();
        return count;
    }

    public void addFavorite(int idContact, String name) {
        ContentValues values = new ContentValues();
        values.put("idContact", idContact);
        values.put("name", name);

        SQLiteDatabase db = getWritableDatabase();
        db.insert(TABLE_FAVORITES, null, values);
        db.close();
    }

    public void deleteFavorite(int idContact) {
        SQLiteDatabase db = getWritableDatabase();
        db.delete(TABLE_FAVORITES, "idContact = ?", new String[]{String.valueOf(idContact)});
        db.close();
    }

    /**
     * Favourites as People holding only idContact and name.
     */
    public ArrayList<People> getAllFavorites() {
        ArrayList<People> list = new ArrayList<People>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.query(TABLE_FAVORITES, new String[]{"idContact", "name"}, null, null, null,
                null, null);

        while (c.moveToNext()) {
            People p = new People();
            p.idContact = c.getInt(0);
            p.name = c.getString(1);
            list.add(p);
        }

        c.close();
        db.close();
        return list;
    }
}
