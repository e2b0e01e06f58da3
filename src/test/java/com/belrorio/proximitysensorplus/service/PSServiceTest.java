/*
 * Robolectric tests that feed fake proximity readings to PSService and check which wake lock,
 * screen lock or ringtone each option leads to. setUp registers a proximity sensor, and the tests
 * treat a reading of 5f as far and 0f as near. Each test writes options to the "preferences"
 * SharedPreferences, starts the service, sends readings through sense and reads the service's
 * private wake locks and ringtone by reflection. Delayed work runs only when a test advances the
 * main looper's clock with idleFor. tearDown resets PSService's static flags so that one test's
 * values do not carry into the next.
 */
package com.belrorio.proximitysensorplus.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.Ringtone;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;

import com.belrorio.proximitysensorplus.EnforcerDeviceAdminReceiver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PSServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SensorManager sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
    private Sensor proximity;
    private PSService service;

    @Before
    public void setUp() {
        proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        // The maximum range of 5 lets a reading of 5f stand for far away.
        shadowOf(proximity).setMaximumRange(5f);
        shadowOf(sensorManager).addSensor(proximity);
    }

    @After
    public void tearDown() {
        PSService.isRunning = false;
        PSService.isStoppedByUser = false;
    }

    /**
     * Values are stored by their boxed type: save("task_delay", 1000L) stores a long, while
     * save(..., 1000) would store an int. Any type other than Boolean, Long or Integer is cast to
     * String, and a non-string then throws ClassCastException.
     */
    private void save(String key, Object value) {
        SharedPreferences.Editor editor = app.getSharedPreferences("preferences", Context.MODE_PRIVATE).edit();
        if (value instanceof Boolean) editor.putBoolean(key, (Boolean) value);
        else if (value instanceof Long) editor.putLong(key, (Long) value);
        else if (value instanceof Integer) editor.putInt(key, (Integer) value);
        else editor.putString(key, (String) value);
        // commit writes synchronously, so a value saved after startService is already there for
        // the next reading.
        editor.commit();
    }

    private void startService() {
        // create() and then startCommand with flags 0 and startId 1 run onCreate and
        // onStartCommand before any reading is sent.
        service = Robolectric.buildService(PSService.class).create().startCommand(0, 1).get();
    }

    private void sense(float... distances) {
        for (float distance : distances) {
            shadowOf(sensorManager).sendSensorEventToListeners(
                    SensorEventBuilder.newBuilder().setSensor(proximity).setValues(new float[]{distance}).setTimestamp(1).build(), proximity);
            // Idling after each reading runs work the service posts without delay before the next
            // reading; delayed tasks still wait for idleFor.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private PowerManager.WakeLock lock(String name) {
        // The private field is read by its name, so renaming it in PSService breaks these tests
        // when they run, not when they compile.
        return ReflectionHelpers.getField(service, name);
    }

    private boolean screenOff() {
        return lock("screenOffWakeLock").isHeld();
    }

    @Test
    public void screenOffModeHoldsProximityLockWhileNear() {
        startService();

        // The far reading comes first because only a change from far to near triggers.
        sense(5f, 0f);
        assertTrue(screenOff());
        assertEquals(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, (int) ReflectionHelpers.getField(lock("screenOffWakeLock"), "mFlags"));

        sense(5f);
        assertFalse(screenOff());
    }

    @Test
    public void onlyAFarToNearChangeTriggers() {
        startService();

        // Two near readings with no far reading before them trigger nothing. Then far, near, near
        // acquires the lock once, and the repeated near does not acquire it again.
        sense(0f, 0f);
        assertFalse(screenOff());

        sense(5f, 0f, 0f);
        assertTrue(screenOff());
        assertEquals(1, shadowOf(lock("screenOffWakeLock")).getTimesHeld());
    }

    @Test
    public void screenOnModeWakesAtOnceUntilTheScreenTimeout() {
        // The screen timeout is 30000 ms and task_delay is 5000 ms, yet the lock is asserted right
        // after the near reading with no idling, so in screen-on mode the delay does not hold back
        // the wake-up.
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 30000);
        save("proximity_sensor_screen_mode", 1);
        save("task_delay", 5000L);
        startService();

        sense(5f, 0f);
        PowerManager.WakeLock screenOn = lock("screenOnWakeLock");
        assertTrue(screenOn.isHeld());
        assertEquals(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.SCREEN_BRIGHT_WAKE_LOCK, (int) ReflectionHelpers.getField(screenOn, "mFlags"));

        // Moving away does not release the screen-on lock; only the 30 s timeout at 188 does.
        sense(5f);
        assertTrue(screenOn.isHeld());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertFalse(screenOn.isHeld());

        // A second near within the timeout keeps the screen on for a full timeout from then.
        sense(0f);
        // Near at t=0 acquires the lock; far and near at t=20 s restart the timeout. At t=40 s, 20
        // s after the second near, the lock is still held; at t=50 s, 30 s after it, the lock is
        // released.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        sense(5f, 0f);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertTrue(screenOn.isHeld());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertFalse(screenOn.isHeld());
    }

    @Test
    public void screenLockModeLocksTheDeviceAsActiveAdmin() {
        DevicePolicyManager devicePolicyManager = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // The shadow marks EnforcerDeviceAdminReceiver as the active device admin; in mode 2 a
        // near reading must then leave the keyguard locked.
        shadowOf(devicePolicyManager).setActiveAdmin(new ComponentName(app, EnforcerDeviceAdminReceiver.class));
        save("proximity_sensor_screen_mode", 2);
        startService();

        sense(5f, 0f);

        assertTrue(((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked());
    }

    @Test
    public void taskDelayWaitsAndMovingAwayCancelsTheTask() {
        // With a 1000 ms delay nothing is held right after the near reading, and the lock is held
        // once 1000 ms have passed.
        save("task_delay", 1000L);
        startService();

        sense(5f, 0f);
        assertFalse(screenOff());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(screenOff());

        sense(5f, 0f);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // Far 500 ms into the delay cancels the task, so it has not run even 1500 ms after the
        // near reading.
        sense(5f);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertFalse(screenOff());
    }

    @Test
    public void inCallReadingsAreSkippedUnlessEnabled() {
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setMode(AudioManager.MODE_IN_CALL);
        startService();

        sense(5f, 0f);
        assertFalse(screenOff());

        // Saved while the service is already running, yet the next reading sees it.
        save("in_call_enabled", true);
        sense(5f, 0f);
        assertTrue(screenOff());
    }

    @Test
    public void onlyInCallAndOnlyScreenLockedSkipOtherReadings() {
        save("in_call_enabled", true);
        save("only_in_call_enabled", true);
        startService();

        // The audio mode stays normal, so only_in_call skips this reading. With only_screen_locked
        // set instead, a reading is skipped until the keyguard reports locked.
        sense(5f, 0f);
        assertFalse(screenOff());

        save("only_in_call_enabled", false);
        save("only_screen_locked_enabled", true);
        sense(5f, 0f);
        assertFalse(screenOff());

        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(true);
        sense(5f, 0f);
        assertTrue(screenOff());
    }

    @Test
    public void landscapeDisabledSkipsReadingsInLandscape() {
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensorManager).addSensor(accelerometer);
        save("landscape_orientation_disabled", true);
        startService();

        sense(5f, 0f);
        assertTrue(screenOff());

        // The device on its side: the lock goes at once and near readings are skipped.
        shadowOf(sensorManager).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[]{9.8f, 0f, 0f}).setTimestamp(1).build(), accelerometer);
        assertFalse(screenOff());
        sense(5f, 0f);
        assertFalse(screenOff());
    }

    @Test
    public void soundPlaysTheSavedRingtoneWithTheTask() {
        Uri uri = Uri.parse("content://media/internal/audio/media/7");
        // ShadowMediaPlayer needs media info registered for the data source, here 1000 ms long
        // with no preparation delay, before the ringtone at that Uri can play.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, uri), new ShadowMediaPlayer.MediaInfo(1000, 0));
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        save("sound_enabled", true);
        save("ringtone_path", uri.toString());
        startService();

        sense(5f, 0f);

        assertTrue(((Ringtone) ReflectionHelpers.getField(service, "ringtone")).isPlaying());
    }

    @Test
    public void bootAndUpdateRestartTheServiceOnlyIfEnabled() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // Without service_enabled, the boot broadcast starts nothing.
        assertNull(shadowOf(app).getNextStartedService());

        save("service_enabled", true);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        shadowOf(Looper.getMainLooper()).idle();
        // Each of the two broadcasts starts the service once, so two starts are queued in order
        // and each assertion takes one of them.
        assertEquals(PSService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(PSService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

}
