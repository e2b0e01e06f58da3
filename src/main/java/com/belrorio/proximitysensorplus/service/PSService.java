/*
 * Runs as a foreground service that listens to the default proximity sensor and reacts when an
 * object comes near. After an optional delay it holds a proximity screen-off wake lock, holds a
 * bright wake lock that wakes the screen, or locks the device through device admin, and it can
 * also play a ringtone. Each sensor event first passes in-call, locked-screen and landscape gates
 * read from preferences, and any gate that blocks releases both wake locks. Moving away cancels
 * pending tasks. The inner Receiver reacts to settings broadcasts by releasing locks and toggling
 * orientation listening, while the static id and isRunning fields, with the broadcast sent by
 * setRunning, report status to other components.
 */
package com.belrorio.proximitysensorplus.service;

import android.app.KeyguardManager;
import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.Surface;

import com.belrorio.proximitysensorplus.EnforcerDeviceAdminReceiver;
import com.belrorio.proximitysensorplus.R;
import com.belrorio.proximitysensorplus.ServiceDynamics;
import com.belrorio.proximitysensorplus.SimpleOrientationEventListener;
import com.belrorio.proximitysensorplus.util.Constants;
import com.belrorio.proximitysensorplus.util.Globals;
import com.belrorio.proximitysensorplus.util.SoundHelper;
import com.belrorio.proximitysensorplus.util.SystemNotification;

public class PSService extends Service implements SensorEventListener, ServiceDynamics {
    /**
     * Used to detect a far-to-near transition. With a positive maximum range, -1 already counts as
     * near, so a first reading that is near posts no task.
     */
    public float lastProximitySensorDistance = -1;
    /**
     * Set by performTask to the mode it last carried out, and reset to the default by
     * releaseResources.
     */
    public int lastProximitySensorMode = Constants.PROXIMITY_SENSOR_SCREEN_MODE_DEFAULT;
    /**
     * Holds only ROTATION_0 or ROTATION_90; ROTATION_90 stands for both landscape rotations, 90
     * and 270.
     */
    public int lastOrientation = Surface.ROTATION_0;
    /**
     * Taken from the "ID" extra of the latest start intent, -1 until an intent carries extras, and
     * echoed in every SERVICE_RUNNING broadcast.
     */
    public static long id = -1;
    public static boolean isRunning = false;
    private BroadcastReceiver notificationReceiver;
    private PowerManager.WakeLock screenOffWakeLock;
    private PowerManager.WakeLock screenOnWakeLock;
    private Ringtone ringtone;
    private String currentRingtonePath = null;
    private Context mContext;
    private Resources res;
    private DevicePolicyManager devicePolicyManager;
    private ComponentName componentName;
    private SensorManager mSensorManager;
    private Sensor mProximity;
    private Handler mHandler = null;
    private final Handler screenOnHandler = new Handler(Looper.getMainLooper());
    private SimpleOrientationEventListener simpleOrientationEventListener;
    /**
     * onDestroy calls releaseResources only while this is true, and releaseResources sets it back
     * to false.
     */
    public static boolean isStoppedByUser = false;

    public static long getId() {
        return id;
    }

    public static void setId(long id) {
        PSService.id = id;
    }

    public static boolean isRunning() {
        return isRunning;
    }

    /**
     * Updates the static flag, then broadcasts SERVICE_RUNNING with the ID and STATUS extras so
     * that receivers get both values together.
     */
    public static void setRunning(final boolean running, Context context, long id) {
        isRunning = running;

        Bundle bundle = new Bundle();
        bundle.putLong("ID", id);
        bundle.putBoolean("STATUS", running);
        Globals.sendGenericBroadcast(context, "com.belrorio.proximitysensorplus.SERVICE_RUNNING", bundle);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started-only service; binding is not supported.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = this.getBaseContext();
        res = mContext.getResources();

        // Goes foreground first with the notification from SystemNotification, under the id from
        // Constants.
        startForeground(Constants.PS_FOREGROUND_SERVICE_NOTIFICATION_ID, SystemNotification.getForegroundServiceNotification(mContext, res.getString(R.string.app_name), "Service running...", Constants.PS_FOREGROUND_SERVICE_NOTIFICATION_ID, "ForegroundServiceChannel"));

        // Listens for six settings actions. This registration is undone in releaseResources.
        notificationReceiver = new Receiver();
        IntentFilter filter = new IntentFilter("com.belrorio.proximitysensorplus.ON_SCREEN_MODE_CHANGED");
        filter.addAction("com.belrorio.proximitysensorplus.ON_TASK_DELAY_CHANGED");
        filter.addAction("com.belrorio.proximitysensorplus.ON_LANDSCAPE_ORIENTATION_CHANGED");
        filter.addAction("com.belrorio.proximitysensorplus.ON_IN_CALL_CHANGED");
        filter.addAction("com.belrorio.proximitysensorplus.ON_ONLY_IN_CALL_CHANGED");
        filter.addAction("com.belrorio.proximitysensorplus.ON_ONLY_SCREEN_LOCKED_CHANGED");
        registerReceiver(notificationReceiver, filter);

        mSensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);

        mProximity = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        // This service becomes the listener, so readings arrive in onSensorChanged at the normal
        // rate.
        mSensorManager.registerListener(this, mProximity, SensorManager.SENSOR_DELAY_NORMAL);

        initWakeLocks();
        devicePolicyManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
        componentName = new ComponentName(this, EnforcerDeviceAdminReceiver.class);

        // Bound to the thread running onCreate. Delayed tasks go here so that stopHandler and
        // releaseHandler can cancel them.
        mHandler = new Handler();

        // Read once to decide whether orientation listening starts now. The callback rereads the
        // flag on every rotation, so later changes apply.
        boolean isLandscapeOrientationDisabled = Globals.loadBooleanPreferences("landscape_orientation_disabled", "preferences", mContext, false);
        simpleOrientationEventListener = new SimpleOrientationEventListener(this) {
            @Override
            public void onRotationChanged(int rotation) {
                boolean isLandscapeOrientationDisabled = Globals.loadBooleanPreferences("landscape_orientation_disabled", "preferences", mContext, false);
                if (isLandscapeOrientationDisabled) {
                    if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
                        lastOrientation = Surface.ROTATION_90;
                        releaseWakeLocks();
                    } else {
                        lastOrientation = Surface.ROTATION_0;
                    }
                }
            }
        };

        if (isLandscapeOrientationDisabled && simpleOrientationEventListener.canDetectOrientation()) {
            simpleOrientationEventListener.enable();
        }
    }

    /**
     * Returns the system screen-off timeout in milliseconds, or -1 when the setting is absent. For
     * example, 30000 keeps the screen-on lock for 30 seconds.
     */
    private long getDisplayTimeout() {
        return Settings.System.getLong(mContext.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, -1);
    }

    /**
     * The proximity lock lets the system turn the display off while the sensor is covered, and
     * ACQUIRE_CAUSES_WAKEUP makes the bright lock switch the screen on when acquired. If creation
     * fails, the fields stay null, and the acquire and release methods tolerate that.
     */
    private void initWakeLocks() {
        try {
            screenOffWakeLock = ((PowerManager) mContext.getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "com.belrorio.proximitysensorplus:screenoffwakelock");
            screenOnWakeLock = ((PowerManager) mContext.getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "com.belrorio.proximitysensorplus:screenonwakelock");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void screenOffWakeLockAcquire() {
        try {
            // Acquired without a timeout, so it is held until releaseWakeLocks runs.
            screenOffWakeLock.acquire();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void screenOnWakeLockAcquire() {
        try {
            screenOnWakeLock.acquire();

            // Keep the screen on only for the system display timeout
            // Posted to its own main-looper handler rather than mHandler, so stopHandler and
            // releaseHandler never cancel this timeout; a new acquire replaces the earlier one.
            screenOnHandler.removeCallbacksAndMessages(null);
            // With a -1 timeout the delay is negative and the release runs as soon as the looper
            // reaches it.
            screenOnHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    screenOnWakeLockRelease();
                }
            }, getDisplayTimeout());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void screenOffWakeLockRelease() {
        try {
            // The null and isHeld checks let this run at any time, even when nothing is held or
            // creation failed.
            if (screenOffWakeLock != null && screenOffWakeLock.isHeld()) {
                screenOffWakeLock.release();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void screenOnWakeLockRelease() {
        try {
            if (screenOnWakeLock != null && screenOnWakeLock.isHeld()) {
                screenOnWakeLock.release();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called by every gate in onSensorChanged, by each delayed task before it acts, by the
     * orientation callback and by Receiver.
     */
    private void releaseWakeLocks() {
        screenOffWakeLockRelease();
        screenOnWakeLockRelease();
    }

    private void screenLock() {
        try {
            // Locks only when the app is an active device admin through
            // EnforcerDeviceAdminReceiver; otherwise nothing happens.
            if (devicePolicyManager.isAdminActive(componentName))
                devicePolicyManager.lockNow();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initRingtone() {
        try {
            String ringtonePath = Globals.loadStringPreferences("ringtone_path", "preferences", mContext, "");
            // Rebuilds the Ringtone only when the stored path (default empty) differs from the
            // cached one, so repeated triggers with an unchanged path reuse one instance.
            if (currentRingtonePath == null || !ringtonePath.equals(currentRingtonePath)) {
                Uri ringtoneUri = SoundHelper.getRingtoneUri(ringtonePath);
                ringtone = RingtoneManager.getRingtone(mContext, ringtoneUri);
                currentRingtonePath = ringtonePath;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void playRingtone() {
        try {
            initRingtone();

            if (ringtone != null) {
                // A sound still playing from an earlier trigger is stopped so that it restarts
                // from the beginning.
                if (ringtone.isPlaying()) {
                    ringtone.stop();
                }

                ringtone.play();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @SuppressWarnings("unused")
    private void stopRingtone() {
        try {
            if (ringtone != null && ringtone.isPlaying()) {
                ringtone.stop();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Bundle data = null;

        // The null check covers restarts in which the system delivers no intent; id then keeps its
        // earlier value.
        if (intent != null) {
            data = intent.getExtras();
        }

        if (data != null) {
            // Bundle.getLong gives 0 when extras exist but have no "ID" key.
            id = data.getLong("ID");
        }

        setRunning(true, this.mContext, id);

        // The default return is START_STICKY on current platforms, so the system may restart the
        // service with a null intent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Sensor, receiver and wake-lock teardown happens here only when the stop was flagged. The
        // not-running broadcast below is always sent.
        if (isStoppedByUser) {
            releaseResources();
        }

        setRunning(false, mContext, id);
    }

    /**
     * Release service resources and reset the switches.
     */
    @Override
    public void releaseResources() {
        isStoppedByUser = false;

        releaseHandler();

        if (mSensorManager != null) {
            mSensorManager.unregisterListener(this);
        }

        if (simpleOrientationEventListener != null) {
            simpleOrientationEventListener.disable();
        }

        try {
            // unregisterReceiver throws if the receiver is not registered, as on a second
            // teardown, and the catch absorbs that.
            unregisterReceiver(notificationReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

        releaseWakeLocks();
        lastProximitySensorMode = Constants.PROXIMITY_SENSOR_SCREEN_MODE_DEFAULT;
        lastOrientation = Surface.ROTATION_0;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Near means any reading below the sensor's maximum range.
        float sensorDistance = event.values[0];
        float maxRange = mProximity.getMaximumRange();

        boolean isInCallEnabled = Globals.loadBooleanPreferences("in_call_enabled", "preferences", mContext, false);
        boolean isOnlyInCallEnabled = Globals.loadBooleanPreferences("only_in_call_enabled", "preferences", mContext, false);
        boolean isModeInCall = isModeInCall(mContext);

        // Worked cases: in_call off during a call blocks; in_call and only_in_call both on outside
        // a call blocks; in_call on with only_in_call off always passes. When in_call is off,
        // only_in_call has no effect.
        if ((!isInCallEnabled && isModeInCall) || (isInCallEnabled && isOnlyInCallEnabled && !isModeInCall)) {
            releaseWakeLocks();
            return;
        }

        boolean isOnlyScreenLockedEnabled = Globals.loadBooleanPreferences("only_screen_locked_enabled", "preferences", mContext, false);
        // The keyguard must be showing or locked when only_screen_locked is set.
        if (isOnlyScreenLockedEnabled && !isScreenLocked(mContext)) {
            releaseWakeLocks();
            return;
        }

        boolean isLandscapeOrientationDisabled = Globals.loadBooleanPreferences("landscape_orientation_disabled", "preferences", mContext, false);
        // Uses the cached lastOrientation, which changes only while the orientation listener is
        // enabled.
        if (isLandscapeOrientationDisabled && isLandscapeOrientation()) {
            releaseWakeLocks();
            // Blocked events return before lastProximitySensorDistance is updated and before the
            // broadcast, so the next allowed event compares against an older reading.
            return;
        }


        if (sensorDistance < maxRange) {
            // Acts only on a far-to-near transition, so consecutive near readings post nothing
            // more.
            if (!(lastProximitySensorDistance < maxRange)) {
                int screenMode = Globals.loadIntPreferences("proximity_sensor_screen_mode", "preferences", mContext, Constants.PROXIMITY_SENSOR_SCREEN_MODE_DEFAULT);
                boolean isSoundEnabled = Globals.loadBooleanPreferences("sound_enabled", "preferences", mContext, false);
                // These values are captured when the object comes near; a settings change during
                // the delay does not alter the task already posted.
                long taskDelay = Globals.loadLongPreferences("task_delay", "preferences", mContext, Constants.TASK_DELAY_DEFAULT);

                // Screen on mode runs without delay
                if (screenMode == Constants.PROXIMITY_SENSOR_SCREEN_ON_MODE) {
                    // Example: with task_delay 2000 in screen-off mode, the lock is taken 2 s
                    // after covering, while screen-on mode acts at once.
                    taskDelay = 0;
                }

                mHandler.postDelayed(new Runnable() {
                    public void run() {
                        // Drops both locks first, so only the one chosen by the new task is held.
                        releaseWakeLocks();
                        performTask(screenMode, isSoundEnabled);

                    }
                }, taskDelay);
            }
        } else {
            // Removing the sensor's cover before the delay ends cancels the task, so a brief cover
            // does nothing.
            stopHandler();

            int screenMode = Globals.loadIntPreferences("proximity_sensor_screen_mode", "preferences", mContext, Constants.PROXIMITY_SENSOR_SCREEN_MODE_DEFAULT);
            // Only screen-off mode releases here. A screen-on lock stays until its display
            // timeout, and lock mode holds nothing.
            if (screenMode == Constants.PROXIMITY_SENSOR_SCREEN_OFF_MODE) {
                releaseWakeLocks();
            }
        }

        lastProximitySensorDistance = sensorDistance;

        // Sent for every reading that passes the gates, carrying the raw distance.
        Intent intent = new Intent();
        intent.setAction("com.belrorio.proximitysensorplus.ON_SENSOR_CHANGED");
        intent.putExtra("DISTANCE", sensorDistance);
        mContext.sendBroadcast(intent);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Unlike stopHandler, this also drops the handler, as part of teardown.
     */
    public void releaseHandler() {
        try {
            if (mHandler != null) {
                mHandler.removeCallbacksAndMessages(null);
                mHandler = null;
            }
        } catch (Exception e) {
            // ignore
        }
    }


    public void stopHandler() {
        try {
            if (mHandler != null) {
                mHandler.removeCallbacksAndMessages(null);
            }
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * A mode matching none of the three cases changes nothing on screen and leaves
     * lastProximitySensorMode unchanged, but still plays the sound when enabled.
     */
    public void performTask(final int mode, final boolean isSoundEnabled) {
        switch (mode) {
            case Constants.PROXIMITY_SENSOR_SCREEN_OFF_MODE:
                screenOffWakeLockAcquire();
                lastProximitySensorMode = Constants.PROXIMITY_SENSOR_SCREEN_OFF_MODE;
                break;
            case Constants.PROXIMITY_SENSOR_SCREEN_ON_MODE:
                screenOnWakeLockAcquire();
                lastProximitySensorMode = Constants.PROXIMITY_SENSOR_SCREEN_ON_MODE;
                break;
            case Constants.PROXIMITY_SENSOR_SCREEN_LOCK_MODE:
                screenLock();
                lastProximitySensorMode = Constants.PROXIMITY_SENSOR_SCREEN_LOCK_MODE;
                break;
        }

        if (isSoundEnabled) {
            playRingtone();
        }
    }

    public boolean isModeInCall(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Only MODE_IN_CALL counts; other modes such as MODE_IN_COMMUNICATION read as not in a
        // call.
        return audioManager.getMode() == AudioManager.MODE_IN_CALL;
    }

    public boolean isLandscapeOrientation() {
        return lastOrientation == Surface.ROTATION_90;
    }

    private boolean isScreenLocked(Context context) {
        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        return keyguardManager.isKeyguardLocked();
    }

    /**
     * Turns the action string into a local code, then acts on it. Every known action releases both
     * wake locks so the next trigger starts under the new settings, and unknown actions map to -1
     * and do nothing.
     */
    private class Receiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getAction();

                final int ON_SCREEN_MODE_CHANGED = 0;
                final int ON_TASK_DELAY_CHANGED = 1;
                final int ON_IN_CALL_CHANGED = 2;
                final int ON_ONLY_IN_CALL_CHANGED = 3;
                final int ON_ONLY_SCREEN_LOCKED_CHANGED = 4;
                final int ON_LANDSCAPE_ORIENTATION_CHANGED = 5;
                int actionType;

                // A null action makes the String switch throw, and the outer catch absorbs that.
                switch (action) {
                    case "com.belrorio.proximitysensorplus.ON_SCREEN_MODE_CHANGED":
                        actionType = ON_SCREEN_MODE_CHANGED;
                        break;
                    case "com.belrorio.proximitysensorplus.ON_TASK_DELAY_CHANGED":
                        actionType = ON_TASK_DELAY_CHANGED;
                        break;
                    case "com.belrorio.proximitysensorplus.ON_IN_CALL_CHANGED":
                        actionType = ON_IN_CALL_CHANGED;
                        break;
                    case "com.belrorio.proximitysensorplus.ON_ONLY_IN_CALL_CHANGED":
                        actionType = ON_ONLY_IN_CALL_CHANGED;
                        break;
                    case "com.belrorio.proximitysensorplus.ON_ONLY_SCREEN_LOCKED_CHANGED":
                        actionType = ON_ONLY_SCREEN_LOCKED_CHANGED;
                        break;
                    case "com.belrorio.proximitysensorplus.ON_LANDSCAPE_ORIENTATION_CHANGED":
                        actionType = ON_LANDSCAPE_ORIENTATION_CHANGED;
                        break;
                    default:
                        actionType = -1;
                        break;
                }

                switch (actionType) {
                    case ON_SCREEN_MODE_CHANGED:
                    case ON_TASK_DELAY_CHANGED:
                    case ON_IN_CALL_CHANGED:
                    case ON_ONLY_IN_CALL_CHANGED:
                    case ON_ONLY_SCREEN_LOCKED_CHANGED:
                        releaseWakeLocks();
                        break;
                    case ON_LANDSCAPE_ORIENTATION_CHANGED:
                        releaseWakeLocks();

                        // Enables or disables orientation listening to match the new flag. When
                        // canDetectOrientation is false, the listener stays off.
                        if (simpleOrientationEventListener != null) {
                            boolean isLandscapeOrientationDisabled = Globals.loadBooleanPreferences("landscape_orientation_disabled", "preferences", mContext, false);
                            if (isLandscapeOrientationDisabled) {
                                if (simpleOrientationEventListener.canDetectOrientation()) {
                                    simpleOrientationEventListener.enable();
                                }
                            } else {
                                simpleOrientationEventListener.disable();
                            }

                            // Cleared so that a landscape value stored earlier cannot keep
                            // blocking the landscape gate.
                            lastOrientation = Surface.ROTATION_0;
                        }
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

}
