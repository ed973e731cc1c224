// Stand-in for the TikTok AuthApi sign-in SDK (a sign-in service, not rebuilt). authorize sends the
// PKCE request (with the verifier's S256 challenge) to the TikTok app, which answers by opening the
// redirect URI with OAuth's query parameters: code, state and scopes, or error and error_description.
package com.tiktok.open.sdk.auth;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class AuthApi {
    public enum AuthMethod { TikTokApp }

    private final Activity activity;

    public AuthApi(Activity activity) {
        this.activity = activity;
    }

    public boolean authorize(AuthRequest request, AuthMethod authMethod) {
        try {
            byte[] sha256 = MessageDigest.getInstance("SHA-256")
                    .digest(request.codeVerifier.getBytes(StandardCharsets.US_ASCII));
            Intent intent = new Intent(Intent.ACTION_VIEW).setPackage("com.zhiliaoapp.musically")
                    .putExtra("client_key", request.clientKey)
                    .putExtra("scope", request.scope)
                    .putExtra("redirect_uri", request.redirectUri)
                    .putExtra("state", request.state)
                    .putExtra("code_challenge", Base64.encodeToString(sha256, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP))
                    .putExtra("code_challenge_method", "S256");
            activity.startActivity(intent);
            return true;
        } catch (NoSuchAlgorithmException | ActivityNotFoundException e) {
            return false;
        }
    }

    /** The answer in a redirect intent, or null when the intent is no redirect to redirectUrl. */
    public AuthResponse getAuthResponseFromIntent(Intent intent, String redirectUrl) {
        Uri uri = intent == null ? null : intent.getData();
        if (uri == null || !uri.toString().startsWith(redirectUrl)) {
            return null;
        }
        String error = uri.getQueryParameter("error");
        return new AuthResponse(uri.getQueryParameter("code"), uri.getQueryParameter("state"),
                uri.getQueryParameter("scopes"), error == null ? 0 : -1,
                error == null ? null : uri.getQueryParameter("error_description"));
    }
}
