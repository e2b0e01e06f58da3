/*
 * Holds the settings screen for a proximity-sensor service. onCreate loads each saved option,
 * binds it to switches, radio buttons and a seek bar, and starts the service again if it was saved
 * as enabled. Each later change updates a field, saves the value through Globals and sends a
 * broadcast action for other components. The screen-lock mode needs device admin, which is
 * requested with startActivityForResult and settled in onActivityResult. A billing connection then
 * checks the premium purchase and calls initAds, which for non-premium users goes through the
 * consent SDK before loading an adaptive banner. onDestroy unregisters the receiver, ends billing
 * and destroys the banner.
 */
package com.belrorio.proximitysensorplus;

import android.app.Activity;
import android.app.ProgressDialog;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.belrorio.proximitysensorplus.util.AdsHelper;
import com.belrorio.proximitysensorplus.util.Constants;
import com.belrorio.proximitysensorplus.util.Globals;
import com.belrorio.proximitysensorplus.util.Processor;
import com.belrorio.proximitysensorplus.util.SoundHelper;
import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * The activity is its own click listener for every control wired in initViews and its own purchase
 * listener for the billing client. It also supplies the billing and lifecycle methods required by
 * BillingDynamics and ActivityDynamics.
 */
public class MainActivity extends AppCompatActivity
        implements PurchasesUpdatedListener, BillingDynamics, ActivityDynamics, View.OnClickListener {

    //LOG
    public static final String TAG = "MainActivity";

    //CONSTANTS
    public static final int ENABLE_ADMIN_CODE = 10;
    /**
     * Request code for the ringtone picker. onActivityResult tells it apart from
     * ENABLE_ADMIN_CODE, so the two values must differ.
     */
    private static final int PICK_RINGTONE = 11;

    //VARIABLES
    private Activity activity;
    /**
     * Registered in onCreate and unregistered in releaseResources, so its lifetime matches this
     * activity instance.
     */
    private BroadcastReceiver notificationReceiver;
    private Toolbar tTopBar;
    private Resources res;
    private ComponentName componentName;
    private DevicePolicyManager devicePolicyManager;
    private ProgressDialog pDialog;
    private ConsentForm consentForm;
    private AdView mAdView;
    private FrameLayout adContainerView;
    /**
     * Built in initBillingClient and set to null by endBillingConnection, but only when the client
     * reports ready.
     */
    private BillingClient mBillingClient;
    /**
     * Set to true only on an OK setup response and cleared on disconnect. executeBillingRequest
     * reads it to decide whether a request can run at once or must reconnect first.
     */
    private boolean mIsBillingServiceConnected;

    private boolean serviceEnabled = false;
    /**
     * Only the switch changes this value, and it is never saved: onCreate resets it to true.
     * releaseResources stops the service only when it is false.
     */
    private boolean servicePersistent = true;
    /**
     * Mirrors the saved setting. Callers change it through setProximitySensorMode, which also
     * saves the value and sends a broadcast.
     */
    private int proximitySensorMode = Constants.PROXIMITY_SENSOR_SCREEN_MODE_DEFAULT;
    private boolean landscapeOrientationDisabled = false;
    private long taskDelay = Constants.TASK_DELAY_DEFAULT;
    private boolean inCallEnabled = false;
    private boolean soundEnabled = false;
    private String ringtonePath = "";
    private boolean onlyInCallEnabled = false;
    private boolean onlyScreenLockedEnabled = false;
    /**
     * Set after the admin is removed or the admin request is declined. refreshViews and
     * onCreateOptionsMenu AND it with isAdminActive, so the remove-admin entries hide as soon as
     * this flag is true.
     */
    private boolean activeAdminRemoved = false;

    //COLORS
    int colorAccent;
    /**
     * Read in onCreate before initViews, because refreshPSModeView and refreshTaskDelayView
     * already use these colors during view setup.
     */
    int colorDisabled;
    int colorDefault;

    //VIEWS
    private View vPSMode;
    private RadioButton rPSScreenOff;
    private RadioButton rPSScreenLock;
    private RadioButton rPSScreenOn;

    private TextView tTaskDelay;
    private SeekBar sTaskDelay;
    private View vAdvanced;
    private View vTaskDelay;
    private Button bSound;
    private View vRemoveActiveAdmin;
    private View vTest;

    private Button bRemoveActiveAdmin;
    private Button bTest;

    private Switch sServiceEnabled;
    private Switch sPersistentService;
    private Switch sLandscapeOrientationDisabled;
    private Switch sInCallEnabled;
    private Switch sSoundEnabled;
    private Switch sOnlyInCallEnabled;
    private Switch sOnlyScreenLockedEnabled;

    /**
     * METHODS
     **/
    //init
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /** RECEIVER **/
        notificationReceiver = new Receiver();
        // The receiver is registered before the layout is set and listens only for the
        // sensor-changed action.
        IntentFilter intentFilter = new IntentFilter("com.belrorio.proximitysensorplus.ON_SENSOR_CHANGED");
        registerReceiver(notificationReceiver, intentFilter);

        setContentView(R.layout.activity_main);

        tTopBar = findViewById(R.id.tTopBar);
        setSupportActionBar(tTopBar);

        // Must be assigned before the preference loads below, which all pass it as their context.
        activity = this;
        res = getResources();

        //Initial values and settings
        serviceEnabled = Globals.loadBooleanPreferences("service_enabled", "preferences", activity, false);
        // Not read from preferences, so each new instance of the screen starts with a persistent
        // service.
        servicePersistent = true;
        proximitySensorMode = Globals.loadIntPreferences("proximity_sensor_screen_mode", "preferences", activity, Constants.PROXIMITY_SENSOR_SCREEN_MODE_DEFAULT);
        landscapeOrientationDisabled = Globals.loadBooleanPreferences("landscape_orientation_disabled", "preferences", activity, false);
        taskDelay = Globals.loadLongPreferences("task_delay", "preferences", activity, Constants.TASK_DELAY_DEFAULT);
        inCallEnabled = Globals.loadBooleanPreferences("in_call_enabled", "preferences", activity, false);
        soundEnabled = Globals.loadBooleanPreferences("sound_enabled", "preferences", activity, false);
        ringtonePath = Globals.loadStringPreferences("ringtone_path", "preferences", activity, "");
        onlyInCallEnabled = Globals.loadBooleanPreferences("only_in_call_enabled", "preferences", activity, false);
        onlyScreenLockedEnabled = Globals.loadBooleanPreferences("only_screen_locked_enabled", "preferences", activity, false);

        // The policy manager and this component name are used together for every isAdminActive
        // check, for the admin request and for removing the admin.
        devicePolicyManager = (DevicePolicyManager) getSystemService(DEVICE_POLICY_SERVICE);
        componentName = new ComponentName(this, EnforcerDeviceAdminReceiver.class);

        //Colors
        colorAccent = res.getColor(R.color.colorAccent);
        colorDisabled = res.getColor(R.color.grey_400);
        colorDefault = res.getColor(R.color.black);

        // Depends on the values and colors loaded above, because it sets the checked states and
        // colors from them.
        initViews();
        // Restarts the service when the saved state says it was enabled, without the disclaimer
        // dialog used for a manual switch-on.
        if (serviceEnabled) {
            Processor.startPSService(MainActivity.this);
        }

        // In-app billing
        initBillingClient();
    }

    //in-app billing
    @Override
    public void initBillingClient() {
        // Purchase updates from this client arrive at this activity's onPurchasesUpdated. The
        // client is built here but does not connect until startBillingConnection runs.
        mBillingClient = BillingClient.newBuilder(activity)
                .enablePendingPurchases()
                .setListener(this)
                .build();

        // Runs after a successful setup and starts the chain getBillingProducts, then
        // querySkuDetailsAsync, then queryPurchases, then initAds.
        Runnable executeOnConnectionSucessful = new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "Setup successful. Querying inventory.");
                getBillingProducts();
            }
        };

        startBillingConnection(executeOnConnectionSucessful); //start connection
    }

    @Override
    public void startBillingConnection(final Runnable executeOnConnectionSucessful) {
        // The listener is asynchronous. Only an OK response sets the connected flag and runs the
        // given runnable. Any other response leaves the flag false and drops the runnable, so
        // nothing after it in the chain runs, including initAds.
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                int billingResponseCode = billingResult.getResponseCode();
                Log.d(TAG, "Setup finished. Response code: " + billingResponseCode);

                if (billingResponseCode == BillingClient.BillingResponseCode.OK) {
                    mIsBillingServiceConnected = true;

                    if(executeOnConnectionSucessful != null) {
                        executeOnConnectionSucessful.run();
                    }
                }
            }
            @Override
            public void onBillingServiceDisconnected() {
                // No reconnect happens here. The flag makes the next executeBillingRequest open a
                // new connection and run its request once setup succeeds.
                mIsBillingServiceConnected = false;
                //The connection is restarted on the next request by executeBillingRequest().
            }
        });
    }

    @Override
    public void executeBillingRequest(final Runnable executeOnBillingConnectionSuccessful) {
        // When connected, the request runs at once on the calling thread. Otherwise it is passed
        // to a new connection and runs only if that setup returns OK.
        if (mIsBillingServiceConnected) {
            executeOnBillingConnectionSuccessful.run();
        } else {
            startBillingConnection(executeOnBillingConnectionSuccessful);
        }
    }

    @Override
    public void getBillingProducts() { //Getting all of your in-app products
        //SKUs
        List<String> skuList = new ArrayList<>();
        // Only one in-app product is queried, and the same id is used later as the preference key
        // for the premium flag.
        skuList.add("com.belrorio.proximitysensorplus.inapp.premium");

        querySkuDetailsAsync(BillingClient.SkuType.INAPP, skuList);
    }

    @Override
    public void querySkuDetailsAsync(final String itemType, final List<String> skuList) {
        // Wrapped in a runnable so executeBillingRequest can delay it until a connection exists.
        final Runnable executeOnBillingConnectionSuccessful = new Runnable() {
            @Override
            public void run() {
                // Getting all of your in-app products
                SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                params.setSkusList(skuList).setType(itemType);

                // Asynchronous call - use BillingClient.querySkuDetailsAsync().
                mBillingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult result, List<SkuDetails> skuDetailsList) {
                        // Process the result.
                        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
                            // The product details are not used. An OK result with a non-null list
                            // only moves on to the purchase query, and any other result ends the
                            // chain without calling initAds.
                            queryPurchases(itemType);
                        }
                    }
                });
            }
        };
        executeBillingRequest(executeOnBillingConnectionSuccessful); //check connection and start process
    }

    @Override
    public void queryPurchases(final String itemType) {
        final Runnable executeOnBillingConnectionSuccessful = new Runnable() {
            @Override
            public void run() {
                try {
                    // Unlike the product query, this call returns its result directly, and the
                    // loop below runs inside the same runnable.
                    Purchase.PurchasesResult queryResult = mBillingClient.queryPurchases(itemType);
                    List<Purchase> purchasesList = queryResult.getPurchasesList();
                    if (purchasesList != null) {
                        // The premium flag is reset to false first, so it stays false unless the
                        // list holds the premium product. For example, an entry for that product
                        // with a pending state also saves false.
                        Globals.savePreferences("com.belrorio.proximitysensorplus.inapp.premium", false, "inapp", activity); //set process

                        // Check for each purchase
                        for (Purchase purchase : purchasesList) {
                            String purchaseItem = purchase.getSku();
                            int purchaseState = purchase.getPurchaseState();
                            // Purchases of any other product are skipped and leave the flag
                            // unchanged.
                            if ("com.belrorio.proximitysensorplus.inapp.premium".equals(purchaseItem)) {
                                boolean isPremium = (purchaseState == Purchase.PurchaseState.PURCHASED);
                                Globals.savePreferences("com.belrorio.proximitysensorplus.inapp.premium", isPremium, "inapp", activity); //set process
                            } else if ("android.test.purchased".equals(purchaseItem)) {
                                //test purchase: nothing to do
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any failure in the query or the saving is printed and swallowed, so initAds
                    // below still runs.
                    e.printStackTrace();
                }

                // Called after the flag is written, so the premium check inside initAds sees the
                // result of this query.
                initAds(); //start Ads
            }
        };
        executeBillingRequest(executeOnBillingConnectionSuccessful); //check connection and start process
    }

    //Handling purchase
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
    }

    @Override
    public void handlePurchase(Purchase purchase) {
    }

    @Override
    public void acknowledgePurchase(String purchaseToken, AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener) {
    }

    @Override
    public void consumePurchase(String purchaseToken) {
    }

    @Override
    public void initiatePurchaseFlow(final String skuId) {
    }

    /**
     * The client is ended and set to null only when isReady is true. A client that is still
     * connecting or is already disconnected is left in place.
     */
    @Override
    public void endBillingConnection() {
        if (mBillingClient != null) {
            if (mBillingClient.isReady()) {
                mBillingClient.endConnection();
                mBillingClient = null;
            }
        }
    }

    //Ads
    public void getConsentStatus() {
        ConsentInformation consentInformation = ConsentInformation.getInstance(activity);
        // The consent SDK needs the publisher ids before it can report a status.
        String[] publisherIds = {"pub-0000000000000000"};
        consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
            @Override
            public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                // This location answer is saved and the menu is rebuilt, so onCreateOptionsMenu
                // can show or hide the change-consent item from it.
                boolean isRequestLocationInEeaOrUnknown = ConsentInformation.getInstance(activity).isRequestLocationInEeaOrUnknown();

                //save consent location status
                Globals.savePreferences("is_eea_or_unknown", isRequestLocationInEeaOrUnknown, "preferences", activity); //set process

                //refresh menu
                invalidateOptionsMenu();

                // Inside the EEA or an unknown location, the stored status chooses the ad type,
                // and UNKNOWN opens the form, whose close handler calls initAds itself. Everywhere
                // else, personalized ads load directly.
                if (isRequestLocationInEeaOrUnknown) {
                    switch (consentStatus) {
                        case PERSONALIZED:
                            initAds(true);
                            break;
                        case NON_PERSONALIZED:
                            initAds(false);
                            break;
                        case UNKNOWN:
                            displayConsentForm();
                            break;
                    }
                } else {
                    initAds(true);
                }
            }

            @Override
            public void onFailedToUpdateConsentInfo(String errorDescription) {
                Log.e(TAG, "Error updating consent info: " + errorDescription);

                // When the update fails, the status saved earlier through AdsHelper decides
                // instead.
                initDefaultAdsConfiguration();
            }
        });
    }

    public void displayConsentForm() {
        // If building the URL throws, privacyUrl stays null and the form is still built with that
        // null.
        URL privacyUrl = null;
        try {
            privacyUrl = new URL("https://support.example/p/privacy-policy-general.html");
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        // The form offers personalized, non-personalized and ad-free choices. The instance is kept
        // in a field because onConsentFormLoaded must call show on it.
        consentForm = new ConsentForm.Builder(this, privacyUrl)
                .withListener(
                        new ConsentFormListener() {
                            @Override
                            public void onConsentFormLoaded() {
                                // Consent form loaded successfully.
                                try {
                                    // show is wrapped in try so that a failure, such as the
                                    // activity no longer being able to show a window, still loads
                                    // non-personalized ads.
                                    consentForm.show();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    initAds(false); //non-personalized plus premium option
                                }
                            }

                            @Override
                            public void onConsentFormOpened() {
                                // Consent form was displayed.
                            }

                            @Override
                            public void onConsentFormClosed(
                                    ConsentStatus consentStatus, Boolean userPrefersAdFree) {
                                // Choosing ad-free opens the premium screen but still loads
                                // non-personalized ads under it. Any other choice is turned into a
                                // personalized flag, saved through AdsHelper for later fallback
                                // use, and applied.
                                if (userPrefersAdFree) {
                                    startPremiumActivity(res.getString(R.string.go_premium_be_happy), res.getString(R.string.go_premium));
                                    initAds(false); //non-personalized plus premium option
                                } else {
                                    boolean isPersonalizedAds = AdsHelper.isPersonalizedAds(consentStatus);
                                    AdsHelper.setConsentStatus(activity, isPersonalizedAds);
                                    initAds(isPersonalizedAds);
                                }
                            }

                            // On a form error nothing is loaded, so this path leaves the screen
                            // without a banner.
                            @Override
                            public void onConsentFormError(String errorDescription) {
                                // Consent form error.
                                Log.e(TAG, "Error loading consent form: " + errorDescription);
                            }
                        })
                .withPersonalizedAdsOption()
                .withNonPersonalizedAdsOption()
                .withAdFreeOption()
                .build();

        // Start loading the consent form.
        consentForm.load();
    }

    /**
     * Fallback from the saved status: UNKNOWN gives non-personalized ads, and any other status
     * uses what AdsHelper.isPersonalizedAds returns for it.
     */
    public void initDefaultAdsConfiguration() {
        ConsentStatus consentStatus = AdsHelper.getConsentStatus(activity);
        boolean isPersonalizedAds = AdsHelper.isPersonalizedAds(consentStatus);
        if (consentStatus.equals(ConsentStatus.UNKNOWN)) {
            initAds(false); //non-personalized plus premium option (default configuration)
        } else {
            initAds(isPersonalizedAds);
        }
    }

    /**
     * Premium users return before the consent lookup, so no SDK setup and no banner happen for
     * them.
     */
    public void initAds() {
        if (Globals.isPremiumUser(activity)) {//premium
            return;
        }

        getConsentStatus(); //first check consent status
    }

    /**
     * The SDK initialization callback is empty, so the banner request does not wait for it. The
     * whole setup sits in try so that any failure only prints and leaves the screen without ads.
     */
    public void initAds(final boolean isPersonalized) {
        try {
            // Initialize the Mobile Ads SDK.
            MobileAds.initialize(
                    this,
                    new OnInitializationCompleteListener() {
                        @Override
                        public void onInitializationComplete(InitializationStatus initializationStatus) {
                        }
                    });

            adContainerView = findViewById(R.id.ad_view_container);
            // The container is made visible before the banner is added. refreshAd hides it again
            // if the user later becomes premium.
            adContainerView.setVisibility(View.VISIBLE);

            // Load the banner once the container has been posted to the UI queue.
            adContainerView.post(new Runnable() {
                @Override
                public void run() {
                    // Posting to the container's queue runs loadBanner later on the UI thread,
                    // after this method and the current layout work have finished.
                    loadBanner(isPersonalized);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a new AdView each time. The ad unit id comes from a string resource, and the request
     * built by AdsHelper carries the personalized choice.
     */
    private void loadBanner(boolean isPersonalized) {
        // Create the banner view.
        // An earlier banner is destroyed, as the container drops it below.
        if (mAdView != null) {
            mAdView.destroy();
        }
        mAdView = new AdView(this);
        mAdView.setAdUnitId(res.getString(R.string.ads_main_banner_id));
        // Clearing the container before adding ensures it holds exactly one banner.
        adContainerView.removeAllViews();
        adContainerView.addView(mAdView);

        // The size is set after the view is attached and before loadAd, because the request needs
        // the size.
        AdSize adSize = getAdSize();
        // Set the adaptive ad size on the ad view.
        mAdView.setAdSize(adSize);

        // Start loading the ad in the background.
        mAdView.loadAd(AdsHelper.getAdRequest(isPersonalized));
    }

    /**
     * The anchored adaptive size is based on the full display width in dp.
     */
    private AdSize getAdSize() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        // Pixels divided by density gives dp, and the cast truncates. For example, 1080 px at
        // density 2.75 gives 392.7, so 392 dp.
        int adWidth = (int) (widthPixels / density);

        // Get adaptive ad size and return for setting on the ad view.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    /**
     * Called from onResume. If the user has become premium since the banner loaded, the banner is
     * destroyed and the container hidden; otherwise the banner paused in onPause resumes. With no
     * banner, it does nothing.
     */
    public void refreshAd() {
        //resume
        try {
            if (mAdView != null) {
                if (Globals.isPremiumUser(activity)) { //premium
                    mAdView.destroy();
                    mAdView = null;
                    adContainerView.removeAllViews();
                    adContainerView.setVisibility(View.GONE);
                } else {
                    mAdView.resume();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //events
    @Override
    public void onClick(View view) {
        // One handler serves every control wired in initViews, dispatching on the view id.
        int viewId = view.getId();

        if (viewId == R.id.sServiceEnabled) {
            // Switching on only opens the disclaimer, and the state is saved after OK. Switching
            // off saves, stops the service and updates the sections at once.
            if (sServiceEnabled.isChecked()) {
                startPSServiceConfirmation();
            } else {
                serviceEnabled = false;
                Globals.savePreferences("service_enabled", serviceEnabled, "preferences", activity); //set process
                Processor.stopPSService(activity);
                refreshViews();
            }
        } else if (viewId == R.id.sPersistentService) {
            // Kept only in memory, and read by releaseResources when the activity is destroyed.
            servicePersistent = sPersistentService.isChecked();
        } else if (viewId == R.id.rPSScreenOff) {
            setProximitySensorMode(Constants.PROXIMITY_SENSOR_SCREEN_OFF_MODE);
        } else if (viewId == R.id.rPSScreenLock) {
            // Lock mode needs an active admin. Without one, the admin request starts and the mode
            // is set later in onActivityResult, depending on the user's answer.
            if (devicePolicyManager.isAdminActive(componentName)) {
                setProximitySensorMode(Constants.PROXIMITY_SENSOR_SCREEN_LOCK_MODE);
            } else {
                startDeviceAdminActivityForResult();
            }
        } else if (viewId == R.id.rPSScreenOn) {
            setProximitySensorMode(Constants.PROXIMITY_SENSOR_SCREEN_ON_MODE);
        } else if (viewId == R.id.sLandscapeOrientationDisabled) {
            setLandscapeOrientationDisabled(sLandscapeOrientationDisabled.isChecked());
        } else if (viewId == R.id.sInCallEnabled) {
            setInCallEnabled(sInCallEnabled.isChecked());
        } else if (viewId == R.id.sSoundEnabled) {
            // Saved directly with no broadcast, unlike the other settings that have setter
            // methods.
            soundEnabled = sSoundEnabled.isChecked();
            Globals.savePreferences("sound_enabled", soundEnabled, "preferences", activity); //set process
        } else if (viewId == R.id.bSound) {
            // Opens the system picker for notification sounds with the current choice preselected.
            // The result comes back under PICK_RINGTONE.
            Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Ringtone");
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, SoundHelper.getRingtoneUri(ringtonePath));
            startActivityForResult(intent, PICK_RINGTONE);
        } else if (viewId == R.id.sOnlyInCallEnabled) {
            setOnlyInCallEnabled(sOnlyInCallEnabled.isChecked());
        } else if (viewId == R.id.sOnlyScreenLockedEnabled) {
            setOnlyScreenLockedEnabled(sOnlyScreenLockedEnabled.isChecked());
        } else if (viewId == R.id.bRemoveActiveAdmin) {
            removeActiveAdminConfirmation();
        } else if (viewId == R.id.bTest) {
            startTest();
        }
    }

    /**
     * The service starts only from the dialog's OK button, which saves the enabled state and
     * updates the visible sections.
     */
    private void startPSServiceConfirmation() {
        Runnable actionOnConfirm = new Runnable() {
            @Override
            public void run() {
                serviceEnabled = true;
                Globals.savePreferences("service_enabled", serviceEnabled, "preferences", activity); //set process
                Processor.startPSService(activity);
                refreshViews();
            }
        };
        String title = res.getString(R.string.disclaimer);
        String message = res.getString(R.string.disclaimer_info);

        showStartPSServiceDialogConfirmation(actionOnConfirm, title, message);
    }

    private void showStartPSServiceDialogConfirmation(final Runnable onConfirm, String title, String message) {
        // 1. Instantiate an AlertDialog.Builder with its constructor
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);

        builder.setTitle(title);
        builder.setMessage(message);
        // Not cancelable, so back and outside taps cannot close it. The user must choose OK or
        // Cancel, which keeps the switch in step with serviceEnabled.
        builder.setCancelable(false);

        // 2. Chain together various setter methods to set the dialog characteristics
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // User clicked OK button
                if (onConfirm != null) {
                    onConfirm.run();
                }

                dialog.dismiss();
            }
        });

        // Cancel unchecks the switch, because the click already showed it as checked while
        // serviceEnabled is still false.
        builder.setNeutralButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // User clicked Cancel button
                sServiceEnabled.setChecked(false);

                dialog.dismiss();
            }
        });

        // 3. Get the AlertDialog from create()
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Runs the service briefly with fixed test settings and then puts the user's values back.
     * Because refreshViews shows the test section only while the service is off, this does not
     * interrupt an enabled service.
     */
    private void startTest() {
        final int fProximitySensorMode = proximitySensorMode;
        final boolean fLandscapeOrientationDisabled = landscapeOrientationDisabled;
        final long fTaskDelay = taskDelay;

        final boolean fInCallEnabled = inCallEnabled;
        final boolean fSoundEnabled = soundEnabled;
        final boolean fOnlyInCallEnabled = onlyInCallEnabled;
        final boolean fOnlyScreenLockedEnabled = onlyScreenLockedEnabled;

        //disable saving option during test period
        Globals.savePreferences("proximity_sensor_screen_mode", Constants.PROXIMITY_SENSOR_SCREEN_MODE_TEST, "preferences", activity); //set process
        // The test values are written to the same keys before the service is started below,
        // replacing the user's settings for the test period.
        Globals.savePreferences("landscape_orientation_disabled", false, "preferences", activity); //set process
        Globals.savePreferences("task_delay", Constants.TASK_DELAY_TEST, "preferences", activity); //set process

        Globals.savePreferences("in_call_enabled", false, "preferences", activity); //set process
        Globals.savePreferences("sound_enabled", false, "preferences", activity); //set process
        Globals.savePreferences("only_in_call_enabled", false, "preferences", activity); //set process
        Globals.savePreferences("only_screen_locked_enabled", false, "preferences", activity); //set process

        //activate sensor for testing
        Processor.startPSService(activity);

        //set progress dialog
        bTest.setEnabled(false);
        // The button is disabled and the dialog cannot be cancelled, so a second test cannot start
        // while this one runs.
        setProgressDialog(true, res.getString(R.string.test_in_progress));

        //testing period
        final Handler handler = new Handler();
        // The Handler is bound to the UI thread's looper, so the restore below runs there after
        // TEST_DELAY.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                //stop testing
                Processor.stopPSService(activity);
                // The service is stopped before the values are restored, and the dialog and button
                // are restored with it.
                bTest.setEnabled(true);
                setProgressDialog(false, null);

                //re-enable saving options
                Globals.savePreferences("proximity_sensor_screen_mode", fProximitySensorMode, "preferences", activity); //set process
                // Restores the values captured when the test began, not the current fields.
                Globals.savePreferences("landscape_orientation_disabled", fLandscapeOrientationDisabled, "preferences", activity); //set process
                Globals.savePreferences("task_delay", fTaskDelay, "preferences", activity); //set process

                Globals.savePreferences("in_call_enabled", fInCallEnabled, "preferences", activity); //set process
                Globals.savePreferences("sound_enabled", fSoundEnabled, "preferences", activity); //set process
                Globals.savePreferences("only_in_call_enabled", fOnlyInCallEnabled, "preferences", activity); //set process
                Globals.savePreferences("only_screen_locked_enabled", fOnlyScreenLockedEnabled, "preferences", activity); //set process
            }
        }, Constants.TEST_DELAY); //testing period
    }

    private void startDeviceAdminActivityForResult() {
        // Shows the system prompt for activating this app's admin component. The answer returns
        // under ENABLE_ADMIN_CODE.
        Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
        intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, componentName);
        startActivityForResult(intent, ENABLE_ADMIN_CODE);
    }

    private void startDeviceAdminActivity() {
        try {
            Intent intent = new Intent();
            // Opens the settings screen for this admin component by its explicit class. Any
            // failure, such as no matching activity, shows a toast instead.
            intent.setComponent(new ComponentName("com.android.settings", "com.android.settings.DeviceAdminAdd"));
            intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, componentName);
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(MainActivity.this, res.getString(R.string.error), Toast.LENGTH_SHORT).show();
        }
    }

    private void removeActiveAdminConfirmation() {
        Runnable onConfirm = new Runnable() {
            @Override
            public void run() {
                removeActiveAdmin();
            }
        };

        String title = res.getString(R.string.remove_active_admin);
        String message = res.getString(R.string.remove_active_admin_confirmation);
        // In lock mode, the message adds a warning that the lock mode will be turned off.
        if (proximitySensorMode == Constants.PROXIMITY_SENSOR_SCREEN_LOCK_MODE) {
            message += "\n" + res.getString(R.string.screen_lock_will_be_disabled);
        }

        showDialogConfirmation(onConfirm, title, message);
    }

    private void removeActiveAdmin() {
        try {
            // Any exception in this block skips the rest and only shows an error toast.
            devicePolicyManager.removeActiveAdmin(componentName);
            activeAdminRemoved = true;

            //disable properly
            if (proximitySensorMode == Constants.PROXIMITY_SENSOR_SCREEN_LOCK_MODE) {
                // Falls back to screen-off mode. setPSModeConfiguration follows because
                // setProximitySensorMode only recolors the radio buttons and does not change which
                // one is checked.
                setProximitySensorMode(Constants.PROXIMITY_SENSOR_SCREEN_OFF_MODE);
                setPSModeConfiguration();

                // The toast appears only when the lock mode was active and has been switched off
                // here.
                Toast.makeText(MainActivity.this, res.getString(R.string.screen_lock_not_enabled), Toast.LENGTH_SHORT).show();
            }

            //refresh menu
            invalidateOptionsMenu();
        } catch (Exception e) {
            Toast.makeText(MainActivity.this, res.getString(R.string.error), Toast.LENGTH_SHORT).show();
        }
    }

    private void setProximitySensorMode(int proximitySensorMode) {
        // The field, the saved value, the radio colors and the broadcast are updated in this
        // order. Callers that change the mode from code must also call setPSModeConfiguration to
        // move the checked state.
        this.proximitySensorMode = proximitySensorMode;
        Globals.savePreferences("proximity_sensor_screen_mode", proximitySensorMode, "preferences", activity); //set process
        refreshPSModeView();

        //send broadcast intent
        Intent intent = new Intent();
        intent.setAction("com.belrorio.proximitysensorplus.ON_SCREEN_MODE_CHANGED");
        // Same pattern as the other setters: the value is saved before the broadcast is sent, so
        // any receiver sees the new value.
        sendBroadcast(intent);
    }

    /**
     * Called only from the seek bar's onStopTrackingTouch. During a drag, only the label changes.
     */
    private void setTaskDelay(long taskDelay) {
        this.taskDelay = taskDelay;
        Globals.savePreferences("task_delay", taskDelay, "preferences", activity); //set process

        //send broadcast intent
        Intent intent = new Intent();
        intent.setAction("com.belrorio.proximitysensorplus.ON_TASK_DELAY_CHANGED");
        sendBroadcast(intent);
    }

    /**
     * Updates the field, saves the value and broadcasts the landscape action.
     */
    private void setLandscapeOrientationDisabled(boolean isLandscapeOrientationDisabled) {
        this.landscapeOrientationDisabled = isLandscapeOrientationDisabled;
        Globals.savePreferences("landscape_orientation_disabled", isLandscapeOrientationDisabled, "preferences", activity); //set process

        //send broadcast intent
        Intent intent = new Intent();
        intent.setAction("com.belrorio.proximitysensorplus.ON_LANDSCAPE_ORIENTATION_CHANGED");
        sendBroadcast(intent);
    }

    private void setInCallEnabled(boolean isInCallEnabled) {
        // Saves the value and broadcasts it, then applies the rule that the only-in-call switch
        // works only while in-call is on.
        this.inCallEnabled = isInCallEnabled;
        Globals.savePreferences("in_call_enabled", inCallEnabled, "preferences", activity); //set process

        //send broadcast intent
        Intent intent = new Intent();
        intent.setAction("com.belrorio.proximitysensorplus.ON_IN_CALL_CHANGED");
        sendBroadcast(intent);

        //ui
        sOnlyInCallEnabled.setEnabled(inCallEnabled);
    }

    /**
     * Same save-then-broadcast pattern, with no view changes.
     */
    private void setOnlyInCallEnabled(boolean isOnlyInCallEnabled) {
        this.onlyInCallEnabled = isOnlyInCallEnabled;
        Globals.savePreferences("only_in_call_enabled", isOnlyInCallEnabled, "preferences", activity); //set process

        //send broadcast intent
        Intent intent = new Intent();
        intent.setAction("com.belrorio.proximitysensorplus.ON_ONLY_IN_CALL_CHANGED");
        sendBroadcast(intent);
    }

    /**
     * Same save-then-broadcast pattern, for the screen-locked option.
     */
    private void setOnlyScreenLockedEnabled(boolean isOnlyScreenLockedEnabled) {
        this.onlyScreenLockedEnabled = isOnlyScreenLockedEnabled;
        Globals.savePreferences("only_screen_locked_enabled", isOnlyScreenLockedEnabled, "preferences", activity); //set process

        //send broadcast intent
        Intent intent = new Intent();
        intent.setAction("com.belrorio.proximitysensorplus.ON_ONLY_SCREEN_LOCKED_CHANGED");
        sendBroadcast(intent);
    }

    //BroadcastReceiver inner class
    private class Receiver extends BroadcastReceiver {
        /**
         * Handles the sensor-changed action registered in onCreate. DISTANCE defaults to -1 and
         * IS_NEAR to false when missing.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getAction();

                float distance;
                boolean isNear;
                // A switch on a null String throws NullPointerException. Here it is caught below
                // along with a missing extras bundle.
                switch (action) {
                    case "com.belrorio.proximitysensorplus.ON_SENSOR_CHANGED": {
                        //intent info
                        distance = intent.getExtras().getFloat("DISTANCE", -1);
                        isNear = intent.getExtras().getBoolean("IS_NEAR", false);
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs after super.onDestroy and frees the receiver, the billing client, the banner and,
        // when not persistent, the service.
        releaseResources();
    }

    private void initViews() {
        //Service
        sServiceEnabled = findViewById(R.id.sServiceEnabled);
        // Each control is set from the values loaded in onCreate before its listener is attached.
        sServiceEnabled.setChecked(serviceEnabled);
        sServiceEnabled.setOnClickListener(this);

        sPersistentService = findViewById(R.id.sPersistentService);
        sPersistentService.setChecked(servicePersistent);
        sPersistentService.setOnClickListener(this);

        //Proximity Sensor Mode
        vPSMode = findViewById(R.id.vPSMode);

        rPSScreenOff = findViewById(R.id.rPSScreenOff);
        rPSScreenOff.setOnClickListener(this);

        rPSScreenLock = findViewById(R.id.rPSScreenLock);
        rPSScreenLock.setOnClickListener(this);

        rPSScreenOn = findViewById(R.id.rPSScreenOn);
        rPSScreenOn.setOnClickListener(this);

        //Advanced
        vAdvanced = findViewById(R.id.vAdvanced);

        sLandscapeOrientationDisabled = findViewById(R.id.sLandscapeOrientationDisabled);
        sLandscapeOrientationDisabled.setChecked(landscapeOrientationDisabled);
        sLandscapeOrientationDisabled.setOnClickListener(this);

        vTaskDelay = findViewById(R.id.vTaskDelay);
        tTaskDelay = findViewById(R.id.tTaskDelay);

        sTaskDelay = findViewById(R.id.sTaskDelay);
        // The seek bar cannot start below zero, so progress runs from 0 to MAX minus MIN and the
        // minimum is added back in getTaskDelayProgress.
        sTaskDelay.setMax(Constants.TASK_DELAY_MAX - Constants.TASK_DELAY_MIN);
        // Converts the saved delay to progress by subtracting the minimum. The cast to int assumes
        // the delay lies in the bar's range.
        sTaskDelay.setProgress((int) (taskDelay - Constants.TASK_DELAY_MIN));
        // Arrow keys move the bar by one step.
        sTaskDelay.setKeyProgressIncrement(Constants.TASK_DELAY_STEP);
        // onProgressChanged only updates the label and the screen-on rule as a live preview.
        // Saving and broadcasting happen in onStopTrackingTouch, when a touch drag ends.
        sTaskDelay.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                long newValue = getTaskDelayProgress(progress);
                refreshTaskDelayView(newValue);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                long newValue = getTaskDelayProgress(seekBar.getProgress());
                setTaskDelay(newValue);
            }
        });

        sInCallEnabled = findViewById(R.id.sInCallEnabled);
        sInCallEnabled.setChecked(inCallEnabled);
        sInCallEnabled.setOnClickListener(this);

        sSoundEnabled = findViewById(R.id.sSoundEnabled);
        sSoundEnabled.setChecked(soundEnabled);
        sSoundEnabled.setOnClickListener(this);

        bSound = findViewById(R.id.bSound);
        bSound.setText(SoundHelper.getRingtoneName(ringtonePath, activity));
        bSound.setOnClickListener(this);

        sOnlyInCallEnabled = findViewById(R.id.sOnlyInCallEnabled);
        sOnlyInCallEnabled.setChecked(onlyInCallEnabled);
        // Only-in-call can be changed only while in-call is enabled. setInCallEnabled keeps this
        // in step afterwards.
        sOnlyInCallEnabled.setEnabled(inCallEnabled); //rule
        sOnlyInCallEnabled.setOnClickListener(this);

        sOnlyScreenLockedEnabled = findViewById(R.id.sOnlyScreenLockedEnabled);
        sOnlyScreenLockedEnabled.setChecked(onlyScreenLockedEnabled);
        sOnlyScreenLockedEnabled.setOnClickListener(this);

        vRemoveActiveAdmin = findViewById(R.id.vRemoveActiveAdmin);
        vTest = findViewById(R.id.vTest);

        bRemoveActiveAdmin = findViewById(R.id.bRemoveActiveAdmin);
        bRemoveActiveAdmin.setOnClickListener(this);

        bTest = findViewById(R.id.bTest);
        bTest.setOnClickListener(this);

        // Sets the checked radio button, then colors and the seek bar rule, then the delay label
        // and screen-on rule, then which sections are visible.
        setPSModeConfiguration();
        refreshPSModeView();
        refreshTaskDelayView(taskDelay);
        refreshViews();
    }

    private long getTaskDelayProgress(int value) {
        // Integer division rounds the progress down to a whole step before adding the minimum. For
        // example, with a step of 100 and a minimum of 0, progress 250 gives 200.
        return (value / Constants.TASK_DELAY_STEP) * Constants.TASK_DELAY_STEP + Constants.TASK_DELAY_MIN;
    }

    private String getTaskDelayValue(long value) {
        // Milliseconds become seconds with one decimal. For example, 1250 gives 1.25, roundValue
        // makes Math.round(12.5) equal 13, so the label shows 1.3 s.
        return roundValue(value / 1000d, 10) + " s";
    }

    public static double roundValue(double number, int roundTo) {
        try {
            // Math.round rounds halves up, so 0.25 with roundTo 10 becomes 3 / 10.0, which is 0.3.
            return (Math.round(number * roundTo) / (double) roundTo);
        } catch (Exception e) {
            e.printStackTrace();
            return number;
        }
    }

    private void refreshViews() {
        // The mode and advanced sections show only while the service is enabled, and the test
        // section only while it is off.
        vPSMode.setVisibility(serviceEnabled ? View.VISIBLE : View.GONE);
        vAdvanced.setVisibility(serviceEnabled ? View.VISIBLE : View.GONE);
        if (serviceEnabled) {
            vRemoveActiveAdmin.setVisibility(View.GONE);
        } else {
            // The remove-admin section shows only with the service off, an active admin, and no
            // removal or refusal recorded in activeAdminRemoved.
            boolean adminActive = devicePolicyManager.isAdminActive(componentName) && !activeAdminRemoved;
            vRemoveActiveAdmin.setVisibility(adminActive ? View.VISIBLE : View.GONE);
        }
        vTest.setVisibility(serviceEnabled ? View.GONE : View.VISIBLE);
    }

    private void setPSModeConfiguration() {
        // At most one button is checked. A mode that matches none of the three leaves all of them
        // unchecked.
        rPSScreenOff.setChecked(proximitySensorMode == Constants.PROXIMITY_SENSOR_SCREEN_OFF_MODE);
        rPSScreenLock.setChecked(proximitySensorMode == Constants.PROXIMITY_SENSOR_SCREEN_LOCK_MODE);
        rPSScreenOn.setChecked(proximitySensorMode == Constants.PROXIMITY_SENSOR_SCREEN_ON_MODE);
    }

    private void refreshPSModeView() {
        // The selected mode is shown in the accent color and bold, and the others in the default
        // color and plain type.
        rPSScreenOff.setTextColor(proximitySensorMode == Constants.PROXIMITY_SENSOR_SCREEN_OFF_MODE ? colorAccent : colorDefault);
        rPSScreenLock.setTextColor(proximitySensorMode == Constants.PROXIMITY_SENSOR_SCREEN_LOCK_MODE ? colorAccent : colorDefault);
        rPSScreenOn.setTextColor(proximitySensorMode == Constants.PROXIMITY_SENSOR_SCREEN_ON_MODE ? colorAccent : colorDefault);

        rPSScreenOff.setTypeface(proximitySensorMode == Constants.PROXIMITY_SENSOR_SCREEN_OFF_MODE ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        rPSScreenLock.setTypeface(proximitySensorMode == Constants.PROXIMITY_SENSOR_SCREEN_LOCK_MODE ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        rPSScreenOn.setTypeface(proximitySensorMode == Constants.PROXIMITY_SENSOR_SCREEN_ON_MODE ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);

        //task delay
        sTaskDelay.setEnabled(proximitySensorMode != Constants.PROXIMITY_SENSOR_SCREEN_ON_MODE); //rule
    }

    private void refreshTaskDelayView(long value) {
        // A delay of zero is shown grey, and any positive delay in the accent color.
        tTaskDelay.setText(getTaskDelayValue(value));
        tTaskDelay.setTextColor(value > 0 ? colorAccent : colorDisabled);

        //rules
        rPSScreenOn.setEnabled(value == 0); //enabled only without delay
        // Together with the seek bar being disabled in screen-on mode, this stops a nonzero delay
        // and screen-on mode from both being chosen through the UI.
        rPSScreenOn.setAlpha(value == 0 ? Constants.ALPHA_ENABLED : Constants.ALPHA_DISABLED); //simulate disable feel
    }

    @Override
    protected void onResume() {
        super.onResume();

        // If lock mode is saved but the admin is no longer active, admin is requested again. A
        // refusal sets screen-off mode in onActivityResult.
        if (proximitySensorMode == Constants.PROXIMITY_SENSOR_SCREEN_LOCK_MODE) { //ps screen-lock active
            if (!devicePolicyManager.isAdminActive(componentName)) { //admin lost (user removed)
                startDeviceAdminActivityForResult(); //ask for admin permission again
            }
        }

        // Runs on every resume, including the first, when the banner may not exist yet and
        // refreshAd does nothing.
        refreshAd();
    }

    //Menus
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Rebuilt after each invalidateOptionsMenu call in this class, so the titles and
        // visibility below are recomputed from current state.
        getMenuInflater().inflate(R.menu.menu_main, menu);

        //menu data
        MenuItem premium = menu.findItem(R.id.goPremium);
        // Change-consent is shown only for non-premium users whose saved location flag is EEA or
        // unknown.
        MenuItem changeConsent = menu.findItem(R.id.changeConsent);
        boolean isPremiumUser = Globals.isPremiumUser(this);
        boolean isRequestLocationInEeaOrUnknown = Globals.isRequestLocationInEeaOrUnknown(this);

        //set specific menu data
        premium.setTitle(isPremiumUser ? R.string.premium_user : R.string.go_premium);
        changeConsent.setVisible(isRequestLocationInEeaOrUnknown && !isPremiumUser); //consent can be changed only in EEA/unknown location and for non-premium users

        MenuItem removeActiveAdmin = menu.findItem(R.id.removeActiveAdmin);
        // Uses the same condition as refreshViews, so the menu item and the in-layout section hide
        // together.
        boolean adminActive = devicePolicyManager.isAdminActive(componentName) && !activeAdminRemoved;
        removeActiveAdmin.setVisible(adminActive);

        // Also updates the in-layout section, because the admin changes call only
        // invalidateOptionsMenu and not refreshViews.
        if (serviceEnabled) {
            vRemoveActiveAdmin.setVisibility(View.GONE);
        } else {
            vRemoveActiveAdmin.setVisibility(adminActive ? View.VISIBLE : View.GONE);
        }

        return true;
    }

    //bundle intent
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The bundle is filled only for the help item. The method returns false for every item.
        Bundle bundle = new Bundle();

        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
        } else if (id == R.id.changeConsent) {
            displayConsentForm();
        } else if (id == R.id.help) {
            //destination_activity params
            bundle.putString("HELP_TITLE", res.getString(R.string.app_name));
            // The help screen gets its title, text and two links in this bundle and is started as
            // a new task.
            bundle.putString("HELP_DETAIL", res.getString(R.string.app_help_info));
            bundle.putString("HELP_TROUBLESHOOTING_LINK", "https://support.example/p/troubleshooting-general.html");
            bundle.putString("HELP_TUTORIALS_PLAYLIST_LINK", "https://youtube.com/playlist?list=PLACEHOLDER_PLAYLIST_ID");
            Globals.startGenericActivity(activity, bundle, Intent.FLAG_ACTIVITY_NEW_TASK, HelpActivity.class);
        } else if (id == R.id.deviceAdminApp) {
            startDeviceAdminActivity();
        } else if (id == R.id.removeActiveAdmin) {
            removeActiveAdminConfirmation();
        } else if (id == R.id.goPremium) {
            startPremiumActivity(res.getString(R.string.go_premium_be_happy), res.getString(R.string.go_premium));
        } else if (id == R.id.rate) {
            // Rating, the developer page and email support first check connectivity and show a
            // toast when offline.
            if (Globals.isConnected(activity)) {
                Globals.startExternalActivity("market://details?id=com.belrorio.proximitysensorplus", Intent.ACTION_VIEW, activity);
            } else {
                Globals.showToastMessage(Globals.getStringFromResources(R.string.not_online, activity), activity);
            }
        } else if (id == R.id.share) {
            // Sharing opens the store page without a connectivity check.
            Globals.startExternalActivity("https://play.google.com/store/apps/details?id=com.belrorio.proximitysensorplus", activity);
        } else if (id == R.id.moreApps) {
            if (Globals.isConnected(activity)) {
                Globals.startExternalActivity("https://play.google.com/store/apps/dev?id=0000000000000000000", Intent.ACTION_VIEW, activity);
            } else {
                Globals.showToastMessage(Globals.getStringFromResources(R.string.not_online, activity), activity);
            }
        } else if (id == R.id.emailSupport) {
            if (Globals.isConnected(activity)) {
                Globals.startEmailActivity(activity, new String[]{"support@mail.example"}, Globals.getSupportEmailSubject(activity), "");
            } else {
                Globals.showToastMessage(Globals.getStringFromResources(R.string.not_online, activity), activity);
            }
        }
        return false;
    }

    //Starters
    public void startPremiumActivity(String title, String message) {
        Bundle bundle = new Bundle();
        bundle.putString("PREMIUM_TITLE", title);
        bundle.putString("PREMIUM_MESSAGE", message);
        // Both text values go into the bundle under fixed keys, and the screen is started as a new
        // task.
        Globals.startGenericActivity(activity, bundle, Intent.FLAG_ACTIVITY_NEW_TASK, PremiumActivity.class);
    }

    //Lifecycle events
    @Override
    public void onPause() {
        super.onPause();
        //pause
        if (mAdView != null) { //banner
            // Pauses the banner. refreshAd resumes it in onResume, or destroys it if the user has
            // become premium.
            mAdView.pause();
        }
    }

    @Override
    public void releaseResources() {
        //Receiver Unregister
        try {
            // Unregistering an unregistered receiver throws IllegalArgumentException, so any
            // failure is only printed.
            unregisterReceiver(notificationReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

        //Stop the service if it is not persistent
        if (!servicePersistent) {
            // An enabled service is kept running when the screen closes unless persistence was
            // switched off.
            Processor.stopPSService(this);
        }

        // The connection ends only if the client is ready.
        endBillingConnection();

        //Ads
        if (mAdView != null) {
            // The banner is destroyed, but the field is not cleared. This method runs only from
            // onDestroy.
            mAdView.destroy();
        }
    }

    //SubActivities
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Admin result: OK sets lock mode and clears the removed flag. Any other result sets
        // screen-off mode, fixes the radio checks, marks the admin as removed and shows a toast.
        if (requestCode == ENABLE_ADMIN_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                setProximitySensorMode(Constants.PROXIMITY_SENSOR_SCREEN_LOCK_MODE);
                activeAdminRemoved = false;
                Toast.makeText(MainActivity.this, res.getString(R.string.screen_lock_enabled), Toast.LENGTH_SHORT).show();
            } else {
                //revert properly
                setProximitySensorMode(Constants.PROXIMITY_SENSOR_SCREEN_OFF_MODE);
                // Needed because setProximitySensorMode does not move the checked state, and the
                // lock button was checked when tapped.
                setPSModeConfiguration();
                activeAdminRemoved = true;
                Toast.makeText(MainActivity.this, res.getString(R.string.screen_lock_not_enabled), Toast.LENGTH_SHORT).show();
            }

            //refresh menu
            invalidateOptionsMenu();
        } else if (requestCode == PICK_RINGTONE) {
            // Only a confirmed pick is handled. A null URI, such as the picker's silent choice,
            // shows an error and keeps the old ringtone.
            if (resultCode == Activity.RESULT_OK) {
                Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                if (uri != null) {
                    ringtonePath = uri.toString();
                    // Uses the overload with a trailing default value, then shows the new
                    // ringtone's name on the button.
                    Globals.savePreferences("ringtone_path", ringtonePath, "preferences", activity, ""); //set process
                    bSound.setText(SoundHelper.getRingtoneName(ringtonePath, activity));
                } else {
                    Toast.makeText(MainActivity.this, R.string.error, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    //Dialogs
    private void showDialogConfirmation(final Runnable onConfirm, String title, String message) {
        // 1. Instantiate an AlertDialog.Builder with its constructor
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // Unlike the service dialog, this one can be cancelled. Back, outside taps and No all
        // close it without running the action.
        builder.setTitle(title);
        builder.setMessage(message);

        // 2. Chain together various setter methods to set the dialog characteristics
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // User clicked Yes button
                if (onConfirm != null) {
                    onConfirm.run();
                }

                dialog.dismiss();
            }
        });

        // No only closes the dialog. The action runs only from the Yes button above.
        builder.setNeutralButton(android.R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // User clicked No button
                dialog.dismiss();
            }
        });

        // 3. Get the AlertDialog from create()
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    public void setProgressDialog(boolean show, String message) {
        try {
            // One dialog instance is created on first use and reused. Each show replaces its
            // message and keeps it non-cancelable.
            if (show) {
                if (pDialog == null) {
                    pDialog = new ProgressDialog(activity);
                }
                pDialog.setMessage(message);
                pDialog.setIndeterminate(false);
                pDialog.setCancelable(false);
                pDialog.show();
            } else {
                // Hiding goes through dismissProgressDialog, which does nothing if no dialog was
                // created.
                dismissProgressDialog();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void dismissProgressDialog() {
        try {
            // Dismisses only a dialog that exists and is showing. Any exception, such as a window
            // that is already gone, is printed and swallowed.
            if (pDialog != null) {
                if (pDialog.isShowing()) {
                    pDialog.dismiss();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
