// Stand-in for the TikTok OpenApi sign-in SDK (a sign-in service, not rebuilt); see api/TikTokOpenApi.
package com.bytedance.sdk.open.tiktok.authorize.model;

import android.os.Bundle;

import com.bytedance.sdk.open.tiktok.common.model.BaseReq;
import com.bytedance.sdk.open.tiktok.common.model.BaseResp;

public class Authorization {
    public static class Request extends BaseReq {
        public String scope;
        public String state;
    }

    public static class Response extends BaseResp {
        public static final String KEY_ERROR_CODE = "tiktok_error_code";

        public String authCode;
        public String grantedPermissions;
        public String state;

        /** The answer as the TikTok app puts it into the intent. */
        public Bundle toBundle() {
            Bundle bundle = new Bundle();
            bundle.putInt(KEY_ERROR_CODE, errorCode);
            bundle.putString("tiktok_error_msg", errorMsg);
            bundle.putString("tiktok_auth_code", authCode);
            bundle.putString("tiktok_granted_permissions", grantedPermissions);
            bundle.putString("tiktok_state", state);
            return bundle;
        }

        public static Response fromBundle(Bundle bundle) {
            Response response = new Response();
            response.errorCode = bundle.getInt(KEY_ERROR_CODE);
            response.errorMsg = bundle.getString("tiktok_error_msg");
            response.authCode = bundle.getString("tiktok_auth_code");
            response.grantedPermissions = bundle.getString("tiktok_granted_permissions");
            response.state = bundle.getString("tiktok_state");
            return response;
        }

        @Override
        public String toString() {
            return "Authorization.Response{errorCode=" + errorCode + ", errorMsg=" + errorMsg + ", state=" + state + "}";
        }
    }
}
