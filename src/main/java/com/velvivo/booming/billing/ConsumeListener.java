/*
 * Callback receiving each purchase that queryPurchases consumed successfully.
 */
package com.velvivo.booming.billing;

import com.android.billingclient.api.Purchase;

public interface ConsumeListener {

    /**
     * 消耗
     * @param purchase
     */
    void consume(Purchase purchase);
}
