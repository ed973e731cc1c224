// Stand-in for Google Play Billing (a billing service, not rebuilt); see BillingClient.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public final class Purchase {
    final String productId;
    private final String purchaseToken;
    private final String originalJson;
    private final AccountIdentifiers accountIdentifiers;

    Purchase(String obfuscatedProfileId, String productId, String purchaseToken) {
        this.productId = productId;
        this.purchaseToken = purchaseToken;
        this.accountIdentifiers = new AccountIdentifiers(obfuscatedProfileId);
        try {
            // This JSON holds only the profile id, product id and token, far fewer fields than
            // Play Billing's purchase JSON, which also carries order, package and purchase time.
            this.originalJson = new JSONObject()
                    .put("obfuscatedProfileId", obfuscatedProfileId)
                    .put("productId", productId)
                    .put("purchaseToken", purchaseToken)
                    .toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public AccountIdentifiers getAccountIdentifiers() {
        return accountIdentifiers;
    }

    @Override
    public String toString() {
        return "Purchase. Json: " + originalJson;
    }
}
