/*
 * On each broadcast it receives, reads the service_enabled preference with false as the default,
 * and only when it is true calls Processor.startPSService to start the proximity service.
 */
package com.belrorio.proximitysensorplus.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.belrorio.proximitysensorplus.util.Globals;
import com.belrorio.proximitysensorplus.util.Processor;

public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean isServiceEnabled = Globals.loadBooleanPreferences("service_enabled",
                "preferences", context, false);

        if (isServiceEnabled) {
            Processor.startPSService(context);
        }
    }

}
