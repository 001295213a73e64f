/*
 * Tests DatabaseHelper storing, reading, updating, listing and removing phone and custom contacts,
 * choosing new custom ids, and upgrading a version-1 database. As the asserts show,
 * Contact.toString gives id|whenMode|mode|volume, so each string checks all stored settings at
 * once.
 */
package de.zallanix.exceptme.misc;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void storesUpdatesListsAndRemovesPhoneAndCustomContacts() {
        DatabaseHelper dh = new DatabaseHelper(context);
        // A phone contact holds only an id, a colour and the three settings; MainActivity reads
        // its name from the address book.
        Contact phone = new Contact("42", Statics.generateColor("42"), Statics.MODE_SILENT, 2, 3);
        Contact custom = new Contact("0", "Anna", "+49 170 1234567", 0xff64b5f6, Statics.MODE_ALWAYS, 1, 6);
        dh.addContact(phone);
        dh.addContact(custom);

        assertTrue(dh.isPhoneContact("42"));
        // Custom id "0" is stored too, yet isPhoneContact is false for it, so the check covers
        // phone contacts only.
        assertFalse(dh.isPhoneContact("0"));
        assertEquals("42|0|2|3", dh.getPhoneContact("42").toString());
        assertEquals(Statics.generateColor("42"), dh.getPhoneContact("42").getColor());
        Contact read = dh.getCustomContact("0");
        // whenMode reads back as -1 for the Statics.MODE_ALWAYS it was stored with.
        assertEquals("0|-1|1|6", read.toString());
        assertEquals("Anna", read.getName());
        assertEquals("+49 170 1234567", read.getNumber());
        assertEquals(0xff64b5f6, read.getColor());
        assertTrue(read.isCustom());

        // After these setters, updateContact has to write whenMode 3, mode 1 and volume 7, which
        // the listing below checks.
        phone.setWhenMode(Statics.MODE_SILENT_VIBRATE);
        phone.setMode(1);
        phone.setVolume(7);
        dh.updateContact(phone);
        custom.setVolume(4);
        dh.updateContact(custom);
        List<Contact> all = dh.getAllContacts();
        assertEquals(2, all.size());
        // Here the phone contact is listed before the custom one, and isCustom tells them apart.
        assertEquals("42|3|1|7", all.get(0).toString());
        assertFalse(all.get(0).isCustom());
        assertEquals("0|-1|1|4", all.get(1).toString());
        assertEquals("Anna", all.get(1).getName());

        dh.removeContact(phone);
        assertFalse(dh.isPhoneContact("42"));
        dh.removeContact(custom);
        assertTrue(dh.getAllContacts().isEmpty());
    }

    @Test
    public void newCustomContactIdFollowsTheNumericMaximum() {
        DatabaseHelper dh = new DatabaseHelper(context);
        assertEquals("0", dh.getNewCustomContactId());
        dh.addContact(new Contact("9", "Nine", "111", 2, 2, 5));
        dh.addContact(new Contact("10", "Ten", "222", 2, 2, 5));
        // Ids compare as numbers: with "9" and "10" stored the next is "11", whereas a text
        // maximum would pick "9" and give "10".
        assertEquals("11", dh.getNewCustomContactId());
    }

    @Test
    public void upgradeFromVersion1KeepsRowsAddsColoursAndClearsPreferences() {
        // Builds the version-1 layout by hand in the ContactStore file that DatabaseHelper is
        // expected to open; neither table has a colour column.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("ContactStore"), null);
        old.execSQL("CREATE TABLE phoneContacts(_id integer primary key, contactId varchar(10), whenMode int, mode int, volume int)");
        old.execSQL("CREATE TABLE customContacts(_id integer primary key, contactId varchar(10), name varchar(30), phoneNumber varchar(30), whenMode int, mode int, volume int)");
        old.execSQL("INSERT INTO phoneContacts(contactId, whenMode, mode, volume) VALUES ('42', 0, 2, 3)");
        old.execSQL("INSERT INTO customContacts(contactId, name, phoneNumber, whenMode, mode, volume) VALUES ('0', 'Anna', '555', -1, 1, 6)");
        // Marking it version 1 is what sends the DatabaseHelper opened below through its upgrade
        // instead of table creation.
        old.setVersion(1);
        old.close();
        // commit writes the flag synchronously, so the flag exists when the upgrade runs and its
        // removal can be checked.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("flagCall", true).commit();

        List<Contact> all = new DatabaseHelper(context).getAllContacts();

        assertEquals(2, all.size());
        assertEquals("42|0|2|3", all.get(0).toString());
        // Upgraded rows get the colour Statics.generateColor derives from each contactId, the same
        // as a new phone contact.
        assertEquals(Statics.generateColor("42"), all.get(0).getColor());
        assertEquals("0|-1|1|6", all.get(1).toString());
        assertEquals("Anna", all.get(1).getName());
        assertEquals("555", all.get(1).getNumber());
        assertEquals(Statics.generateColor("0"), all.get(1).getColor());
        // The upgrade empties all default shared preferences, not only the call flag set above.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(context).getAll().isEmpty());
    }
}
