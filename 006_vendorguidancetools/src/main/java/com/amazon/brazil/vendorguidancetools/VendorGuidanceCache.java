/*
 * Keeps one process-wide, lazily built map from package name to its guidance JSON records, read
 * from a cache file that an external refresh command writes. The first getGuidance call after
 * startup, or after clearCache, finds the tools root and runs the refresh command if the file is
 * missing or older than the expiration. It then parses the file as a JSON array and groups the
 * records by package. Every public method synchronizes on the class, so loading and lookups do not
 * interleave, and failures of any step surface as VendorGuidanceLoadException.
 */
package com.amazon.brazil.vendorguidancetools;

import com.amazon.brazil.util.IOUtils;
import com.amazon.brazil.util.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
* This class takes care of the cache file for major version vendor guidance.
* It has methods to load the current cache file and refresh it by running the
* refresh command if out of date, and also access functions for getting at the
* information in it.
*/
public class VendorGuidanceCache
{
    private static final Logger log = Logger.getLogger(VendorGuidanceCache.class.getName());

    /**
     * Checked in this order; the first root that holds the refresh command wins.
     */
    private static final String[] SDE_TOOLS_ROOTS = {
        "/apollo/env/SDETools",
        "/apollo/env/SDETools-public"
    };
    private static final String REFRESH_CACHE_COMMAND_SUFFIX = IOUtils.catdir("bin", "refreshVendorGuidanceFile");
    private static final String CACHE_PATH_SUFFIX = IOUtils.catdir("var", "cache", "majorVersionVendorGuidance");
    /**
     * One hour.
     */
    private static final int CACHE_EXPIRATION_MILLISECONDS = 3600000;

    // package -> major version guidance JSON
    private static Map<String, List<JSONObject>> allGuidance;
    /**
     * Memoized by getSDEToolsRoot once a root is found; it stays null while none is found.
     */
    private static String sdeToolsRoot;

    public static synchronized List<JSONObject> getGuidance(String packageName) {
        if (allGuidance == null) {
            loadGuidanceFromCache();
        }
        // Returns null for a package with no records, and otherwise the list held in the map
        // itself. If the load throws, the map stays null and the next call tries again.
        return allGuidance.get(packageName);
    }

    /**
     * Only drops the map and leaves the file alone, so the next lookup rereads the file and runs
     * the refresh only if it has expired.
     */
    public static synchronized void clearCache() {
        allGuidance = null;
    }

    private static void loadGuidanceFromCache() {
        loadGuidanceFromCache(null, null, CACHE_EXPIRATION_MILLISECONDS);
    }

    public static synchronized void loadGuidanceFromCache(String refreshCommand, String cacheFilePath, int expiration) {
        try {
            // A tools root is required even when both paths are passed in.
            if (getSDEToolsRoot() == null) {
                throw new VendorGuidanceLoadException("Unable to refresh vendor guidance: can't find refresh command in " + StringUtils.join(", ", Arrays.asList(SDE_TOOLS_ROOTS)));
            }

            // Null arguments select the default paths under the found root.
            if (refreshCommand == null) {
                refreshCommand = IOUtils.catdir(getSDEToolsRoot(), REFRESH_CACHE_COMMAND_SUFFIX);
            }
            if (cacheFilePath == null) {
                cacheFilePath = IOUtils.catdir(getSDEToolsRoot(), CACHE_PATH_SUFFIX);
            }
            File cacheFile = new File(cacheFilePath);

            boolean fetch = false;
            if (!cacheFile.exists()) {
                fetch = true;
                log.info("Fetching major version vendor guidance");
            } else if (expiration >= 0 && System.currentTimeMillis() - cacheFile.lastModified() >= expiration) {
                fetch = true;
                log.info("Refreshing major version vendor guidance since it has expired");
            }

            if (fetch) {
                // Runs the command and waits; a nonzero exit aborts the load instead of reading a
                // stale or absent file. Its output is discarded, so a full pipe cannot stall it.
                Process process = new ProcessBuilder(refreshCommand).redirectOutput(ProcessBuilder.Redirect.DISCARD)
                        .redirectError(ProcessBuilder.Redirect.DISCARD).start();
                int systemCode = process.waitFor();
                if (systemCode != 0) {
                    throw new VendorGuidanceLoadException("Unable to refresh vendor guidance: " + refreshCommand + " exited with " + systemCode);
                }
            }

            // Reached with or without a refresh. A file still missing here fails with
            // FileNotFoundException, which is wrapped below as an IOException.
            try (InputStreamReader reader = new InputStreamReader(new FileInputStream(cacheFile), "UTF-8")) {
                JSONArray guidanceList = new JSONArray(new JSONTokener(reader));
                loadGuidance(guidanceList);
            }

        } catch (JSONException e) {
            throw new VendorGuidanceLoadException(e);
        } catch (IOException e) {
            throw new VendorGuidanceLoadException(e);
        } catch (InterruptedException e) {
            throw new VendorGuidanceLoadException(e);
        }
    }

    /**
     * Replaces the whole map once every record is read, so a failure partway leaves the map as it
     * was.
     */
    public static synchronized void loadGuidance(JSONArray guidanceList) {
        try {
            // The local map shadows the static field. Records keep their file order within each
            // package, and MajorVersionVendorGuidance scans them in that order for a match.
            Map<String, List<JSONObject>> allGuidance = new HashMap<String, List<JSONObject>>();
            for (int index = 0; index < guidanceList.length(); index++) {
                JSONObject mvGuidance = guidanceList.getJSONObject(index);
                String packageName = mvGuidance.getString("packageName");
                List<JSONObject> packageGuidance = allGuidance.get(packageName);
                if (packageGuidance == null) {
                    packageGuidance = new ArrayList<JSONObject>();
                    allGuidance.put(packageName, packageGuidance);
                }
                packageGuidance.add(mvGuidance);
            }
            VendorGuidanceCache.allGuidance = allGuidance;
        } catch (JSONException e) {
            throw new VendorGuidanceLoadException(e);
        }
    }

    private static String getSDEToolsRoot() {
        // A failed search leaves the field null, so later calls search the file system again.
        if (sdeToolsRoot == null) {
            for (String alias : SDE_TOOLS_ROOTS) {
                File refreshGuidanceExecutable = new File(IOUtils.catdir(alias, REFRESH_CACHE_COMMAND_SUFFIX));
                if (refreshGuidanceExecutable.exists()) {
                    sdeToolsRoot = alias;
                    break;
                }
            }
        }
        return sdeToolsRoot;
    }
}
