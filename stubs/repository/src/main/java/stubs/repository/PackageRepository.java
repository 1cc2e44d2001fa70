/*
 * Stand-in: a small package repository server for running and testing this project against,
 * in place of the package repository and network-locality services it cannot reach.
 */
package stubs.repository;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves, on the loopback address:
 * <ul>
 * <li><code>GET /s3proxy/get.cgi?s3key=KEY</code>: the file KEY of the repository directory, or
 * 404 when it has none;</li>
 * <li><code>GET /FindNearestUnweighted-1.0?src=ADDR&amp;dest=A,B,...</code>: <code>Status: OK</code>
 * and the dest addresses, one a line, nearest to src first (by the count of leading bits each
 * shares with src); a request it can't answer gets another <code>Status:</code> line.</li>
 * </ul>
 * Start it with <code>java -jar repository.jar PORT DIRECTORY</code>.
 */
public class PackageRepository {

    private final HttpServer server;
    private final File directory;

    public PackageRepository(int port, File directory) throws IOException {
        this.directory = directory;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/s3proxy/get.cgi", this::get);
        server.createContext("/FindNearestUnweighted-1.0", this::findNearest);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> result = new HashMap<String, String>();
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    result.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return result;
    }

    private void get(HttpExchange exchange) throws IOException {
        String key = query(exchange).get("s3key");
        File file = key == null ? null : new File(directory, key);
        if (file == null || !file.isFile()) {
            reply(exchange, 404, ("No such key: " + key + "\n").getBytes(StandardCharsets.UTF_8));
        } else {
            reply(exchange, 200, Files.readAllBytes(file.toPath()));
        }
    }

    private void findNearest(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange);
        String body;
        try {
            if (query.get("src") == null || query.get("dest") == null) {
                throw new IllegalArgumentException("src and dest are required");
            }
            final byte[] src = InetAddress.getByName(query.get("src")).getAddress();
            List<InetAddress> dests = new ArrayList<InetAddress>();
            for (String dest : query.get("dest").split(",")) {
                dests.add(InetAddress.getByName(dest));
            }
            dests.sort(Comparator.comparingInt((InetAddress a) -> -sharedLeadingBits(src, a.getAddress())));
            StringBuilder sb = new StringBuilder("Status: OK\n");
            for (InetAddress dest : dests) {
                sb.append(dest.getHostAddress()).append('\n');
            }
            body = sb.toString();
        } catch (RuntimeException | IOException e) {
            body = "Status: BadRequest " + e.getMessage() + "\n";
        }
        reply(exchange, 200, body.getBytes(StandardCharsets.UTF_8));
    }

    private static int sharedLeadingBits(byte[] a, byte[] b) {
        if (a.length != b.length) {
            throw new IllegalArgumentException("no distance between IPv4 and IPv6 addresses");
        }
        int bits = 0;
        for (int i = 0; i < a.length; i++) {
            int diff = (a[i] ^ b[i]) & 0xff;
            if (diff != 0) {
                return bits + Integer.numberOfLeadingZeros(diff) - 24;
            }
            bits += 8;
        }
        return bits;
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: java -jar repository.jar PORT DIRECTORY");
            System.exit(1);
        }
        PackageRepository repository = new PackageRepository(Integer.parseInt(args[0]), new File(args[1]));
        System.err.println("Serving " + args[1] + " on http://127.0.0.1:" + repository.getPort() + "/");
    }
}
