/*
 * Stand-in for the Play billing client 3.x API (com.android.billingclient:billing), which is not
 * served here. No store exists here: it answers unpaid. See BillingClient.
 */
package com.android.billingclient.api;

public class BillingFlowParams {

    private BillingFlowParams() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        public Builder setSkuDetails(SkuDetails skuDetails) {
            return this;
        }

        public BillingFlowParams build() {
            return new BillingFlowParams();
        }
    }

}
