/*
 * Builds HTTP readers for a package's config, table of contents, source archive and component
 * archives, all fetched through one proxy endpoint. Each request is "get.cgi?s3key=<key>",
 * resolved against the endpoint, where the key joins package name, full version, platform and,
 * when present, flavor and component with hyphens. The endpoint is always normalized to end in
 * "/s3proxy/", both in the constructor and in setEndpoint. Every reader shares this locator's user
 * agent.
 */
package com.amazon.brazil.pkgcacher.impl;

import com.amazon.brazil.common.Flavor;
import com.amazon.brazil.pkgcacher.locator.ComponentLocator;
import com.amazon.brazil.pkgcacher.locator.ComponentReader;
import com.amazon.brazil.www.UserAgent;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Implementation that reads component data over HTTP from an S3Proxy
 * server. The endpoint is configurable.
 */
class S3ComponentLocator implements ComponentLocator {

    /**
     * Used when the caller passes no endpoint; it is normalized like any other endpoint.
     */
    private static final String DEFAULT_ENDPOINT = "http://s3proxy.example";    

    private UserAgent           ua;
    private URL                 endpoint;
    
    public S3ComponentLocator(UserAgent newUa, URL endpoint) {
        ua = (newUa != null) ? newUa : new UserAgent();
        
        // A null endpoint falls back to the default; a given one is rebuilt from its string so it
        // gets the same normalization.
        if (endpoint == null)
            this.endpoint = createEndpointURL(DEFAULT_ENDPOINT);
        else
            this.endpoint = createEndpointURL(endpoint.toString());
    }

    private URL createEndpointURL(String endpoint) {
        try {
            // Replace extra slashes and/or other data at end of line (keep sane)
            endpoint = endpoint.replaceFirst("/+(s3proxy)?/*$", "");
            return new URL(endpoint + "/s3proxy/");
        } catch (MalformedURLException mue) {
            // A malformed URL is rethrown unchecked, so construction or setEndpoint fails at once.
            throw new RuntimeException(mue);
        }
    }
    
    public ComponentReader getComponentReader(String packageName,
                                              String fullVersion,
                                              String platform,
                                              String flavor,
                                              String componentName, 
                                              String extension) {
        // With name "a", version "1", platform "p", flavor "f", component "c" and extension "tgz",
        // the key is "a-1-p-f-c.tgz".
        return new S3ComponentReader(ua, getS3Url(createS3Key(packageName,
                                                              fullVersion,
                                                              platform, flavor, componentName)
                                                  .append(".")
                                                  .append(extension)
                                                  .toString()));
    }

    public ComponentReader getConfigReader(String packageName,
                                           String fullVersion,
                                           String platform) {
        // Config keys carry no flavor, component or extension, only the suffix "-Config", for
        // example "a-1-p-Config".
        return new S3ComponentReader(ua, getS3Url(createS3Key(packageName,
                                                              fullVersion,
                                                              platform).append("-Config").toString()));
        
    }

    public ComponentReader getS3TocReader(String packageName,
                                          String fullVersion,
                                          String platform) {
        // The table-of-contents key is prefixed rather than suffixed, for example "s3toc-a-1-p".
        return new S3ComponentReader(ua, getS3Url("s3toc-" + createS3Key(packageName,
                                                                         fullVersion,
                                                                         platform)));
    }


    private URL getS3Url(String key) {
        try {
            return new URL(endpoint, "get.cgi?s3key=" + key);
        } catch (MalformedURLException e) {
            throw new RuntimeException(e);
        }
        
        
    }

    public ComponentReader getSourceReader(String packageName,
                                           String fullVersion,
                                           String platform,
                                           String extension) {
        // The source archive is keyed by the generic flavor name in the flavor slot and has no
        // component part, for example "a-1-p-<generic>.tar".
        return new S3ComponentReader(ua, getS3Url(createS3Key(packageName,
                                                              fullVersion,
                                                              platform,
                                                              Flavor.GENERIC_FLAVOR.toString())
                                                  .append(".")
                                                  .append(extension)
                                                  .toString()));        
    }        
    
    
    public URL getEndpoint() { return endpoint; }

    public void setEndpoint(URL endpoint) {
        // This needs a non-null URL, since it is normalized through its string form.
        this.endpoint = createEndpointURL(endpoint.toString());
    }
    
    /**
     * Each overload starts from a fresh builder, so callers can append suffixes without affecting
     * other keys.
     */
    protected StringBuilder createS3Key(String packageName, String fullVersion, String platform)
    {
        return new StringBuilder()
            .append(packageName)
            .append("-")
            .append(fullVersion)
            .append("-")
            .append(platform);
    }

    protected StringBuilder createS3Key(String packageName, String fullVersion, String platform,
                                        String flavor)
    {
        return createS3Key(packageName, fullVersion, platform)
            .append("-")
            .append(flavor);
    }
    
    protected StringBuilder createS3Key(String packageName, String fullVersion, String platform,
                                        String flavor, String component)
    {
        return createS3Key(packageName, fullVersion, platform, flavor)
            .append("-")
            .append(component);
        
    }    
}
