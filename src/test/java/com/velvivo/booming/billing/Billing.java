package com.velvivo.booming.billing;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.android.billingclient.api.BillingClient;
import com.velvivo.Host;
import com.velvivo.booming.util.SharepreUtil;

import java.lang.reflect.Field;
import java.util.List;

/** Billing test helpers: a fresh process-wide BillingClientUtil, a connected module, the stored records. */
class Billing {
    /** BillingClientUtil is one per process; a test that needs a new one clears it here. */
    static void clearBillingClientUtil() throws Exception {
        // Reads the private static field by name. Renaming INSTANCE makes this throw
        // NoSuchFieldException.
        Field instance = BillingClientUtil.class.getDeclaredField("INSTANCE");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    static RNBillPay connected(Host host) {
        RNBillPay pay = host.module("RNBillPay");
        pay.initBillClient();
        Host.Result connect = new Host.Result();
        pay.startConnect(connect);
        // 0 is the OK response code; anything else fails the test here.
        assertEquals(0, connect.await().map().getInt("responseCode"));
        return pay;
    }

    static List<PayModel> records(Context context) {
        // Reads the records stored by BillingClientUtil back with the same fastjson mapping.
        return JSON.parseArray(SharepreUtil.getPayData(context), PayModel.class);
    }

    static void reset() throws Exception {
        clearBillingClientUtil();
        // Also clears BillingClient's state, so a purchase from one test is not owned in the next.
        BillingClient.reset();
    }
}
