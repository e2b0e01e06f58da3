/*
 * Exercises MainActivity end to end under Robolectric. Each test seeds the "preferences" or
 * "inapp" SharedPreferences, starts the activity with start(), drives it with click, answer and
 * menu clicks, then drains the main looper. Assertions read what the application shadow recorded:
 * started and stopped services and activities, broadcasts and toasts, plus saved preferences and
 * the ad container. PSService and PremiumActivity are built from the recorded intents to follow a
 * flow past the main screen. tearDown resets static state so tests can run in any order.
 */
package com.belrorio.proximitysensorplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.ProgressDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.belrorio.proximitysensorplus.service.PSService;
import com.belrorio.proximitysensorplus.util.AdsHelper;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Matches the key under which PremiumActivity and Globals keep the premium flag in the "inapp"
     * file.
     */
    private static final String PREMIUM = "com.belrorio.proximitysensorplus.inapp.premium";

    /**
     * Its shadow records every started activity and service, stopped service and broadcast that
     * the assertions read.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Captured before any test changes it, because the consent tests set other default locales.
     */
    private final Locale locale = Locale.getDefault();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @After
    public void tearDown() {
        // These static values outlive a single test in the same JVM. Resetting the service flags,
        // the purchase held on BillingClient and the locale keeps one test's state out of the
        // next.
        PSService.isRunning = false;
        PSService.isStoppedByUser = false;
        BillingClient.holdPurchaseForTest(null, 0);
        Locale.setDefault(locale);
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences("preferences", Context.MODE_PRIVATE);
    }

    private MainActivity start() {
        // setup() moves the activity through create, start and resume. The idle call then runs
        // tasks those steps posted to the main looper, such as billing or consent callbacks.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    private static void idle() {
        // Runs every main-looper task that is due now, without moving the clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @SuppressWarnings("unchecked")
    private <T extends View> T view(int id) {
        return (T) activity.findViewById(id);
    }

    private void click(int id) {
        // Idling after the click lets work posted by the click handler finish before the test
        // asserts.
        view(id).performClick();
        idle();
    }

    private static void answer(int button) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog may be an androidx or a platform AlertDialog, and the button argument
        // is a DialogInterface.BUTTON_* constant. Any other dialog type throws ClassCastException.
        Button answer = dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(button) : ((android.app.AlertDialog) dialog).getButton(button);
        answer.performClick();
        idle();
    }

    private Intent nextStarted() {
        // Each call removes the intent it returns, so consecutive calls walk the started
        // activities in order. It returns null when none is left.
        return shadowOf(app).getNextStartedActivity();
    }

    private String nextStartedService() {
        Intent intent = shadowOf(app).getNextStartedService();
        // Returns null when no service start was recorded, and otherwise the class name to compare
        // against PSService.
        return intent == null ? null : intent.getComponent().getClassName();
    }

    private ComponentName admin() {
        // Identifies the receiver both in the admin request intent and in the shadow policy
        // manager.
        return new ComponentName(app, EnforcerDeviceAdminReceiver.class);
    }

    private DevicePolicyManager devicePolicy() {
        return (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
    }

    private String menuTitle(int id) {
        return ((Toolbar) view(R.id.tTopBar)).getMenu().findItem(id).getTitle().toString();
    }

    private View adView() {
        FrameLayout container = view(R.id.ad_view_container);
        // Returns the single child only when the container is visible and holds exactly one view.
        // Otherwise it returns null, so one null check covers both a hidden and an empty
        // container.
        return container.getVisibility() == View.VISIBLE && container.getChildCount() == 1 ? container.getChildAt(0) : null;
    }

    // 1. Start

    @Test
    public void startShowsTheSavedSettings() {
        // commit writes synchronously, so the values are in place before start reads them. Mode 0
        // shows as the screen-off radio, and 1200 ms shows as "1.2 s".
        prefs().edit().putBoolean("service_enabled", true).putInt("proximity_sensor_screen_mode", 0)
                .putLong("task_delay", 1200L).putBoolean("in_call_enabled", true).putBoolean("sound_enabled", true).commit();
        start();

        assertEquals("Proximity Sensor Plus", ((Toolbar) view(R.id.tTopBar)).getTitle());
        assertEquals("Go premium", menuTitle(R.id.goPremium));
        assertTrue(((CompoundButton) view(R.id.sServiceEnabled)).isChecked());
        assertTrue(((CompoundButton) view(R.id.rPSScreenOff)).isChecked());
        assertEquals(1200, ((SeekBar) view(R.id.sTaskDelay)).getProgress());
        assertEquals("1.2 s", ((TextView) view(R.id.tTaskDelay)).getText().toString());
        // A non-zero delay disables the screen-on option. The delay test shows 0.0 s enabling it
        // again.
        assertFalse(view(R.id.rPSScreenOn).isEnabled());
        assertTrue(((CompoundButton) view(R.id.sInCallEnabled)).isChecked());
        assertTrue(view(R.id.sOnlyInCallEnabled).isEnabled());
        assertTrue(((CompoundButton) view(R.id.sSoundEnabled)).isChecked());
        assertEquals(View.VISIBLE, view(R.id.vAdvanced).getVisibility());
        assertEquals(View.GONE, view(R.id.vTest).getVisibility());
        // A saved enabled flag makes the activity start PSService at launch.
        assertEquals(PSService.class.getName(), nextStartedService());
    }

    // 2. Service on; 3. Service off

    @Test
    public void serviceOnAfterTheDisclaimerRunsInTheForeground() {
        start();
        // Turning the switch on first shows a disclaimer dialog, and only its positive button
        // confirms.
        click(R.id.sServiceEnabled);
        answer(DialogInterface.BUTTON_POSITIVE);

        assertTrue(prefs().getBoolean("service_enabled", false));
        assertEquals(View.VISIBLE, view(R.id.vPSMode).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.vAdvanced).getVisibility());
        Intent started = shadowOf(app).getNextStartedService();
        // Building the service from the recorded intent and running onStartCommand makes it post
        // its foreground notification. Its text and channel come from the service.
        PSService service = Robolectric.buildService(PSService.class, started).create().startCommand(0, 1).get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Service running...", shadowOf(notification).getContentText());
        assertEquals("ForegroundServiceChannel", notification.getChannelId());
    }

    @Test
    public void disclaimerCancelStartsNothing() {
        start();
        click(R.id.sServiceEnabled);
        // The neutral button cancels. The switch goes back off, the preference is never written
        // and no service starts.
        answer(DialogInterface.BUTTON_NEUTRAL);

        assertFalse(((CompoundButton) view(R.id.sServiceEnabled)).isChecked());
        assertFalse(prefs().contains("service_enabled"));
        assertNull(nextStartedService());
        assertEquals(View.GONE, view(R.id.vPSMode).getVisibility());
    }

    @Test
    public void serviceOffStopsTheServiceAndReleasesIt() {
        // A proximity sensor is registered so the service has one to listen to. The test later
        // checks that the listener is gone after destroy.
        Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        SensorManager sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensorManager).addSensor(proximity);
        prefs().edit().putBoolean("service_enabled", true).commit();
        start();
        ServiceController<PSService> service = Robolectric.buildService(PSService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);

        // Clicking the checked switch turns the service off without a dialog.
        click(R.id.sServiceEnabled);

        assertFalse(prefs().getBoolean("service_enabled", true));
        assertEquals(PSService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(View.GONE, view(R.id.vPSMode).getVisibility());
        assertEquals(View.GONE, view(R.id.vAdvanced).getVisibility());
        service.destroy();
        // Destroying the service must unregister its sensor listener and clear its running flag.
        assertFalse(shadowOf(sensorManager).hasListener(service.get()));
        assertFalse(PSService.isRunning());
    }

    // 6. Screen-lock mode

    @Test
    public void screenLockAsksForAdminAndAGrantSetsIt() {
        prefs().edit().putBoolean("service_enabled", true).commit();
        start();
        click(R.id.rPSScreenLock);

        // Choosing screen lock asks for device admin rights with startActivityForResult, naming
        // the receiver's component.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.getAction());
        assertEquals(admin(), request.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
        // The admin is made active before RESULT_OK is delivered, which is what the activity sees
        // after a real grant.
        shadowOf(devicePolicy()).setActiveAdmin(admin());
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null);

        // Mode 2 is the screen-lock mode.
        assertEquals(2, prefs().getInt("proximity_sensor_screen_mode", 0));
        assertEquals("Screen lock enabled", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refusedAdminFallsBackToScreenOff() {
        prefs().edit().putBoolean("service_enabled", true).commit();
        start();
        click(R.id.rPSScreenLock);

        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        // A cancelled request falls back to mode 0 and re-checks the screen-off radio.
        shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);

        assertEquals(0, prefs().getInt("proximity_sensor_screen_mode", -1));
        assertTrue(((CompoundButton) view(R.id.rPSScreenOff)).isChecked());
        assertFalse(((CompoundButton) view(R.id.rPSScreenLock)).isChecked());
        assertEquals("Screen lock not enabled", ShadowToast.getTextOfLatestToast());
    }

    // 7. Task delay

    @Test
    public void delaySnapsToTenthsAndIsSavedAndBroadcastOnRelease() {
        prefs().edit().putBoolean("service_enabled", true).commit();
        start();
        SeekBar seekBar = view(R.id.sTaskDelay);

        // 1299 ms snaps down to 1200 ms for display. Nothing is saved while the bar is still being
        // dragged.
        seekBar.setProgress(1299);
        assertEquals("1.2 s", ((TextView) view(R.id.tTaskDelay)).getText().toString());
        assertFalse(view(R.id.rPSScreenOn).isEnabled());
        assertFalse(prefs().contains("task_delay"));

        // Saving and the broadcast happen only when tracking stops, as when the finger lifts.
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        assertEquals(1200L, prefs().getLong("task_delay", 0));
        assertTrue(broadcast("com.belrorio.proximitysensorplus.ON_TASK_DELAY_CHANGED"));

        // 99 ms snaps to 0, which shows "0.0 s" and enables the screen-on option again.
        seekBar.setProgress(99);
        assertEquals("0.0 s", ((TextView) view(R.id.tTaskDelay)).getText().toString());
        assertTrue(view(R.id.rPSScreenOn).isEnabled());
    }

    private boolean broadcast(String action) {
        // Scans every broadcast sent since the app started, so it is true if any broadcast had
        // this action.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) return true;
        }
        return false;
    }

    // 8. Filters

    @Test
    public void filterSwitchesAreSavedAndBroadcast() {
        prefs().edit().putBoolean("service_enabled", true).commit();
        start();
        // The only-in-call switch stays disabled until in-call is turned on.
        assertFalse(view(R.id.sOnlyInCallEnabled).isEnabled());

        click(R.id.sInCallEnabled);
        assertTrue(prefs().getBoolean("in_call_enabled", false));
        assertTrue(broadcast("com.belrorio.proximitysensorplus.ON_IN_CALL_CHANGED"));
        assertTrue(view(R.id.sOnlyInCallEnabled).isEnabled());

        click(R.id.sOnlyInCallEnabled);
        click(R.id.sOnlyScreenLockedEnabled);
        click(R.id.sLandscapeOrientationDisabled);
        assertTrue(prefs().getBoolean("only_in_call_enabled", false));
        assertTrue(prefs().getBoolean("only_screen_locked_enabled", false));
        assertTrue(prefs().getBoolean("landscape_orientation_disabled", false));
        assertTrue(broadcast("com.belrorio.proximitysensorplus.ON_ONLY_IN_CALL_CHANGED"));
        assertTrue(broadcast("com.belrorio.proximitysensorplus.ON_ONLY_SCREEN_LOCKED_CHANGED"));
        assertTrue(broadcast("com.belrorio.proximitysensorplus.ON_LANDSCAPE_ORIENTATION_CHANGED"));
    }

    // 9. Sound

    @Test
    public void pickedSoundIsSavedAndNamedOnTheButton() {
        Uri picked = Uri.parse("content://media/internal/audio/media/42");
        // Registers the URI with the media player shadow, with a 1000 ms duration and no
        // preparation delay, so the picked sound can be prepared.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, picked), new ShadowMediaPlayer.MediaInfo(1000, 0));
        prefs().edit().putBoolean("service_enabled", true).commit();
        start();

        click(R.id.sSoundEnabled);
        assertTrue(prefs().getBoolean("sound_enabled", false));

        click(R.id.bSound);
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        // The picker answers with the chosen URI in EXTRA_RINGTONE_PICKED_URI.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, picked));

        assertEquals(picked.toString(), prefs().getString("ringtone_path", ""));
        assertEquals("42", ((Button) view(R.id.bSound)).getText().toString());
    }

    @Test
    public void pickerWithoutASoundKeepsThePath() {
        prefs().edit().putBoolean("service_enabled", true).putString("ringtone_path", "content://media/internal/audio/media/1").commit();
        start();
        click(R.id.bSound);

        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        // A result without a picked URI leaves the saved path unchanged and shows the error toast.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent());

        assertEquals("content://media/internal/audio/media/1", prefs().getString("ringtone_path", ""));
        assertEquals("Something went wrong", ShadowToast.getTextOfLatestToast());
    }

    // 10. Test

    @Test
    public void testRunsTheServiceFiveSecondsWithNeutralSettings() {
        // Saved settings: mode 1, no delay, sound on. The test button must replace them only while
        // the test runs.
        prefs().edit().putInt("proximity_sensor_screen_mode", 1).putLong("task_delay", 0L).putBoolean("sound_enabled", true).commit();
        start();
        click(R.id.bTest);

        // During the test the service runs with mode 0 and sound off. The button is disabled and a
        // progress dialog shows.
        assertEquals(PSService.class.getName(), nextStartedService());
        assertEquals(0, prefs().getInt("proximity_sensor_screen_mode", -1));
        assertFalse(prefs().getBoolean("sound_enabled", true));
        assertFalse(view(R.id.bTest).isEnabled());
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());

        // Moving the clock forward 5 s ends the test. The service stops, the dialog closes, the
        // button is enabled again and the saved mode and sound come back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        assertEquals(PSService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertFalse(progress.isShowing());
        assertTrue(view(R.id.bTest).isEnabled());
        assertEquals(1, prefs().getInt("proximity_sensor_screen_mode", -1));
        assertTrue(prefs().getBoolean("sound_enabled", false));
    }

    // 11. Remove device admin

    @Test
    public void removingAdminFallsBackToScreenOff() {
        // An active admin together with mode 2 at start makes the remove-admin view visible.
        shadowOf(devicePolicy()).setActiveAdmin(admin());
        prefs().edit().putInt("proximity_sensor_screen_mode", 2).commit();
        start();
        assertEquals(View.VISIBLE, view(R.id.vRemoveActiveAdmin).getVisibility());

        click(R.id.bRemoveActiveAdmin);
        // Confirming removal deactivates the admin, falls back to mode 0 and hides the view.
        answer(DialogInterface.BUTTON_POSITIVE);

        assertFalse(devicePolicy().isAdminActive(admin()));
        assertEquals(0, prefs().getInt("proximity_sensor_screen_mode", -1));
        assertEquals(View.GONE, view(R.id.vRemoveActiveAdmin).getVisibility());
        assertEquals("Screen lock not enabled", ShadowToast.getTextOfLatestToast());
    }

    // 12. Persistent switch off

    @Test
    public void nonPersistentServiceStopsWithTheScreen() {
        prefs().edit().putBoolean("service_enabled", true).commit();
        start();
        // With persistence turned off, destroying the activity also stops the service.
        click(R.id.sPersistentService);

        controller.pause().stop().destroy();

        assertEquals(PSService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    // 14. Menu

    @Test
    public void helpMenuOpensHelpWithItsLinks() {
        start();
        shadowOf(activity).clickMenuItem(R.id.help);

        // HelpActivity is built from the intent the menu started, so it receives the title, text
        // and link extras.
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, nextStarted()).setup().get();
        assertEquals("Proximity Sensor Plus", help.getTitle().toString());
        assertEquals(app.getString(R.string.app_help_info), ((TextView) help.findViewById(R.id.tHelpDetail)).getText().toString());

        help.findViewById(R.id.bTroubleshooting).performClick();
        Intent link = nextStarted();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://support.example/p/troubleshooting-general.html", link.getDataString());
    }

    @Test
    public void onlineMenuItemsNeedANetwork() {
        start();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes Globals.isConnected report offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        shadowOf(activity).clickMenuItem(R.id.rate);
        assertEquals("You are not online", ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted());

        // Sharing only opens a chooser, so it still works offline.
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals(Intent.ACTION_CHOOSER, nextStarted().getAction());

        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
        // Once a connected Wi-Fi network is set, rating opens the store details URI and email
        // support opens an ACTION_SENDTO intent.
        shadowOf(activity).clickMenuItem(R.id.rate);
        assertEquals("market://details?id=com.belrorio.proximitysensorplus", nextStarted().getDataString());
        shadowOf(activity).clickMenuItem(R.id.emailSupport);
        Intent email = nextStarted();
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("support@mail.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    // 15. Premium

    @Test
    public void purchasedPremiumGetsNoAdsAndReadsPremiumUser() {
        // A purchased premium purchase is held before start, so the activity's purchase query
        // finds it.
        BillingClient.holdPurchaseForTest(PREMIUM, Purchase.PurchaseState.PURCHASED);
        start();

        assertTrue(isPremium());
        // A premium user gets no banner and no EEA check, so the EEA key is never stored.
        assertNull(adView());
        assertFalse(prefs().contains("is_eea_or_unknown"));

        // The menu reads the flag that the query saved when it is made, on the next start.
        start();
        assertEquals("Premium user", menuTitle(R.id.goPremium));
    }

    @Test
    public void premiumFlagWithoutAPurchaseIsReset() {
        // A stale true flag with no purchase behind it is reset by the query at start, and the
        // banner loads.
        app.getSharedPreferences("inapp", Context.MODE_PRIVATE).edit().putBoolean(PREMIUM, true).commit();
        start();

        assertFalse(isPremium());
        assertTrue(adView() instanceof AdView);
    }

    @Test
    public void goPremiumOpensThePremiumScreenWhereBuyingTakesNoPayment() {
        start();
        shadowOf(activity).clickMenuItem(R.id.goPremium);

        PremiumActivity premium = Robolectric.buildActivity(PremiumActivity.class, nextStarted()).setup().get();
        // Lets the billing connection set up before the buy click.
        idle();
        assertEquals("Go premium: no ads", premium.getTitle().toString());
        assertEquals("Go premium", ((TextView) premium.findViewById(R.id.tPremiumMessage)).getText().toString());

        // With no purchase held, buying ends in the failure branch of onPurchasesUpdated: a toast
        // and no flag.
        premium.findViewById(R.id.bBuy).performClick();
        idle();
        assertEquals("Purchase not completed", ShadowToast.getTextOfLatestToast());
        assertFalse(isPremium());
    }

    private boolean isPremium() {
        return app.getSharedPreferences("inapp", Context.MODE_PRIVATE).getBoolean(PREMIUM, false);
    }

    // 16. Ads and consent

    @Test
    public void eeaStoredConsentLoadsTheBannerAndOffersAChange() {
        // A German default locale makes the request count as EEA. The stored non-personalized
        // consent loads the banner without a form and shows the change-consent menu item.
        Locale.setDefault(Locale.GERMANY);
        ConsentInformation.getInstance(app).setConsentStatus(ConsentStatus.NON_PERSONALIZED);
        start();

        assertTrue(prefs().getBoolean("is_eea_or_unknown", false));
        assertTrue(((Toolbar) view(R.id.tTopBar)).getMenu().findItem(R.id.changeConsent).isVisible());
        assertTrue(adView() instanceof AdView);
        // The banner uses the ad unit id from resources.
        assertEquals(app.getString(R.string.ads_main_banner_id), ((AdView) adView()).getAdUnitId());
    }

    @Test
    public void unknownConsentOpensTheFormAndStoresTheChoice() {
        // With a French locale and no stored consent, a form opens and no banner shows until it is
        // answered.
        Locale.setDefault(Locale.FRANCE);
        start();
        assertNull(adView());

        // The positive answer stores personalized consent, and the banner then loads.
        answer(DialogInterface.BUTTON_POSITIVE);

        assertEquals(ConsentStatus.PERSONALIZED, AdsHelper.getConsentStatus(app));
        assertTrue(adView() instanceof AdView);
    }

    @Test
    public void adFreeChoiceOpensThePremiumScreen() {
        Locale.setDefault(Locale.ITALY);
        start();
        // The neutral answer is the ad-free choice. It opens PremiumActivity while the banner
        // still loads behind it.
        answer(DialogInterface.BUTTON_NEUTRAL);

        assertEquals(PremiumActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(adView() instanceof AdView);
    }

    @Test
    public void nonPersonalizedRequestsAskForNpa() {
        // A non-personalized request carries npa "1" in the adapter extras. A personalized one has
        // no extras or no npa key.
        Bundle npa = AdsHelper.getAdRequest(false).getNetworkExtrasBundle(AdMobAdapter.class);
        assertEquals("1", npa.getString("npa"));
        Bundle personalized = AdsHelper.getAdRequest(true).getNetworkExtrasBundle(AdMobAdapter.class);
        assertTrue(personalized == null || !personalized.containsKey("npa"));
    }

    @Test
    public void aUserTurnedPremiumLosesTheBannerOnResume() {
        start();
        assertTrue(adView() instanceof AdView);

        // The flag is set while the activity is paused. On resume the activity removes the banner
        // and hides its container.
        controller.pause();
        app.getSharedPreferences("inapp", Context.MODE_PRIVATE).edit().putBoolean(PREMIUM, true).commit();
        controller.resume();

        assertNull(adView());
        assertEquals(View.GONE, view(R.id.ad_view_container).getVisibility());
    }

}
