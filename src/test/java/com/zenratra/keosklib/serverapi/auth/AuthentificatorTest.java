/*
 * Checks Authentificator against a ContentServer on a free port that knows three tokens: good
 * expires in a year, soon in ten days, and old expired yesterday. Each test sets a token in
 * AppConfig, starts authentificate and waits on the shared PrintingListener for the outcome. It
 * then checks the callbacks, what landed in the MyDataDocument preferences, AppConfig and Util,
 * and the server's last logged request. setUp resets the static AppConfig and Util state so that
 * every test starts from the same configuration.
 */
package com.zenratra.keosklib.serverapi.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.auth0.android.authentication.storage.SecureCredentialsManager;
import com.zenratra.keosklib.Example;
import com.zenratra.keosklib.util.AppConfig;
import com.zenratra.keosklib.util.Util;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.KeyStore;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import contentserver.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class AuthentificatorTest {

    private ContentServer server;
    private Context context;
    private SharedPreferences preferences;
    private final Authentificator authentificator = new Authentificator();
    private final Example.PrintingListener listener = new Example.PrintingListener();

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which getPort reads back. The dates are
        // relative to today so the tokens keep their meaning: soon falls inside the server's
        // 30-day warning window, and old is one day past expiry.
        server = new ContentServer(0, "good:" + LocalDate.now().plusYears(1) + ":UA-good",
                "soon:" + LocalDate.now().plusDays(10) + ":UA-soon", "old:" + LocalDate.now().minusDays(1) + ":UA-old");
        Util.setServerUrlBase("http://localhost:" + server.getPort());
        // Cleared because the Auth0 tests set group ids, and one of them asserts null afterwards.
        Util.setAuth0GroupIds(null);
        context = RuntimeEnvironment.getApplication();
        // The assertions expect Authentificator to store its key in this preferences file under
        // APP_ID_KEY.
        preferences = context.getSharedPreferences("MyDataDocument", Context.MODE_PRIVATE);
        AppConfig.getInstance(context).setAppToken("good");
        AppConfig.getInstance().setUseAuth0(false);
        AppConfig.getInstance().setAppSettings(null);
        authentificator.setListener(listener);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private List<String> authentificate(String token) throws InterruptedException {
        // The token is set first, since the call sends the one held in AppConfig.
        AppConfig.getInstance().setAppToken(token);
        authentificator.authentificate(context);
        return listener.awaitOutcome();
    }

    private String lastRequest() {
        // Returns the newest server log entry, which is the request behind the outcome just
        // awaited; this throws if the server has answered nothing.
        return server.log.get(server.log.size() - 1);
    }

    @Test
    public void firstRunMakesTheUuidLaterRunsReuseItAndTheKeyAndSettingsAreStored() throws Exception {
        // No UUID exists before the first authentificate. The call returns true on the run that
        // creates it and false on the second run, which reuses it.
        assertNull(Authentificator.getUUID(context));
        assertTrue(authentificator.authentificate(context));
        List<String> outcome = listener.awaitOutcome();
        String key = preferences.getString(Authentificator.APP_ID_KEY, null);
        assertNotNull(key);
        assertEquals(Collections.singletonList("onAuthentified " + key), outcome);
        String uuid = Authentificator.getUUID(context);
        // The server logs the decoded form, so udid=<uuid> in its log shows that the stored UUID
        // is the one that was sent.
        assertTrue(lastRequest(), lastRequest().contains("udid=" + uuid));
        assertEquals("UA-good", AppConfig.getInstance().getAppSettings().getThreedz_google_analytics_id());

        assertFalse(authentificator.authentificate(context));
        assertEquals(Collections.singletonList("onAuthentified " + key), listener.awaitOutcome());
        assertEquals(uuid, Authentificator.getUUID(context));
        assertTrue(lastRequest(), lastRequest().contains("udid=" + uuid));
    }

    @Test
    public void tokenCloseToExpiryWarnsThenAuthentifies() throws Exception {
        List<String> outcome = authentificate("soon");
        assertEquals(2, outcome.size());
        // Ten days left is within the server's 30 days, so the reply carries warning fields. The
        // warning with the renew link comes first and onAuthentified second.
        assertTrue(outcome.get(0), outcome.get(0).startsWith("onAppTokenWarning") && outcome.get(0).contains("/renew"));
        assertEquals("onAuthentified " + preferences.getString(Authentificator.APP_ID_KEY, null), outcome.get(1));
        assertEquals("UA-soon", AppConfig.getInstance().getAppSettings().getThreedz_google_analytics_id());
    }

    @Test
    public void expiredTokenIsReportedAndStoresNoKey() throws Exception {
        List<String> outcome = authentificate("old");
        // The server answers 410, which gives onAppTokenExpired with the server's message, and no
        // key is stored.
        assertTrue(outcome.toString(), outcome.get(0).startsWith("onAppTokenExpired") && outcome.get(0).contains("has expired"));
        assertNull(preferences.getString(Authentificator.APP_ID_KEY, null));
    }

    @Test
    public void errorStatusesAbortWithTheServersError() throws Exception {
        // An empty token gives 400 and an unknown one gives 403. Both abort as not retryable, with
        // the server's error text as the hint.
        assertEquals(Collections.singletonList("onAborted false app_token and udid are required"), authentificate(""));
        assertEquals(Collections.singletonList("onAborted false Unknown app token"), authentificate("unknown"));
        assertNull(preferences.getString(Authentificator.APP_ID_KEY, null));
    }

    @Test
    public void unreachableServerAndEmptyBodyAbort() throws Exception {
        // A path the server does not serve gets a 404 with an empty body, which aborts as
        // retryable with a parse failure.
        Util.setServerUrlBase("http://localhost:" + server.getPort() + "/elsewhere");
        assertEquals(Collections.singletonList("onAborted true Failed to parse response"), authentificate("good"));
        // After stop nothing listens on the port, so the IOException text, a ConnectException,
        // becomes the hint of a retryable abort.
        server.stop();
        Util.setServerUrlBase("http://localhost:" + server.getPort());
        List<String> outcome = authentificate("good");
        assertTrue(outcome.toString(), outcome.get(0).startsWith("onAborted true java.net.ConnectException"));
    }

    @Test
    public void auth0SubscriptionsAreSentWithTheCallAndSetTheGroupIds() throws Exception {
        Example.saveCredentials(context, "{\"subscriptions\":[{\"gid\":7},{\"plan\":\"none\"},{\"gid\":9}]}");
        assertTrue(authentificate("good").get(0).startsWith("onAuthentified"));
        // The server logs the gid values found in the decoded app_metadata. The JSON that was sent
        // holds 7.0 and 9.0, and the entry without a gid is skipped.
        assertTrue(lastRequest(), lastRequest().contains("gids=[7.0, 9.0]"));
        assertEquals(Arrays.asList(7.0, 9.0), Util.getAuth0GroupIds());
    }

    @Test
    public void auth0WithoutSubscriptionsSendsThePlainCallAndNoGroupIds() throws Exception {
        Example.saveCredentials(context, "{\"plan\":\"basic\"}");
        assertTrue(authentificate("good").get(0).startsWith("onAuthentified"));
        // Without subscriptions no app_metadata field is sent, and the group ids become an empty
        // list, not null.
        assertFalse(lastRequest(), lastRequest().contains("app_metadata"));
        assertEquals(Collections.emptyList(), Util.getAuth0GroupIds());
    }

    @Test
    public void unreadableAuth0CredentialsAreClearedAndThePlainCallIsSent() throws Exception {
        SecureCredentialsManager manager = Example.saveCredentials(context, "{\"subscriptions\":[{\"gid\":7}]}");
        Util.setAuth0GroupIds(Collections.singletonList(1));
        // Deleting every alias from the in-memory keystore leaves the saved credentials
        // unreadable.
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        for (String alias : Collections.list(keyStore.aliases())) {
            keyStore.deleteEntry(alias);
        }
        assertTrue(authentificate("good").get(0).startsWith("onAuthentified"));
        assertFalse(lastRequest(), lastRequest().contains("app_metadata"));
        // The preset group ids are reset to null and the credentials are cleared, yet
        // authentification still succeeds without app_metadata.
        assertNull(Util.getAuth0GroupIds());
        assertFalse(manager.hasValidCredentials());
    }
}
