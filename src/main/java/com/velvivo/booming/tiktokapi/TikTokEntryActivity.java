/*
 * Activity that receives TikTok SDK callbacks for the older TikTokOpenApi login started by
 * TikTokHelper.getAuthCode. The SDK reads the launching intent and calls back into onResp or
 * onErrorIntent. Those methods settle the promise that TikTokHelper keeps in its static
 * loginPromise field and then close the activity.
 */
package com.velvivo.booming.tiktokapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.bytedance.sdk.open.tiktok.TikTokOpenApiFactory;
import com.bytedance.sdk.open.tiktok.api.TikTokOpenApi;
import com.bytedance.sdk.open.tiktok.authorize.model.Authorization;
import com.bytedance.sdk.open.tiktok.common.handler.IApiEventHandler;
import com.bytedance.sdk.open.tiktok.common.model.BaseReq;
import com.bytedance.sdk.open.tiktok.common.model.BaseResp;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;

public class TikTokEntryActivity extends Activity implements IApiEventHandler {

    /**
     * Created on each onCreate and bound to this activity so the SDK can report back to it.
     */
    TikTokOpenApi ttOpenApi;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        /*
         1.初始化TikTokOpenApi实例对象，此时Activity为当前接收tiktok回调的activity
         */
        ttOpenApi = TikTokOpenApiFactory.create( this);
        /*
         2.执行handleIntent(intent,this)方法，用于传递intent Extras Bundle数据
         */
        ttOpenApi.handleIntent(getIntent(), this);
    }

    @Override
    public void onResp(BaseResp resp) {
        System.out.println("tiktok on resp:" + resp.toString());
        /*
         1.如果您是发起授权请求，就需要在onResp通过如下代码段（onResp由被调用端自动触发）
         */
        if (resp instanceof Authorization.Response) {
            Authorization.Response response = (Authorization.Response) resp;
            System.out.println("========== onResp ========= errorCode:" + response.errorCode +"  authCode:" + response.authCode);


            // The promise is null when no getAuthCode call is pending, and then the response is
            // only printed.
            if (TikTokHelper.loginPromise != null) {
                // These keys match the ones that TikTokHelper.handleAuthResponse builds, so JS
                // reads both login paths the same way. Only that method adds codeVerifier and
                // redirectUri.
                WritableMap obj = new WritableNativeMap();
                obj.putInt("errorCode", response.errorCode);
                obj.putString("errorMsg", response.errorMsg);
                obj.putString("authCode", response.authCode);
                obj.putString("grantedPermissions", response.grantedPermissions);
                obj.putString("state", response.state);
                TikTokHelper.loginPromise.resolve(obj);
            }
            // Of the responses, only authorization ones close this activity.
            finish();
        }
    }

    /**
     * An intent the SDK cannot parse rejects the pending login with code "-1" and closes the
     * activity.
     */
    @Override
    public void onErrorIntent(Intent intent) {
        if (TikTokHelper.loginPromise != null) {
            TikTokHelper.loginPromise.reject("-1", "Intent Error");
        }
        finish();
    }

    @Override
    public void onReq(BaseReq req) {
        // 接收的请求，通常不用处理
    }
}
