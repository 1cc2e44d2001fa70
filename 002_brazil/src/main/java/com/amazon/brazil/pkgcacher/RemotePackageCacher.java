package com.amazon.brazil.pkgcacher;

import com.amazon.brazil.common.Flavor;
import com.amazon.brazil.common.PackageFullVersion;
import com.amazon.brazil.common.Platform;

import java.io.File;
import java.util.Collection;
import java.util.Set;

/**
 * Caches components of a package, making them available either
 * locally or on a remote server.
 * <p>
 * Implementations of this class do not perform any local caching themselves, and
 * instead rely on the persistent cache in brazil-package-cache. 
 */
public interface RemotePackageCacher
{
    /**
     * Cache package components in the specified platform and flavor,
     * and return the local directory holding these components.
     * 
     * @param pv the package
     * @param platform the platform
     * @param flavor the preferred flavor
     * @param components the components to cache
     * @return the directory where the components have been stored
     */
    public File cachePackageComponents(PackageFullVersion pv, 
                                       Platform platform, 
                                       Flavor flavor,
                                       Collection<String> components)
        throws CachingException;

    /**
     * Caches package configuration files and returns the local config file.  
     * 
     * @param pv the package
     * @param platform the platform
     */
    public File cachePackageConfig(PackageFullVersion pv, Platform platform)
        throws CachingException;

    /**
     * Cache source files for a given package, and return the local directory holding sources.
     * 
     * @param pv the package
     * @param platform the platform
     */
    public File cachePackageSource(PackageFullVersion pv, Platform platform)
        throws CachingException;

    /**
     * Returns the component names for the package in the given platform and flavor, without
     * duplicates.
     */
    public Set<String> getPackageComponentNames(PackageFullVersion pv, 
                                                Platform platform, 
                                                Flavor flavor) 
        throws CachingException;
}
