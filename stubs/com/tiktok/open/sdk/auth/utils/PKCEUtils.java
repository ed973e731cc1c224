// Stand-in for the TikTok AuthApi sign-in SDK (a sign-in service, not rebuilt); see AuthApi.
package com.tiktok.open.sdk.auth.utils;

import android.util.Base64;

import java.security.SecureRandom;

public final class PKCEUtils {
    public static final PKCEUtils INSTANCE = new PKCEUtils();

    private final SecureRandom random = new SecureRandom();

    private PKCEUtils() {
    }

    /** A new verifier of 43 characters from RFC 7636's unreserved set. */
    public String generateCodeVerifier() {
        byte[] bytes = new byte[32];
        random.nextBytes(bytes);
        return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }
}
