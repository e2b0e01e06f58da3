/*
 * Holds static helpers used across the app. They read and write private SharedPreferences files
 * named by the caller, and read the premium and EEA flags stored there. They build intents for
 * broadcasts, in-app activities, external links and email, check connectivity and show toasts.
 * External link and email launches pass through the private startActivity, which turns a launch
 * failure into an error toast.
 */
package com.belrorio.proximitysensorplus.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.belrorio.proximitysensorplus.R;

public class Globals {

    //Preferences
    private static SharedPreferences getPreferences(String fileName, Context context) {
        // MODE_PRIVATE keeps the file to this app. The same file name returns the same shared
        // instance within the process.
        return context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
    }

    public static boolean loadBooleanPreferences(String key, String fileName, Context context, boolean defaultValue) {
        // The default is returned when the key is absent. A key stored with another type throws
        // ClassCastException.
        return getPreferences(fileName, context).getBoolean(key, defaultValue);
    }

    public static int loadIntPreferences(String key, String fileName, Context context, int defaultValue) {
        return getPreferences(fileName, context).getInt(key, defaultValue);
    }

    public static long loadLongPreferences(String key, String fileName, Context context, long defaultValue) {
        return getPreferences(fileName, context).getLong(key, defaultValue);
    }

    public static String loadStringPreferences(String key, String fileName, Context context, String defaultValue) {
        return getPreferences(fileName, context).getString(key, defaultValue);
    }

    public static void savePreferences(String key, boolean value, String fileName, Context context) {
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // load right after sees the new value.
        getPreferences(fileName, context).edit().putBoolean(key, value).apply();
    }

    public static void savePreferences(String key, int value, String fileName, Context context) {
        getPreferences(fileName, context).edit().putInt(key, value).apply();
    }

    public static void savePreferences(String key, long value, String fileName, Context context) {
        getPreferences(fileName, context).edit().putLong(key, value).apply();
    }

    /**
     * Stores the fallback instead of a value that fails isValidValue.
     */
    public static void savePreferences(String key, String value, String fileName, Context context, String fallbackValue) {
        // For example, null or "  " stores fallbackValue, while "abc" stores "abc".
        getPreferences(fileName, context).edit().putString(key, isValidValue(value) ? value : fallbackValue).apply();
    }

    public static boolean isValidValue(String value) {
        // Trimming makes a string of only whitespace count as empty.
        return value != null && !value.trim().isEmpty();
    }

    public static boolean isPremiumUser(Context context) {
        // Uses the same key and "inapp" file that PremiumActivity writes, so it reads false until
        // a premium purchase is recorded.
        return loadBooleanPreferences("com.belrorio.proximitysensorplus.inapp.premium", "inapp", context, false);
    }

    public static boolean isRequestLocationInEeaOrUnknown(Context context) {
        // Reads false when the flag was never stored.
        return loadBooleanPreferences("is_eea_or_unknown", "preferences", context, false);
    }

    //Broadcasts
    public static void sendGenericBroadcast(Context context, String action, Bundle bundle) {
        Intent intent = new Intent(action);
        intent.putExtras(bundle);
        context.sendBroadcast(intent);
    }

    //Activities
    public static void startGenericActivity(Activity activity, Bundle bundle, int flags, Class<?> activityClass) {
        // Builds an explicit intent for activityClass. setFlags replaces any flags rather than
        // adding to them, and the bundle's extras are copied into the intent.
        Intent intent = new Intent(activity, activityClass);
        intent.putExtras(bundle);
        intent.setFlags(flags);
        activity.startActivity(intent);
    }

    public static void startExternalActivity(String link, String action, Context context) {
        // The link is parsed as the intent's data URI, for example for ACTION_VIEW.
        startActivity(new Intent(action, Uri.parse(link)), context);
    }

    /**
     * Shares the link as plain text through the system chooser.
     */
    public static void startExternalActivity(String link, Context context) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, link);
        // A null title leaves the chooser's default title.
        startActivity(Intent.createChooser(intent, null), context);
    }

    public static void startEmailActivity(Context context, String[] addresses, String subject, String body) {
        // ACTION_SENDTO with a bare mailto: URI limits the handlers to email apps. The addresses,
        // subject and body go as extras.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, addresses);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        startActivity(intent, context);
    }

    private static void startActivity(Intent intent, Context context) {
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            showToastMessage(getStringFromResources(R.string.error, context), context);
        }
    }

    public static String getSupportEmailSubject(Context context) {
        String subject = getStringFromResources(R.string.app_name, context);
        try {
            // Appends a space and the installed version name. If the package lookup throws, the
            // subject stays the app name alone.
            subject += " " + context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return subject;
    }

    //Network
    public static boolean isConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the result is null, which counts as offline.
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    //Messages
    public static void showToastMessage(String message, Context context) {
        // Shows a short toast on the given context.
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static String getStringFromResources(int resId, Context context) {
        return context.getResources().getString(resId);
    }

}
