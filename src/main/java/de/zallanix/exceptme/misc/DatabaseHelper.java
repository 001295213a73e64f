/*
 * Stores Contact settings in a SQLite database with two tables: phone contacts (id, color,
 * when-mode, mode, volume) and custom contacts, which add a name and a phone number. Each call
 * picks its table either from the contact's isCustom flag or from which getter is used. Rows are
 * matched by the contactId text column rather than by the _id key. At schema version 2 a color
 * column exists; upgrading from version 1 copies the rows into fresh tables, gives each a color
 * derived from its id, and wipes the default shared preferences.
 */
package de.zallanix.exceptme.misc;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;

import java.util.LinkedList;
import java.util.List;

public class DatabaseHelper extends SQLiteOpenHelper{
    private static final String DATABASE_NAME = "ContactStore";
    private static final String TABLE_PHONECONTACTS = "phoneContacts";
    private static final String TABLE_CUSTOMCONTACTS = "customContacts";
    private static final String KEY_CONTACTID = "contactId";
    private static final String KEY_NAME = "name";
    private static final String KEY_PHONENUMBER = "phoneNumber";
    private static final String KEY_COLOR = "color";
    private static final String KEY_WHENMODE = "whenMode";
    private static final String KEY_MODE = "mode";
    private static final String KEY_VOLUME = "volume";
    private Context mContext;

    public DatabaseHelper(Context context) {
        // Schema version 2; SQLiteOpenHelper calls onCreate for a new database and onUpgrade when
        // an existing one has an older version.
        super(context, DATABASE_NAME, null, 2);
        mContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The _id integer primary key is the first column of each table. That is why
        // getAllContacts, which selects every column, reads its fields from index 1 onward.
        String PHONECONTACTS = "CREATE TABLE " + TABLE_PHONECONTACTS + "(_id integer primary key, " + KEY_CONTACTID + " varchar(10), " + KEY_COLOR + " int, " +
                KEY_WHENMODE + " int, " + KEY_MODE + " int, " + KEY_VOLUME + " int)";
        String CUSTOMCONTACTS = "CREATE TABLE " + TABLE_CUSTOMCONTACTS + "(_id integer primary key, " + KEY_CONTACTID + " varchar(10), " + KEY_NAME + " varchar(30), " +
                KEY_PHONENUMBER + " varchar(30), " + KEY_COLOR + " int, " + KEY_WHENMODE + " int, " + KEY_MODE + " int, " + KEY_VOLUME + " int)";
        db.execSQL(PHONECONTACTS);
        db.execSQL(CUSTOMCONTACTS);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Version 1 tables lack the color column, so their rows are moved into new tables built by
        // onCreate.
        if(oldVersion == 1) {
            // upgrade database stuff: -> from version=1 to version=2
            // solution->idea: create tmp Tables, move content of old table in tmp Tables, delete the old Table, create the new ones, re-import from tmp Tables

            // create tmp tables
            db.execSQL("ALTER TABLE " + TABLE_PHONECONTACTS + " RENAME TO oldPhoneContacts");
            // Renaming first frees the table names so that onCreate can build the version-2 tables
            // under them.
            db.execSQL("ALTER TABLE " + TABLE_CUSTOMCONTACTS + " RENAME TO oldCustomContacts");

            // create new tables based on the new Version
            onCreate(db);

            // insert old content of normal tables into the new tables
            db.execSQL("INSERT INTO " + TABLE_PHONECONTACTS + " (" + KEY_CONTACTID + ", " + KEY_WHENMODE + ", " + KEY_MODE + ", " + KEY_VOLUME +") SELECT " +
                    KEY_CONTACTID + ", " + KEY_WHENMODE + ", " + KEY_MODE + ", " + KEY_VOLUME + " FROM oldPhoneContacts");
            // As with phone contacts, only columns that exist in version 1 are copied, and color
            // stays empty until the loops below.
            db.execSQL("INSERT INTO " + TABLE_CUSTOMCONTACTS + " (" + KEY_CONTACTID + ", " + KEY_NAME + ", " + KEY_PHONENUMBER + ", " + KEY_WHENMODE +
                    ", " + KEY_MODE + ", " + KEY_VOLUME +") SELECT " + KEY_CONTACTID + ", " + KEY_NAME + ", " + KEY_PHONENUMBER + ", " + KEY_WHENMODE +
                    ", " + KEY_MODE + ", " + KEY_VOLUME + " FROM oldCustomContacts");

            // resolve tmp tables
            db.execSQL("DROP TABLE oldPhoneContacts");
            db.execSQL("DROP TABLE oldCustomContacts");


            // add color to every phone contact
            String query = "SELECT "+KEY_CONTACTID+" FROM "+TABLE_PHONECONTACTS;
            // Each row's color comes from Statics.generateColor of its contactId, so a given id
            // always gets the same color.
            Cursor cursor = db.rawQuery(query, null);
            while(cursor.moveToNext()){
                String contactId = cursor.getString(0);

                ContentValues value = new ContentValues();
                // Each update runs in its own transaction, committed by setTransactionSuccessful
                // before endTransaction.
                db.beginTransaction();
                value.put(KEY_COLOR, Statics.generateColor(contactId));
                db.update(TABLE_PHONECONTACTS, value, KEY_CONTACTID+"="+contactId, null);
                db.setTransactionSuccessful();
                db.endTransaction();
            }
            cursor.close();

            // add color to every custom contact
            query = "SELECT "+KEY_CONTACTID+" FROM "+TABLE_CUSTOMCONTACTS;
            cursor = db.rawQuery(query, null);
            while(cursor.moveToNext()){
                String contactId = cursor.getString(0);

                ContentValues value = new ContentValues();
                db.beginTransaction();
                value.put(KEY_COLOR, Statics.generateColor(contactId));
                db.update(TABLE_CUSTOMCONTACTS, value, KEY_CONTACTID+"="+contactId, null);
                db.setTransactionSuccessful();
                db.endTransaction();
            }
            cursor.close();

            // clear all SharedPreferences entries
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
            // Clearing the default preferences removes every key stored there, and commit writes
            // the change synchronously.
            editor.clear().commit();

        }
    }

    public void addContact(Contact contact){
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_CONTACTID, contact.getId());
        values.put(KEY_COLOR, contact.getColor());
        values.put(KEY_WHENMODE, contact.getWhenMode());
        values.put(KEY_MODE, contact.getMode());
        values.put(KEY_VOLUME, contact.getVolume());

        // Phone contacts are stored without name and number; only a custom contact gets those two
        // columns and goes to the custom table.
        String table = TABLE_PHONECONTACTS;

        if(contact.isCustom()){
            values.put(KEY_NAME, contact.getName());
            values.put(KEY_PHONENUMBER, contact.getNumber());
            table = TABLE_CUSTOMCONTACTS;
        }

        // Always inserts a new row, so adding the same contactId twice leaves two rows rather than
        // replacing the first.
        db.insert(table, null, values);
        db.close();
    }

    public boolean isPhoneContact(String id){
        SQLiteDatabase db = this.getReadableDatabase();
        String query = "SELECT 1 FROM " + TABLE_PHONECONTACTS + " WHERE " + KEY_CONTACTID + " = ?";

        // The query yields a row for each matching phone contact, so whether a first row exists
        // answers the question.
        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(id)});
        if (cursor.moveToFirst()) {
            cursor.close();
            return true;
        } else {
            cursor.close();
            return false;
        }
    }

    public Contact getPhoneContact(String id){
        SQLiteDatabase db = this.getReadableDatabase();
        String[] COLUMNS = {KEY_CONTACTID, KEY_COLOR, KEY_WHENMODE, KEY_MODE, KEY_VOLUME};

        // Query For Row
        String selection = KEY_CONTACTID + " = ?"; // c'est la clause WHERE
        String[] selectionArgs = {id}; // remplacement des cara de la clause WHERE

        Cursor cursor = db.query(TABLE_PHONECONTACTS, COLUMNS, selection, selectionArgs, null, null, null, null);

        if (cursor != null)
            cursor.moveToFirst();

        // Builds the contact from the first matching row with the color-aware constructor, so the
        // result has isCustom false and no name.
        Contact contact = new Contact(cursor.getString(0), cursor.getInt(1), cursor.getInt(2), cursor.getInt(3), cursor.getInt(4));
        cursor.close();
        return contact;
    }

    public Contact getCustomContact(String id){
        SQLiteDatabase db = this.getReadableDatabase();
        String[] COLUMNS = {KEY_CONTACTID, KEY_NAME, KEY_PHONENUMBER, KEY_COLOR, KEY_WHENMODE, KEY_MODE, KEY_VOLUME};

        // Query For Row
        String selection = KEY_CONTACTID + " = ?"; // c'est la clause WHERE
        String[] selectionArgs = {id}; // remplacement des cara de la clause WHERE

        Cursor cursor = db.query(TABLE_CUSTOMCONTACTS, COLUMNS, selection, selectionArgs, null, null, null, null);

        if (cursor != null)
            cursor.moveToFirst();

        // Column order follows COLUMNS above (id, name, number, color, when-mode, mode, volume),
        // and the constructor marks the result custom.
        Contact contact = new Contact(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getInt(3), cursor.getInt(4), cursor.getInt(5), cursor.getInt(6));
        cursor.close();
        return contact;
    }

    public List<Contact> getAllContacts(){
        List<Contact> contacts = new LinkedList<>();
        SQLiteDatabase db = this.getReadableDatabase();

        String query = "SELECT * FROM " + TABLE_PHONECONTACTS;
        Cursor cursor = db.rawQuery(query, null);
        Contact contact;

        while(cursor.moveToNext()){
            // Index 0 is _id, so the phone columns are read from index 1: contactId, color,
            // when-mode, mode, volume.
            contact = new Contact(cursor.getString(1), cursor.getInt(2), cursor.getInt(3), cursor.getInt(4), cursor.getInt(5));
            contacts.add(contact);
        }
        cursor.close();

        query = "SELECT * FROM " + TABLE_CUSTOMCONTACTS;
        cursor = db.rawQuery(query, null);

        while(cursor.moveToNext()){
            // Custom rows are likewise read from index 1 and appended after all phone contacts, so
            // phone contacts come first in the returned list.
            contact = new Contact(cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getInt(4), cursor.getInt(5), cursor.getInt(6), cursor.getInt(7));
            contacts.add(contact);
        }
        cursor.close();

        return contacts;
    }

    public void updateContact(Contact contact){
        SQLiteDatabase db = this.getWritableDatabase();

        String table;
        if(contact.isCustom()){
            table = TABLE_CUSTOMCONTACTS;
        }else{
            table = TABLE_PHONECONTACTS;
        }

        // Only when-mode, mode and volume are written; the stored name, number and color keep
        // their values.
        ContentValues values = new ContentValues();
        values.put(KEY_WHENMODE, contact.getWhenMode());
        values.put(KEY_MODE, contact.getMode());
        values.put(KEY_VOLUME, contact.getVolume());

        String selection = KEY_CONTACTID + " = ?"; // c'est la clause WHERE
        String[] selectionArgs = {contact.getId()}; // remplacement des caractères de la clause WHERE

        db.update(table, values, selection, selectionArgs);

        db.close();
    }

    public void removeContact(Contact contact){
        SQLiteDatabase db = this.getWritableDatabase();

        String table;
        if(contact.isCustom()){
            table = TABLE_CUSTOMCONTACTS;
        }else{
            table = TABLE_PHONECONTACTS;
        }

        String selection = KEY_CONTACTID + " = ?";
        String[] selectionArgs = {contact.getId()};

        // Deletes every row in the chosen table whose contactId matches.
        db.delete(table, selection, selectionArgs);

        db.close();
    }

    public String getNewCustomContactId(){
        SQLiteDatabase db = this.getReadableDatabase();
        // contactId is stored as text, so compare numerically
        String query = "SELECT MAX(CAST(" + KEY_CONTACTID + " AS INTEGER)) FROM " + TABLE_CUSTOMCONTACTS;

        Cursor cursor = db.rawQuery(query, null);
        String contactId;

        // An aggregate without grouping yields exactly one row. MAX is NULL when the custom table
        // is empty, which gives "0" as the first id.
        cursor.moveToNext();

        if(cursor.getString(0) != null) {
            contactId = cursor.getString(0);
            // The next id is the numeric maximum plus one; for example, stored ids "9" and "10"
            // give a maximum of 10, so "11" is returned.
            int newId = Integer.valueOf(contactId);
            newId++;

            cursor.close();
            return String.valueOf(newId);
        }else{
            cursor.close();
            return "0";
        }
    }
}
