/*
 * Resolves a stored ringtone path to a Uri and to that ringtone's display title. Any exception
 * during the lookup is swallowed.
 */
package com.belrorio.proximitysensorplus.util;

import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;

public class SoundHelper {

    public static String getRingtoneName(String path, Context context) {
        String ringtoneName = "";
        try {
            Ringtone ringtone = RingtoneManager.getRingtone(context, getRingtoneUri(path));
            // If getRingtone returns null or getTitle throws, the catch leaves the name as an
            // empty string.
            ringtoneName = ringtone.getTitle(context);
        } catch (Exception ex) {}
        return ringtoneName;
    }

    public static Uri getRingtoneUri(String path) {
        Uri uri = null;
        try {
            // A path that Globals.isValidValue rejects falls back to the default notification
            // sound. An exception leaves the result null.
            uri = Globals.isValidValue(path)? Uri.parse(path) : RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        } catch (Exception ex){}
        return uri;
    }

}
