/*
 * Serves a truncated HTTP response from a one-shot socket server on the loopback address and
 * checks that ApiService.getShortEPG reports it through onError within ten seconds. A call to
 * onSuccess fails the future with the response text.
 */
package com.syvaro.app.network;

import static org.junit.Assert.assertNotNull;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApiServiceTest {
    /** A server that promises 100 bytes and closes after 15: the guide request ends in onError, not in silence. */
    @Test
    public void aBodyCutShortEndsInOnError() throws Exception {
        // Port 0 takes any free port, and a backlog of 1 is enough for the single connection.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                try (Socket s = server.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
                    // Reads the request headers up to the blank line before replying.
                    while (!in.readLine().isEmpty()) { }
                    // Declares a Content-Length of 100 but sends far fewer body bytes, after which
                    // try-with-resources closes the socket and cuts the body short.
                    s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 100\r\n\r\n{\"epg_listings\"".getBytes(StandardCharsets.UTF_8));
                } catch (Exception ignored) { }
            }).start();
            CompletableFuture<String> error = new CompletableFuture<>();
            ApiService.getShortEPG("http://127.0.0.1:" + server.getLocalPort(), "demo", "demo", "101", new ApiService.ApiCallback() {
                @Override public void onSuccess(String response) { error.completeExceptionally(new AssertionError(response)); }
                @Override public void onError(String e) { error.complete(e); }
            });
            // get throws a TimeoutException if neither callback fires within ten seconds.
            assertNotNull(error.get(10, TimeUnit.SECONDS));
        }
    }
}
