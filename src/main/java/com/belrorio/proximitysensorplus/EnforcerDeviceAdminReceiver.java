package com.belrorio.proximitysensorplus;

import android.app.admin.DeviceAdminReceiver;

/**
 * The app's device admin (force-lock policy, res/xml/device_admin.xml). Screen-lock mode calls
 * lockNow while this component is an active admin.
 */
public class EnforcerDeviceAdminReceiver extends DeviceAdminReceiver {
}
