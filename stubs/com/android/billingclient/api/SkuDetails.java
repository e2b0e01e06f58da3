/*
 * Stand-in for the Play billing client 3.x API (com.android.billingclient:billing), which is not
 * served here. No store exists here: it answers unpaid. See BillingClient.
 */
package com.android.billingclient.api;

public class SkuDetails {

    private final String sku;

    SkuDetails(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }

}
