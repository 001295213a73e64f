/*
 * Robolectric tests of the launcher screen through PhoneLauncher.launch, which grants the
 * manifest's permissions, starts the launcher activity and returns each list row's texts joined by
 * " | ".
 */
package de.zallanix.exceptme;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.provider.ContactsContract;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import de.zallanix.exceptme.misc.Contact;
import de.zallanix.exceptme.misc.DatabaseHelper;
import phone.PhoneLauncher;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Registered before any launch, since MainActivity.readName queries the address book for
        // phone contacts' names.
        PhoneLauncher.registerAddressBook();
    }

    @Test
    public void listsStoredContactsWithNamesFromTheAddressBook() throws Exception {
        ContentResolver cr = context.getContentResolver();
        ContentValues person = new ContentValues();
        // _ID 7 is the id the stored phone contact "7" is looked up by.
        person.put(ContactsContract.Contacts._ID, 7);
        person.put(ContactsContract.Contacts.DISPLAY_NAME, "Bert");
        cr.insert(ContactsContract.Contacts.CONTENT_URI, person);
        DatabaseHelper dh = new DatabaseHelper(context);
        // This phone contact has no name of its own, so its row shows Bert from the address book.
        // The letter circle adds no text because RoundedLetterView is not a TextView.
        dh.addContact(new Contact("7", 0xff81c784, 0, 2, 3));
        dh.addContact(new Contact("0", "Anna", "555", 0xffe57373, -1, 1, 6));

        // The phone contact's row comes first. The expected texts pair whenMode 0 with "When
        // silent" and -1 with "Always", and mode 2 with "Normal" and 1 with "Vibrate".
        assertEquals(Arrays.asList("Bert | When silent | Normal", "Anna | Always | Vibrate"), PhoneLauncher.launch());
    }

    @Test
    public void showsThePlaceholderWhenNothingIsStored() throws Exception {
        assertEquals(Arrays.asList("No contacts yet"), PhoneLauncher.launch());
    }

    @Test
    public void asksForTheDangerousPermissionsNotYetGranted() {
        // RECEIVE_SMS is granted beforehand, and buildActivity is used instead of launch, which
        // would grant everything. So the request must hold just the other three, in PERMISSIONS
        // order.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECEIVE_SMS);
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(Arrays.asList(Manifest.permission.READ_CONTACTS, Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG),
                Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
    }
}
