/*
 * Stand-in: a small brazil-package-cache process for running and testing this project against;
 * it hands the caching on to this project's JavaPackageCacher.
 */
package stubs.packagecache;

import com.amazon.brazil.common.Flavor;
import com.amazon.brazil.common.PackageFullVersion;
import com.amazon.brazil.common.PackageNameMajorVersion;
import com.amazon.brazil.common.Platform;
import com.amazon.brazil.pkgcacher.impl.JavaPackageCacher;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * <code>brazil-package-cache [--version 1 --logLevel FILE [--metricsFile FILE]]</code>: the
 * arguments are accepted and not used.
 * <p>
 * Reads requests from stdin, each a JSON object <code>{"method": ..., "params": [{...}]}</code>
 * ended by a blank line, and answers each on stdout with <code>{"result": ...}</code> or
 * <code>{"error": "..."}</code> and a blank line, until stdin closes. The methods are
 * PackageCache.cachePackageComponents, PackageCache.cachePackageConfig and
 * PackageCache.getPackageComponents. cachePackageComponents caches the components that the
 * package has and answers its flavor directory, leaving a missing component to the caller. Log
 * lines go to stderr as <code>LEVEL message</code>. Packages are cached under
 * $PACKAGE_CACHE_ROOT, else JavaPackageCacher's default root; a request's s3url is the repository
 * endpoint.
 */
public class BrazilPackageCache {

    private final File cacheRoot;
    private final Map<String, JavaPackageCacher> cachers = new HashMap<String, JavaPackageCacher>();

    BrazilPackageCache(File cacheRoot) {
        this.cacheRoot = cacheRoot;
    }

    private JavaPackageCacher cacher(String s3url) throws IOException {
        JavaPackageCacher cacher = cachers.get(s3url);
        if (cacher == null) {
            cacher = new JavaPackageCacher(cacheRoot, null, s3url == null ? null : new URL(s3url));
            cachers.put(s3url, cacher);
        }
        return cacher;
    }

    JSONObject answer(JSONObject request) {
        JSONObject response = new JSONObject();
        try {
            JSONObject params = request.getJSONArray("params").getJSONObject(0);
            String name = params.getString("packageName");
            String[] version = PackageFullVersion.splitMajorVersionYZ(params.getString("packageVersion"));
            PackageFullVersion pv = new PackageFullVersion(new PackageNameMajorVersion(name, version[0]),
                    Integer.parseInt(version[1]), Integer.parseInt(version[2]));
            Platform platform = Platform.valueOf(params.getString("platform"));
            JavaPackageCacher cacher = cacher(params.optString("s3url", null));
            String method = request.getString("method");
            if ("PackageCache.cachePackageConfig".equals(method)) {
                response.put("result", cacher.cachePackageConfig(pv, platform).getPath());
            } else if ("PackageCache.cachePackageComponents".equals(method)) {
                Flavor flavor = flavor(params);
                Set<String> names = cacher.getPackageComponentNames(pv, platform, flavor);
                List<String> components = new ArrayList<String>();
                for (Object component : params.getJSONArray("components")) {
                    if (Flavor.GENERIC_FLAVOR.equals(flavor) || names.contains(component)) {
                        components.add((String) component);
                    }
                }
                cacher.cachePackageComponents(pv, platform, flavor, components);
                response.put("result", new File(cacher.getCacheRoot(), "pkg/" + platform + "/" + name + "/"
                        + pv.getFullVersion() + "/" + flavor).getPath());
            } else if ("PackageCache.getPackageComponents".equals(method)) {
                response.put("result", new JSONArray(cacher.getPackageComponentNames(pv, platform, flavor(params))));
            } else {
                throw new IllegalArgumentException("Unknown method '" + method + "'");
            }
        } catch (Exception e) {
            Logger.getLogger("").log(Level.SEVERE, "Request failed: " + e, e);
            response.put("error", String.valueOf(e.getMessage()));
        }
        return response;
    }

    private static Flavor flavor(JSONObject params) {
        String flavor = params.getString("flavor");
        return Flavor.GENERIC_FLAVOR.toString().equals(flavor) ? Flavor.GENERIC_FLAVOR
                : Flavor.fromEnvironment(Collections.singletonMap("FLAVOR", flavor));
    }

    /**
     * Sends every log record to stderr as one line, <code>LEVEL message</code>.
     */
    private static void logTo(final PrintStream err) {
        final Map<Level, String> words = new HashMap<Level, String>();
        words.put(Level.SEVERE, "ERROR");
        words.put(Level.WARNING, "WARN");
        words.put(Level.INFO, "INFO");
        Logger root = Logger.getLogger("");
        for (Handler handler : root.getHandlers()) {
            root.removeHandler(handler);
        }
        root.addHandler(new Handler() {
            public void publish(LogRecord record) {
                String word = words.containsKey(record.getLevel()) ? words.get(record.getLevel()) : "DEBUG";
                String message = String.valueOf(record.getMessage()).replace('\n', ' ');
                err.println(word + " " + message);
            }

            public void flush() {
                err.flush();
            }

            public void close() {
            }
        });
    }

    public static void main(String[] args) throws IOException {
        logTo(System.err);

        String root = System.getenv("PACKAGE_CACHE_ROOT");
        if (root != null) {
            new File(root).mkdirs();
        }
        BrazilPackageCache cache = new BrazilPackageCache(root == null ? null : new File(root));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        StringBuilder request = new StringBuilder();
        String line;
        while ((line = in.readLine()) != null) {
            if (line.trim().length() > 0) {
                request.append(line).append('\n');
                continue;
            }
            if (request.length() == 0) {
                continue;
            }
            JSONObject response;
            try {
                response = cache.answer(new JSONObject(request.toString()));
            } catch (RuntimeException e) {
                response = new JSONObject().put("error", "Bad request: " + e.getMessage());
            }
            request.setLength(0);
            System.out.print(response.toString() + "\n\n");
            System.out.flush();
        }
    }
}
