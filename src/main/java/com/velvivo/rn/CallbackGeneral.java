/*
 * Callback contract with one string success path and one coded error path.
 */
package com.velvivo.rn;

public interface CallbackGeneral{
    void onSuccess(final String response);
    void onError(int errorCode, String errorMsg);
}
