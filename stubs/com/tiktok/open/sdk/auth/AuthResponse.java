// Stand-in for the TikTok AuthApi sign-in SDK (a sign-in service, not rebuilt); see AuthApi.
package com.tiktok.open.sdk.auth;

public class AuthResponse {
    private final String authCode;
    private final String state;
    private final String grantedPermissions;
    private final int errorCode;
    private final String errorMsg;

    AuthResponse(String authCode, String state, String grantedPermissions, int errorCode, String errorMsg) {
        this.authCode = authCode;
        this.state = state;
        this.grantedPermissions = grantedPermissions;
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
    }

    public String getAuthCode() {
        return authCode;
    }

    public String getState() {
        return state;
    }

    public String getGrantedPermissions() {
        return grantedPermissions;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    @Override
    public String toString() {
        return "AuthResponse{errorCode=" + errorCode + ", errorMsg=" + errorMsg + ", state=" + state + "}";
    }
}
