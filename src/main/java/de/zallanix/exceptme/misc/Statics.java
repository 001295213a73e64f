/*
 * Shared constants for the app: a log tag, preference key names and integer mode codes. It also
 * holds a fixed color list, from which generateColor picks a color for a contact id.
 */
package de.zallanix.exceptme.misc;

import java.util.Arrays;
import java.util.List;

// static class for static methods/variables/references

public class Statics {
    public static final String TAG = "ExceptMe";
    public static final String SPREF_CONTACT_IDS = "contactIds";
    public static final String SPREF_FLAG_SMS = "flagSMS";
    public static final String SPREF_FLAG_CALL = "flagCall";
    public static final String SPREF_RINGER_MODE = "ringerMode";
    public static final String SPREF_NOT_VOLUME = "notVolume";
    public static final String SPREF_RING_VOLUME = "ringVolume";

    public static final int MODE_ALWAYS = -1;
    public static final int MODE_SILENT = 0;
    public static final int MODE_VIBRATE = 1;
    public static final int MODE_NORMAL = 2;
    public static final int MODE_SILENT_VIBRATE = 3;

    /**
     * 17 fixed colors; generateColor indexes into this list, so reordering it changes every
     * derived color.
     */
    private static final List<Integer> MATERIAL_COLORS = Arrays.asList(
            0xffe57373,
            0xfff06292,
            0xffba68c8,
            0xff9575cd,
            0xff7986cb,
            0xff64b5f6,
            0xff4fc3f7,
            0xff4dd0e1,
            0xff4db6ac,
            0xff81c784,
            0xffaed581,
            0xffff8a65,
            0xffd4e157,
            0xffffd54f,
            0xffffb74d,
            0xffa1887f,
            0xff90a4ae
    );

    public static int generateColor(String id){
        // The same id always gives the same color: for example "0" has hashCode 48, and 48 % 17 =
        // 14 selects the entry at index 14.
        return MATERIAL_COLORS.get(Math.abs(id.hashCode()) % MATERIAL_COLORS.size());
    }
}
