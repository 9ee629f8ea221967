/*
 * Tests ApiClient against an HttpServer on a free local port. The server answers every request
 * with the status held in a field and records each request's method, Content-Length and body. Each
 * test sets the status and runs a request through request(), which waits up to 10 s for either
 * callback. It then checks the body or failure code handed over, the number of requests that
 * arrived and the Authorization header.
 */
package dk.jalbetix.cs.sw808f17.ecorabbit;

import com.facebook.AccessToken;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import dk.jalbetix.cs.sw808f17.ecorabbit.stubs.AndroidHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** ApiClient against a server on this machine that answers with a given status. */
@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {
    private HttpServer server;
    private int status;
    /**
     * Appended from the server's handler thread under a lock on the list itself.
     */
    private final List<String> requests = new ArrayList<>();
    /**
     * Authorization header of the latest request, or null when it had none.
     */
    private String authorization;
    private String succeeded;
    /**
     * Null until fail() runs, so it tells whether any test request failed.
     */
    private Integer failed;

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port, which request() reads back through
        // getAddress().
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            synchronized (requests) {
                requests.add(exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Content-Length") + " " + new String(body, StandardCharsets.UTF_8));
                authorization = exchange.getRequestHeaders().getFirst("Authorization");
            }
            byte[] answer = "{\"ok\":true}".getBytes(StandardCharsets.UTF_8);
            // A length of -1 sends no body, so only statuses below 300 carry the JSON answer to
            // the client.
            exchange.sendResponseHeaders(status, status < 300 ? answer.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(status < 300 ? answer : new byte[0]);
            }
        });
        server.start();
    }

    @After
    public void stop() {
        server.stop(0);
        // Clears the sign-in so a token set by one test does not reach the next.
        AccessToken.setCurrentAccessToken(null);
    }

    private void request(String... args) {
        // ApiClient receives the URL first, followed by the given arguments. For example,
        // request("POST", body) executes with {url, "POST", body}.
        String[] all = new String[args.length + 1];
        all[0] = "http://localhost:" + server.getAddress().getPort() + "/trips";
        System.arraycopy(args, 0, all, 1, args.length);
        new ApiClient(new ApiClient.ApiCallback() {
            @Override
            public void success(String data) {
                succeeded = data;
            }

            @Override
            public void fail(int statusCode) {
                failed = statusCode;
            }
        }).execute(all);
        // Fails the test if neither callback ran within 10 s.
        assertTrue(AndroidHost.runUntil(() -> succeeded != null || failed != null, 10000));
    }

    @Test
    public void okAndCreatedHandOnTheBody() {
        for (int code : new int[]{200, 201}) {
            status = code;
            succeeded = null;
            request("GET");
            // The server sends no newline, yet the expected body ends with one, so the client
            // returns the body with a trailing line break.
            assertEquals("{\"ok\":true}\n", succeeded);
        }
        assertNull(failed);
    }

    @Test
    public void notFoundFailsAtOnce() {
        status = 404;
        request("GET");

        assertEquals(Integer.valueOf(404), failed);
        // Only one request arrives, so a 404 is not retried.
        assertEquals(1, requests.size());
    }

    @Test
    public void otherStatusesAreTriedFourTimesThenFailWithTheLast() {
        status = 503;
        request("GET");

        assertEquals(Integer.valueOf(503), failed);
        // 503 reaches the server four times before fail() runs with that last code.
        assertEquals(4, requests.size());
    }

    @Test
    public void bodyGoesWithItsUtf8LengthAndTheTokenWhenSignedIn() {
        status = 201;
        // æ and ø take two bytes each in UTF-8, so the four-character body "æø" with its quotes is
        // sent with a Content-Length of 6.
        request("POST", "\"æø\"");
        assertEquals("POST 6 \"æø\"", requests.get(0));
        assertNull(authorization);

        // With a current access token, the client sends it as "OAuth " followed by the token.
        AccessToken.setCurrentAccessToken(new AccessToken("token-1", "1"));
        succeeded = null;
        request("GET");
        assertEquals("OAuth token-1", authorization);
    }
}
