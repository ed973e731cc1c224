/*
 * React Native module named "TikTokHelper" that offers TikTok login, opening the TikTok app, and
 * resolving a URL to a Glide cache file. getAuthCode uses the older TikTokOpenApi, and its result
 * arrives in TikTokEntryActivity. getNewAuthCode uses AuthApi with PKCE, and its result comes back
 * through onNewIntent into handleAuthResponse. Both login paths share the static loginPromise.
 * handleAuthResponse does nothing until getNewAuthCode has set authApi. The PKCE code verifier is
 * stored in SharedPreferences between authorize and handleAuthResponse.
 */
package com.velvivo.booming.tiktokapi;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.velvivo.booming.BuildConfig;
import com.velvivo.booming.util.SharepreUtil;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.bytedance.sdk.open.tiktok.TikTokOpenApiFactory;
import com.bytedance.sdk.open.tiktok.api.TikTokOpenApi;
import com.bytedance.sdk.open.tiktok.authorize.model.Authorization;
import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.tiktok.open.sdk.auth.AuthApi;
import com.tiktok.open.sdk.auth.AuthRequest;
import com.tiktok.open.sdk.auth.AuthResponse;
import com.tiktok.open.sdk.auth.utils.PKCEUtils;

import java.io.File;

public class TikTokHelper extends ReactContextBaseJavaModule implements ActivityEventListener {

    String TAG = "TikTokHelper";

    //开启另一个Activity相比，RN中使用promisefanxing回传结果更加简单，但要注意因为可能要做为对象传递，所以不能是私有属性
    static public Promise loginPromise = null;
    /**
     * Replaced on every getAuthCode call with an api bound to the current activity.
     */
    private TikTokOpenApi tiktokOpenApi;
    /**
     * Stays null until getNewAuthCode runs; handleAuthResponse returns early while it is null.
     */
    private AuthApi authApi;

    public TikTokHelper(ReactApplicationContext reactContext) {
        super(reactContext);
        // Registering here is what routes the host activity's new intents into onNewIntent.
        reactContext.addActivityEventListener(this);
    }

    @Override
    public String getName() {
        // JS reaches these methods through NativeModules under this name.
        return "TikTokHelper";
    }

    @ReactMethod
    public void getAuthCode(String state, String scope, Promise loginPromise) {
        Log.e(TAG, "===== getAuthCode =====" + " state: " + state + "  scope:" + scope);
        tiktokOpenApi = TikTokOpenApiFactory.create(getCurrentActivity());
        Authorization.Request request = new Authorization.Request();
        request.scope = scope; // 指定应用需要授权的权限
        request.state = state; // 用于保持请求和回调的状态，授权请求成功后会原样带回给第三方。
        // The promise is stored only when the SDK accepts the request. Otherwise it is rejected at
        // once, and the static field keeps any earlier promise.
        if (tiktokOpenApi.authorize(request)) {
            TikTokHelper.loginPromise = loginPromise;
        }  else {
            loginPromise.reject("-1", "TikTok return error");
        }
    }

    @ReactMethod
    public void openTiktokApp(Promise promise) {
        PackageManager pm = getCurrentActivity().getPackageManager();
        // Looks up the TikTok app's launcher intent; the result is null when the app is not
        // installed or has no launcher activity.
        Intent launchIntent = pm.getLaunchIntentForPackage("com.zhiliaoapp.musically");
        if (launchIntent == null) {
            promise.reject("-1", "Anda belum mempunyai aplikasi TikTok");
            return;
        }
        getCurrentActivity().startActivity(launchIntent);
        // Resolves with the string "true", not a boolean.
        promise.resolve("true");
    }

    @ReactMethod
    public void getCachePathForKey(String key, final Promise promise) {

        Activity currentActivity = getCurrentActivity();
        if (currentActivity == null) {
            promise.reject("-1", "No current activity");
            return;
        }

        // The Glide request is built on the UI thread. The result reaches JS only through the
        // listener below, because submit() uses no view target.
        currentActivity.runOnUiThread(
          new Runnable() {
              @Override
              public void run() {
                  // A null key resolves to null and never starts a Glide request.
                  if (key == null) {
                      promise.resolve(null);
                      return;
                  }
                  // asFile() makes Glide fetch the model, for example a URL, into its disk cache
                  // and hand back that cache file.
                  Glide
                    .with(currentActivity.getApplicationContext())
                    .asFile()
                    .load(key)
                    .listener(new RequestListener<File>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<File> target, boolean isFirstResource) {
                            promise.reject("ERROR_LOAD_FAILED", e);
                            // Returning false lets Glide go on with its normal handling after the
                            // promise is settled.
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(File resource, Object model, Target<File> target, DataSource dataSource, boolean isFirstResource) {
                            promise.resolve(resource.getPath());
                            return false;
                        }
                    })
                    .submit();
              }
          }
        );
    }

    @ReactMethod
    public void getNewAuthCode(String state, String scope, Promise loginPromise) {
        Log.e(TAG, "===== getNewAuthCode =====" + " state: " + state + "  scope:" + scope);

        // A new AuthApi is made on every call, bound to the activity that is current now.
        authApi = new AuthApi(getCurrentActivity());

        // The promise is stored before the install check, so the failure paths below reject this
        // same promise through the static field.
        TikTokHelper.loginPromise = loginPromise;

        PackageManager pm = getCurrentActivity().getPackageManager();
        try {
            // getPackageInfo throws NameNotFoundException when the app is missing, so the catch
            // block is the usual "not installed" path.
            PackageInfo info = pm.getPackageInfo("com.zhiliaoapp.musically", 0);
            if(info!=null){
                /*
                创建请求授权实例对象并发起授权，参数说明如下
                clientKey: 注册应用时平台分配的clientKey
                scope：权限类型，可以授权多个，使用逗号分隔，如：user.info.basic,video.upload
                 */
                String clientKey  = "YOUR_TIKTOK_CLIENT_KEY";
                authorize(clientKey, state, scope);
            }else{
                TikTokHelper.loginPromise.reject("-1", "Anda belum mempunyai aplikasi TikTok");
            }
        }catch (Exception e){
            e.printStackTrace();
            TikTokHelper.loginPromise.reject("-1", "Anda belum mempunyai aplikasi TikTok");
        }
    }

    public void authorize(String clientKey, String state, String scope) {
        // Each call generates a fresh verifier, which overwrites the one stored by any earlier
        // login attempt.
        String codeVerifier = PKCEUtils.INSTANCE.generateCodeVerifier();

        // handleAuthResponse reads the verifier back under the same key after TikTok returns;
        // commit writes it synchronously before the request leaves.
        SharepreUtil.setValue(getReactApplicationContext(), SharepreUtil.KEY_CODE_VERIFIER, codeVerifier);

        // The redirect URL here must be the same one that handleAuthResponse passes to
        // getAuthResponseFromIntent.
        AuthRequest authRequest = new AuthRequest(
          clientKey,
          scope,
          BuildConfig.REDIRECT_URL,
          codeVerifier,
          state,
          null
        );

        /*
         Call `AuthApi.authorize` to send the authorization request through the TikTok app.
         */
        authApi.authorize(authRequest, AuthApi.AuthMethod.TikTokApp);
    }

    private void handleAuthResponse(Intent data){

        // Intents that arrive before any getNewAuthCode call are ignored, and a promise from
        // getAuthCode is left alone.
        if(authApi==null)return;

        // Reads "" when no verifier was ever stored.
        String codeVerifier = SharepreUtil.getValue(getReactApplicationContext(), SharepreUtil.KEY_CODE_VERIFIER);

        // onNewIntent sends every new intent here, so an intent that yields no auth response also
        // rejects the pending login below.
        AuthResponse authResponse = authApi.getAuthResponseFromIntent(data, BuildConfig.REDIRECT_URL);

        if(authResponse==null){
            Log.v(TAG, "==== handleAuthResponse authResponse is null!!!====");

            if (TikTokHelper.loginPromise != null) {
                TikTokHelper.loginPromise.reject("-1", "Intent Error");
            }
            return;
        }
        Log.v(TAG, "==== handleAuthResponse ====" + authResponse.toString());
        WritableMap obj = new WritableNativeMap();
        obj.putInt("errorCode", authResponse.getErrorCode());
        obj.putString("errorMsg", authResponse.getErrorMsg());
        obj.putString("authCode", authResponse.getAuthCode());
        obj.putString("grantedPermissions", authResponse.getGrantedPermissions());
        obj.putString("state", authResponse.getState());
        // The verifier and redirect URI travel with the auth code so that JS holds all three
        // values of the PKCE exchange.
        obj.putString("codeVerifier", codeVerifier);
        obj.putString("redirectUri", BuildConfig.REDIRECT_URL);

        if (TikTokHelper.loginPromise != null) {
            // Error code 0 resolves with the map; any other code drops the map and rejects with a
            // generic "-1".
            if(authResponse.getErrorCode()==0){
                TikTokHelper.loginPromise.resolve(obj);
            }else {
                TikTokHelper.loginPromise.reject("-1", "Intent Error");
            }

        }
    }

    /*
       AuthApi do not process the intent itself.
       You need to get redirect params and pass it to AuthApi.
    */
    @Override
    public void onNewIntent(Intent intent) {
        // AuthApi does not watch intents itself, so the redirect must be forwarded here.
        handleAuthResponse(intent);
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }

}
