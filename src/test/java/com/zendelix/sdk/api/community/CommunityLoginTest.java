/*
 * Drives community login, session and logout of OAX against a MockWebServer that speaks HTTPS, and
 * checks both what each call sends and what the SDK keeps afterwards. setUp builds a TLS context
 * from a PKCS12 keystore named by the standin.keystore system property, starts the server and
 * points a fresh OAX at its port with project p1, so every asserted path begins with
 * /api/v2/project/p1. Each test queues canned JSON with answer() in the order its calls consume
 * them, then reads the recorded requests back with next() in that same order. Request counts at
 * the end show that calls refused locally (no session, no share hash, a local challenge id) never
 * reach the server.
 */
package com.zendelix.sdk.api.community;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zendelix.sdk.Configuration;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.IdListAnswer;
import com.zendelix.sdk.api.IdListResponse;
import com.zendelix.sdk.objects.community.CommunityResult;
import com.zendelix.sdk.objects.ooi.ChallengeParticipant;
import com.zendelix.sdk.objects.community.authentication.LoginResult;
import com.zendelix.sdk.objects.community.authentication.LogoutResult;
import com.zendelix.sdk.objects.community.authentication.Session;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileInputStream;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Community login, session and logout against a local HTTPS server with the stand-in's build-time
 * certificate; session-based calls (the user's own content, the buddy beacon) carry the token, or
 * answer NOT_LOGGED_IN without a session.
 */
@RunWith(RobolectricTestRunner.class)
public class CommunityLoginTest {

    /**
     * JUnit creates a new instance for each test, so every test gets its own server, queue of
     * answers and request log.
     */
    private final MockWebServer mServer = new MockWebServer();
    private Context mContext;
    private OAX mOax;

    @Before
    public void setUp() throws Exception {
        // The same password opens the keystore file and its private keys in KeyManagerFactory.init
        // below.
        char[] password = "standin".toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        // If the system property is unset, getProperty yields null and opening the stream throws,
        // so setUp fails before any test runs.
        try (FileInputStream in = new FileInputStream(System.getProperty("standin.keystore"))) {
            store.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        // Only key managers are supplied, so the server presents the keystore's certificate; null
        // trust managers and a null random source make SSLContext fall back to its defaults.
        tls.init(keys.getKeyManagers(), null, null);
        // The false flag serves HTTPS directly rather than as a CONNECT proxy tunnel.
        mServer.useHttps(tls.getSocketFactory(), false);
        mServer.start();

        mContext = RuntimeEnvironment.getApplication();
        // ApiServer.other takes host and port, which sends every SDK request to this server; the
        // project id p1 reappears in the paths asserted below.
        mOax = new OAX(mContext, Configuration.builder()
                .apiServer(Configuration.ApiServer.other("localhost:" + mServer.getPort()))
                .projectId("p1")
                .apiKey("k1")
                .build());
    }

    @After
    public void tearDown() throws Exception {
        // Shutting down releases the port, so the next test's server can bind a new one.
        mServer.shutdown();
    }

    /**
     * Queued responses are served first in, first out, one per incoming request, each marked as
     * JSON.
     */
    private void answer(String json) {
        mServer.enqueue(new MockResponse().setBody(json).setHeader("Content-Type", "application/json"));
    }

    /**
     * takeRequest returns null after five seconds if no request arrived, so a call that was never
     * sent shows up as a NullPointerException on the following getter instead of a hang.
     */
    private RecordedRequest next() throws InterruptedException {
        return mServer.takeRequest(5, TimeUnit.SECONDS);
    }

    /**
     * The cast reaches getActiveSession on the concrete user API; a null result means no one is
     * logged in.
     */
    private Session activeSession() {
        return ((CommunityUserApi) mOax.communityX().user()).getActiveSession();
    }

    @Test
    public void loginStoresTheSessionThatCallsUseAndLogoutEndsIt() throws Exception {
        // Collects the action of every login and logout broadcast in arrival order, so the final
        // assertion checks both their presence and their order.
        final List<String> broadcasts = new ArrayList<>();
        IntentFilter filter = new IntentFilter("com.zendelix.sdk.UserDidLogin");
        filter.addAction("com.zendelix.sdk.UserDidLogout");
        LocalBroadcastManager.getInstance(mContext).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);

        answer("{\"data\":{\"user\":\"anna@example.org\",\"userId\":\"u1\",\"accountId\":\"a1\",\"logonOrgId\":\"o1\","
                + "\"token\":\"t1\",\"tokenExpiresAt\":\"2099-01-01T00:00:00Z\"}}");
        // sync() blocks until the queued login answer has been parsed into a LoginResult.
        LoginResult login = mOax.communityX().user().login("anna@example.org", "glockner").sync();

        assertTrue(login.isSuccess());
        RecordedRequest loginRequest = next();
        assertEquals("/api/v2/project/p1/community/login", loginRequest.getRequestUrl().encodedPath());
        // The password travels as a JSON field of the request body.
        assertTrue(loginRequest.getBody().readUtf8().contains("\"password\":\"glockner\""));
        // The token from data.token of the login answer is kept as the active session.
        assertEquals("t1", activeSession().getToken());

        answer("{\"contents\":[{\"id\":\"42\"}],\"totalCount\":1}");
        CommunityResult<IdListAnswer> ids = mOax.communityX().synchronization().loadTourIds().sync();
        assertEquals(Arrays.asList("42"), ids.getData().getIds());
        // The synchronization call carries the stored token as a Bearer header.
        assertEquals("Bearer t1", next().getHeader("Authorization"));

        answer("{}");
        assertEquals(LogoutResult.SUCCESS, mOax.communityX().user().logout().sync());
        // Logout sends exactly the ended session's token as its body.
        assertEquals("{\"token\":\"t1\"}", next().getBody().readUtf8());
        assertNull(activeSession());
        // Local broadcasts reach the receiver through the main looper, so it must be idled before
        // the list holds both actions.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("com.zendelix.sdk.UserDidLogin", "com.zendelix.sdk.UserDidLogout"), broadcasts);

        // without a session the call is not sent
        assertEquals(CommunityResult.Error.NOT_LOGGED_IN, mOax.communityX().synchronization().loadTourIds().sync().getError());
        // Login, tour ids and logout make three requests; the fourth call is answered with
        // NOT_LOGGED_IN without a request.
        assertEquals(3, mServer.getRequestCount());
    }

    @Test
    public void contentOfAUserIsListedByOwnerAndType() throws Exception {
        answer("{\"contents\":[{\"id\":\"11\"},{\"id\":\"12\"}],\"totalCount\":2}");

        // community() lists a user's content without a session; the query turns userId into the
        // path segment and count into a query parameter, with type fixed to tour.
        IdListResponse ids = mOax.community().loadTourIds(ToursContentQuery.builder().userId("7").count(10).build()).sync();

        assertEquals(Arrays.asList("11", "12"), ids.getIds());
        RecordedRequest request = next();
        assertEquals("/api/v2/project/p1/user/7/content", request.getRequestUrl().encodedPath());
        assertEquals("tour", request.getRequestUrl().queryParameter("type"));
        assertEquals("10", request.getRequestUrl().queryParameter("count"));
    }

    @Test
    public void aBuddyIsFollowedThroughTheHashOfHisShareLink() throws Exception {
        answer("{\"data\":{\"user\":\"max@example.org\",\"userId\":\"u2\",\"accountId\":\"a2\",\"logonOrgId\":\"o1\","
                + "\"token\":\"t2\",\"tokenExpiresAt\":\"2099-01-01T00:00:00Z\"}}");
        assertTrue(mOax.communityX().user().login("max@example.org", "venediger").sync().isSuccess());
        // Discards the login request so that the next next() returns the follow request.
        next();

        answer("{}");
        CommunityResult<Boolean> followed = mOax.buddyBeacon().followUsingShareLink("https://example.org/bb/Ab12x").sync();

        assertEquals(Boolean.TRUE, followed.getData());
        RecordedRequest request = next();
        assertEquals("POST", request.getMethod());
        assertEquals("/api/v2/project/p1/buddybeacon/users/iFollow", request.getRequestUrl().encodedPath());
        // The hash is the last path segment of the share link, sent as the share query parameter.
        assertEquals("Ab12x", request.getRequestUrl().queryParameter("share"));
        // a link without a share hash is not sent
        assertNull(mOax.buddyBeacon().followUsingShareLink("https://example.org/tour/1").sync());
        // Only the login and the single follow were sent; the link lacking a hash produced a null
        // result instead of a request.
        assertEquals(2, mServer.getRequestCount());
    }

    @Test
    public void aLeaderboardPreviewAsksForTheUsersPositionAndReadsTheParticipants() throws Exception {
        // The answer carries both a contents id list and a data array; the positions asserted
        // below come from the data array, read in its order.
        answer("{\"contents\":[{\"id\":\"u2\"},{\"id\":\"u1\"}],\"totalCount\":2,"
                + "\"data\":[{\"id\":\"u2\",\"leaderboardPosition\":1},{\"id\":\"u1\",\"leaderboardPosition\":2}]}");

        List<ChallengeParticipant> participants = mOax.communityX().challenges().leaderboardPreview("5").sync();

        assertEquals(Integer.valueOf(2), participants.get(1).getLeaderboardPosition());
        RecordedRequest request = next();
        assertEquals("/api/v2/project/p1/challenge/5/leaderboard", request.getRequestUrl().encodedPath());
        assertEquals("true", request.getRequestUrl().queryParameter("showUsersPosition"));
        // without a session the leaderboard is still read, with no token
        assertNull(request.getHeader("Authorization"));
        // a local (not yet synced) challenge id is not sent
        assertNull(mOax.communityX().challenges().leaderboardPreview("challenges:local-1").sync());
        // Only the first preview was sent; the local id was refused before any request.
        assertEquals(1, mServer.getRequestCount());
    }
}
