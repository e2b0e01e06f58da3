/*
 * Starts and stops the foreground PSService. Both methods build an explicit Intent for the service
 * class, and the stop path records a user stop in a static field.
 */
package com.belrorio.proximitysensorplus.util;

import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.belrorio.proximitysensorplus.service.PSService;

public class Processor {

    //Services

    public static void startPSService(Context context) {
        // Returns early while PSService reports itself running, so no second start request is
        // sent.
        if(PSService.isRunning()) return;
        Intent intentLocalService = new Intent(context, PSService.class);
        // ContextCompat uses startForegroundService on API 26 and later and startService below
        // that.
        ContextCompat.startForegroundService(context, intentLocalService);
    }

    public static void stopPSService(Context context) {
        // The static flag is set before stopService, so it already holds true when the service
        // handles the stop.
        PSService.isStoppedByUser = true;
        Intent intentLocalService = new Intent(context, PSService.class);
        context.stopService(intentLocalService);
    }

}
