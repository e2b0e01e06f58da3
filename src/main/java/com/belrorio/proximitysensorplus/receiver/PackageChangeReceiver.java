/*
 * Like BootReceiver, starts the proximity service through Processor.startPSService when the
 * service_enabled preference is true (false when unset). It then writes a debug log line whether
 * or not the flag is set.
 */
package com.belrorio.proximitysensorplus.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.belrorio.proximitysensorplus.util.Globals;
import com.belrorio.proximitysensorplus.util.Processor;

public class PackageChangeReceiver extends BroadcastReceiver {

    public static final String TAG = "PackageChangeReceiver";
    /**
     * Holds the context passed to the latest onReceive call and is overwritten on every call.
     */
    public Context mContext = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        mContext = context;

        boolean isServiceEnabled = Globals.loadBooleanPreferences("service_enabled",
                "preferences", mContext, false);

        if (isServiceEnabled) {
            Processor.startPSService(mContext);
        }

        Log.d(TAG, "Package has been replaced");
    }

}
