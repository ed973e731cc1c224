/*
 * Tests TikTokHelper's React methods under Robolectric. installTikTok registers the package in
 * TIKTOK with a launcher activity, and sentToTikTok takes the intent the module started. The
 * answer comes back through TikTokEntryActivity for getAuthCode, or through the context's
 * onNewIntent for getNewAuthCode. Both settle their promise without a looper run, while
 * getCachePathForKey is waited for through await.
 */
package com.velvivo.booming.tiktokapi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;

import com.sun.net.httpserver.HttpServer;
import com.bytedance.sdk.open.tiktok.authorize.model.Authorization;
import com.facebook.react.bridge.WritableMap;
import com.velvivo.Host;
import com.velvivo.booming.util.SharepreUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class TikTokHelperTest {
    private static final String TIKTOK = "com.zhiliaoapp.musically";
    private Host host;
    private TikTokHelper tiktok;

    @Before
    public void setUp() {
        host = new Host();
        tiktok = host.module("TikTokHelper");
    }

    private void installTikTok() {
        ShadowPackageManager packageManager = shadowOf(host.activity.getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = TIKTOK;
        packageManager.installPackage(info);
        ComponentName main = new ComponentName(TIKTOK, TIKTOK + ".MainActivity");
        packageManager.addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // The MAIN/LAUNCHER filter gives the package a launcher activity, the same one named by
        // the intent that openTiktokApp starts.
        packageManager.addIntentFilterForActivity(main, launcher);
    }

    private Intent sentToTikTok() {
        // Takes, and removes, the oldest intent started from the host activity, which is the
        // modules' current activity; if none was started, getPackage fails on null.
        Intent sent = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(TIKTOK, sent.getPackage());
        return sent;
    }

    private Host.Result answerInEntryActivity(Intent answer) {
        Host.Result login = new Host.Result();
        tiktok.getAuthCode("state-1", "user.info.basic", login);
        // The promise stays open while the request is out to the app; the request carries the
        // state given to getAuthCode.
        assertFalse(login.settled);
        assertEquals("state-1", sentToTikTok().getStringExtra("state"));
        ActivityController<TikTokEntryActivity> entry =
                Robolectric.buildActivity(TikTokEntryActivity.class, answer.setClass(host.context, TikTokEntryActivity.class)).create();
        assertTrue(login.settled);
        assertTrue(entry.get().isFinishing());
        return login;
    }

    @Test
    public void getAuthCodeIsAnsweredInTheEntryActivity() {
        installTikTok();
        Authorization.Response response = new Authorization.Response();
        response.errorCode = 0;
        response.authCode = "code-1";
        response.grantedPermissions = "user.info.basic";
        response.state = "state-1";

        // The response bundle becomes the intent's extras, and each field comes back under the
        // same name in the resolved map.
        WritableMap result = answerInEntryActivity(new Intent().putExtras(response.toBundle())).map();
        assertEquals(0, result.getInt("errorCode"));
        assertEquals("code-1", result.getString("authCode"));
        assertEquals("user.info.basic", result.getString("grantedPermissions"));
        assertEquals("state-1", result.getString("state"));
    }

    @Test
    public void getAuthCodeRejectsWithoutTikTokOrAnAnswer() {
        // With the package not installed, the promise rejects at once.
        Host.Result login = new Host.Result();
        tiktok.getAuthCode("state-1", "user.info.basic", login);
        assertEquals("-1", login.code);
        assertEquals("TikTok return error", login.message);

        installTikTok();
        // An intent with no response extras still reaches the promise, as a rejection.
        Host.Result broken = answerInEntryActivity(new Intent());
        assertEquals("-1", broken.code);
        assertEquals("Intent Error", broken.message);
    }

    private Host.Result redirect(String uri) {
        Host.Result login = new Host.Result();
        tiktok.getNewAuthCode("state-2", "user.info.basic", login);
        assertFalse(login.settled);
        // The request names the redirect URI; a VIEW intent for that URI, delivered through
        // onNewIntent, answers it.
        assertEquals("ibooming://oauthresponse", sentToTikTok().getStringExtra("redirect_uri"));
        host.context.onNewIntent(host.activity, new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
        assertTrue(login.settled);
        return login;
    }

    @Test
    public void getNewAuthCodeIsAnsweredByTheRedirect() {
        installTikTok();
        Host.Result login = redirect("ibooming://oauthresponse?code=code-2&state=state-2&scopes=user.info.basic");

        // The code verifier made for this request is kept in the app's preferences under
        // key_code_verifier and returned with the answer; its length is checked to be at least 43.
        String verifier = host.context.getSharedPreferences(SharepreUtil.KEY_IBOOMING, 0).getString("key_code_verifier", "");
        assertTrue(verifier.length() >= 43);
        WritableMap result = login.map();
        assertEquals(0, result.getInt("errorCode"));
        // Query parameters map across: code to authCode, scopes to grantedPermissions, and state
        // to state.
        assertEquals("code-2", result.getString("authCode"));
        assertEquals("user.info.basic", result.getString("grantedPermissions"));
        assertEquals("state-2", result.getString("state"));
        assertEquals(verifier, result.getString("codeVerifier"));
        assertEquals("ibooming://oauthresponse", result.getString("redirectUri"));
    }

    @Test
    public void getNewAuthCodeRejectsWithoutTikTokOrOnAnErrorOrAnotherIntent() {
        Host.Result login = new Host.Result();
        tiktok.getNewAuthCode("state-2", "user.info.basic", login);
        assertEquals("Anda belum mempunyai aplikasi TikTok", login.message);

        installTikTok();
        // A redirect that carries error instead of code rejects with the same Intent Error as an
        // unrelated URI.
        Host.Result denied = redirect("ibooming://oauthresponse?error=access_denied&error_description=denied&state=state-2");
        assertEquals("-1", denied.code);
        assertEquals("Intent Error", denied.message);
        // Each redirect call starts its own getNewAuthCode, so this URI answers a new promise; a
        // URI that does not match still settles it.
        Host.Result other = redirect("https://example.com/other");
        assertEquals("-1", other.code);
        assertEquals("Intent Error", other.message);
    }

    @Test
    public void openTiktokAppStartsItOrRejectsWhenAbsent() {
        Host.Result absent = new Host.Result();
        tiktok.openTiktokApp(absent);
        assertEquals("-1", absent.code);
        assertEquals("Anda belum mempunyai aplikasi TikTok", absent.message);

        installTikTok();
        Host.Result opened = new Host.Result();
        tiktok.openTiktokApp(opened);
        assertEquals("true", opened.value);
        Intent started = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(TIKTOK + ".MainActivity", started.getComponent().getClassName());
    }

    private Host.Result cachePath(String key) {
        Host.Result path = new Host.Result();
        tiktok.getCachePathForKey(key, path);
        // The result arrives later, so await idles the looper until the promise settles or ten
        // seconds pass.
        return path.await();
    }

    @Test
    public void getCachePathForKeyGivesGlidesCachedFileOrAFailure() throws Exception {
        byte[] image = "served image bytes".getBytes(StandardCharsets.US_ASCII);
        // Port 0 lets the system pick a free port, and the server runs on its own threads, so
        // requests to base reach it while the test idles.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean found = exchange.getRequestURI().getPath().equals("/image.png");
            // Only /image.png gets 200 with the image; any other path gets 404 with length -1,
            // which tells the server to send no body.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? image.length : -1);
            exchange.getResponseBody().write(found ? image : new byte[0]);
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            Host.Result cached = cachePath(base + "/image.png");
            // The resolved value is a file path whose contents equal the served bytes.
            assertArrayEquals(image, Files.readAllBytes(new File((String) cached.value).toPath()));

            assertEquals("ERROR_LOAD_FAILED", cachePath(base + "/missing.png").code);
            // A null key still settles the promise, with no value.
            Host.Result none = cachePath(null);
            assertTrue(none.settled);
            assertNull(none.value);
        } finally {
            // Stopping with no delay frees the port even when an assertion fails.
            server.stop(0);
        }
    }
}
