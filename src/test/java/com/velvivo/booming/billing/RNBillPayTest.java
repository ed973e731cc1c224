/*
 * Drives RNBillPay through its @ReactMethod calls and checks what reaches JS: promise results,
 * iapEventReminder events, and the pay records kept in the app's preferences. Each test starts
 * from Billing.reset, so no BillingClientUtil or client state carries over. A second Host built
 * after clearBillingClientUtil gives a fresh module in the same app, which still reads the stored
 * records.
 */
package com.velvivo.booming.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.facebook.react.bridge.WritableMap;
import com.velvivo.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RNBillPayTest {
    private Host host;

    @Before
    public void setUp() throws Exception {
        Billing.reset();
        host = new Host();
    }

    @Test
    public void connectsReportsStatusAndDisconnects() {
        RNBillPay pay = host.module("RNBillPay");
        pay.initBillClient();
        Host.Result connect = new Host.Result();
        pay.startConnect(connect);
        assertEquals(0, connect.await().map().getInt("responseCode"));
        assertTrue(connect.map().getBoolean("connect"));

        Host.Result status = new Host.Result();
        pay.getConnectStatus(status);
        assertEquals(true, status.value);
        // endConnection drops the link, so the same status call now resolves false.
        pay.endConnection();
        status = new Host.Result();
        pay.getConnectStatus(status);
        assertEquals(false, status.value);
    }

    @Test
    public void callsBeforeInitBillClientRejectWithCode6() {
        RNBillPay pay = host.module("RNBillPay");
        Host.Result connect = new Host.Result();
        pay.startConnect(connect);
        // Before initBillClient, connecting and buying reject with code 6 instead of throwing,
        // while the status call still resolves, with false.
        assertEquals("6", connect.code);
        Host.Result buy = new Host.Result();
        pay.launchBillingFlow("order-1", "idr.5000", buy);
        assertEquals("6", buy.code);
        Host.Result status = new Host.Result();
        pay.getConnectStatus(status);
        assertEquals(false, status.value);
    }

    @Test
    public void unpaidBuyIsReportedAndItsRecordDropped() {
        RNBillPay pay = Billing.connected(host);
        Host.Result buy = new Host.Result();
        pay.launchBillingFlow("order-1", "idr.5000", buy);
        // Runs only the launch task. By then the promise has resolved and the record is stored,
        // but the flow's result, posted as a later task, has not yet arrived.
        shadowOf(Looper.getMainLooper()).runOneTask();

        assertEquals(0, buy.map().getInt("responseCode"));
        assertTrue(buy.map().getBoolean("success"));
        List<PayModel> pending = Billing.records(host.context);
        assertEquals("order-1", pending.get(0).getOrderId());
        assertEquals("idr.5000", pending.get(0).getProductId());
        assertTrue(host.events("iapEventReminder").isEmpty());

        // Lets the flow finish. Without payNextFlow it ends USER_CANCELED, which is reported with
        // its order and removes the record.
        Host.idle();
        WritableMap event = host.events("iapEventReminder").get(0);
        assertEquals(BillingClient.BillingResponseCode.USER_CANCELED, event.getInt("responseCode"));
        assertEquals("order-1", event.getString("orderId"));
        assertTrue(Billing.records(host.context).isEmpty());
    }

    @Test
    public void paidBuyIsConsumedStoredAndReported() {
        RNBillPay pay = Billing.connected(host);
        // Only the next flow ends paid; order-3 below, launched without it, is cancelled.
        BillingClient.payNextFlow();
        pay.launchBillingFlow("order-2", "idr.16000", new Host.Result());
        Host.idleUntil(() -> !host.events("iapEventReminder").isEmpty());

        WritableMap event = host.events("iapEventReminder").get(0);
        assertEquals(0, event.getInt("responseCode"));
        assertEquals("order-2", event.getString("orderId"));
        // The purchase JSON names the product, and the stored record gets the same token and JSON
        // that the event sent.
        assertTrue(event.getString("purchaseJson").contains("idr.16000"));
        PayModel record = Billing.records(host.context).get(0);
        assertEquals(event.getString("purchaseToken"), record.getPurchaseToken());
        assertEquals(event.getString("purchaseJson"), record.getPurchaseInfo());

        // Consumed: the same product can be bought again.
        pay.launchBillingFlow("order-3", "idr.16000", new Host.Result());
        Host.idle();
        assertEquals(BillingClient.BillingResponseCode.USER_CANCELED, host.events("iapEventReminder").get(1).getInt("responseCode"));
    }

    @Test
    public void unconfirmedRecordsSurviveANewModuleAndAreSentAgainUntilDeleted() throws Exception {
        RNBillPay pay = Billing.connected(host);
        BillingClient.payNextFlow();
        pay.launchBillingFlow("order-2", "idr.16000", new Host.Result());
        Host.idleUntil(() -> !host.events("iapEventReminder").isEmpty());
        String token = host.events("iapEventReminder").get(0).getString("purchaseToken");

        // A new module in the same app, whose preferences still hold the paid record that JS never
        // confirmed.
        Billing.clearBillingClientUtil();
        Host restarted = new Host();
        RNBillPay again = Billing.connected(restarted);
        // The connect resends the stored record once and queryPurchases sends it a second time, so
        // both events carry order-2 and the original token.
        Host.idle();
        again.queryPurchases();
        Host.idle();
        List<WritableMap> resent = restarted.events("iapEventReminder");
        assertEquals(2, resent.size());
        for (WritableMap event : resent) {
            assertEquals("order-2", event.getString("orderId"));
            assertEquals(token, event.getString("purchaseToken"));
        }

        // Deleting by order id is what ends the resending; it empties the stored list.
        again.deleteLocalOrder("order-2");
        assertTrue(Billing.records(restarted.context).isEmpty());
    }

    @Test
    public void purchaseLeftUnconsumedIsConsumedAndReportedOnTheNextConnect() throws Exception {
        RNBillPay pay = Billing.connected(host);
        BillingClient.payNextFlow();
        pay.launchBillingFlow("order-4", "idr.3000", new Host.Result());
        // The flow is paid, but only the launch task runs before endConnection, so the purchase is
        // never delivered: no event is sent and the record keeps a null token.
        shadowOf(Looper.getMainLooper()).runOneTask();
        pay.endConnection();
        Host.idle();
        assertTrue(host.events("iapEventReminder").isEmpty());
        assertNull(Billing.records(host.context).get(0).getPurchaseToken());

        Billing.clearBillingClientUtil();
        Host restarted = new Host();
        Billing.connected(restarted);
        // Connecting the new module is enough here: the connect finds the leftover purchase,
        // reports it for order-4 and stores its token.
        Host.idle();
        WritableMap event = restarted.events("iapEventReminder").get(0);
        assertEquals(0, event.getInt("responseCode"));
        assertEquals("order-4", event.getString("orderId"));
        assertEquals(event.getString("purchaseToken"), Billing.records(restarted.context).get(0).getPurchaseToken());
        assertFalse(event.getString("purchaseToken").isEmpty());
    }
}
