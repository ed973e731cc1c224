// Stand-in for the TikTok OpenApi sign-in SDK (a sign-in service, not rebuilt). authorize sends the
// request to the TikTok app, with the entry activity that should get the answer; the TikTok app
// answers by starting that activity with the Authorization.Response's bundle, which handleIntent reads.
package com.bytedance.sdk.open.tiktok.api;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.bytedance.sdk.open.tiktok.authorize.model.Authorization;
import com.bytedance.sdk.open.tiktok.common.handler.IApiEventHandler;

public class TikTokOpenApi {
    public static final String TIKTOK_PACKAGE = "com.zhiliaoapp.musically";

    private final Activity activity;

    public TikTokOpenApi(Activity activity) {
        this.activity = activity;
    }

    /** Whether the request reached the TikTok app; false when it is not installed. */
    public boolean authorize(Authorization.Request request) {
        try {
            activity.getPackageManager().getPackageInfo(TIKTOK_PACKAGE, 0);
            Intent intent = new Intent(Intent.ACTION_VIEW).setPackage(TIKTOK_PACKAGE)
                    .putExtra("scope", request.scope)
                    .putExtra("state", request.state)
                    .putExtra("caller_package", activity.getPackageName())
                    .putExtra("caller_entry", activity.getPackageName() + ".tiktokapi.TikTokEntryActivity");
            activity.startActivity(intent);
            return true;
        } catch (PackageManager.NameNotFoundException | ActivityNotFoundException e) {
            return false;
        }
    }

    public boolean handleIntent(Intent intent, IApiEventHandler handler) {
        Bundle extras = intent == null ? null : intent.getExtras();
        if (extras == null || !extras.containsKey(Authorization.Response.KEY_ERROR_CODE)) {
            handler.onErrorIntent(intent);
            return false;
        }
        handler.onResp(Authorization.Response.fromBundle(extras));
        return true;
    }
}
