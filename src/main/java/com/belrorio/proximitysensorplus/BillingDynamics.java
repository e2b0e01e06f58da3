/*
 * Sets the billing steps an implementing screen provides: client setup, a connection that can run
 * a waiting action, product and purchase queries, purchase handling, acknowledgement, consumption,
 * the purchase flow and teardown. PremiumActivity routes each request through
 * executeBillingRequest.
 */
package com.belrorio.proximitysensorplus;

import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.Purchase;

import java.util.List;

public interface BillingDynamics {

    void initBillingClient();

    /**
     * The Runnable runs only after a successful setup, and it may be null when nothing waits on
     * the connection.
     */
    void startBillingConnection(Runnable executeOnConnectionSucessful);

    void executeBillingRequest(Runnable executeOnBillingConnectionSuccessful);

    void getBillingProducts();

    void querySkuDetailsAsync(String itemType, List<String> skuList);

    void queryPurchases(String itemType);

    void handlePurchase(Purchase purchase);

    void acknowledgePurchase(String purchaseToken, AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener);

    void consumePurchase(String purchaseToken);

    void initiatePurchaseFlow(String skuId);

    void endBillingConnection();

}
