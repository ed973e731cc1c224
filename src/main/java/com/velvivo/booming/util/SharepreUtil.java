/*
 * Static helpers over two private SharedPreferences files: "BillPay" holds a single pay-data
 * string, and "Ibooming" holds general string keys such as the PKCE code verifier. isEmptyString
 * decides emptiness from an object's string form.
 */
package com.velvivo.booming.util;

import android.content.Context;
import android.content.SharedPreferences;

public class SharepreUtil {
    public static final String KEY_BILL_FILE = "BillPay";
    public static final String KEY_IBOOMING = "Ibooming";
    public static final String KEY_PAY_DATA = "PayData";
    public static final String KEY_CODE_VERIFIER = "key_code_verifier";

    /**
     * get sp object
     *
     * @param mContext context
     * @param spName   sp file name
     * @return SharedPreferences
     */
    public static SharedPreferences getSharePreByName(Context mContext, String spName) {
        return mContext.getSharedPreferences(spName, Context.MODE_PRIVATE);
    }

    public static boolean setPayData(Context context, String dataStr) {
        SharedPreferences sp = getSharePreByName(context, KEY_BILL_FILE);
        SharedPreferences.Editor edit = sp.edit();
        edit.putString(KEY_PAY_DATA, dataStr);
        // commit() writes synchronously and returns whether the write succeeded.
        return edit.commit();
    }

    public static String getPayData(Context context) {
        SharedPreferences sp = getSharePreByName(context, KEY_BILL_FILE);
        // Defaults to "[]" when nothing is stored, and isEmptyString counts that value as empty.
        return sp.getString(KEY_PAY_DATA, "[]");
    }

    public static boolean isEmptyString(Object s) {
        // Concatenation turns a null reference into "null". So isEmptyString(null) is true, as are
        // the strings "null", "undefined", "" and "[]".
        String str = s + "";
        return str.equals("null") || str.equals("undefined") || str.equals("") || str.equals("[]");
    }

    public static boolean isNotEmptyString(Object s) {
        return !isEmptyString(s);
    }

    public static boolean setValue(Context context, String key, String value) {
        SharedPreferences sp = getSharePreByName(context, KEY_IBOOMING);
        return sp.edit().putString(key, value).commit();
    }

    public static String getValue(Context context, String key) {
        SharedPreferences sp = getSharePreByName(context, KEY_IBOOMING);
        // Missing keys read as "" rather than null.
        return sp.getString(key, "");
    }

}
