/*
 * Checks TestBillingAcitivty and RNBillPay against one billing state. The screen connects, lists
 * the products and buys one with a paid flow. A fresh RNBillPay module in the same app then meets
 * that purchase as already owned.
 */
package com.velvivo.booming.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.velvivo.Host;
import com.velvivo.booming.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class TestBillingAcitivtyTest {

    @Before
    public void setUp() throws Exception {
        Billing.reset();
    }

    @Test
    public void listsTheProductsAndBuysOneThatRNBillPayThenFindsOwned() throws Exception {
        ActivityController<TestBillingAcitivty> screen = Robolectric.buildActivity(TestBillingAcitivty.class).setup();
        TestBillingAcitivty activity = screen.get();
        // The work behind each click is asynchronous, so the looper is idled before the next step.
        activity.findViewById(R.id.connectBt).performClick();
        Host.idle();
        activity.findViewById(R.id.checkProductList).performClick();
        Host.idle();

        ListView list = activity.findViewById(R.id.listview);
        String[] ids = {"idr.5000", "idr.3000", "idr.16000"};
        assertEquals(ids.length, list.getChildCount());
        for (int i = 0; i < ids.length; i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.item_productId);
            // Rows follow the order of ids, and each row's text shows its id three times in the
            // asserted format.
            assertEquals(ids[i] + "  " + ids[i] + "  " + ids[i] + " (Booming)", text.getText().toString());
        }
        BillingClient.payNextFlow();
        // Row 1 is idr.3000, the product that RNBillPay later meets as owned.
        View buy = list.getChildAt(1).findViewById(R.id.item_buyButton);
        buy.performClick();
        Host.idle();
        // The screen is torn down before a new BillingClientUtil and module are built.
        screen.pause().stop().destroy();

        // idr.3000 is owned now: RNBillPay's buy of it goes the ITEM_ALREADY_OWNED way, and the query
        // that follows each connect consumes it.
        Billing.clearBillingClientUtil();
        Host host = new Host();
        RNBillPay pay = host.module("RNBillPay");
        pay.initBillClient();
        pay.startConnect(new Host.Result());
        Host.Result launched = new Host.Result();
        pay.launchBillingFlow("order-5", "idr.3000", launched);
        Host.idle();
        // The owned-item buy resolves success without an event or record, unlike a new buy, which
        // stores one.
        assertTrue(launched.map().getBoolean("success"));
        assertTrue(host.events("iapEventReminder").isEmpty());
        assertTrue(Billing.records(host.context).isEmpty());

        // A second buy of the same product ends USER_CANCELED, showing that the owned purchase has
        // been consumed.
        pay.launchBillingFlow("order-6", "idr.3000", new Host.Result());
        Host.idle();
        assertEquals(BillingClient.BillingResponseCode.USER_CANCELED, host.events("iapEventReminder").get(0).getInt("responseCode"));
    }
}
