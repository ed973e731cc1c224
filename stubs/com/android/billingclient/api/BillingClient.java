// Stand-in for Google Play Billing (a billing service, not rebuilt). It answers unpaid: a launched
// flow ends USER_CANCELED, or ITEM_ALREADY_OWNED for an owned product. Only a test's own call to
// payNextFlow() makes the next flow pay; that purchase stays owned, for the whole process, until it
// is consumed. Answers come through the main looper, as Play's come on the main thread.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BillingClient {
    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
    }

    /** The owned, not yet consumed purchases, by token. */
    private static final Map<String, Purchase> owned = new LinkedHashMap<>();
    private static boolean payNextFlow;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /** For tests only: the next launched flow is paid. */
    public static synchronized void payNextFlow() {
        payNextFlow = true;
    }

    /** For tests only: forgets every owned purchase and a pending payNextFlow. */
    public static synchronized void reset() {
        owned.clear();
        payNextFlow = false;
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Setup always reports OK on a later main-looper turn and onBillingServiceDisconnected is
     * never called in this stub, unlike Play Billing, which can fail to connect or drop the
     * connection.
     */
    public void startConnection(BillingClientStateListener listener) {
        ready = true;
        mainHandler.post(() -> listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK)));
    }

    public void endConnection() {
        ready = false;
    }

    /**
     * Every requested id gets details here, even one no store defines, whereas Play Billing
     * returns only products that exist.
     */
    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        List<ProductDetails> details = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.productList) {
            details.add(new ProductDetails(product.productId));
        }
        mainHandler.post(() -> listener.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK), details));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        String productId = params.productDetailsParamsList.get(0).productDetails.getProductId();
        int code;
        List<Purchase> purchases = null;
        synchronized (BillingClient.class) {
            if (isOwned(productId)) {
                code = BillingResponseCode.ITEM_ALREADY_OWNED;
            } else if (payNextFlow) {
                payNextFlow = false;
                Purchase purchase = new Purchase(params.obfuscatedProfileId, productId, UUID.randomUUID().toString());
                owned.put(purchase.getPurchaseToken(), purchase);
                purchases = Collections.singletonList(purchase);
                code = BillingResponseCode.OK;
            } else {
                code = BillingResponseCode.USER_CANCELED;
            }
        }
        final List<Purchase> result = purchases;
        mainHandler.post(() -> purchasesUpdatedListener.onPurchasesUpdated(new BillingResult(code), result));
        return new BillingResult(BillingResponseCode.OK);
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        int code;
        synchronized (BillingClient.class) {
            code = owned.remove(params.purchaseToken) != null ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED;
        }
        mainHandler.post(() -> listener.onConsumeResponse(new BillingResult(code), params.purchaseToken));
    }

    /**
     * The params' product type is ignored and every owned purchase comes back, whereas Play
     * Billing returns only purchases of the type asked for.
     */
    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        List<Purchase> purchases;
        synchronized (BillingClient.class) {
            purchases = new ArrayList<>(owned.values());
        }
        mainHandler.post(() -> listener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK), purchases));
    }

    private static boolean isOwned(String productId) {
        for (Purchase purchase : owned.values()) {
            if (purchase.productId.equals(productId)) {
                return true;
            }
        }
        return false;
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
