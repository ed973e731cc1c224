// Stand-in for Google Play Billing (a billing service, not rebuilt); see BillingClient.
package com.android.billingclient.api;

public final class ProductDetails {
    private final String productId;

    ProductDetails(String productId) {
        this.productId = productId;
    }

    public String getProductId() {
        return productId;
    }

    public String getName() {
        return productId;
    }

    /**
     * Made up from the id here; Play's title comes from the product listing.
     */
    public String getTitle() {
        return productId + " (Booming)";
    }

    @Override
    public String toString() {
        return "ProductDetails{productId=" + productId + "}";
    }
}
