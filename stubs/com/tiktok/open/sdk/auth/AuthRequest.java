// Stand-in for the TikTok AuthApi sign-in SDK (a sign-in service, not rebuilt); see AuthApi.
package com.tiktok.open.sdk.auth;

public class AuthRequest {
    final String clientKey;
    final String scope;
    final String redirectUri;
    final String codeVerifier;
    final String state;
    final String language;

    public AuthRequest(String clientKey, String scope, String redirectUri, String codeVerifier, String state, String language) {
        this.clientKey = clientKey;
        this.scope = scope;
        this.redirectUri = redirectUri;
        this.codeVerifier = codeVerifier;
        this.state = state;
        this.language = language;
    }
}
