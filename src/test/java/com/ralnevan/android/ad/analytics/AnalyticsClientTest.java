/*
 * Tests AnalyticsClient.sendEvent against an AdServer. Each outcome (a good reply, a reply the
 * client rejects, an error status, or no connection) must end in exactly one of the client's three
 * callbacks.
 */
package com.ralnevan.android.ad.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ralnevan.android.ad.AdServer;
import com.ralnevan.android.ad.TestApp;
import com.ralnevan.android.ad.base.AdError;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsClientTest
{

    private AdServer server;

    @Before
    public void startServer() throws Exception
    {
        // The body handed to AdServer is not JSON; sending to /icon below expects
        // SERVER_UNEXPECTED_RESPONSE.
        server = new AdServer("not json".getBytes("UTF-8"));
    }

    @After
    public void stopServer()
    {
        server.stop();
    }

    /** Sends the event to the URL and gives back the one callback that it ended in. */
    private static String send(String url, JSONObject event) throws Exception
    {
        final List<String> calls = new ArrayList<>();
        AnalyticsClient client = new AnalyticsClient();
        client.setUrl(url);
        client.sendEvent(event, new AnalyticsClient.AnalyticsCallback() {

            @Override
            public void onSuccess()
            {
                calls.add("success");
            }

            @Override
            public void onServerError(AdError aderror)
            {
                calls.add(aderror.getErrorCode().name());
            }

            @Override
            public void onFailure(Throwable throwable)
            {
                calls.add("failure: " + throwable.getMessage());
            }
        });
        // The callback arrives on the main looper, so the test polls and idles it until one call
        // is recorded.
        TestApp.idleUntil(() -> !calls.isEmpty());
        // One more idle lets a second, wrong callback land before the count is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(calls.toString(), 1, calls.size());
        return calls.get(0);
    }

    @Test
    public void postsTheEventAndEndsInSuccess() throws Exception
    {
        assertEquals("success", send(server.url("/events"), new JSONObject().put("type", "impression").put("ad", "a1")));
        assertEquals("impression", server.events.get(0).getString("type"));
        assertEquals("a1", server.events.get(0).getString("ad"));
        // The client sends the library's own User-Agent header.
        assertEquals("native-ad-android/0.4.1", server.userAgents.get(0));
    }

    @Test
    public void repliesOfTheServerEndInServerErrors() throws Exception
    {
        // An empty event ends in onServerError with SERVER_ERROR rather than in onFailure.
        assertEquals("SERVER_ERROR", send(server.url("/events"), new JSONObject()));
        assertEquals("SERVER_UNEXPECTED_RESPONSE", send(server.url("/icon"), new JSONObject().put("type", "click")));
    }

    @Test
    public void errorStatusAndNoReplyEndInFailure() throws Exception
    {
        // A 404 reaches onFailure through BaseHttpClient, whose exception message names the
        // status.
        assertTrue(send(server.url("/missing"), new JSONObject().put("type", "click")).contains("status 404"));
        int closedPort;
        // Binding port 0 picks a free port; closing the socket leaves nothing listening there, so
        // the connection is refused and onFailure runs.
        try (ServerSocket socket = new ServerSocket(0))
        {
            closedPort = socket.getLocalPort();
        }
        assertTrue(send("http://127.0.0.1:" + closedPort + "/events", new JSONObject().put("type", "click")).startsWith("failure"));
    }

}
