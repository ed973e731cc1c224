package com.velvivo.booming.billing;

/**
 * One pending pay record: the order and product of a purchase, and once paid, its token and JSON.
 * BillingClientUtil stores the list as fastjson text, so it keeps a no-argument constructor and a
 * getter and setter for each value.
 */
public class PayModel {
    private String orderId;
    private String productId;
    private String purchaseToken;
    private String purchaseInfo;

    public PayModel() {
    }

    /**
     * A record starts unpaid: purchaseToken and purchaseInfo stay null until the purchase is paid.
     */
    public PayModel(String orderId, String productId) {
        this.orderId = orderId;
        this.productId = productId;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public void setPurchaseToken(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }

    public String getPurchaseInfo() {
        return purchaseInfo;
    }

    public void setPurchaseInfo(String purchaseInfo) {
        this.purchaseInfo = purchaseInfo;
    }
}
