// Stand-in for the TikTok OpenApi sign-in SDK (a sign-in service, not rebuilt); see api/TikTokOpenApi.
package com.bytedance.sdk.open.tiktok.common.model;

public abstract class BaseResp {
    public int errorCode;
    public String errorMsg;
}
