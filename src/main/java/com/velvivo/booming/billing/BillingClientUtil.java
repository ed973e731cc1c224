/*
 * Wraps one Google Play BillingClient for in-app (consumable) products and keeps a list of
 * PayModel orders mirrored as JSON in SharepreUtil storage. The listeners passed to the first
 * getInstance call receive purchase updates, connection state and product-detail results; this
 * class only starts the asynchronous calls. Callers need getInstance, then initBillClient, then
 * startConnect. The query, purchase and consume methods only log while the client is missing or
 * not ready. queryPurchases finds in-app purchases not yet consumed, consumes each through
 * handlePurchase and reports successes to a ConsumeListener, while payModelList is shared by every
 * order method and written back whole after each change.
 */
package com.velvivo.booming.billing;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.velvivo.booming.util.SharepreUtil;
import com.facebook.react.bridge.Promise;

import java.util.ArrayList;
import java.util.List;

public class BillingClientUtil {
    private String TAG = "BillingClientUtil";

    /**
     * BillingClientUtil的唯一实例
     */
    private static volatile BillingClientUtil INSTANCE;

    /**
     * Created by initBillClient and set back to null by endConnection, so connecting again after
     * ending needs initBillClient first.
     */
    private BillingClient billingClient;

    Context applicationContext;

    PurchasesUpdatedListener purchasesUpdatedListener;

    BillingClientStateListener clientStateListener;

    ProductDetailsResponseListener detailsResponseListener;

    /**
     * 当前支付的产品集合
     */
    List<PayModel> payModelList = new ArrayList<>();

    /**
     * Not changed by this class itself; callers keep it in step through setConnect.
     */
    private boolean isConnect = false;

    private BillingClientUtil(PurchasesUpdatedListener purchasesUpdatedListener, BillingClientStateListener stateListener, ProductDetailsResponseListener productDetailsResponseListener) {
        Log.e(TAG, "========= BillingClientUtil 构造函数");
        this.purchasesUpdatedListener = purchasesUpdatedListener;
        this.clientStateListener = stateListener;
        this.detailsResponseListener = productDetailsResponseListener;
    }

    public boolean getConnect() {
        return isConnect;
    }

    public void setConnect(boolean connect) {
        isConnect = connect;
    }


    /**
     * Double-checked locking on the volatile INSTANCE: only the first call builds the object, and
     * later calls return it and ignore their listener arguments.
     */
    public static BillingClientUtil getInstance(PurchasesUpdatedListener purchasesUpdatedListener, BillingClientStateListener stateListener, ProductDetailsResponseListener productDetailsResponseListener) {
        if (INSTANCE == null) {
            synchronized (BillingClientUtil.class) {
                if (INSTANCE == null) {
                    INSTANCE = new BillingClientUtil(purchasesUpdatedListener, stateListener, productDetailsResponseListener);
                }
            }
        }
        return INSTANCE;
    }


    /**
     * 创建builder并且初始化
     */
    public void initBillClient(Context context) {
        // Repeated calls keep the first client and the first context, so a later context is
        // neither stored nor used.
        if (billingClient == null) {
            applicationContext = context;
            //设置 listener
            billingClient = BillingClient.newBuilder(context).setListener(purchasesUpdatedListener).enablePendingPurchases().build();
            // Purchase updates from launchBillingFlow arrive at the purchasesUpdatedListener given
            // to the builder, which also enables pending purchases.
            Log.e(TAG, "initBillClient => 初始化billingClient");
        } else {
            Log.e(TAG, "initBillClient => 已存在billingClient，不需要初始化");
        }
    }

    /**
     * 开始客户端连接,这里会检测是否已经连接
     */
    public void startConnect() {
        Log.e(TAG, "===== startConnect ======isReady:" + (billingClient != null && billingClient.isReady()));
        // 建立连接
        if (billingClient != null && !billingClient.isReady()) {
            billingClient.startConnection(clientStateListener);
        }
    }

    /**
     * 结束连接
     */
    public void endConnection() {
        // Only a ready client is ended and cleared; a client that exists but is not ready stays in
        // place.
        if (billingClient != null && billingClient.isReady()) {
            Log.e(TAG, "===== endConnection ======");
            billingClient.endConnection();
            billingClient = null;
        }
    }

    /**
     * 查询产品列表
     *
     * @param productIdList  产品id集合
     */
    public void queryProductList(List<String> productIdList, Promise promise) {
        Log.e(TAG, "===========queryProductList 开始查询产品 ========");
        // Each id becomes an INAPP product query, and the results arrive at
        // detailsResponseListener. The promise is only used to reject with code "6" when the
        // client is not ready.
        if (billingClient != null && billingClient.isReady()) {
            List<QueryProductDetailsParams.Product> list = new ArrayList<>();
            for (String productId : productIdList) {
                QueryProductDetailsParams.Product product = QueryProductDetailsParams.Product.newBuilder().setProductId(productId).setProductType(BillingClient.ProductType.INAPP).build();
                list.add(product);
            }

            QueryProductDetailsParams queryProductDetailsParams =
                    QueryProductDetailsParams.newBuilder()
                            .setProductList(list)
                            .build();
            billingClient.queryProductDetailsAsync(queryProductDetailsParams, detailsResponseListener);

        } else {
            Log.e(TAG, "queryProductList: BillingClient is not ready");
            if(promise!=null){
                promise.reject("6","queryProductList: BillingClient is not ready");
            }
        }
    }

    /**
     * 支付
     */
    public void launchBillingFlow(Activity activity, List<BillingFlowParams.ProductDetailsParams> paramsList, String orderId) {
        if (billingClient != null && billingClient.isReady()) {
            /**
             * 构造Params
             */
            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(paramsList).setObfuscatedProfileId(orderId).setObfuscatedAccountId(orderId).build();

            // The order id is attached as both the profile and the account id of the purchase. The
            // launch result code is only logged, and the purchase outcome arrives at
            // purchasesUpdatedListener.
            BillingResult billingResult = billingClient.launchBillingFlow(activity, billingFlowParams);
            Log.e(TAG, "========= launchBillingFlow ======" + billingResult.getResponseCode());
        } else {
            Log.e(TAG, "launchBillingFlow: BillingClient is not ready");
        }
    }

    /**
     * 消耗掉 购买之后（且有效）的商品
     *
     * @param purchase 付款记录
     */
    void handlePurchase(Purchase purchase, ConsumeResponseListener responseListener) {
        Log.e(TAG, "====== handlePurchase ======" + purchase.toString());
        // Consuming by purchase token lets the same in-app product be bought again; the result
        // goes to the given listener, and nothing is called back when the client is not ready.
        if (billingClient != null && billingClient.isReady()) {
            ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
            billingClient.consumeAsync(consumeParams, responseListener);
        } else {
            Log.e(TAG, "handlePurchase: BillingClient is not ready");
        }
    }


    /**
     * 查询历史交易记录：消耗型商品，只查询类型为inapp的交易,并手动消费
     */
    public void queryPurchases(final ConsumeListener consumeListener) {
        if (billingClient != null && billingClient.isReady()) {
            QueryPurchasesParams queryPurchasesParams =
                    QueryPurchasesParams.newBuilder()
                            .setProductType(BillingClient.ProductType.INAPP)
                            .build();

            // Looks up INAPP purchases still owned; each one is consumed through handlePurchase,
            // and consumeListener gets the purchase only when consumption returns OK.
            billingClient.queryPurchasesAsync(queryPurchasesParams, new PurchasesResponseListener() {
                @Override
                public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                    Log.e(TAG, "======== onQueryPurchasesResponse ======code:" + billingResult.getResponseCode() + "  list:" + (list != null ? list.size() : 0));
                    // A null list is treated as empty, so no consume call is made.
                    if (list != null) {
                        for (Purchase purchase : list) {
                            Log.e(TAG, "======== onQueryPurchasesResponse ======" + purchase.getOriginalJson());

                            /**
                             * 消费该交易记录
                             */
                            handlePurchase(purchase, new ConsumeResponseListener() {
                                @Override
                                public void onConsumeResponse(BillingResult billingResult, String s) {
                                    Log.e(TAG, "======== onQueryPurchasesResponse 222 漏单，手动消费确认成功======" + purchase.toString());
                                    // The log line above runs for every response; only OK
                                    // responses reach consumeListener.
                                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                        if (consumeListener != null) {
                                            consumeListener.consume(purchase);
                                        }
                                    }
                                }
                            });

                        }
                    }
                }
            });


        } else {
            Log.e(TAG, "queryPurchases: BillingClient is not ready");
        }
    }

    /**
     * 获取本地缓存的数据
     *
     * @param context
     */
    public List<PayModel> getLocalPayData(Context context) {
        String payData = SharepreUtil.getPayData(context);
        // Replaces the in-memory list with whatever is stored, discarding entries that were never
        // saved. The stored string is the JSON array written by addPayModel, updateTokenByOrderId
        // and deletePayModel.
        payModelList = JSON.parseArray(payData, PayModel.class);
        Log.e(TAG, "===== getLocalPayData ====payModelList=>" + JSON.toJSONString(payModelList));
        return payModelList;
    }

    /**
     * 添加新数据
     *
     * @param context
     * @param payModel
     */
    public void addPayModel(Context context, PayModel payModel) {
        // The list may be null, for instance after setPayModelList(null), so it is created here
        // before the first add.
        if (payModelList == null) {
            payModelList = new ArrayList<>();
        }
        payModelList.add(payModel);
        // The whole list is saved each time; order ids are not checked for duplicates, so adding
        // the same order twice stores two entries.
        SharepreUtil.setPayData(context, JSON.toJSONString(payModelList));
    }


    /**
     * 通过订单id更新PayModel
     *
     * @param context
     * @param orderId
     * @param purchaseToken
     * @param purchaseInfo
     */
    public void updateTokenByOrderId(Context context, String orderId, String purchaseToken,String purchaseInfo) {
        if (payModelList != null && payModelList.size() > 0) {
            Log.e(TAG, "==== updateTokenByOrderId orderId:" + orderId + "  purchaseToken:" + purchaseToken + " before===list:" + JSON.toJSONString(payModelList));
            for (int i = 0; i < payModelList.size(); i++) {
                PayModel model = payModelList.get(i);
                // Only the first entry with a matching order id is updated, and storage is written
                // only when a match is found; a null or empty list leaves storage untouched.
                if (model.getOrderId().equals(orderId)) {
                    model.setPurchaseToken(purchaseToken);
                    model.setPurchaseInfo(purchaseInfo);
                    SharepreUtil.setPayData(context, JSON.toJSONString(payModelList));
                    break;
                }
            }
        }
    }


    /**
     * 通过订单id查找PayModel
     *
     * @param orderId
     */
    public PayModel findModelByOrderId(String orderId) {
        // Returns the first entry whose order id matches, or null when none does or the list is
        // null or empty.
        if (payModelList != null && payModelList.size() > 0) {
            for (int i = 0; i < payModelList.size(); i++) {
                PayModel model = payModelList.get(i);
                if (model.getOrderId().equals(orderId)) {
                    return model;
                }
            }
        }
        return null;
    }

    /**
     * 删除商品
     *
     * @param context
     * @param orderId
     */
    public void deletePayModel(Context context, String orderId) {
        if (payModelList != null && payModelList.size() > 0) {
            Log.e(TAG, "======deletePayModel =======orderId: " + orderId);
            for (int i = 0; i < payModelList.size(); i++) {
                PayModel model = payModelList.get(i);
                if (model.getOrderId().equals(orderId)) {
                    // Only the first match is removed; the break ends the loop right after
                    // removal, so no index shifts matter.
                    payModelList.remove(i);
                    Log.e(TAG, "======deletePayModel 删除成功=======orderId: " + orderId);
                    break;
                }
            }
            // With a non-empty list this write happens even when no entry matched, while a null or
            // empty list writes nothing.
            SharepreUtil.setPayData(context, JSON.toJSONString(payModelList));
        }
    }

    /**
     * Returns the live list rather than a copy, so changes made by callers show up in the next
     * save.
     */
    public List<PayModel> getPayModelList() {
        return payModelList;
    }

    /**
     * Replaces the list without saving it; the new contents reach storage at the next add,
     * successful update or delete.
     */
    public void setPayModelList(List<PayModel> payModelList) {
        this.payModelList = payModelList;
    }
}
