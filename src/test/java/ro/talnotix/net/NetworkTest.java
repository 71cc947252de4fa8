/*
 * Checks the Network request class against a LoopbackServer. Each test builds a Network with a
 * method constant, URL, optional header and body pairs or JSON, and a callback, then waits in
 * awaitCall for the first recorded callback. The server's kept method, headers and body show what
 * was sent, and the callback's type argument shows how the reply was parsed. Covered cases include
 * form and JSON bodies, DELETE without a body, error paths, and the static DEBUG logging switch.
 */
package ro.talnotix.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Pair;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class NetworkTest {
    private LoopbackServer server;
    /**
     * Holds either the parsed result or an "error:data" string, whichever callback fired first.
     */
    private final List<Object> calls = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = new LoopbackServer();
    }

    @After
    public void tearDown() {
        server.close();
    }

    private Network.OnComplete<JSONObject> objects() {
        return new Network.OnComplete<JSONObject>() {
            @Override public void onComplete(JSONObject data) { calls.add(data); }
            // Records errors as "code:body", for example "404:not here".
            @Override public void onError(int error, String data) { calls.add(error + ":" + data); }
        };
    }

    private Object awaitCall() throws InterruptedException {
        LoopbackServer.idleUntil(() -> !calls.isEmpty());
        return calls.get(0);
    }

    /**
     * Reads arguments as key, value, key, value. An odd count throws
     * ArrayIndexOutOfBoundsException on the missing value.
     */
    private static ArrayList<Pair<String, String>> pairs(String... keysAndValues) {
        ArrayList<Pair<String, String>> list = new ArrayList<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            list.add(new Pair<>(keysAndValues[i], keysAndValues[i + 1]));
        }
        return list;
    }

    @Test
    public void getSendsHeadersAndDeliversJsonObject() throws Exception {
        server.answer = "{\"id\":7}";
        // The null is cast so the compiler picks the overload taking headers plus body pairs.
        new Network<>(Network.GET, server.url(), pairs("X-Token", "abc", "X-Lang", "ro"), (ArrayList<Pair<String, String>>) null, objects());

        assertEquals(7, ((JSONObject) awaitCall()).getInt("id"));
        assertEquals("GET", server.method);
        assertEquals("abc", server.headers.getFirst("X-Token"));
        assertEquals("ro", server.headers.getFirst("X-Lang"));
    }

    @Test
    public void postSendsFormFields() throws Exception {
        new Network<>(Network.POST, server.url(), pairs("name", "Ana Maria", "age", "30"), objects());

        assertTrue(awaitCall() instanceof JSONObject);
        assertEquals("POST", server.method);
        // Fields are joined in list order with "&", and the space is encoded as %20, not "+".
        assertEquals("name=Ana%20Maria&age=30", server.bodyText());
        assertTrue(server.headers.getFirst("Content-Type").startsWith("application/x-www-form-urlencoded"));
    }

    @Test
    public void postWithoutParametersSendsEmptyForm() throws Exception {
        new Network<>(Network.POST, server.url(), objects());

        awaitCall();
        assertEquals("POST", server.method);
        assertEquals("", server.bodyText());
        assertTrue(server.headers.getFirst("Content-Type").startsWith("application/x-www-form-urlencoded"));
    }

    @Test
    public void postSendsRawJson() throws Exception {
        new Network<>(Network.POST, server.url(), new JSONObject().put("a", 1), objects());

        awaitCall();
        assertEquals("POST", server.method);
        assertEquals("{\"a\":1}", server.bodyText());
        assertEquals("application/json; charset=utf-8", server.headers.getFirst("Content-Type"));
    }

    @Test
    public void putSendsJsonWithHeaders() throws Exception {
        new Network<>(Network.PUT, server.url(), pairs("X-Token", "abc"), new JSONObject().put("b", 2), objects());

        awaitCall();
        assertEquals("PUT", server.method);
        assertEquals("{\"b\":2}", server.bodyText());
        assertEquals("abc", server.headers.getFirst("X-Token"));
    }

    @Test
    public void putSendsFormFields() throws Exception {
        new Network<>(Network.PUT, server.url(), pairs("k", "v"), objects());

        awaitCall();
        assertEquals("PUT", server.method);
        assertEquals("k=v", server.bodyText());
    }

    @Test
    public void deleteSendsHeadersAndNoBody() throws Exception {
        // The second pair list is passed, yet the DELETE request must reach the server with an
        // empty body.
        new Network<>(Network.DELETE, server.url(), pairs("X-Token", "abc"), pairs("ignored", "1"), objects());

        awaitCall();
        assertEquals("DELETE", server.method);
        assertEquals("abc", server.headers.getFirst("X-Token"));
        assertEquals(0, server.body.length);
    }

    @Test
    public void unknownMethodIsSentAsGet() throws Exception {
        // 99 matches no method constant, so the request falls back to GET.
        new Network<>(99, server.url(), objects());

        awaitCall();
        assertEquals("GET", server.method);
    }

    @Test
    public void errorsReachOnError() throws Exception {
        server.status = 404;
        server.answer = "not here";
        new Network<>(Network.GET, server.url(), objects());
        assertEquals("404:not here", awaitCall());

        calls.clear();
        int closedPort;
        // Binds a free port and then closes it, so connecting there is refused. That error is
        // reported as -1 with empty data.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        new Network<>(Network.GET, "http://127.0.0.1:" + closedPort + "/", objects());
        assertEquals("-1:", awaitCall());

        calls.clear();
        server.status = 200;
        server.answer = "plain text";
        new Network<>(Network.GET, server.url(), objects());
        // A 200 reply that is not JSON, delivered to a JSONObject callback, is also reported as -1
        // with empty data.
        assertEquals("-1:", awaitCall());
    }

    /**
     * The callback's type argument selects the parsing: JSONArray, raw String, or JSONObject.
     */
    @Test
    public void callbackTypeArgumentChoosesResultType() throws Exception {
        server.answer = "[1,2]";
        Network.OnComplete<JSONArray> arrays = new Network.OnComplete<JSONArray>() {
            @Override public void onComplete(JSONArray data) { calls.add(data); }
            @Override public void onError(int error, String data) { calls.add(error); }
        };
        new Network<>(Network.GET, server.url(), arrays);
        assertEquals(2, ((JSONArray) awaitCall()).length());

        calls.clear();
        new Network<>(Network.GET, server.url(), new Network.OnComplete<String>() {
            @Override public void onComplete(String data) { calls.add(data); }
            @Override public void onError(int error, String data) { calls.add(error); }
        });
        assertEquals("[1,2]", awaitCall());

        calls.clear();
        server.status = 204;
        server.answer = "";
        new Network<>(Network.GET, server.url(), arrays);
        // An empty 204 reply becomes an empty JSONArray or JSONObject rather than an error.
        assertEquals(0, ((JSONArray) awaitCall()).length());
        calls.clear();
        new Network<>(Network.GET, server.url(), objects());
        assertEquals(0, ((JSONObject) awaitCall()).length());
    }

    @Test
    public void debugSwitchesRequestLogging() throws Exception {
        new Network<>(Network.GET, server.url(), pairs("Authorization", "Bearer secret"), (ArrayList<Pair<String, String>>) null, objects());
        awaitCall();
        // With DEBUG off, nothing is logged under the "Network" tag, even with an Authorization
        // header.
        assertTrue(ShadowLog.getLogsForTag("Network").isEmpty());

        calls.clear();
        // DEBUG is static, so it is reset in finally to keep later tests from logging.
        Network.DEBUG = true;
        try {
            new Network<>(Network.GET, server.url(), objects());
            awaitCall();
            assertFalse(ShadowLog.getLogsForTag("Network").isEmpty());
        } finally {
            Network.DEBUG = false;
        }
    }
}
