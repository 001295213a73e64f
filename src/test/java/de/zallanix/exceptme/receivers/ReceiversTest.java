/*
 * Drives the manifest's receivers end to end. Phone-state and SMS broadcasts go through the
 * application context, and the main looper is idled so the receivers have run before each assert.
 * The tests share state through AudioManager's ringer mode and its ring and notification volumes,
 * through the default preferences holding the call and SMS flags and the saved originals, and
 * through the contacts in DatabaseHelper. A ringing call from a fitting contact applies its mode
 * and ring volume until IDLE restores them. A fitting SMS applies its mode and notification volume
 * and restores them by itself later.
 */
package de.zallanix.exceptme.receivers;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.zallanix.exceptme.misc.Contact;
import de.zallanix.exceptme.misc.DatabaseHelper;
import de.zallanix.exceptme.misc.Statics;
import phone.PhoneLauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The receivers as the phone runs them: broadcasts delivered to the manifest's receivers. */
@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {
    /**
     * Same digits as "+49 170 1234567" but without spaces, so number matching has to ignore
     * formatting.
     */
    private static final String CALLER = "+491701234567";

    private final Context context = RuntimeEnvironment.getApplication();
    private final AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    private final DatabaseHelper dh = new DatabaseHelper(context);

    @Before
    public void setUp() {
        PhoneLauncher.registerAddressBook();
        // Known starting point of normal ringer, ring volume 5 and notification volume 4; every
        // restore is checked against these three.
        am.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        am.setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        am.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 4, 0);
    }

    private void phoneState(String state) {
        Intent intent = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        intent.putExtra(TelephonyManager.EXTRA_STATE, state);
        intent.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, CALLER);
        context.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Sends a long SMS as the phone does: two 3GPP SMS-DELIVER PDUs from an international number. */
    private void sms(String digits) {
        // Numbers of odd length are padded with F to fill their last byte.
        String bcd = digits.length() % 2 == 1 ? digits + "F" : digits;
        StringBuilder hex = new StringBuilder(String.format("0004%02X91", digits.length()));
        // Each digit pair is written low digit first, so "491701234567" becomes 947110325476.
        for (int i = 0; i < bcd.length(); i += 2) hex.append(bcd.charAt(i + 1)).append(bcd.charAt(i));
        hex.append("0000").append("62211121000000").append("0141"); // PID, DCS, time stamp, text "A"
        byte[] pdu = new byte[hex.length() / 2];
        for (int i = 0; i < pdu.length; i++) pdu[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED");
        intent.putExtra("pdus", new Object[]{pdu, pdu});
        // Sent ordered, so a receiver could abort it; smsFromUnknownNumberChangesNothingAndGoesOn
        // checks that it still reaches a receiver registered in the test.
        context.sendOrderedBroadcast(intent, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void awaitSmsRestore() throws InterruptedException {
        // Polls every 100 ms, at most 100 times (about ten seconds), until the SMS flag clears,
        // then fails if it is still set.
        for (int i = 0; i < 100 && prefs.getBoolean(Statics.SPREF_FLAG_SMS, false); i++) Thread.sleep(100);
        assertFalse(prefs.getBoolean(Statics.SPREF_FLAG_SMS, false));
    }

    private void assertAudio(int ringerMode, int ringVolume, int notificationVolume) {
        assertEquals(ringerMode, am.getRingerMode());
        assertEquals(ringVolume, am.getStreamVolume(AudioManager.STREAM_RING));
        assertEquals(notificationVolume, am.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
    }

    @Test
    public void callFromCustomContactsOverridesUntilIdle() {
        dh.addContact(new Contact("0", "Anna", "+49 170 1234567", Statics.MODE_NORMAL, AudioManager.RINGER_MODE_SILENT, 1));
        // Both contacts use id "0". The expected vibrate mode and ring volume 2 are those of Anna
        // (work), whose number is CALLER and whose whenMode is MODE_ALWAYS, while the notification
        // stream stays at 4.
        dh.addContact(new Contact("0", "Anna (work)", CALLER, Statics.MODE_ALWAYS, AudioManager.RINGER_MODE_VIBRATE, 2));

        phoneState(TelephonyManager.EXTRA_STATE_RINGING);
        assertAudio(AudioManager.RINGER_MODE_VIBRATE, 2, 4);
        assertTrue(prefs.getBoolean(Statics.SPREF_FLAG_CALL, false));
        assertEquals(AudioManager.RINGER_MODE_NORMAL, prefs.getInt(Statics.SPREF_RINGER_MODE, -1));
        assertEquals(5, prefs.getInt(Statics.SPREF_RING_VOLUME, -1));
        assertEquals(4, prefs.getInt(Statics.SPREF_NOT_VOLUME, -1));

        // Changed during the call, yet back at 4 after IDLE, so the restore writes all three saved
        // values, not only those the call changed.
        am.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 1, 0);
        phoneState(TelephonyManager.EXTRA_STATE_IDLE);
        assertAudio(AudioManager.RINGER_MODE_NORMAL, 5, 4);
        assertFalse(prefs.getBoolean(Statics.SPREF_FLAG_CALL, false));
    }

    @Test
    public void callFromContactWhoseWhenModeDoesNotFitChangesNothing() {
        // whenMode MODE_SILENT_VIBRATE does not fit the normal ringer from setUp, so the call
        // leaves both the audio and the flag untouched.
        dh.addContact(new Contact("0", "Anna", CALLER, Statics.MODE_SILENT_VIBRATE, AudioManager.RINGER_MODE_VIBRATE, 2));

        phoneState(TelephonyManager.EXTRA_STATE_RINGING);
        assertAudio(AudioManager.RINGER_MODE_NORMAL, 5, 4);
        assertFalse(prefs.getBoolean(Statics.SPREF_FLAG_CALL, false));
    }

    @Test
    public void callFromPhoneContactMatchesTheNumbersOfTheAddressBook() {
        // the same number from two accounts, neither written as the caller's
        for (String held : new String[]{"0170 1234567", "+49 (170) 123-4567"}) {
            ContentValues number = new ContentValues();
            number.put(ContactsContract.Data.CONTACT_ID, 7);
            number.put(ContactsContract.CommonDataKinds.Phone.NUMBER, held);
            context.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, number);
        }
        // Contact 7's two numbers both differ in format from CALLER, yet the call still applies
        // silent mode and ring volume 1.
        dh.addContact(new Contact("7", Statics.MODE_ALWAYS, AudioManager.RINGER_MODE_SILENT, 1));

        phoneState(TelephonyManager.EXTRA_STATE_RINGING);
        assertAudio(AudioManager.RINGER_MODE_SILENT, 1, 4);
        phoneState(TelephonyManager.EXTRA_STATE_IDLE);
        assertAudio(AudioManager.RINGER_MODE_NORMAL, 5, 4);
    }

    @Test
    public void smsFromContactOverridesForThreeSeconds() throws InterruptedException {
        dh.addContact(new Contact("0", "Anna", "+49 170 1234567", Statics.MODE_ALWAYS, AudioManager.RINGER_MODE_VIBRATE, 1));

        sms("491701234567");
        // For an SMS the contact's volume goes to the notification stream, 1 here, while the ring
        // volume stays at 5.
        assertAudio(AudioManager.RINGER_MODE_VIBRATE, 5, 1);
        assertTrue(prefs.getBoolean(Statics.SPREF_FLAG_SMS, false));

        awaitSmsRestore();
        assertAudio(AudioManager.RINGER_MODE_NORMAL, 5, 4);
    }

    @Test
    public void smsFromUnknownNumberChangesNothingAndGoesOn() {
        dh.addContact(new Contact("0", "Anna", "+49 170 1234567", Statics.MODE_ALWAYS, AudioManager.RINGER_MODE_VIBRATE, 1));
        List<Intent> later = new ArrayList<>();
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                later.add(intent);
            }
        }, new IntentFilter("android.provider.Telephony.SMS_RECEIVED"));

        // No contact has this number, so audio and the SMS flag stay unchanged, and the broadcast
        // goes on to the test's receiver exactly once.
        sms("4930555123");
        assertAudio(AudioManager.RINGER_MODE_NORMAL, 5, 4);
        assertFalse(prefs.getBoolean(Statics.SPREF_FLAG_SMS, false));
        assertEquals(1, later.size());
    }

    @Test
    public void smsDuringACallKeepsTheOriginalsThatTheCallSaved() throws InterruptedException {
        dh.addContact(new Contact("0", "Anna", "+49 170 1234567", Statics.MODE_ALWAYS, AudioManager.RINGER_MODE_VIBRATE, 2));

        phoneState(TelephonyManager.EXTRA_STATE_RINGING);
        sms("491701234567");
        awaitSmsRestore();
        // After the SMS restore the audio is vibrate, 2 and 2. IDLE then brings back normal, 5 and
        // 4, the values saved before the call, not the overridden ones the SMS found.
        assertAudio(AudioManager.RINGER_MODE_VIBRATE, 2, 2);

        phoneState(TelephonyManager.EXTRA_STATE_IDLE);
        assertAudio(AudioManager.RINGER_MODE_NORMAL, 5, 4);
    }
}
