/*
 * Bridges a Play Billing client to React Native. JS calls initBillClient, then startConnect, and
 * after a successful setup the module queries existing purchases. launchBillingFlow first queries
 * product details, and the purchase itself starts from onProductDetailsResponse. Outcomes reach JS
 * as iapEventReminder events carrying responseCode, orderId and, on success, purchaseToken and
 * purchaseJson, while pay records kept by BillingClientUtil track which order ids are pending or
 * already paid. The module is passed as the state, purchases and product-details listener, so
 * billing callbacks land here and share the fields mConnectPromise, mLaunchBuyPromise and orderId.
 */
package com.velvivo.booming.billing;

import android.text.TextUtils;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.ArrayList;
import java.util.List;

/**
 * 原生交互模块
 */
public class RNBillPay extends ReactContextBaseJavaModule implements BillingClientStateListener, PurchasesUpdatedListener, ProductDetailsResponseListener {

    private String TAG = "RNBillPay";
   // 连接状态的callBack
    Promise mConnectPromise;
    // 调用buy响应
    Promise mLaunchBuyPromise;
    // 当前购买的订单号
    String orderId;

    /**
     * Null until initBillClient runs, which is why each ReactMethod checks it before use.
     */
    private BillingClientUtil billClientUtil;


    // 构造方法
    public RNBillPay(ReactApplicationContext reactContext) {
        super(reactContext);

    }

    // 移除监听
    @ReactMethod
    public void removeListeners(Integer count) {

    }

    // 添加监听
    @ReactMethod
    public void addListener(String eventName) {

    }

    // 必须实现的 native Module Name
    @Override
    public String getName() {
        // JS looks the module up by this exact string, so it must stay in step with the JS side.
        return "RNBillPay";
    }

    // 初始化
    @ReactMethod
    public void initBillClient() {
        // This module is passed as all three listeners, so connection, purchase and product-detail
        // results come back to the callbacks below; local pay data is loaded after the client is
        // set up.
        billClientUtil = BillingClientUtil.getInstance(this,this,this);
        // 初始化Bill Manager
        billClientUtil.initBillClient(getReactApplicationContext());
        // 读本地存储的待处理的付款记录，下次成功连接后处理
        billClientUtil.getLocalPayData(getReactApplicationContext());
    }

    /**
     * 获取连接状态
     * @param promise
     */
    @ReactMethod
    public void getConnectStatus(Promise promise){
        Log.v(TAG,"====== getConnectStatus =====   billClientUtil.getConnect():"+(billClientUtil!=null && billClientUtil.getConnect()));
        if(billClientUtil!=null){
            // Resolves with a plain boolean, unlike startConnect, which resolves with a map.
            promise.resolve(billClientUtil.getConnect());//断开连接的时候，直接调用此方法返回false
        }else{
            promise.resolve(false);
        }
    }

    /**
     * 开始连接服务器
     * @param promise
     */
    @ReactMethod
    public void startConnect(Promise promise){
        if(billClientUtil!=null){
            // Only the latest caller's promise is kept; onBillingSetupFinished settles it once the
            // connection result arrives.
            mConnectPromise = promise;
            billClientUtil.startConnect();
        }else{
            Log.e(TAG,"startConnect: billClientUtil is null");
            rejectError(promise,6,"startConnect: billClientUtil is null");
        }
    }

    /**
     * 停止连接
     */
    @ReactMethod
    public void endConnection(){
        if(billClientUtil!=null){
            // The flag is cleared before ending, so getConnectStatus reports false straight away.
            billClientUtil.setConnect(false);
            billClientUtil.endConnection();
        }else{
            Log.e(TAG,"endConnection: billClientUtil is null");
        }
    }

    /**
     * 重新查询订单记录，看看是否有待处理的
     */
    @ReactMethod
    public void queryPurchases(){
        // Local records that already hold a token are re-sent to JS first, then the store is
        // queried, and each purchase the util hands back goes through processOverOrder.
        if(billClientUtil!=null){
            //先处理本地存储的有token的付款记录
            processLocalToken();

            billClientUtil.queryPurchases(new ConsumeListener() {
                // 处理本地过期订单的消耗
                @Override
                public void consume(Purchase purchase) {
                    processOverOrder(purchase);
                }
            });
        }else{
            Log.e(TAG,"queryPurchases: billClientUtil is null");
        }
    }

    /**
     * 启动购买
     * @param orderId 订单
     * @param productId
     * @param promise
     */
    @ReactMethod
    public void launchBillingFlow(String orderId, String productId, Promise promise){
        Log.e(TAG,"======= launchBillingFlow ========orderId："+orderId + " productId："+productId);
        if(billClientUtil!=null){
            // The promise and order id are kept in fields because the purchase is launched later
            // from onProductDetailsResponse; a new call overwrites both.
            mLaunchBuyPromise =promise;
            this.orderId = orderId;
            List<String> productIds = new ArrayList<>();
            productIds.add(productId);

            //查询商品详情，在查询结果 onProductDetailsResponse 中发起购买
            billClientUtil.queryProductList(productIds,mLaunchBuyPromise);
        }else{
            Log.e(TAG,"launchBillingFlow: billClientUtil is null");
            rejectError(promise,6,"launchBillingFlow: billClientUtil is null");
        }
    }

    // 删除本地订单信息
    @ReactMethod
    public void deleteLocalOrder(String orderId){
        if(billClientUtil!=null){
            // Removes this order's pay record from local storage.
            billClientUtil.deletePayModel(getReactApplicationContext(),orderId);
        }
    }


    // 服务链接状态
    @Override
    public void onBillingServiceDisconnected() {
        // Marks the client disconnected and reconnects at once; the result comes back through
        // onBillingSetupFinished.
        Log.e(TAG,"======== onBillingServiceDisconnected =======");
        // 将连接状态改为false
        billClientUtil.setConnect(false);
        billClientUtil.startConnect();
    }

    // 服务链接结果
    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        Log.e(TAG,"======== onBillingSetupFinished =======getResponseCode:"+billingResult.getResponseCode());

        // 连接状态
        if (billingResult.getResponseCode() ==   BillingClient.BillingResponseCode.OK) {// 连接成功
            billClientUtil.setConnect(true);
            if(mConnectPromise!=null){
                //连接成功后,第一次主动查询下订单，如果有，则把处理后的结果，通知给JS
                WritableMap result = new WritableNativeMap();
                result.putInt("responseCode",BillingClient.BillingResponseCode.OK);
                result.putBoolean("connect",true);
                // With OK being 0, JS receives {responseCode: 0, connect: true}.
                mConnectPromise.resolve(result);
            }
            // Runs on every successful setup, including reconnects after a disconnect, so tokened
            // local records and store purchases are delivered again.
            queryPurchases();
        } else {//连接失败
            billClientUtil.setConnect(false);
            // mConnectPromise is null if startConnect was never called from JS; rejectError then
            // does nothing.
            rejectError(mConnectPromise,billingResult.getResponseCode(),"connect status is false");
        }
    }

    /**
     * 订阅更新回调
     * @param billingResult
     * @param list
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
        Log.e(TAG,"========== onPurchasesUpdated 购买结果 ===="+"getResponseCode:"+billingResult.getResponseCode());
        // Only an OK result with a non-empty list counts as paid; any other outcome, including OK
        // with an empty list, drops the current order's record.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                && list != null && list.size()>0) {
            Log.e(TAG,"========== onPurchasesUpdated 购买成功 ====");
            for (Purchase purchase : list) {
                //处理商品支付页缓存队列
                handlePurchase(purchase);
            }
        } else {
            Log.e(TAG,"========== onPurchasesUpdated 用户取消购买 ====");
            // 删除本地订单信息
            billClientUtil.deletePayModel(getReactApplicationContext(),orderId);

            //处理已经拥有该资产的情况
            if(billingResult.getResponseCode() ==BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED ){
                // An already-owned item is recovered through queryPurchases instead of a cancel
                // event, so JS gets no event for this order here.
                queryPurchases();
            }else{
                //通知前端用户取消支付，订单取消
                WritableMap result = new WritableNativeMap();
                result.putInt("responseCode",billingResult.getResponseCode());
                result.putString("orderId",orderId);
                // The event holds just the response code and order id, without a token, which lets
                // JS tell it apart from a paid purchase.
                sendEvent(getReactApplicationContext(), "iapEventReminder", result);
            }
        }
    }

    // 商品详情 回调结果 onProductDetailsResponse responseCode：0  成功，
    @Override
    public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> list) {
        Log.e(TAG,"=========== 查询产品结束 ========responseCode："+billingResult.getResponseCode() + "  list.size():"+list.size());
        //没有待处理的购买请求，将终止
        if (mLaunchBuyPromise == null){
            return;
        }
        //请求成功
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK){
            // An OK result with no products rejects with code "0", since the OK response code is
            // what is passed on.
            if (list == null || list.size() <= 0){
                rejectError(mLaunchBuyPromise,billingResult.getResponseCode(),"query product detail is error ");
                return;
            }else{//发起购买请求
                List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList =  new ArrayList<>() ;// 集合
                //初始化请求结果
                for(ProductDetails detail:list){
                    Log.v(TAG,"====== onProductDetailsResponse ==="+detail.toString());
                    // 设置商品
                    productDetailsParamsList.add(BillingFlowParams.ProductDetailsParams.newBuilder()
                            .setProductDetails(detail)
                            .build());
                    // 保持当前应答信息，以防丢失
                    billClientUtil.addPayModel(getReactApplicationContext(),new PayModel(orderId,detail.getProductId()));
                }

                //请求支付，传订单id
                billClientUtil.launchBillingFlow(getCurrentActivity(),productDetailsParamsList,orderId);
                // The promise resolves once the flow is launched, not when the user pays; the
                // payment result arrives separately in onPurchasesUpdated as an event.
                WritableMap result = new WritableNativeMap();
                result.putInt("responseCode",BillingClient.BillingResponseCode.OK);
                result.putBoolean("success",true);
                mLaunchBuyPromise.resolve(result);
            }
        }else{
            rejectError(mLaunchBuyPromise,billingResult.getResponseCode(),"query product detail is error ");
            return;
        }
    }

    /**
     * 处理查询到的订单，本地有该订单记录时更新token并通知前端
     * @param purchase
     */
    private void  processOverOrder(Purchase purchase){
        // The order id travels with the purchase as the profile id in its account identifiers, the
        // same value handlePurchase reads.
        String orderId = purchase.getAccountIdentifiers().getObfuscatedProfileId();//订单号

        //先查本地存储的表中有没有，如果本地没有该order信息，则不处理
        PayModel payModel = billClientUtil.findModelByOrderId(orderId);
        // Purchases with no matching local record are ignored, so only orders started through this
        // module are reported.
        if(payModel != null){
            Log.e(TAG,"===== 调用消费方法后，直接处理该订单记录， processOverOrder ====orderId:"+orderId +"  purchase:"+purchase.getPurchaseToken());
            //更新订单状态
            billClientUtil.updateTokenByOrderId(getReactApplicationContext(),orderId,purchase.getPurchaseToken(),purchase.getOriginalJson());
            WritableMap result = new WritableNativeMap();
            result.putInt("responseCode",BillingClient.BillingResponseCode.OK);
            result.putString("orderId",orderId);
            result.putString("purchaseToken",purchase.getPurchaseToken());
            result.putString("purchaseJson",purchase.getOriginalJson());
            //发送给前端，处理后续
            sendEvent(getReactApplicationContext(), "iapEventReminder", result);
        }
    }

    /**
     * 将本地存有订单token的订单数据抛给前端，然后进入push游戏币流程
     */
    public void processLocalToken(){
        List<PayModel> list = billClientUtil.getPayModelList();
        if (list != null && list.size()>0){
            for (PayModel model :list){
                // Records without a token were never paid and are skipped; each record with a
                // token is sent again on every call until its record is deleted.
                if (!TextUtils.isEmpty(model.getPurchaseToken())){
                    Log.e(TAG, "=======处理本地的有token的订单记录 processLocalToken =====orderId:"+model.getOrderId());
                    WritableMap result = new WritableNativeMap();
                    result.putInt("responseCode",BillingClient.BillingResponseCode.OK);
                    result.putString("orderId",model.getOrderId());
                    result.putString("purchaseToken",model.getPurchaseToken());
                    result.putString("purchaseJson",model.getPurchaseInfo());

                    sendEvent(getReactApplicationContext(), "iapEventReminder", result);
                }
            }
        }
    }


    /**
     * 处理支付队列
     * @param purchase
     */
    public void handlePurchase(Purchase purchase) {
        // The consume result comes back in this listener, so the log line after this call may
        // print first.
        billClientUtil.handlePurchase(purchase, new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                Log.e(TAG,"========= handlePurchase onConsumeResponse ======responseCode:"+billingResult.toString() + "  purchaseToken:"+purchaseToken);
                String obfuscatedProfileId = purchase.getAccountIdentifiers().getObfuscatedProfileId();//订单号
                // An empty profile id becomes null, so the event's orderId and the record update
                // or delete receive null rather than an empty string.
                if(TextUtils.isEmpty(obfuscatedProfileId)){
                    obfuscatedProfileId = null;
                }
                Log.e(TAG,"=====获取app系统的orderId ====obfuscatedProfileId："+obfuscatedProfileId+"  orderId："+orderId);
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK ){
                    //更新已付款入库
                    billClientUtil.updateTokenByOrderId(getReactApplicationContext(),obfuscatedProfileId,purchase.getPurchaseToken(),purchase.getOriginalJson());
                    // 提交给JS 发奖
                    WritableMap result = new WritableNativeMap();
                    result.putInt("responseCode",billingResult.getResponseCode());
                    result.putString("orderId",obfuscatedProfileId);
                    result.putString("purchaseToken",purchase.getPurchaseToken());
                    result.putString("purchaseJson",purchase.getOriginalJson());

                    sendEvent(getReactApplicationContext(), "iapEventReminder", result);
                }else{
                    // On a failed consume, JS gets the code and order id without a token, and the
                    // local record is dropped after the event is sent.
                    WritableMap result = new WritableNativeMap();
                    result.putInt("responseCode",billingResult.getResponseCode());
                    result.putString("orderId",obfuscatedProfileId);

                    sendEvent(getReactApplicationContext(), "iapEventReminder", result);

                    // 删除本地订单信息
                    billClientUtil.deletePayModel(getReactApplicationContext(),obfuscatedProfileId);
                }
            }
        });
        Log.e(TAG,"======= iapEventReminder =======" + purchase.getOriginalJson());
    }

    /**
     * 发送消息给客户端
     * @param reactContext
     * @param eventName
     * @param params
     */
    private void sendEvent(ReactContext reactContext,
                           String eventName,
                           WritableMap params) {
        // Emits through RCTDeviceEventEmitter; the JS NativeEventEmitter calls the empty
        // addListener and removeListeners methods above.
        reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, params);
    }

    /**
     *  reject error
     */
    public void rejectError(Promise promise,int errorCode,String message){
        // A null promise is ignored, so callbacks can call this whether or not a JS call is
        // waiting.
        if(promise == null){
            return;
        }
        // The numeric code becomes the string code JS receives, for example 6 becomes "6".
        promise.reject(errorCode+"",message);
    }
}
