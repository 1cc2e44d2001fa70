package com.amazon.brazil.common;

import java.util.HashSet;
import java.util.Set;

/**
 * Holds the caching settings read from a Config file; at most one of cache-all, cached directories
 * or additional directories is ever set by ConfigFile.
 */
public class CachingBehavior {

    static final String KEY_CACHING_BEHAVIOR = "caching-behavior";

    /* When set to "true" or "1", all of the directories within the package are cached.
     */
    static final String KEY_CACHE_ALL = "cache-all-directories";

    /* To only cache certain directories, we can specify cached-directories. This
     * containts a list of directory names that will be cached.
     */
    static final String KEY_CACHED_DIRS = "cached-directories";

    /* To cache additional directories, we must specify the additional-directories
     * key with a list of directory names (additionalDirectories).
     */
    static final String KEY_ADDITIONAL_DIRS = "additional-directories";


    private boolean cacheAllDirectories = false;

    /**
     * Stays null unless cached-directories is given, so callers must treat null as "no restricted
     * list" rather than empty.
     */
    private Set<String> cachedDirectories = null;
    /**
     * Starts as an empty set so callers can iterate without a null check when the key is absent.
     */
    private Set<String> additionalDirectories = new HashSet<String>();


    protected void setCacheAllDirectories(final boolean cacheAll) {
        this.cacheAllDirectories = cacheAll;
    }


    protected void setAdditionalDirectories(final Set<String> additionalDirs) {
        this.additionalDirectories = additionalDirs;
    }


    protected void setCachedDirectories(final Set<String> cachedDirectories) {
        this.cachedDirectories = cachedDirectories;
    }


    /**** Get accessors ****/
    public boolean isCacheAllDirectories() {
        return cacheAllDirectories;
    }


    public Set<String> getAdditionalDirectories() {
        return additionalDirectories;
    }


    public Set<String> getCachedDirectories() {
        return cachedDirectories;
    }
}
