// Stand-in for the TikTok OpenApi sign-in SDK (a sign-in service, not rebuilt); see api/TikTokOpenApi.
package com.bytedance.sdk.open.tiktok;

import android.app.Activity;

import com.bytedance.sdk.open.tiktok.api.TikTokOpenApi;

public class TikTokOpenApiFactory {
    public static TikTokOpenApi create(Activity activity) {
        return new TikTokOpenApi(activity);
    }
}
