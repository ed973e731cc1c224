/*
 * Test screen that drives BillingClientUtil by hand: one button connects, and tapping the product
 * text view queries three fixed product ids. The results fill a list whose buy callback launches a
 * purchase. The activity is passed as all three listeners through getInstance, so product details
 * arrive in onProductDetailsResponse, which builds the adapter on the UI thread. The connection
 * callbacks only set isConnected, and onPurchasesUpdated is empty.
 */
package com.velvivo.booming.billing;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.velvivo.booming.R;

import java.util.ArrayList;
import java.util.List;

/**
 * @Description 用于测试的activity
 */
public class TestBillingAcitivty extends AppCompatActivity implements   PurchasesUpdatedListener, BillingClientStateListener, ProductDetailsResponseListener {

    private BillingClientUtil billingClientUtil;
    ListView listView;
    private List<ProductDetails> productList;

    private boolean isConnected = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.act_billing);

        listView = findViewById(R.id.listview);
        // The client is set up here, but nothing connects until connectBt is tapped, and the query
        // button should be used after that.
        billingClientUtil = BillingClientUtil.getInstance(this,this,this);
        billingClientUtil.initBillClient(getApplicationContext());
        TextView checkView = findViewById(R.id.checkProductList);
        findViewById(R.id.connectBt).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                checkView.setText("正在连接");
                billingClientUtil.startConnect();
            }
        });

        checkView.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                checkView.setText("开始查询商品信息");
                List<String> skuList = new ArrayList<>();
                skuList.add("idr.5000");
                skuList.add("idr.3000");
                skuList.add("idr.16000");
                // No promise is passed; the results come back through onProductDetailsResponse.
                billingClientUtil.queryProductList(skuList,null);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends the billing connection together with the screen.
        billingClientUtil.endConnection();
    }

    /**
     * 根据产品进行购买
     * @param productDetails
     */
    public void buyNow(ProductDetails productDetails){
        // 设置商品
        BillingFlowParams.ProductDetailsParams productDetailsParams = BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(productDetails)
                .build();
        List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList =  new ArrayList<>() ;// 集合
        productDetailsParamsList.add(productDetailsParams);
        // The order id argument is empty, unlike RNBillPay, which passes the order id from JS.
        billingClientUtil.launchBillingFlow(this,productDetailsParamsList,"");
    }

    @Override
    public void onBillingServiceDisconnected() {
        isConnected = false;
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        // Set to true for any setup result, since the response code is not checked.
        isConnected = true;
    }

    // 查询商品回调
    @Override
    public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> list) {
        productList = list;
        // The adapter is built and attached inside runOnUiThread because ListView must be touched
        // on the main thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (int ii = 0 ; ii < list.size(); ii++) {
                    ProductDetails productInfo = list.get(ii);
                    System.out.println("======== queryProductList detail ====="+productInfo.getProductId() + " "+productInfo.getName());
                }
                // The adapter reads the productList field, which holds the list just received.
                BillAdapter billAdapter = new  BillAdapter(TestBillingAcitivty.this,  R.layout.item_bill,  productList);
                billAdapter.setBuyListener(new BillAdapter.BuyListener() {
                    // 购买监听
                    @Override
                    public void buy(ProductDetails productInfo) {
                        buyNow(productInfo);
                    }
                });

                listView.setAdapter(billAdapter);
            }
        });
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {

    }
}
