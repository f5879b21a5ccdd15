/*
 * Drives an Authentificator end to end against a running server, with Robolectric supplying the
 * Android context. run points Util at the server, puts the app token into AppConfig and optionally
 * saves fake Auth0 credentials. It then authentificates twice, each time waiting for the
 * listener's outcome and printing what was stored. PrintingListener and saveCredentials are public
 * and static because AuthentificatorTest uses them too.
 */
package com.zenratra.keosklib;

import android.content.Context;
import android.util.Base64;

import com.auth0.android.Auth0;
import com.auth0.android.authentication.AuthenticationAPIClient;
import com.auth0.android.authentication.storage.SecureCredentialsManager;
import com.auth0.android.authentication.storage.SharedPreferencesStorage;
import com.auth0.android.result.Credentials;
import com.zenratra.keosklib.serverapi.auth.Authentificator;
import com.zenratra.keosklib.util.AppConfig;
import com.zenratra.keosklib.util.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import androidkeystore.AndroidKeyStoreProvider;

/**
 * Plays the calling app against a running content server:
 * mvn test -Dtest=Example -Dserver=http://localhost:PORT -Dtoken=TOKEN [-DappMetadata='{"subscriptions":[{"gid":7}]}']
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    /** Prints every callback and queues it, so the caller can wait for the outcome. */
    public static class PrintingListener implements Authentificator.AuthentificatorListener {
        /**
         * Unbounded and thread-safe, because callbacks may arrive on another thread while the test
         * thread is blocked in awaitOutcome.
         */
        private final BlockingQueue<String> events = new LinkedBlockingQueue<>();

        private void event(String line) {
            System.out.println(line);
            events.add(line);
        }

        @Override
        public void onAuthentified(String key) {
            event("onAuthentified " + key);
        }

        @Override
        public void onAborted(boolean retryable, String hint) {
            event("onAborted " + retryable + " " + hint);
        }

        @Override
        public void onAppTokenExpired(Date expireDate, String expiredLink, String message) {
            event("onAppTokenExpired " + expireDate + " " + expiredLink + " " + message);
        }

        @Override
        public void onAppTokenWarning(Date warningDate, String warningLink, String message) {
            event("onAppTokenWarning " + warningDate + " " + warningLink + " " + message);
        }

        /** The callbacks up to and including the one that ends an authentification. */
        public List<String> awaitOutcome() throws InterruptedException {
            List<String> lines = new ArrayList<>();
            // Polling continues while nothing has been collected or the last line is a warning,
            // because a warning comes before the real outcome. A warning followed by
            // onAuthentified gives two lines, and a lone onAborted gives one.
            while (lines.isEmpty() || lines.get(lines.size() - 1).startsWith("onAppTokenWarning")) {
                // Each wait is capped at ten seconds, so a missing outcome fails with the lines
                // seen so far instead of hanging.
                String line = events.poll(10, TimeUnit.SECONDS);
                if (line == null) {
                    throw new AssertionError("no outcome after " + lines);
                }
                lines.add(line);
            }
            return lines;
        }
    }

    /** Saves Auth0 credentials whose unsigned ID token, valid for an hour, carries the app_metadata claim, and turns Auth0 mode on. */
    public static SecureCredentialsManager saveCredentials(Context context, String appMetadataJson) throws Exception {
        // Must run before the SecureCredentialsManager is built, since that manager needs an
        // AndroidKeyStore provider. register adds the provider only once.
        AndroidKeyStoreProvider.register();
        // One hour from now in milliseconds; the exp claim is in seconds, hence the division by
        // 1000.
        long expiresAt = System.currentTimeMillis() + 3600_000;
        // appMetadataJson is inserted verbatim, so it must already be valid JSON, for example
        // {"subscriptions":[{"gid":7}]}.
        String claims = "{\"sub\":\"kiosk\",\"exp\":" + expiresAt / 1000 + ",\"app_metadata\":" + appMetadataJson + "}";
        // Builds the three dot-separated JWT segments. The header names no algorithm, and the
        // third segment is plain text rather than a signature, so only the claims carry meaning.
        String idToken = base64Url("{\"alg\":\"none\"}") + "." + base64Url(claims) + ".unsigned";
        SecureCredentialsManager manager = new SecureCredentialsManager(context,
                new AuthenticationAPIClient(new Auth0(context)), new SharedPreferencesStorage(context));
        // There is no refresh token, and the credentials expire at the same instant as the ID
        // token's exp.
        manager.saveCredentials(new Credentials(idToken, "access-token", "Bearer", null, new Date(expiresAt), "openid"));
        AppConfig.getInstance(context).setUseAuth0(true);
        return manager;
    }

    private static String base64Url(String text) {
        // Uses the URL-safe alphabet with no padding and no line breaks, which is the form JWT
        // segments take.
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Util.setServerUrlBase(System.getProperty("server", "http://localhost:8080"));
        AppConfig.getInstance(context).setAppToken(System.getProperty("token"));
        if (System.getProperty("appMetadata") != null) {
            saveCredentials(context, System.getProperty("appMetadata"));
        }
        Authentificator authentificator = new Authentificator();
        PrintingListener listener = new PrintingListener();
        authentificator.setListener(listener);
        // The two runs show a first authentification and a repeated one over the same stored
        // state. AuthentificatorTest expects authentificate to return true on the first run only.
        for (int run = 1; run <= 2; run++) {
            System.out.println("run " + run + ": authentificate returned " + authentificator.authentificate(context));
            listener.awaitOutcome();
            AppConfig.AppSettings settings = AppConfig.getInstance().getAppSettings();
            // Reads the app id directly from the MyDataDocument preferences under APP_ID_KEY, the
            // same file the tests check.
            System.out.println("getUUID " + Authentificator.getUUID(context)
                    + ", appId " + context.getSharedPreferences("MyDataDocument", Context.MODE_PRIVATE).getString(Authentificator.APP_ID_KEY, null)
                    + ", analytics id " + (settings == null ? null : settings.getThreedz_google_analytics_id())
                    + ", group ids " + Util.getAuth0GroupIds());
        }
    }
}
