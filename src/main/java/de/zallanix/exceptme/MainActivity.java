/*
 * Shows the stored contacts in a RecyclerView and, on creation, asks for whichever of PERMISSIONS
 * are not yet granted. Each onResume rebuilds the list from DatabaseHelper. Phone contacts get
 * their display name from the address book through readName, and custom contacts keep their stored
 * name. Any contact still without a name is not shown.
 */
package de.zallanix.exceptme;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import de.zallanix.exceptme.misc.Contact;
import de.zallanix.exceptme.misc.ContactAdapter;
import de.zallanix.exceptme.misc.DatabaseHelper;

// launcher screen: lists the stored contacts

public class MainActivity extends Activity {
    // the manifest's dangerous permissions; without them the receivers get no number
    private static final String[] PERMISSIONS = {Manifest.permission.READ_CONTACTS, Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_CALL_LOG, Manifest.permission.RECEIVE_SMS};

    /**
     * Created in onCreate and refilled on every onResume, so onCreate must have run before the
     * first resume.
     */
    private ContactAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RecyclerView recyclerView = new RecyclerView(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new ContactAdapter(this);
        recyclerView.setAdapter(adapter);
        setContentView(recyclerView);

        List<String> missing = new ArrayList<>();
        for (String permission : PERMISSIONS) {
            // Only permissions still denied are collected; when all are granted, no request is
            // made at all.
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) missing.add(permission);
        }
        if (!missing.isEmpty()) requestPermissions(missing.toArray(new String[0]), 0);
    }

    @Override
    protected void onResume() {
        // also runs after the permission dialog, so names granted there show
        super.onResume();
        // Clearing first keeps repeated resumes from listing each contact twice.
        adapter.clear();
        DatabaseHelper dh = new DatabaseHelper(this);
        for (Contact contact : dh.getAllContacts()) {
            // phone contacts are stored without a name: the address book holds it
            if (!contact.isCustom()) contact.setName(readName(contact.getId()));
            if (contact.getName() != null) adapter.add(contact);
        }
        dh.close();
    }

    private String readName(String contactId) {
        // Without READ_CONTACTS the name is null, so onResume drops every phone contact until that
        // permission is granted.
        if (checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) return null;
        Cursor cursor = getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
                new String[]{ContactsContract.Contacts.DISPLAY_NAME}, ContactsContract.Contacts._ID + " = ?",
                new String[]{contactId}, null);
        // Only the first matching row is read. For id "7" and an address-book row with _ID 7 named
        // Bert this returns "Bert"; with no such row it returns null.
        String name = cursor.moveToFirst() ? cursor.getString(0) : null;
        cursor.close();
        return name;
    }
}
