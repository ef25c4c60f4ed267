/*
 * Tests EventInfo.eventInfo against a local HttpServer that answers each POST with the answer
 * field and counts icon fetches. setUp starts the server on a free port and points
 * TwHttpUtils.BASE_URL and TwBaseInfo.gAppId at it. Each test sets the answer and calls eventInfo.
 * waitFor then runs the main looper until the expected state of the eltator_sdk preferences or the
 * log appears.
 */
package com.eltator.gamesdk.net.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.eltator.gamesdk.net.http.TwHttpUtils;
import com.eltator.gamesdk.net.status.TwBaseInfo;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class EventInfoTest {
    private HttpServer server;
    private String base;
    /**
     * These are volatile because the server's thread writes posted and reads answer, while the
     * test thread does the opposite.
     */
    private volatile String answer;
    private volatile String posted;
    private final AtomicInteger iconFetches = new AtomicInteger();
    private Context context;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws IOException {
        final byte[] icon = Files.readAllBytes(Path.of("stubs", "server", "icon.png"));
        // Port 0 lets the system pick a free port, which base then reads back.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // HttpServer routes each request to the longest matching context path, so /icon.png comes
        // here and any other path goes to the / context below.
        server.createContext("/icon.png", exchange -> {
            iconFetches.incrementAndGet();
            send(exchange, icon);
        });
        server.createContext("/", exchange -> {
            posted = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            send(exchange, answer.getBytes(StandardCharsets.UTF_8));
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        TwHttpUtils.BASE_URL = base + "/";
        TwBaseInfo.gAppId = "10001";
        context = RuntimeEnvironment.getApplication();
        prefs = context.getSharedPreferences("eltator_sdk", Context.MODE_PRIVATE);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private static void send(HttpExchange exchange, byte[] body) throws IOException {
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Runs what the background threads post to the main thread until the condition holds. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 rounds of 10 ms, about 5 s; the final assertTrue fails the test if the
        // condition never came true.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * An error counts as reported once any logged message starts with -1, the value of
     * CallBackAdapter.ERROR_NO_RESPONSE.
     */
    private static boolean errorLogged() {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg.startsWith("-1")) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void retOneCachesTheAnswerAndLoadsTheIcon() throws InterruptedException {
        // Written in the order Gson writes EventInfo, so the cached JSON equals the answer.
        answer = "{\"eventInfo\":{\"status\":true,\"icon\":\"" + base + "/icon.png\","
                + "\"address\":\"https://events.example.com/10001\"},\"ret\":1,\"msg\":\"ok\"}";
        EventInfo.eventInfo(context);
        waitFor(() -> prefs.contains("event_info"));
        // The form fields arrive in the order they were added: do first, then appid.
        assertEquals("do=getEventInfo&appid=10001", posted);
        assertEquals(answer, prefs.getString("event_info", null));
        // Waiting for exactly 1 also fails the test if the icon was fetched twice before the
        // check.
        waitFor(() -> iconFetches.get() == 1);
    }

    @Test
    public void otherRetRemovesTheCachedAnswer() throws InterruptedException {
        prefs.edit().putString("event_info", "earlier").commit();
        answer = "{\"ret\":0,\"msg\":\"unknown appid\"}";
        EventInfo.eventInfo(context);
        waitFor(() -> !prefs.contains("event_info"));
        assertEquals(0, iconFetches.get());
    }

    @Test
    public void failedCallsEndInOnErrorAndKeepTheCache() throws InterruptedException {
        prefs.edit().putString("event_info", "earlier").commit();
        // Gson cannot parse this body, so the first call ends in onError with -1 and the cache
        // keeps its value.
        answer = "not json";
        EventInfo.eventInfo(context);
        waitFor(EventInfoTest::errorLogged);
        // Clearing the log makes the second wait need a new -1 entry; with the server stopped, the
        // POST fails with an IOException.
        ShadowLog.clear();
        server.stop(0);
        EventInfo.eventInfo(context);
        waitFor(EventInfoTest::errorLogged);
        assertEquals("earlier", prefs.getString("event_info", null));
    }
}
