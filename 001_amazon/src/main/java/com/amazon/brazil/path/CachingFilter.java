package com.amazon.brazil.path;

import com.amazon.brazil.workspace.BuiltPackageVersion;

import java.util.Set;

/**
 * Splits choosing cache work from doing it: requests are collected now and run later.
 */
public interface CachingFilter {

    /**
     * Given a package and its {@link PathContext}, produce a set of caching requests.
     * The set is actually executed later.
     *
     * @param packageVersion the package selected for caching.
     * @param context the context to use when evaluating the request.
     * @return a {@link Set} of {@link CachingRequest} objects to execute later.
     */
    public Set<CachingRequest> getCacheRequests(BuiltPackageVersion packageVersion, PathContext context);

}
