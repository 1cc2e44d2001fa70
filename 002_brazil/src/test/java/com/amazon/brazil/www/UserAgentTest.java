/*
 * Checks the HTTP client against throwaway servers: the JDK's built-in HTTP server, which fails
 * the first requests while recording request times and identifying headers, and the stub
 * repository standing in for the network locality service. The first test covers retry timing,
 * header sending and the 404 error; the second covers sorting addresses by nearness and a
 * server-side rejection.
 */
package com.amazon.brazil.www;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.repository.PackageRepository;

public class UserAgentTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void retriesServerErrorsWithDoublingWaitsAndSendsItsHeaders() throws IOException {
        // Filled on the server's thread and read by the test once the request has returned.
        final List<Long> times = new ArrayList<Long>();
        final List<String> headers = new ArrayList<String>();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                times.add(System.currentTimeMillis());
                headers.add(exchange.getRequestHeaders().getFirst("User-Agent") + " "
                        + exchange.getRequestHeaders().getFirst("x-amzn-user") + " "
                        + exchange.getRequestHeaders().getFirst("x-amzn-hostname") + " "
                        + exchange.getRequestHeaders().getFirst("x-amzn-program"));
                byte[] body = "done\n".getBytes("UTF-8");
                // times already holds this request, so the first two requests see 503 and the
                // third 200; /missing always answers 404.
                int status = exchange.getRequestURI().getPath().equals("/missing") ? 404 : times.size() < 3 ? 503 : 200;
                exchange.sendResponseHeaders(status, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        server.start();
        try {
            UserAgent ua = new UserAgent();
            // Two retries allow three attempts, exactly enough to reach the first 200.
            ua.setRetries(2);
            ua.setUsername("alice");
            ua.setHostname("box");
            ua.setProgram("tester");
            ua.setUserAgent("agent/1");
            String base = "http://127.0.0.1:" + server.getAddress().getPort();

            Response response = ua.request(new URL(base + "/thing"));
            assertEquals("done", new BufferedReader(response.createReader()).readLine());
            response.close();

            assertEquals(3, times.size());
            // Expected gaps: at least 2 s before the first retry, then 4 s up to under 6 s before
            // the second, so the wait doubles.
            long first = times.get(1) - times.get(0);
            long second = times.get(2) - times.get(1);
            assertTrue(first + " then " + second, first >= 2000 && second >= 4000 && second < 6000);
            // Logged in the order User-Agent, user, hostname and program, matching the four
            // setters above.
            assertEquals("agent/1 alice box tester", headers.get(0));

            try {
                ua.request(new URL(base + "/missing"));
                fail();
            } catch (NotFoundException expected) {
                // The 404 becomes NotFoundException whose message ends by quoting the requested
                // URL.
                assertTrue(expected.getMessage(), expected.getMessage().endsWith("when requesting '" + base + "/missing'"));
            }
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void sortsByNearestThroughTheLocalityService() throws IOException {
        PackageRepository service = new PackageRepository(0, tmp.getRoot());
        try {
            NetworkLocalityService nls = new NetworkLocalityService(new UserAgent());
            nls.setEndpoint(new URL("http://127.0.0.1:" + service.getPort() + "/"));
            byte[] local = nls.getLocalhost().getAddress();
            byte[] far = local.clone();
            far[0] ^= (byte) 0x80;
            byte[] near = local.clone();
            near[near.length - 1] ^= 1;
            InetAddress[] sorted = nls.sortByNearest(new InetAddress[] {
                InetAddress.getByAddress(far), InetAddress.getByAddress(near) });
            // Given far then near, the service is expected to return near first.
            assertArrayEquals(new InetAddress[] { InetAddress.getByAddress(near), InetAddress.getByAddress(far) }, sorted);

            try {
                // Mixes address families, an IPv6 literal beside IPv4 or the reverse, which the
                // service is expected to refuse with a BadRequest error.
                nls.sortByNearest(new InetAddress[] { InetAddress.getByAddress(near), InetAddress.getByName(local.length == 4 ? "::2" : "10.0.0.2") });
                fail();
            } catch (NetworkLocalityService.RemoteException expected) {
                assertTrue(expected.getMessage(), expected.getMessage().startsWith("BadRequest"));
            }
        } finally {
            service.stop();
        }
    }
}
