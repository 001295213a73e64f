/*
 * Lowers or raises the alert for an incoming SMS from a listed contact, then restores the earlier
 * audio settings about three seconds later. Each PDU's sender is checked against the
 * DatabaseHelper contacts in the same way as CallReceiver does, including the when-mode filter on
 * the current ringer mode. The first match sets "flagSMS", saves the originals unless a call
 * override is active, and applies the contact's ringer mode and notification volume. A background
 * thread then waits, restores the originals unless "flagCall" is set, and clears "flagSMS". The
 * instance fields carry the editor and AudioManager into that thread.
 */
package de.zallanix.exceptme.receivers;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsMessage;
import android.text.TextUtils;
import android.util.Patterns;

import java.util.List;

import de.zallanix.exceptme.misc.Contact;
import de.zallanix.exceptme.misc.DatabaseHelper;
import de.zallanix.exceptme.misc.Statics;

public class SMSReceiver extends BroadcastReceiver {
	/**
	 * Created at the first match. It is used after onReceive returns by the restore thread, which
	 * only starts after a match has created it.
	 */
	private SharedPreferences.Editor editor;
	/**
	 * Set lazily inside the contact loop. A match implies it is set, which the restore thread
	 * relies on.
	 */
	private AudioManager am;
	
	private static boolean isValidPhoneNumber(String target){
		return !TextUtils.isEmpty(target) && Patterns.PHONE.matcher(target).matches();
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle extras = intent.getExtras();        
		if (extras != null) {
			final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			// An earlier message's override is still waiting to be restored, so this message is
			// ignored and gets no override.
			if(prefs.getBoolean("flagSMS", false)) return;
			boolean reset = false;
			// Holds one byte array per PDU, each decoded separately below.
			Object[] pdusObj = (Object[]) extras.get("pdus");                

			// A long message comes as several PDUs from one sender; the search stops after the
			// first match, so a later PDU does not save the override over the originals.
			for (Object aPdusObj : pdusObj) {
				if(reset) break;
				SmsMessage currentMessage = SmsMessage.createFromPdu((byte[]) aPdusObj);                    
				String sender = currentMessage.getDisplayOriginatingAddress();
				
				DatabaseHelper dh = new DatabaseHelper(context);
            	// Reloaded for every PDU that is examined.
            	List<Contact> contacts = dh.getAllContacts();
            	outerloop:
            	for(Contact contact: contacts){
            		if(am == null)
            			am = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
            		int ringerMode = am.getRingerMode();
            		if(!contact.isCustom()){
            			ContentResolver cr = context.getContentResolver();
            			String[] projection = new String[]{Phone.NUMBER};
            			String selection = Phone.CONTACT_ID + "=" + contact.getId();
            			Cursor numberCur = cr.query(ContactsContract.Data.CONTENT_URI, projection, selection, null, null);
            			while (numberCur.moveToNext()) {
            				String number = numberCur.getString(numberCur.getColumnIndex(Phone.NUMBER));
            				if(!isValidPhoneNumber(number)) continue;
            				// "continue" here skips only the current number row, so a when-mode
            				// that does not fit skips each of the contact's numbers.
            				switch(contact.getWhenMode()){
            				case Statics.MODE_SILENT:
            					if(ringerMode != AudioManager.RINGER_MODE_SILENT) continue;
            					break;
            				case Statics.MODE_VIBRATE:
            					if(ringerMode != AudioManager.RINGER_MODE_VIBRATE) continue;
            					break;
            				case Statics.MODE_NORMAL:
            					if(ringerMode != AudioManager.RINGER_MODE_NORMAL) continue;
            					break;
            				case Statics.MODE_SILENT_VIBRATE:
            					if(ringerMode != AudioManager.RINGER_MODE_SILENT && ringerMode != AudioManager.RINGER_MODE_VIBRATE) continue;
            					break;
            				}
            				if(PhoneNumberUtils.compare(sender, number)){
            					if(editor == null)
            						editor = prefs.edit();
            					editor.putBoolean("flagSMS", true).commit();
                                // If a call override is active, CallReceiver has already saved the
                                // originals and they are kept.
                                if(!prefs.getBoolean("flagCall", false)){
                                	editor.putInt("notVolume", am.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
                                	editor.putInt("ringVolume", am.getStreamVolume(AudioManager.STREAM_RING));
                                	editor.putInt("ringerMode", am.getRingerMode());
                                	editor.commit();
                                }          
    				            am.setRingerMode(contact.getMode());
                                // Unlike the call path, the contact's volume goes to the
                                // notification stream.
                                am.setStreamVolume(AudioManager.STREAM_NOTIFICATION, contact.getVolume(), 0);
                                reset = true;
                                // Closed here because the labeled break jumps past the close after
                                // the loop.
                                numberCur.close();
                                // Leaves the contact loop; "reset" then stops the PDU loop too.
                                break outerloop;
            				}
            			}
            			numberCur.close();
            		}
            		else{
            			// For custom contacts, "continue" skips the whole contact.
            			switch(contact.getWhenMode()){
        				case Statics.MODE_SILENT:
        					if(ringerMode != AudioManager.RINGER_MODE_SILENT) continue;
        					break;
        				case Statics.MODE_VIBRATE:
        					if(ringerMode != AudioManager.RINGER_MODE_VIBRATE) continue;
        					break;
        				case Statics.MODE_NORMAL:
        					if(ringerMode != AudioManager.RINGER_MODE_NORMAL) continue;
        					break;
        				case Statics.MODE_SILENT_VIBRATE:
        					if(ringerMode != AudioManager.RINGER_MODE_SILENT && ringerMode != AudioManager.RINGER_MODE_VIBRATE) continue;
        					break;
        				}
            			if(PhoneNumberUtils.compare(sender, contact.getNumber())){
            				if(editor == null)
            					editor = prefs.edit();
            				editor.putBoolean("flagSMS", true).commit();
            				if(!prefs.getBoolean("flagCall", false)){
            					editor.putInt("notVolume", am.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
            					editor.putInt("ringVolume", am.getStreamVolume(AudioManager.STREAM_RING));
            					editor.putInt("ringerMode", ringerMode);
					            editor.commit();
            				}
				            am.setRingerMode(contact.getMode());
				            am.setStreamVolume(AudioManager.STREAM_NOTIFICATION, contact.getVolume(), 0); 
				            reset = true;
            				// Leaves the contact loop, since the switch above is already closed.
            				break;
            			}
            		}		
            	}
			}
			if(reset){
				// restore the saved audio settings once the message alert has played; the broadcast
				// is held open until then, so the process is not killed before the flag is cleared
				final PendingResult result = goAsync();
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							// The thread waits 3000 ms. An interrupt just ends the wait early and
							// the restore still runs.
							Thread.sleep(3000);
						} catch (InterruptedException e) {
						}
						// During a call override, the originals are left for CallReceiver to
						// restore when the call goes idle.
						if(!prefs.getBoolean("flagCall", false)){
							am.setStreamVolume(AudioManager.STREAM_NOTIFICATION, prefs.getInt("notVolume", 0), 0);
							am.setStreamVolume(AudioManager.STREAM_RING, prefs.getInt("ringVolume", 0), 0);
							am.setRingerMode(prefs.getInt("ringerMode", AudioManager.RINGER_MODE_VIBRATE));
						} 
						// Cleared in both branches, so the next message can match again. finish()
						// then ends the held broadcast.
						editor.putBoolean("flagSMS", false).commit();
						result.finish();
					}
				}).start();
			}
		}
	}
}
