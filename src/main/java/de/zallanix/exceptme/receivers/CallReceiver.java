/*
 * Temporarily changes the phone's ringer mode and ring volume while a call from a listed contact
 * is ringing, then puts the old settings back when the phone goes idle. On a ringing broadcast,
 * each contact from DatabaseHelper is checked: custom contacts against their one stored number,
 * others against every number the contacts provider holds for their id. A contact only counts when
 * the current ringer mode fits its when-mode. The first match saves the notification volume, ring
 * volume and ringer mode under keys SMSReceiver also uses. The flags "flagCall" and "flagSMS"
 * record which receiver has an override active, so only one of them saves and restores the
 * originals.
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
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Patterns;

import java.util.List;

import de.zallanix.exceptme.misc.Contact;
import de.zallanix.exceptme.misc.DatabaseHelper;
import de.zallanix.exceptme.misc.Statics;

public class CallReceiver extends BroadcastReceiver {
	
	/**
	 * False for null or empty text and for anything Patterns.PHONE does not match in full.
	 */
	private static boolean isValidPhoneNumber(String target){
		return !TextUtils.isEmpty(target) && Patterns.PHONE.matcher(target).matches();
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
        if (bundle != null) {
        	final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            String state = bundle.getString(TelephonyManager.EXTRA_STATE);
            if (state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
            	String phoneNumber = bundle.getString(TelephonyManager.EXTRA_INCOMING_NUMBER);
            	// A set "flagCall" means an override from an earlier ringing broadcast is still
            	// active, so the whole lookup is skipped rather than matching again.
            	if(phoneNumber != null && !prefs.getBoolean("flagCall", false)){
            		DatabaseHelper dh = new DatabaseHelper(context);
                	List<Contact> contacts = dh.getAllContacts();
                	for(Contact contact: contacts){
                		AudioManager am = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
                		// Re-read for every contact, so a mode set by an earlier match is the one
                		// later contacts are filtered against.
                		int ringerMode = am.getRingerMode();
                		if(contact.isCustom()){
                			// Each "continue" moves on to the next contact when the ringer mode
                			// does not fit. For example, MODE_SILENT_VIBRATE while the ringer is
                			// RINGER_MODE_NORMAL skips the contact. A when-mode outside these four
                			// cases matches in any ringer mode.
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
                			// PhoneNumberUtils.compare tolerates formatting differences, so a
                			// number stored with spaces or a country prefix can still match.
                			if(PhoneNumberUtils.compare(phoneNumber, contact.getNumber())){
                				SharedPreferences.Editor editor = prefs.edit();
                				// The flag was clear on entry, so a set flag means an earlier match
                				// already saved the originals.
                				boolean firstMatch = !prefs.getBoolean("flagCall", false);
                				editor.putBoolean("flagCall", true).commit();
                				// If "flagSMS" is set, SMSReceiver has already saved the
                				// originals, and the volumes now in effect are its override, so
                				// nothing is saved here.
                				if(firstMatch && !prefs.getBoolean("flagSMS", false)){
                					editor.putInt("notVolume", am.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
                					editor.putInt("ringVolume", am.getStreamVolume(AudioManager.STREAM_RING));
                					editor.putInt("ringerMode", ringerMode);
                		            editor.commit();
                				}
                				am.setRingerMode(contact.getMode());
                				// The contact's volume is applied to the ring stream only. Flag 0
                				// shows no volume UI.
                				am.setStreamVolume(AudioManager.STREAM_RING, contact.getVolume(), 0);
                			}
                		}	
                		else{
                			ContentResolver cr = context.getContentResolver();
                			String[] projection = new String[]{Phone.NUMBER};
                			// Data rows of every kind for this contact are returned. Non-phone
                			// rows share the NUMBER column and are dropped by isValidPhoneNumber.
                			String selection = Phone.CONTACT_ID + "=" + contact.getId();
                			Cursor numberCur = cr.query(ContactsContract.Data.CONTENT_URI, projection, selection, null, null);
                			while (numberCur.moveToNext()) {
                				String number = numberCur.getString(numberCur.getColumnIndex(Phone.NUMBER));
                				if(!isValidPhoneNumber(number)) continue;
                				// Here "continue" only skips this row of the cursor. When the
                				// ringer mode does not fit, every number of the contact is skipped
                				// one by one.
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
                				if(PhoneNumberUtils.compare(phoneNumber, number)){
                					SharedPreferences.Editor editor = prefs.edit();
                					boolean firstMatch = !prefs.getBoolean("flagCall", false);
                					editor.putBoolean("flagCall", true).commit();
                                    if(firstMatch && !prefs.getBoolean("flagSMS", false)){
                                    	editor.putInt("notVolume", am.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
                                    	editor.putInt("ringVolume", am.getStreamVolume(AudioManager.STREAM_RING));
                                    	editor.putInt("ringerMode", ringerMode);
                                    	editor.commit();
                                    }          
        				            // Every matching number of the contact applies the same
        				            // settings again; only the first match saves the originals.
        				            am.setRingerMode(contact.getMode());
                                    am.setStreamVolume(AudioManager.STREAM_RING, contact.getVolume(), 0);
                				}
                			}
                			numberCur.close();
                		}		
                	}
            	}
            }
            else if (state.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
            	if(prefs.getBoolean("flagCall", false)){
            		// When an SMS override is also active, restoring is left to SMSReceiver's
            		// delayed thread. That thread restores once it sees "flagCall" cleared.
            		if(!prefs.getBoolean("flagSMS", false)){
            			AudioManager am = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        				// The fallbacks (volume 0, vibrate) are only used if the keys were never
        				// written.
        				am.setStreamVolume(AudioManager.STREAM_RING, prefs.getInt("ringVolume", 0), 0);
        				am.setStreamVolume(AudioManager.STREAM_NOTIFICATION, prefs.getInt("notVolume", 0), 0);
        				am.setRingerMode(prefs.getInt("ringerMode", AudioManager.RINGER_MODE_VIBRATE));  
            		}
            		// Cleared even when restoring was skipped, so the next ringing call can match
            		// again.
            		prefs.edit().putBoolean("flagCall", false).commit();
            	}
            }
        }
	}
}
