/*
 * Implements RemotePackageCacher by sending JSON requests to brazil-package-cache through either a
 * single process or a process pool, whichever constructor was used. Each request names a
 * PackageCache method under "method" and puts one parameter object in a one-element "params"
 * array. callBPC is the shared path: it sends the request text, parses the reply as JSON and turns
 * a non-null "error" into CachingException. Each public method then reads "result" as a path or a
 * list and checks it, and the optional s3url is added to each request built after it is set.
 */
package com.amazon.brazil.pkgcacher;

import com.amazon.brazil.common.Flavor;
import com.amazon.brazil.common.PackageFullVersion;
import com.amazon.brazil.common.Platform;
import com.amazon.brazil.www.NotFoundException;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A RemotePackageCacher that runs a brazil-package-cache JSON-RPC server
 * locally to do the actual caching. The same server process will be used
 * for several different requests.
 */
public class BrazilPackageCacher implements RemotePackageCacher
{
    private static final String BPC_PARAMS = "params";
    private static final String BPC_METHOD = "method";
    private static Logger log = Logger.getLogger(BrazilPackageCacher.class.getName());

    /**
     * The two constructors set exactly one of these fields; callBPC uses the process when it is
     * non-null and the pool otherwise.
     */
    private final BrazilPackageCacheProcess bpcProcess;
    private final BrazilPackageCacheProcessPool bpcPool;
    /**
     * When non-null it is sent as "s3url" in every request; null leaves the key out.
     */
    private String s3url = null;

    /**
     * Constructs a new cacher that uses the given process.
     */
    public BrazilPackageCacher(BrazilPackageCacheProcess process) {
        bpcPool = null;
        bpcProcess = process;
    }

    public BrazilPackageCacher(BrazilPackageCacheProcessPool pool) {
        this.bpcPool = pool;
        this.bpcProcess = null;
    }

    public void setS3url(String s3url) {
        this.s3url = s3url;
    }

    public String getS3url() {
        return s3url;
    }

    /**
     * Sends the component names and returns the directory named by "result", which must already
     * exist on the local file system.
     */
    public File cachePackageComponents(PackageFullVersion pv, 
                                       Platform platform, 
                                       Flavor flavor,
                                       Collection<String> components) throws CachingException {
        JSONObject request = new JSONObject();
        try {
            JSONObject params = new JSONObject();
            JSONArray comps = new JSONArray();
            for (String component : components) comps.put(component);
            params.put("components", comps);
            params.put("packageName",pv.getName());
            params.put("packageVersion",pv.getFullVersion());
            params.put("platform",platform);
            params.put("flavor",flavor);
            if (s3url != null) params.put("s3url",s3url);
            JSONArray paramArray = new JSONArray();
            // Index 0 of an empty array, so "params" is a one-element array holding the parameter
            // object.
            paramArray.put(0,params);
            request.put(BPC_PARAMS, paramArray);
            request.put(BPC_METHOD, "PackageCache.cachePackageComponents");
        } catch (JSONException e) { // should never happen!
            String msg = "Failed to create brazil-package-cache request for" + 
                "pv=" + pv + ", platform=" + platform + ", flavor=" + flavor +
                ", components=" + components;  
            throw new CachingException(msg, e);
        }

        // Parse and handle the result 
        JSONObject response = callBPC(request);
        File buildDir = null;
        try {
            // A missing or unreadable "result" raises JSONException, reported below as
            // CachingException.
            buildDir = new File(response.getString("result"));            
            if (!buildDir.exists()) {
                // This should only happen if something is badly wrong with the 
                // brazil-package-cache 
                String msg = "brazil-package-cache returned non-existent directory for " +
                    "pv=" + pv + ", platform=" + platform + 
                    ", flavor=" + flavor + 
                    ", components=" + components;
                // This throws NotFoundException, whereas the config path throws CachingException
                // for the same situation.
                throw new NotFoundException(msg + ": " + response.getString("result"));
            }
        } catch (JSONException e) {
            throw new CachingException("Failed to read result from brazil-package-cache", e);
        }
        
        log.fine("Cached " + components + " for " + pv + " " + platform + " " + flavor);           
        return buildDir;
    }

    /**
     * Unlike components, this request has no flavor or component list, and its result is a single
     * file path.
     */
    public File cachePackageConfig(PackageFullVersion pv, Platform platform)
        throws CachingException {
        JSONObject request = new JSONObject();
        try {
            JSONObject params = new JSONObject();           
            params.put("packageName", pv.getName());
            params.put("packageVersion", pv.getFullVersion());
            params.put("platform", platform);
            if (s3url != null) params.put("s3url", s3url);
            JSONArray paramArray = new JSONArray();
            paramArray.put(0, params);
            request.put(BPC_PARAMS, paramArray);
            request.put(BPC_METHOD, "PackageCache.cachePackageConfig");
        } catch (JSONException e) { // should never happen!
            throw new CachingException("Failed to create list of components to cache", e);
        }

        // Parse and handle the result
        JSONObject response = callBPC(request);
        File configFile = null;
        try {
            configFile = new File(response.getString("result"));
            if (!configFile.exists()) {
                String msg = "Failed to cache Config file for " +
                             "pv=" + pv + ", platform=" + platform;
                throw new CachingException(msg + ":" + response.getString("result"));
            }
        } catch (JSONException e) {
            throw new CachingException("Failed to read result from brazil-package-cache", e);
        }

        log.fine("Cached Config file for " + pv + " " + platform);
        return configFile;
    }

    public File cachePackageSource(PackageFullVersion pv, Platform platform)
        throws CachingException {
        // Uses the generic flavor with the single component "src".
        File flavorDir = 
            cachePackageComponents(pv, platform, 
                                   Flavor.GENERIC_FLAVOR, 
                                   Collections.singleton("src"));

        // For sources, the directory "src" is returned rather than the flavor directory.
        File srcDir = new File(flavorDir, "src");
        if (!srcDir.exists()) {
            // This should only happen if something is badly wrong with the 
            // brazil-package-cache 
            throw new CachingException("Failed to cache source for " +
                                       "pv=" + pv + ", platform=" + platform);
        }
        return srcDir;
    }

    /**
     * Returns the raw "result" array; getPackageComponentNames converts it to strings.
     */
    private JSONArray getPackageComponents(PackageFullVersion pv, 
                                          Platform platform, 
                                          Flavor flavor)
        throws CachingException {
        JSONObject request = new JSONObject();
        try {
            JSONObject params = new JSONObject();
            params.put("packageName",pv.getName());
            params.put("packageVersion",pv.getFullVersion());
            params.put("platform",platform);
            params.put("flavor",flavor);
            if (s3url != null) params.put("s3url", s3url);
            JSONArray paramArray = new JSONArray();
            paramArray.put(0,params);
            request.put(BPC_PARAMS, paramArray);
            request.put(BPC_METHOD, "PackageCache.getPackageComponents");
        } catch (JSONException e) { // should never happen!
            throw new CachingException("Failed to create list of components to cache", e);
        }

        // Parse response
        JSONObject response = callBPC(request);
        JSONArray components = null;
        try {
            // Fails if "result" is missing or is not a JSON array.
            components = response.getJSONArray("result");
        } catch (JSONException e) {
            throw new CachingException("Failed to read result from brazil-package-cache", e);
        }

        return components;
    }

    // Get names as String-s
    public Set<String> getPackageComponentNames(PackageFullVersion pv, 
                                                Platform platform, 
                                                Flavor flavor) 
        throws CachingException {
        // The set drops duplicate names and does not keep the order the process sent them in.
        Set<String> componentNames = new HashSet<String>();
        JSONArray components = getPackageComponents(pv, platform, flavor);
        try {            
            for (int i=0; i<components.length(); ++i) {
                // An element that cannot be read as a string raises JSONException, reported as
                // CachingException.
                componentNames.add(components.getString(i));
            }           
        } catch (JSONException e) {
            throw new CachingException("Failed to read the component list", e);
        } 
        return componentNames;
    }

    private JSONObject callBPC(JSONObject request) throws CachingException {
        String response;
        JSONObject result = null;
        try {
            // The compact JSON text has no raw line breaks, since newlines inside strings are
            // escaped, so it cannot contain the blank line that exec uses to end a request.
            response = (bpcProcess != null) 
                ? bpcProcess.exec(request.toString())
                : bpcPool.exec(request.toString());
        } catch (IOException e) {
            throw new CachingException("Failed executing or communicating with brazil-package-cache", e);
        }            

        // Parse and handle the result
        try {
            // If the process closes its output before replying, exec returns an empty string,
            // which fails to parse here and is reported as an unexpected result.
            result = new JSONObject(response);
        } catch (JSONException e) {
            throw new CachingException("Unexpected result from brazil-package-cache: "+
                                       response.trim(), e);
        }

        // Check for errors
        if (!result.isNull("error")) {
            // If an error string was returned by the brazil-package-cache process, 
            // throw an exception that indicates that it was a non-fatal error
            throw new CachingException(result.optString("error"));
        }        
        return result;
    }
}
