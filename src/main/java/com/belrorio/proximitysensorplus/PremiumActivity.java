/*
 * Shows the premium offer screen and runs the whole purchase through the billing library. onCreate
 * builds the client and starts a connection. The buy button asks for the premium product's details
 * and launches the purchase flow. Results come back to onPurchasesUpdated, which stores the
 * premium flag in the "inapp" preferences file and acknowledges new purchases. Every billing call
 * goes through executeBillingRequest, which uses mIsBillingServiceConnected to run the call at
 * once or after a reconnect. The connection is ended in onDestroy.
 */
package com.belrorio.proximitysensorplus;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.belrorio.proximitysensorplus.util.Globals;

import java.util.Collections;
import java.util.List;

public class PremiumActivity extends AppCompatActivity
        implements PurchasesUpdatedListener, BillingDynamics, View.OnClickListener {

    //LOG
    public static final String TAG = "PremiumActivity";

    //VARIABLES
    private BillingClient mBillingClient;
    /**
     * Set true only by an OK setup result and set false on disconnect. executeBillingRequest reads
     * it to decide whether to reconnect first.
     */
    private boolean mIsBillingServiceConnected;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_premium);

        Toolbar tTopBar = findViewById(R.id.tTopBar);
        setSupportActionBar(tTopBar);

        //bundle params
        Bundle bundle = getIntent().getExtras();
        // The starting intent must carry the PREMIUM_TITLE and PREMIUM_MESSAGE extras, because the
        // bundle is used without a check.
        setTitle(bundle.getString("PREMIUM_TITLE"));
        ((TextView) findViewById(R.id.tPremiumMessage)).setText(bundle.getString("PREMIUM_MESSAGE"));
        findViewById(R.id.bBuy).setOnClickListener(this);

        // In-app billing
        initBillingClient();
    }

    //events
    @Override
    public void onClick(View view) {
        // The buy button is the only registered click source, so every click starts the flow for
        // the premium product.
        initiatePurchaseFlow("com.belrorio.proximitysensorplus.inapp.premium");
    }

    //in-app billing
    @Override
    public void initBillingClient() {
        // The library requires enablePendingPurchases before build. setListener routes every
        // purchase result to onPurchasesUpdated.
        mBillingClient = BillingClient.newBuilder(this)
                .enablePendingPurchases()
                .setListener(this)
                .build();

        // Nothing waits on this first connection, so no action is passed.
        startBillingConnection(null); //start connection
    }

    @Override
    public void startBillingConnection(final Runnable executeOnConnectionSucessful) {
        // The setup result arrives later through the callbacks, not before startConnection
        // returns.
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // As in MainActivity: only an OK setup marks the client connected and runs the
                // pending action.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    mIsBillingServiceConnected = true;

                    if (executeOnConnectionSucessful != null) {
                        executeOnConnectionSucessful.run();
                    }
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // After a disconnect, the next executeBillingRequest opens a new connection before
                // running its action.
                mIsBillingServiceConnected = false;
            }
        });
    }

    @Override
    public void executeBillingRequest(final Runnable executeOnBillingConnectionSuccessful) {
        // When connected, the action runs now. Otherwise it is handed to a new connection and runs
        // only if that setup is OK. A failed setup drops the action without any message.
        if (mIsBillingServiceConnected) {
            executeOnBillingConnectionSuccessful.run();
        } else {
            startBillingConnection(executeOnBillingConnectionSuccessful);
        }
    }

    @Override
    public void getBillingProducts() {
    }

    @Override
    public void querySkuDetailsAsync(final String itemType, final List<String> skuList) {
    }

    /**
     * Sets the premium flag from the purchases the client holds, as MainActivity.queryPurchases
     * does: reset first, then set by each PURCHASED premium purchase.
     */
    @Override
    public void queryPurchases(final String itemType) {
        // A null list leaves the stored flag as it was. An empty list leaves it reset to false,
        // because no purchase sets it again.
        executeBillingRequest(new Runnable() {
            @Override
            public void run() {
                List<Purchase> purchasesList = mBillingClient.queryPurchases(itemType).getPurchasesList();
                if (purchasesList != null) {
                    Globals.savePreferences("com.belrorio.proximitysensorplus.inapp.premium", false, "inapp", PremiumActivity.this); //set process
                    for (Purchase purchase : purchasesList) {
                        handlePurchase(purchase);
                    }
                }
            }
        });
    }

    //Handling purchase
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // Only the response code decides the branch below. A null purchases list under OK falls
        // through to the toast.
        int billingResponseCode = billingResult.getResponseCode();
        Log.d(TAG, "Purchases updated. Response code: " + billingResponseCode);

        if (billingResponseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                handlePurchase(purchase);
            }
        } else if (billingResponseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            // The product is already owned, so the flag is rebuilt from the purchases the client
            // holds instead of from this result.
            queryPurchases(BillingClient.SkuType.INAPP);
        } else {
            // Cancelled or failed: nothing is saved.
            Globals.showToastMessage(Globals.getStringFromResources(R.string.purchase_not_completed, this), this);
        }
    }

    @Override
    public void handlePurchase(Purchase purchase) {
        // Only the premium product in the PURCHASED state counts. A PENDING purchase sets nothing
        // until its payment completes and a later update reports it as PURCHASED.
        if ("com.belrorio.proximitysensorplus.inapp.premium".equals(purchase.getSku())
                && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            Globals.savePreferences("com.belrorio.proximitysensorplus.inapp.premium", true, "inapp", this); //set process

            // Acknowledgement is sent once per purchase. The response is only logged, and a failed
            // acknowledgement is not retried here.
            if (!purchase.isAcknowledged()) {
                acknowledgePurchase(purchase.getPurchaseToken(), new AcknowledgePurchaseResponseListener() {
                    @Override
                    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                        Log.d(TAG, "Purchase acknowledged. Response code: " + billingResult.getResponseCode());
                    }
                });
            }
        }
    }

    @Override
    public void acknowledgePurchase(final String purchaseToken, final AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener) {
        executeBillingRequest(new Runnable() {
            @Override
            public void run() {
                // The purchase token is the only field the acknowledgement needs.
                AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchaseToken)
                        .build();
                mBillingClient.acknowledgePurchase(params, acknowledgePurchaseResponseListener);
            }
        });
    }

    @Override
    public void consumePurchase(String purchaseToken) {
    }

    @Override
    public void initiatePurchaseFlow(final String skuId) {
        executeBillingRequest(new Runnable() {
            @Override
            public void run() {
                // Launching the flow needs a SkuDetails object, so the single product id is first
                // looked up as an in-app product.
                SkuDetailsParams params = SkuDetailsParams.newBuilder()
                        .setSkusList(Collections.singletonList(skuId))
                        .setType(BillingClient.SkuType.INAPP)
                        .build();
                mBillingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult result, List<SkuDetails> skuDetailsList) {
                        // A non-OK result or a null list launches nothing and shows no message.
                        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
                            for (SkuDetails skuDetails : skuDetailsList) {
                                // Only details whose id matches the requested one are used for the
                                // launch.
                                if (skuId.equals(skuDetails.getSku())) {
                                    BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                                            .setSkuDetails(skuDetails)
                                            .build();
                                    // The outcome of this flow is reported to onPurchasesUpdated,
                                    // not here.
                                    mBillingClient.launchBillingFlow(PremiumActivity.this, flowParams);
                                }
                            }
                        }
                    }
                });
            }
        });
    }

    @Override
    public void endBillingConnection() {
        // The connection is ended and the field cleared only when the client exists and is ready.
        if (mBillingClient != null) {
            if (mBillingClient.isReady()) {
                mBillingClient.endConnection();
                mBillingClient = null;
            }
        }
    }

    //Lifecycle events
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends the billing connection when the screen is destroyed.
        endBillingConnection();
    }

}
